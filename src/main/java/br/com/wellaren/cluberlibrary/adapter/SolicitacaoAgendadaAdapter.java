/*
 * Shows a list of SolicitacaoCliente as RecyclerView rows on top of GenericAdapter, which keeps
 * the context, inflater and list used here. onCreateViewHolder inflates a row, and its ViewHolder
 * finds the four text views once. onBindViewHolder then refills those views from the item at the
 * bound position each time a row is reused. A tap reaches the ViewHolder's onClick, which hands
 * the view and the row's current position to the adapter's onClick.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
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
 * Rows of the client's scheduled rides: the date booked, status, origin and value. A tap on the
 * row goes to the click listener.
 */
public class SolicitacaoAgendadaAdapter extends GenericAdapter<SolicitacaoCliente, SolicitacaoAgendadaAdapter.ViewHolder> {

    /**
     * The list and both listeners go to GenericAdapter; binding reads the list back as mList, and
     * clicks go through the adapter's onClick.
     */
    public SolicitacaoAgendadaAdapter(Context context, List<SolicitacaoCliente> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false gives the row the parent's layout params but leaves attaching it to
        // RecyclerView.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_solicitacao_agendada, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SolicitacaoCliente solicitacaoCliente = mList.get(position);
        Resources resources = mContext.getResources();

        // Uses the scheduled time, not the creation time, shown as day/month/two-digit year with
        // 24-hour hours and minutes.
        holder.viewDataHora.setText(AppUtil.formatDateTime(solicitacaoCliente.getObjSolicitacao().getDataHoraAgendamento(), "dd/MM/yy HH:mm"));
        holder.viewStatus.setText(solicitacaoCliente.getStatusSolicitacaoDesc());
        holder.viewOrigem.setText(solicitacaoCliente.getObjSolicitacao().getOrigemEndereco());
        // The valor string takes two arguments: the currency symbol first, then the total.
        holder.viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), solicitacaoCliente.getValorTotal()));
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewDataHora;
        private TextView viewStatus;
        private TextView viewOrigem;
        private TextView viewValor;

        public ViewHolder(View itemView) {
            super(itemView);
            viewDataHora = itemView.findViewById(R.id.item_solicitacao_agendada_datahora);
            viewStatus = itemView.findViewById(R.id.item_solicitacao_agendada_status);
            viewOrigem = itemView.findViewById(R.id.item_solicitacao_agendada_origem);
            viewValor = itemView.findViewById(R.id.item_solicitacao_agendada_valor);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows changes made after binding;
            // RecyclerView gives NO_POSITION (-1) when the row is no longer bound to an item.
            SolicitacaoAgendadaAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
