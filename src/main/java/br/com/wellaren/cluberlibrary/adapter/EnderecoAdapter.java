/*
 * Binds each Places result to a row with two text lines and forwards row taps, with the adapter
 * position, to the click listener given to the constructor. No long-tap handler is overridden in
 * the holder.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Places;

import java.util.List;

/**
 * Shows the places found for a typed address: main text, and the secondary text under it when
 * there is one.
 */
public class EnderecoAdapter extends GenericAdapter<Places, EnderecoAdapter.ViewHolder> {

    public EnderecoAdapter(Context context, List<Places> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_endereco, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Places places = mList.get(position);
        viewHolder.viewEndereco.setText(places.getMainText());
        viewHolder.viewEndereco2.setText(places.getSecondaryText());
        // Hidden when null or empty, so no blank second line follows the main text. It is set on
        // every bind because rows are recycled.
        viewHolder.viewEndereco2.setVisibility(TextUtils.isEmpty(places.getSecondaryText()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // Counts the list being bound directly.
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        protected TextView viewEndereco, viewEndereco2;

        public ViewHolder(View itemView) {
            super(itemView);
            viewEndereco = itemView.findViewById(R.id.item_endereco_text);
            viewEndereco2 = itemView.findViewById(R.id.item_endereco_text2);
        }

        @Override
        public void onClick(View view) {
            // Passes the raw adapter position, which can be -1 while the row is being removed.
            EnderecoAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
