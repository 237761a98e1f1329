/*
 * Binds each AlertaNotificacao from the inherited list to one inflated row. The read flag is used
 * twice, once for the title weight and once for the row background. Taps and long taps are passed,
 * with the adapter position, to the listeners given to GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AlertaNotificacao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Adapter para exibição dos alertas de notificação: título, mensagem e data; um alerta não lido
 * aparece em destaque (fundo e título em negrito).
 */
public class AlertaNotificacaoAdapter extends GenericAdapter<AlertaNotificacao, AlertaNotificacaoAdapter.ViewHolder> {

    public AlertaNotificacaoAdapter(Context context, List<AlertaNotificacao> list, RecyclerViewListenerHack.OnClickListener onClickListener,
                                    RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_alerta_notificacao, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AlertaNotificacao alerta = mList.get(position);

        viewHolder.viewTitulo.setText(alerta.getTitulo());
        // Rows are recycled, so both styles are set on every bind. Setting only bold would leave a
        // reused read row bold.
        viewHolder.viewTitulo.setTypeface(null, alerta.isLido() ? Typeface.NORMAL : Typeface.BOLD);
        viewHolder.viewMensagem.setText(alerta.getMensagem());
        viewHolder.viewData.setText(AppUtil.formatDateTime(alerta.getDataHoraCriacao()));
        // Colour 0 is fully transparent, which clears a highlight left over from a recycled unread
        // row.
        viewHolder.itemView.setBackgroundColor(alerta.isLido() ? 0 : ContextCompat.getColor(mContext, R.color.alerta_notificacao_nao_lido));
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewTitulo;
        private TextView viewMensagem;
        private TextView viewData;

        public ViewHolder(View v) {
            super(v);

            viewTitulo = (TextView) v.findViewById(R.id.item_alerta_notificacao_titulo);
            viewMensagem = (TextView) v.findViewById(R.id.item_alerta_notificacao_mensagem);
            viewData = (TextView) v.findViewById(R.id.item_alerta_notificacao_data);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while the row is being removed or rebound; that value
            // is passed on unchanged.
            AlertaNotificacaoAdapter.this.onClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // The returned value tells the view whether the long tap was consumed.
            return AlertaNotificacaoAdapter.this.onLongClick(v, getAdapterPosition());
        }
    }
}
