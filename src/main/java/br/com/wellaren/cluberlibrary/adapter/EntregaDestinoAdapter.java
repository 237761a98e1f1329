/*
 * Shows a RecyclerView list of DestinoMercadoria items, one row per item, each row showing only
 * the address of the item's Destino. RecyclerView calls onCreateViewHolder to inflate
 * item_entrega_destino into a ViewHolder, then onBindViewHolder to fill it from mList, which
 * GenericAdapter holds. A click on a row goes from the ViewHolder back to the adapter's onClick
 * with the row's position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Adapter para exibição de Destinos
 */
@SuppressWarnings("unused")
public class EntregaDestinoAdapter extends GenericAdapter<DestinoMercadoria, EntregaDestinoAdapter.ViewHolder> {

    private static final String TAG = "EntregaDestinoAdapter";

    public EntregaDestinoAdapter(Context context, List<DestinoMercadoria> list ) {
        super(context, list);
    }

    public EntregaDestinoAdapter(Context context, List<DestinoMercadoria> list , RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list , onClickListener , onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so the parent's layout params still apply while RecyclerView adds
        // the row itself.
        View v = mLayoutInflater.inflate(R.layout.item_entrega_destino, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        DestinoMercadoria destinoMercadoria = mList.get(position);
        // Each item must carry a Destino, since its address is read on the next line without a
        // null check.
        Destino objDestino = destinoMercadoria.getObjDestino();

        viewHolder.viewEndereco.setText(objDestino.getDestinoEndereco());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * Inner (non-static) so it can reach the enclosing adapter's onClick and data.
     */
    public class ViewHolder extends GenericViewHolder {
        //region Members
        protected TextView viewEndereco;
        //endregion

        public ViewHolder(View v) {
            super(v);
            viewEndereco = (TextView) v.findViewById(R.id.item_entrega_destino_endereco);
        }

        @Override
        public void onClick(View v) {
            EntregaDestinoAdapter.this.onClick(v , getAdapterPosition());
        }
    }
}
