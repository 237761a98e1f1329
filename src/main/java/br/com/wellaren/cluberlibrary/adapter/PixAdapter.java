/*
 * Binds each Pix charge to a row showing creation time, value with currency and status text. Row
 * taps go, with the adapter position, to the click listener given to the constructor.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Adapter para exibição das cobranças Pix: data, valor e situação.
 */
public class PixAdapter extends GenericAdapter<Pix, PixAdapter.ViewHolder> {

    public PixAdapter(Context context, List<Pix> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_pix, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Item at the row's position in the inherited list.
        Pix pix = mList.get(position);

        viewHolder.viewData.setText(AppUtil.formatDateTime(pix.getDataHoraCriacao()));
        // The currency symbol and the value are the two format arguments of R.string.valor.
        viewHolder.viewValor.setText(mContext.getString(R.string.valor, mContext.getString(R.string.moeda), pix.getValor()));
        viewHolder.viewStatus.setText(pix.getStatusPixDesc());
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewData;
        private TextView viewValor;
        private TextView viewStatus;

        public ViewHolder(View v) {
            super(v);

            viewData = (TextView) v.findViewById(R.id.item_pix_data);
            viewValor = (TextView) v.findViewById(R.id.item_pix_valor);
            viewStatus = (TextView) v.findViewById(R.id.item_pix_status);
        }

        @Override
        public void onClick(View v) {
            // Passes the raw adapter position, which can be -1 while the row is being removed. No
            // long-tap handler is overridden here.
            PixAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
