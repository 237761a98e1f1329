/*
 * Lists DestinoMercadoria items in a RecyclerView using the item_entrega_destino_detalhe row
 * layout, showing the address of each item's Destino. onCreateViewHolder inflates the row and the
 * ViewHolder looks up its address view once. onBindViewHolder writes the address for the given
 * position of mList, and a row click is passed from the ViewHolder to the adapter's onClick with
 * that position.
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
public class EntregaDestinoDetalheAdapter extends GenericAdapter<DestinoMercadoria, EntregaDestinoDetalheAdapter.ViewHolder> {

    private static final String TAG = "EntregaDestinoDetalheAdapter";

    public EntregaDestinoDetalheAdapter(Context context, List<DestinoMercadoria> list ) {
        super(context, list);
    }

    public EntregaDestinoDetalheAdapter(Context context, List<DestinoMercadoria> list , RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list , onClickListener , onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row is not attached to the parent here; RecyclerView adds it when it lays the list
        // out.
        View v = mLayoutInflater.inflate(R.layout.item_entrega_destino_detalhe, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        DestinoMercadoria destinoMercadoria = mList.get(position);
        // A DestinoMercadoria without a Destino would fail on the next line, so each item needs
        // one.
        Destino objDestino = destinoMercadoria.getObjDestino();

        viewHolder.viewEndereco.setText(objDestino.getDestinoEndereco());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    public class ViewHolder extends GenericViewHolder {
        //region Members
        protected TextView viewEndereco;
        //endregion

        public ViewHolder(View v) {
            super(v);

            // The detail layout reuses the address id of item_entrega_destino, so it must contain
            // a TextView with that id or the bind step fails on a null view.
            viewEndereco = (TextView) v.findViewById(R.id.item_entrega_destino_endereco);
        }

        @Override
        public void onClick(View v) {
            EntregaDestinoDetalheAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
