/*
 * Models a client's request as Gson decodes it from the server by exact field name, with nested
 * request, stop, rating and payment objects plus many server-computed amounts that only pass
 * through getters. The seq-based stop lookups first drop the Retorno stops and then index from 1,
 * while getListLatLngDestino keeps every stop, Retorno included, in list order. setRota is the
 * only method that writes into the stops, storing each one's nearest route point, and it needs the
 * Directions polyline already computed.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.location.Directions;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request of the client as the server sends it (Gson field names; dates yyyy-MM-dd'T'HH:mm:ss):
 * the request itself, its stops, its values, and what the screens that follow it need. Stop
 * numbers (seq) are 1-based and count only the stops that are not the way back (Retorno).
 */
public class SolicitacaoCliente implements Serializable {

    /**
     * A literal equal to the class's full name, used as the Intent extra key; renaming the class
     * leaves it unchanged.
     */
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente";

    private Solicitacao objSolicitacao;
    /**
     * Starts empty so that a JSON without lstDestino still leaves a list to iterate, because Gson
     * uses the default constructor, which runs this initializer.
     */
    private List<Destino> lstDestino = new ArrayList<>();
    private Avaliacao objAvaliacao;
    private FormaPagamento objFormaPagamento;
    private String StatusSolicitacaoDesc;
    private String ServicoNome;
    private String DescricaoSaldoParcial;
    private double FatorTabelaDinamica;
    private double ValorTaxaCancelamento;
    private double OutraViagemLat;
    private double OutraViagemLon;
    private int SegundosPausadoEsperaAtual;
    /**
     * ValorTotal and the amounts below are computed by the server and never recalculated here; for
     * example, no method adds ValorBase, ValorTempo and ValorDistancia into ValorTotal.
     */
    private double ValorTotal;
    private double Valor;
    private double SaldoParcial;
    private double ValorCashBack;
    private double ValorBase;
    private double ValorTempo;
    private double ValorDistancia;
    private double ValorRetiradaPassageiro;
    private double ValorRetornoPrestador;
    private double CustoFixo;
    private double ValorParadaAdicional;
    private double ValorTotalFaixaPrecoCidade;
    private double ValorEspera;
    private double ValorRetornoPagamento;
    private double SaldoPendente;
    private double ValorDesconto;
    private double ValorSubtotal;
    private double ValorTarifaMinima;
    private double ValorGorjeta;
    private boolean ValorCombinado;
    private boolean TarifaMinimaAplicada;
    private boolean UtilizaCancelamentoRecalculoRetirada;
    private boolean PermiteReceberGorjeta;
    private boolean PrestadorOutraViagem;

    private static Gson gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    /**
     * Unlike Pix.decodeJson, a parse failure is not caught here, so JsonParseException reaches the
     * caller.
     */
    public static SolicitacaoCliente decodeJson(String json) {
        return gson().fromJson(json, SolicitacaoCliente.class);
    }

    public static List<SolicitacaoCliente> decodeJsonList(String json) {
        return gson().fromJson(json, new TypeToken<ArrayList<SolicitacaoCliente>>(){}.getType());
    }

    public Solicitacao getObjSolicitacao() {
        return objSolicitacao;
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    /**
     * Builds a new list on each call and keeps route order; changing the returned list does not
     * touch lstDestino.
     */
    public List<Destino> getLstDestinoSemRetorno() {
        List<Destino> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            if (!destino.isRetorno())
                list.add(destino);
        }
        return list;
    }

    /**
     * The ID of stop seq, or 0 when there is no such stop.
     */
    public long getDestinoIDSemRetorno(int seq) {
        // Example: stops [A, Retorno, B] filter to [A, B], so seq 2 gives B's ID, while seq 0 or 3
        // falls outside 1..2 and gives 0.
        List<Destino> list = getLstDestinoSemRetorno();
        return seq >= 1 && seq <= list.size() ? list.get(seq - 1).getDestinoID() : 0;
    }

    public boolean isDestinoChegou(int seq) {
        List<Destino> list = getLstDestinoSemRetorno();
        // Uses the same 1-based lookup as getDestinoIDSemRetorno; a seq outside the range reads as
        // not reached.
        return seq >= 1 && seq <= list.size() && list.get(seq - 1).isChegou();
    }

