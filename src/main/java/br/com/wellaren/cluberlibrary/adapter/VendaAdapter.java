/*
 * Binds a list of SolicitacaoCliente records to RecyclerView rows built from item_venda, one row
 * per element. onCreateViewHolder inflates a row, and its ViewHolder looks up the five TextViews
 * once. onBindViewHolder then fills them from the record and its nested Solicitacao each time a
 * row is bound. Row clicks go from the ViewHolder back into the adapter's onClick with the row's
 * position, and getItemCount reports the size of the same mList that binding reads from.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

public class VendaAdapter extends GenericAdapter<SolicitacaoCliente, VendaAdapter.ViewHolder> {
    private static final String TAG = "VendaAdapter";

    public VendaAdapter(Context context, List<SolicitacaoCliente> list) {
        super(context, list);
    }

    public VendaAdapter(Context context, List<SolicitacaoCliente> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // while leaving the actual attachment to the RecyclerView.
        View view = mLayoutInflater.inflate(R.layout.item_venda, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SolicitacaoCliente objSolicitacaoCliente = mList.get(position);
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();
        Resources resources = mContext.getResources();

        // Creation time is shown as day/month/two-digit year with 24-hour time, and
        // getObjSolicitacao() must return non-null or this line throws.
        holder.viewDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        // The valor string resource is formatted with two arguments, the moeda currency string
        // first and the total second, so its placeholders must accept them in that order.
        holder.viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        holder.viewServico.setText(objSolicitacaoCliente.getServicoNome());
        // Shows only the first destination, so getLstDestino() must hold at least one Destino or
        // this throws.
        holder.viewEnderecoDestino.setText(objSolicitacaoCliente.getLstDestino().get(0).getDestinoEndereco());
        holder.viewStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Inner (non-static) class, so it can reach the enclosing adapter through VendaAdapter.this to
     * forward clicks.
     */
    public class ViewHolder extends GenericViewHolder {
        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewServico;
        private TextView viewEnderecoDestino;
        private TextView viewStatus;

        public ViewHolder(View itemView) {
            super(itemView);

            viewDataHora = (TextView) itemView.findViewById(R.id.item_venda_datahora);
            viewValor = (TextView) itemView.findViewById(R.id.item_venda_valor);
            viewServico = (TextView) itemView.findViewById(R.id.item_venda_servico);
            viewEnderecoDestino = (TextView) itemView.findViewById(R.id.item_venda_endereco_destino);
            viewStatus = (TextView) itemView.findViewById(R.id.item_venda_status);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at click time, which can differ from the
            // position it was bound at if the list has changed since.
            VendaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
