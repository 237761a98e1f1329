/*
 * Holds one request record as a serializable data object, read mainly through getters; only the
 * status, the provider id and the any-address flag can be set from outside. Besides plain
 * accessors it builds display text: the total time in minutes becomes "M min" or "H h M min", and
 * the total distance in km becomes meters below 0.1 or a km string formatted by AppUtil. Status
 * checks compare the numeric status id against fixed codes. Four accessors split the verification
 * code into single digits, so each digit can be shown on its own.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class Solicitacao implements Serializable {

	/**
	 * Public key strings for callers; nothing in this class reads them.
	 */
	public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Solicitacao";
	public static final String EXTRA_TIPO_SOLICITACAO = "EXTRA_TIPO_SOLICITACAO";
	public static final String EXTRA_SOLICITACAO_ID = "EXTRA_SOLICITACAO_ID";
	public static final String EXTRA_STATUS_SOLICITACAO_ID = "EXTRA_STATUS_SOLICITACAO_ID";

	protected long SolicitacaoID;
	protected long StatusSolicitacaoID;
	protected long ServicoItemID;
	protected long ServicoID;
	protected Date DataHoraCriacao;
	protected double DistanciaEstimada;
	protected double DistanciaTotal;
	protected double TempoEstimado;
	protected double TempoTotal;
	protected long ClienteID;
	protected long PrestadorID;
	protected Date DataHoraInicio;
	protected Date DataHoraFim;
	protected String OrigemCEP;
	protected String OrigemLat;
	protected String OrigemLon;
	protected String OrigemEndereco;
	protected String OrigemObservacao;
	protected String OrigemPlaceID;
	protected long MapsApiID;
	protected String DevolucaoObjeto;
	protected Date DataHoraPrestadorAceitou;
	protected int TrajetoAlterado;
	protected int PrestadorAlterado = 0;
	protected boolean PrestadorChegouOrigem;
	/**
	 * Fields from here down are private, so subclasses reach them only through the accessors,
	 * unlike the protected fields above.
	 */
	private boolean Pausado;
	private boolean EntregaQualquerEndereco;

	private String NomeContato;
	private String EmailContato;
	private String CelularContato;

	private Date DataHoraColeta;

	private Date DataHoraAgendamento;
	private int CodigoVerificador;

	public long getSolicitacaoID() {
		return SolicitacaoID;
	}

	public long getStatusSolicitacaoID() {
		return StatusSolicitacaoID;
	}

	public long getServicoItemID() {
		return ServicoItemID;
	}

	public long getServicoID() {
		return ServicoID;
	}

	public Date getDataHoraCriacao() {
		return DataHoraCriacao;
	}

	public double getDistanciaEstimada() {
		return DistanciaEstimada;
	}

	public double getDistanciaTotal() {
		return DistanciaTotal;
	}

	public double getTempoEstimado() {
		return TempoEstimado;
	}

	public double getTempoTotal() {
		return TempoTotal;
	}

	public long getClienteID() {
		return ClienteID;
	}

	public long getPrestadorID() {
		return PrestadorID;
	}

	public Date getDataHoraInicio() {
		return DataHoraInicio;
	}

	public Date getDataHoraFim() {
		return DataHoraFim;
	}

	public String getOrigemCEP() {
		return OrigemCEP;
	}

	public String getOrigemLat() {
		return OrigemLat;
	}

	public String getOrigemLon() {
		return OrigemLon;
	}

	public String getOrigemEndereco() {
		return OrigemEndereco;
	}

	public String getOrigemObservacao() {
		return OrigemObservacao;
	}

	public String getOrigemPlaceID() {
		return OrigemPlaceID;
	}

	public long getMapsApiID() {
		return MapsApiID;
	}

	public String getDevolucaoObjeto() {
		return DevolucaoObjeto;
	}

	public Date getDataHoraPrestadorAceitou() {
		return DataHoraPrestadorAceitou;
	}

	public int getTrajetoAlterado() {
		return TrajetoAlterado;
	}

    public int getPrestadorAlterado() {
        return PrestadorAlterado;
    }

	public boolean getPrestadorChegouOrigem() {
		return PrestadorChegouOrigem;
	}

	public String getNomeContato() {
		return NomeContato;
	}

	public String getEmailContato() {
		return EmailContato;
	}

	public String getCelularContato() {
		return CelularContato;
	}

	public Date getDataHoraColeta() {
		return DataHoraColeta;
	}

    public void setStatusSolicitacaoID(long statusSolicitacaoID) {
        StatusSolicitacaoID = statusSolicitacaoID;
    }

    public void setPrestadorID(long prestadorID) {
        PrestadorID = prestadorID;
    }

	public boolean isEntregaQualquerEndereco() {
		return EntregaQualquerEndereco;
	}

	public void setEntregaQualquerEndereco(boolean entregaQualquerEndereco) {
		EntregaQualquerEndereco = entregaQualquerEndereco;
	}

	public Date getDataHoraAgendamento() {
		return DataHoraAgendamento;
	}

	@Override
	public String toString() {
		// Only the id, time, distance, date and origin fields are printed; the contact, schedule,
		// pause and verification fields are left out.
		return "Solicitacao{" +
				"SolicitacaoID=" + SolicitacaoID +
				", StatusSolicitacaoID=" + StatusSolicitacaoID +
				", ServicoItemID=" + ServicoItemID +
				", ServicoID=" + ServicoID +
				", DataHoraCriacao=" + DataHoraCriacao +
				", DistanciaEstimada=" + DistanciaEstimada +
				", DistanciaTotal=" + DistanciaTotal +
				", TempoEstimado=" + TempoEstimado +
				", TempoTotal=" + TempoTotal +
				", ClienteID=" + ClienteID +
				", PrestadorID=" + PrestadorID +
				", DataHoraInicio=" + DataHoraInicio +
				", DataHoraFim=" + DataHoraFim +
				", OrigemCEP='" + OrigemCEP + "'" +
				", OrigemLat='" + OrigemLat + "'" +
				", OrigemLon='" + OrigemLon + "'" +
				", OrigemEndereco='" + OrigemEndereco + "'" +
				'}';
	}

	/**
	 * Both origin strings must hold parseable numbers: Double.parseDouble throws
	 * NullPointerException on null and NumberFormatException on other text.
	 */
	public LatLng getOrigemLatLng() {
		return new LatLng(Double.parseDouble(OrigemLat), Double.parseDouble(OrigemLon));
	}

	/**
	 * Each status check tests one fixed code, so a request matches at most one of isAguardando,
	 * isViagem and isEntregaAnalisePagamento.
	 */
	public boolean isAguardando() {
		return StatusSolicitacaoID == 2;
	}

	public boolean isViagem() {
		return StatusSolicitacaoID == 3;
	}

	public boolean isEntregaAnalisePagamento() {
		return StatusSolicitacaoID == 12;
	}

	public boolean isPausado() {
		return Pausado;
	}

	public String getTempoTotalText() {
		// The cast drops any fraction before formatting, so 90.7 becomes 90 and then "1 h 30 min".
		return minutesToString((int) TempoTotal);
	}

	public String getDistanciaTotalText() {
		return kmToString(DistanciaTotal);
	}

	/**
	 * Below 60 the raw count is kept, e.g. 45 gives "45 min"; otherwise it is split by 60, e.g.
	 * 125 gives "2 h 5 min".
	 */
	private String minutesToString(int time) {
		if (time < 60) {
			return time+" min";
		} else {
			int horas = time / 60;
			int minutes = time % 60;
			return String.format("%d h %d min", horas, minutes);
		}
	}

	/**
	 * Under 0.1 km the value is shown in whole meters, truncated, e.g. 0.05 gives "50 m"; from 0.1
	 * up, AppUtil.formatDecimal is called with 0 and 1 and " km" is appended.
	 */
	private String kmToString(double distance) {
		if (distance < 0.1) {
			return ((int) (distance * 1000))+" m";
		}else {
			return AppUtil.formatDecimal(distance, 0, 1)+" km";
		}
	}

	/**
	 * Same split as kmToString but from meters: 250 is not under 100, so it becomes 0.25f and is
	 * formatted as km.
	 */
	private String metersToString(int meters) {
		if (meters < 100) {
			return meters+" m";
		} else {
			float distance = (float) meters / 1000;
			return AppUtil.formatDecimal(distance, 0, 1)+" km";
		}
	}

	/**
	 * Codes 4 through 10 inclusive count as history; none of them overlaps with 2, 3 or 12.
	 */
	public boolean isHistorico() {
		return StatusSolicitacaoID == 4 || StatusSolicitacaoID == 5
				|| StatusSolicitacaoID == 6 || StatusSolicitacaoID == 7
				|| StatusSolicitacaoID == 8 || StatusSolicitacaoID == 9
				|| StatusSolicitacaoID == 10;
	}

	/**
	 * For code 4821 the four digit accessors return "4", "8", "2" and "1"; a code of 0 makes all
	 * four return an empty string.
	 */
	public String getCodigoVerificador_1(){

		if (CodigoVerificador == 0){
			return  "";
		}else{
			return String.valueOf(CodigoVerificador).substring(0,1);
		}
	}

	/**
	 * Each threshold (9, 99, 999) ensures the number has enough digits for its substring, e.g. 53
	 * yields "3" here but "" from _3 and _4.
	 */
	public String getCodigoVerificador_2(){

		if (CodigoVerificador <= 9){
			return  "";
		}else{
			return String.valueOf(CodigoVerificador).substring(1, 2);
		}
	}

	public String getCodigoVerificador_3(){

		if (CodigoVerificador <= 99){
			return  "";
		}else{
			return String.valueOf(CodigoVerificador).substring(2, 3);
		}
	}

	public String getCodigoVerificador_4(){

		if (CodigoVerificador <= 999){
			return  "";
		}else{
			return String.valueOf(CodigoVerificador).substring(3, 4);
		}
	}
}
