package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;

import java.io.Serializable;
import java.util.Date;

import rm.com.audiowave.AudioWaveView;

/**
 * A chat message as the server sends it (Gson field names): the request (and stop) it is about,
 * who wrote it (DeTipoEntidadeID 1 client, 2 provider, 3 administrator), the other party of the
 * chat (PrestadorID or AdministradorID), the text or the audio file's name and where to download
 * it, and when it was sent. The chat list keeps on each audio message the views it is bound to.
 */
public class MensagemChat implements Serializable {

    public static final String EXTRA_KEY = MensagemChat.class.getName();

    private static final int TIPO_ENTIDADE_CLIENTE = 1;
    private static final int TIPO_ENTIDADE_PRESTADOR = 2;

    private long MensagemChatID;
    private long SolicitacaoID;
    private long DestinoID;
    private int TipoSolicitacao;
    private Long PrestadorID;
    private Long AdministradorID;
    private int DeTipoEntidadeID;
    private String Mensagem;
    private String Audio;
    private String AudioDownload;
    private Date DataHoraEnviou;

    private transient AudioWaveView audioWaveView;
    private transient TextView cronometro;
    private transient ImageButton btnPlayAudio;
    private transient LinearLayout frmErroAudio;
    private transient TextView textErroAudio;
    private transient int tentativasDownload;

    public long getMensagemChatID() {
        return MensagemChatID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getDestinoID() {
        return DestinoID;
    }

    public int getTipoSolicitacao() {
        return TipoSolicitacao;
    }

    public Long getPrestadorID() {
        return PrestadorID;
    }

    public Long getAdministradorID() {
        return AdministradorID;
    }

    /**
     * Written by the client, the app's user.
     */
    public boolean isMensagemEnviada() {
        return DeTipoEntidadeID == TIPO_ENTIDADE_CLIENTE;
    }

    /**
     * Written by the provider (in a sale, the seller).
     */
    public boolean isPrestador() {
        return DeTipoEntidadeID == TIPO_ENTIDADE_PRESTADOR;
    }

    public String getTipoClientePrestadorText(Resources resources) {
        if (isMensagemEnviada())
            return resources.getString(R.string.mensagem_chat_tipo_cliente);
        return resources.getString(isPrestador() ? R.string.mensagem_chat_tipo_prestador : R.string.mensagem_chat_tipo_administrador);
    }

    public String getMensagem() {
        return Mensagem;
    }

    public void setMensagem(String mensagem) {
        Mensagem = mensagem;
    }

    public String getAudio() {
        return Audio;
    }

    public String getAudioDownload() {
        return AudioDownload;
    }

    public Date getDataHoraEnviou() {
        return DataHoraEnviou;
    }

    public AudioWaveView getAudioWaveView() {
        return audioWaveView;
    }

    public void setAudioWaveView(AudioWaveView audioWaveView) {
        this.audioWaveView = audioWaveView;
    }

    public TextView getCronometro() {
        return cronometro;
    }

    public void setCronometro(TextView cronometro) {
        this.cronometro = cronometro;
    }

    public ImageButton getBtnPlayAudio() {
        return btnPlayAudio;
    }

    public void setBtnPlayAudio(ImageButton btnPlayAudio) {
        this.btnPlayAudio = btnPlayAudio;
    }

    public LinearLayout getFrmErroAudio() {
        return frmErroAudio;
    }

    public void setFrmErroAudio(LinearLayout frmErroAudio) {
        this.frmErroAudio = frmErroAudio;
    }

    public TextView getTextErroAudio() {
        return textErroAudio;
    }

    public void setTextErroAudio(TextView textErroAudio) {
        this.textErroAudio = textErroAudio;
    }

    public int getTentativasDownload() {
        return tentativasDownload;
    }

    public void setTentativasDownload(int tentativasDownload) {
        this.tentativasDownload = tentativasDownload;
    }
}