    /**
     * The points of the stops in route order; without incluirChegou, only the stops not reached.
     */
    public List<LatLng> getListLatLngDestino(boolean incluirChegou) {
        List<LatLng> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            // Retorno stops are not filtered here, unlike in the seq helpers.
            if (incluirChegou || !destino.isChegou())
                list.add(destino.getLatLng());
        }
        return list;
    }

    /**
     * Where the provider's other trip ends, while isPrestadorOutraViagem.
     */
    public LatLng getOutraViagemLatLng() {
        // Reads the two raw fields; when the server sends neither, the point is (0, 0).
        return new LatLng(OutraViagemLat, OutraViagemLon);
    }

    /**
     * Keeps, for each stop, the point of the route next to it, where its line to the route joins.
     */
    public void setRota(Directions directions) {
        // Scans the whole polyline once per stop, so the cost grows with the number of stops times
        // the number of route points.
        for (Destino destino : lstDestino) {
            LatLng latLngDestino = destino.getLatLng();
            // With an empty polyline no point is found, and the stop's polyline point is set to
            // null.
            LatLng proximo = null;
            double menor = Double.MAX_VALUE;
            for (LatLng latLng : directions.getPolyline()) {
                // This is the squared difference in degrees, with no square root and no scaling of
                // longitude, so it only ranks points and is not a distance in metres; for example,
                // offsets of 0.003 and 0.004 give 0.000025.
                double distancia = Math.pow(latLng.latitude - latLngDestino.latitude, 2) + Math.pow(latLng.longitude - latLngDestino.longitude, 2);
                // Strict less-than keeps the first of several equally near points.
                if (distancia < menor) {
                    menor = distancia;
                    proximo = latLng;
                }
            }
            destino.setLatLngPolyline(proximo);
        }
    }

    public FormaPagamento getObjFormaPagamento() {
        return objFormaPagamento;
    }

    public Avaliacao getObjAvaliacao() {
        return objAvaliacao;
    }

    public void setObjAvaliacao(Avaliacao objAvaliacao) {
        this.objAvaliacao = objAvaliacao;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getDescricaoSaldoParcial() {
        return DescricaoSaldoParcial;
    }

    /**
     * The provider is waiting with the trip paused.
     */
    public boolean isPausadoAux() {
        // Returns false when objSolicitacao is null, so callers need no null check first.
        return objSolicitacao != null && objSolicitacao.isPausado();
    }

    public void setSegundosPausadoEsperaAtual(int segundosPausadoEsperaAtual) {
        SegundosPausadoEsperaAtual = segundosPausadoEsperaAtual;
    }

    public String getMensagemExibidaAoEsperar(Resources resources) {
        // Shows the value last given to setSegundosPausadoEsperaAtual (0 until then), rendered by
        // AppUtil.getDurationText.
        return resources.getString(R.string.solicitacao_msg_espera, AppUtil.getDurationText(resources, SegundosPausadoEsperaAtual));
    }

    /**
     * The fee that cancelling now costs, or null when it costs nothing.
     */
    public String getMsgTaxaCancelamento(Context context) {
        // A fee of zero or below counts as none.
        if (ValorTaxaCancelamento <= 0)
            return null;
        // The fee is first formatted through the valor string with the moeda symbol, then placed
        // in the message.
        return context.getString(R.string.msg_solicitacao_taxa_cancelamento, context.getString(R.string.valor, context.getString(R.string.moeda), ValorTaxaCancelamento));
    }

    /**
     * The string resId with the cashback amount as its argument.
     */
    public String getMensagemCashBack(Resources resources, int resId) {
        // The cashback passes through the same valor and moeda strings as the cancellation fee.
        return resources.getString(resId, resources.getString(R.string.valor, resources.getString(R.string.moeda), ValorCashBack));
    }

    /**
     * The dynamic factor, 1 when the server sends none.
     */
    public double getFatorTabelaDinamicaAux() {
        // Any value of 0 or below, such as a missing field, becomes 1; a value of 1.5 stays 1.5.
        return FatorTabelaDinamica > 0 ? FatorTabelaDinamica : 1;
    }

    public double getValorDescontoNegativo() {
        // A ValorDesconto of 5.0 returns -5.0; the stored value is unchanged.
        return -ValorDesconto;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public double getValor() {
        return Valor;
    }

    public double getSaldoParcial() {
        return SaldoParcial;
    }

    public double getValorCashBack() {
        return ValorCashBack;
    }

    public double getValorBase() {
        return ValorBase;
    }

    public double getValorTempo() {
        return ValorTempo;
    }

    public double getValorDistancia() {
        return ValorDistancia;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public double getValorRetornoPrestador() {
        return ValorRetornoPrestador;
    }

    public double getCustoFixo() {
        return CustoFixo;
    }

    public double getValorParadaAdicional() {
        return ValorParadaAdicional;
    }

    public double getValorTotalFaixaPrecoCidade() {
        return ValorTotalFaixaPrecoCidade;
    }

    public double getValorEspera() {
        return ValorEspera;
    }

    public double getValorRetornoPagamento() {
        return ValorRetornoPagamento;
    }

    public double getSaldoPendente() {
        return SaldoPendente;
    }

    public double getValorDesconto() {
        return ValorDesconto;
    }

    public double getValorSubtotal() {
        return ValorSubtotal;
    }

    public double getValorTarifaMinima() {
        return ValorTarifaMinima;
    }

    public double getValorGorjeta() {
        return ValorGorjeta;
    }

    public boolean isValorCombinado() {
        return ValorCombinado;
    }

    public boolean isTarifaMinimaAplicada() {
        return TarifaMinimaAplicada;
    }

    public boolean isUtilizaCancelamentoRecalculoRetirada() {
        return UtilizaCancelamentoRecalculoRetirada;
    }

    public boolean isPermiteReceberGorjeta() {
        return PermiteReceberGorjeta;
    }

    public boolean isPrestadorOutraViagem() {
        return PrestadorOutraViagem;
    }
}
