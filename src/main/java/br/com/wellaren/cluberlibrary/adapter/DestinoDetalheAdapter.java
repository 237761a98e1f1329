/*
 * Lists the destinations of a request, showing each address and, only when one is present, its
 * observation. Each row is a text pair inflated from item_destino_detalhe and refilled for
 * whatever position RecyclerView asks for.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

public class DestinoDetalheAdapter extends GenericAdapter<Destino, DestinoDetalheAdapter.ViewHolder> {

    private static final String TAG = "DestinoDetalheAdapter";

    public DestinoDetalheAdapter(Context context, List<Destino> list) {
        super(context, list);
    }

    public DestinoDetalheAdapter(Context context, List<Destino> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public DestinoDetalheAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_destino_detalhe, viewGroup, false);
        return new DestinoDetalheAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DestinoDetalheAdapter.ViewHolder viewHolder, int position) {
        Destino destino = mList.get(position);

        viewHolder.viewEndereco.setText(destino.getDestinoEndereco());
        viewHolder.viewObservacao.setText(destino.getObservacao());
        // The observation is hidden when it is null or empty, so the row shrinks to the address.
        // Because holders are reused, visibility is set on every bind; for example, "" gives GONE
        // and "Gate 2" gives VISIBLE.
        viewHolder.viewObservacao.setVisibility(TextUtils.isEmpty(destino.getObservacao()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        protected TextView viewEndereco;
        protected TextView viewObservacao;

        public ViewHolder(View view) {
            super(view);

            viewEndereco = (TextView) view.findViewById(R.id.item_destino_endereco);
            viewObservacao = (TextView) view.findViewById(R.id.item_destino_observacao);
        }

        @Override
        public void onClick(View view) {
            // Forwards the click to the adapter with the row's current position, or with
            // RecyclerView.NO_POSITION (-1) if the row was removed.
            DestinoDetalheAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
