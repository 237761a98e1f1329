/*
 * Shows the messages of a chat, each either as a text bubble or as an audio clip, with sent and
 * received messages drawn from two different layouts. getItemViewType picks the layout from
 * whether the message was sent. Both layouts feed the same ViewHolder, so each layout must contain
 * every view id the holder looks up. onBindViewHolder switches between text and audio views
 * depending on whether the message has an audio file name. Audio is read from a local directory
 * when the file exists; otherwise it is handed to DownloadUtil along with the views it must fill.
 * The bound message also keeps references to the holder's audio views, and the play and refresh
 * buttons report their clicks with the row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.AudioUtil;
import br.com.wellaren.cluberlibrary.util.DownloadUtil;

import java.io.File;
import java.util.List;

import rm.com.audiowave.AudioWaveView;

public class ChatAdapter extends GenericAdapter<MensagemChat, ChatAdapter.ViewHolder> {

    private static final String TAG = "ChatAdapter";

    /**
     * Received and sent messages differ only in the layout that is inflated, not in the holder
     * class.
     */
    private static final int ITEM_TYPE_RECEBIDA = 0;
    private static final int ITEM_TYPE_ENVIADA = 1;

    private Context context;

    public ChatAdapter(Context context, List<MensagemChat> list) {
        super(context, list);
        this.context = context;
    }

    public ChatAdapter(Context context, List<MensagemChat> list, RecyclerViewListenerHack.OnClickListener onClikListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClikListener, onLongClickListener);
        this.context = context;
    }

    @Override
    public ChatAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_TYPE_RECEBIDA) {
            View view = mLayoutInflater.inflate(R.layout.item_mensagem_recebida, viewGroup, false);
            return new ChatAdapter.ViewHolder(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.item_mensagem_enviada, viewGroup, false);
            return new ChatAdapter.ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ChatAdapter.ViewHolder mViewHolder, int position) {
        MensagemChat mensagem = mList.get(position);
        // Tells a pending download (DownloadUtil) which message the recycled views now show.
        mViewHolder.awvAudio.setTag(mensagem);

        // A message with no audio name is a text message. Every visibility is set in both branches
        // because a reused holder may have last shown the other kind of message.
        if (TextUtils.isEmpty(mensagem.getAudio())) {
            mViewHolder.viewTempo.setText(AppUtil.formatDateTime(mensagem.getDataHoraEnviou(), "HH:mm:ss"));
            mViewHolder.viewMensagem.setText(mensagem.getMensagem());

            mViewHolder.frmText.setVisibility(View.VISIBLE);
            mViewHolder.viewTempo.setVisibility(View.VISIBLE);
            mViewHolder.viewMensagem.setVisibility(View.VISIBLE);
            mViewHolder.btnPlayAudio.setVisibility(View.GONE);
            mViewHolder.awvAudio.setVisibility(View.GONE);
            mViewHolder.frmAudio.setVisibility(View.GONE);
            mViewHolder.viewTempo2.setVisibility(View.GONE);
            mViewHolder.frmErroAudio.setVisibility(View.GONE);
        } else {
            mViewHolder.frmText.setVisibility(View.GONE);
            mViewHolder.viewTempo.setVisibility(View.GONE);
            mViewHolder.viewMensagem.setVisibility(View.GONE);
            mViewHolder.btnPlayAudio.setVisibility(View.VISIBLE);
            mViewHolder.awvAudio.setVisibility(View.VISIBLE);
            mViewHolder.frmAudio.setVisibility(View.VISIBLE);
            mViewHolder.viewTempo2.setVisibility(View.VISIBLE);
            mViewHolder.frmErroAudio.setVisibility(View.GONE);

            // The button is re-enabled on every bind because a holder reused from a message whose
            // audio failed would still have it disabled.
            mViewHolder.btnPlayAudio.setEnabled(true);
            mViewHolder.viewTempo2.setText(AppUtil.formatDateTime(mensagem.getDataHoraEnviou(), "HH:mm:ss"));

            // The local path is the audio directory plus the file name stored in the message, and
            // the same name is passed to the download below.
            String path = AudioUtil.getDirectoryAudio(context) + mensagem.getAudio();
            if (new File(path).exists()) {
                mViewHolder.awvAudio.setRawData(AudioUtil.getBytesFromFile(path));
                // A false result from reading the duration marks the file as unplayable, so the
                // error frame is shown and play is disabled; the waveform keeps the bytes that
                // were already read.
                if (!AudioUtil.setTotalTimeFromFile(context, mViewHolder.viewCronometro, path)) {
                    mViewHolder.frmErroAudio.setVisibility(View.VISIBLE);
                    mViewHolder.btnPlayAudio.setEnabled(false);
                }
            } else {
                    (new DownloadUtil(
                            context,
                            mViewHolder.awvAudio,
                            mViewHolder.viewCronometro,
                            mViewHolder.btnPlayAudio,
                            mViewHolder.frmErroAudio)
                    ).execute(mensagem.getAudioDownload(), mensagem.getAudio());
            }

            // The message stores this holder's audio views, including the download error text, so
            // code working with the message object can reach the views that are showing it.
            mensagem.setAudioWaveView(mViewHolder.awvAudio);
            mensagem.setCronometro(mViewHolder.viewCronometro);
            mensagem.setBtnPlayAudio(mViewHolder.btnPlayAudio);
            mensagem.setFrmErroAudio(mViewHolder.frmErroAudio);
            mensagem.setTextErroAudio(mViewHolder.viewTextErroDownload);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Sent messages use item_mensagem_enviada, and all others use item_mensagem_recebida.
        return mList.get(position).isMensagemEnviada() ? ITEM_TYPE_ENVIADA : ITEM_TYPE_RECEBIDA;
    }

    public class ViewHolder extends GenericViewHolder {

        protected TextView viewMensagem;
        protected TextView viewTempo;
        protected TextView viewTempo2;
        protected ImageButton btnPlayAudio;
        protected AudioWaveView awvAudio;
        protected LinearLayout frmAudio;
        protected LinearLayout frmText;
        protected TextView viewCronometro;
        protected LinearLayout frmErroAudio;
        /**
         * Its clicks go to the same adapter handler as the play button, and the receiver tells the
         * two apart by the view.
         */
        protected ImageButton btnRefreshAudio;

        protected TextView viewTextErroDownload;

        public ViewHolder(View view) {
            super(view);

            viewMensagem = (TextView) view.findViewById(R.id.text_mensagem);
            viewTempo = (TextView) view.findViewById(R.id.text_mensagem_tempo);
            viewTempo2 = (TextView) view.findViewById(R.id.text_mensagem_tempo2);
            btnPlayAudio = (ImageButton) view.findViewById(R.id.text_mensagem_button_play);
            awvAudio = (AudioWaveView) view.findViewById(R.id.text_mensagem_audio);
            frmAudio = (LinearLayout) view.findViewById(R.id.text_mensagem_audio_frame);
            frmText = (LinearLayout) view.findViewById(R.id.text_mensagem_text_frame);
            viewCronometro = (TextView) view.findViewById(R.id.text_mensagem_cronometro);
            frmErroAudio = (LinearLayout) view.findViewById(R.id.text_mensagem_erro_audio);
            btnRefreshAudio = (ImageButton) view.findViewById(R.id.text_mensagem_button_refresh);
            viewTextErroDownload = (TextView) view.findViewById(R.id.text_mensagem_text_erro_download);

            btnPlayAudio.setOnClickListener(this);
            btnRefreshAudio.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ChatAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
