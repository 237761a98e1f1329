/*
 * Fills the delivery rows of a RecyclerView from a list of SolicitacaoCliente that GenericAdapter
 * keeps. onCreateViewHolder inflates a row, and its ViewHolder looks up the six text views once.
 * onBindViewHolder sets those views from the item at the bound position each time the row is
 * reused. A tap goes from the ViewHolder to the adapter's onClick, carrying the row's position at
 * that moment.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Adapter para exibição das entregas: número, data, situação, valor, origem e quantos destinos.
 */
public class SolicitacaoEntregaAdapter extends GenericAdapter<SolicitacaoCliente, SolicitacaoEntregaAdapter.ViewHolder> {

    public SolicitacaoEntregaAdapter(Context context, List<SolicitacaoCliente> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot false takes the parent's layout params while leaving the attaching to
        // RecyclerView.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_solicitacao_entrega, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SolicitacaoCliente solicitacao = mList.get(position);

        // The request ID is the only argument of the entrega_numero format string.
        viewHolder.viewNumero.setText(mContext.getString(R.string.entrega_numero, solicitacao.getObjSolicitacao().getSolicitacaoID()));
        // Creation time, in AppUtil.formatDateTime's default pattern rather than the explicit
        // pattern the scheduled rows use.
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(solicitacao.getObjSolicitacao().getDataHoraCriacao()));
        viewHolder.viewStatus.setText(solicitacao.getStatusSolicitacaoDesc());
        // The currency symbol and the total fill the two arguments of valor.
        viewHolder.viewValor.setText(mContext.getString(R.string.valor, mContext.getString(R.string.moeda), solicitacao.getValorTotal()));
        viewHolder.viewOrigem.setText(solicitacao.getObjSolicitacao().getOrigemEndereco());
        // getLstDestino must not return null, since size() is called on it directly.
        int destinos = solicitacao.getLstDestino().size();
        // The count is passed twice: once to choose the plural form and once as the format
        // argument, so three destinations give the plural text with 3 in it.
        viewHolder.viewDestinos.setText(mContext.getResources().getQuantityString(R.plurals.entrega_destinos, destinos, destinos));
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewNumero;
        private TextView viewDataHora;
        private TextView viewStatus;
        private TextView viewValor;
        private TextView viewOrigem;
        private TextView viewDestinos;

        public ViewHolder(View v) {
            super(v);

            viewNumero = (TextView) v.findViewById(R.id.item_solicitacao_entrega_numero);
            viewDataHora = (TextView) v.findViewById(R.id.item_solicitacao_entrega_datahora);
            viewStatus = (TextView) v.findViewById(R.id.item_solicitacao_entrega_status);
            viewValor = (TextView) v.findViewById(R.id.item_solicitacao_entrega_valor);
            viewOrigem = (TextView) v.findViewById(R.id.item_solicitacao_entrega_origem);
            viewDestinos = (TextView) v.findViewById(R.id.item_solicitacao_entrega_destinos);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens; it is NO_POSITION (-1) if the row has
            // lost its item.
            SolicitacaoEntregaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
