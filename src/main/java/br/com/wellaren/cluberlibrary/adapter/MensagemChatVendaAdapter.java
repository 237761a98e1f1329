/*
 * Shows each MensagemChat of a list as a row with the sender type, the time it was sent and the
 * message text. Every row uses one layout and one holder type. The holder looks up its three
 * TextViews once, and onBindViewHolder fills them from the element of mList at that position.
 * Clicks pass the holder's current adapter position to the onClick handler inherited from
 * GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

public class MensagemChatVendaAdapter extends GenericAdapter<MensagemChat, MensagemChatVendaAdapter.ViewHolder> {
    private static final String TAG = "MensagemChatVendaAdapter";

    public MensagemChatVendaAdapter(Context mContext, List<MensagemChat> mList) {
        super(mContext, mList);
    }

    public MensagemChatVendaAdapter(Context mContext, List<MensagemChat> mList, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(mContext, mList, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_follow_up_objetos, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MensagemChat mensagemChat = mList.get(position);
        // Resources are passed to the message so it can resolve its own sender-type text.
        Resources resources = mContext.getResources();

        holder.viewTipo.setText(mensagemChat.getTipoClientePrestadorText(resources));
        // The pattern gives two-digit day, month and year with a 24-hour clock, so a message sent
        // at 2:05 PM shows 14:05 as its time.
        holder.viewDataHora.setText(AppUtil.formatDateTime(mensagemChat.getDataHoraEnviou(), "dd/MM/yy HH:mm"));
        holder.viewObservacao.setText(mensagemChat.getMensagem());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {
        /**
         * These views are looked up once in the constructor, so binding does not search the view
         * tree again.
         */
        protected TextView viewTipo;
        protected TextView viewDataHora;
        protected TextView viewObservacao;

        public ViewHolder(View itemView) {
            super(itemView);
            viewTipo = (TextView) itemView.findViewById(R.id.item_follow_up_objetos_tipo);
            viewDataHora = (TextView) itemView.findViewById(R.id.item_follow_up_objetos_datahora);
            viewObservacao = (TextView) itemView.findViewById(R.id.item_follow_up_objetos_observacao);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects the row's position at click time, not the position it
            // was bound at.
            MensagemChatVendaAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
