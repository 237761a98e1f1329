/*
 * Lists return requests, one row per SolicitacaoCliente, showing the creation time, the total
 * value, the object being returned, the first destination address and a status text. The values
 * come from two objects. The client wrapper holds the value, destinations and status, while its
 * inner Solicitacao holds the creation time and the object description.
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

public class DevolucaoAdapter extends GenericAdapter<SolicitacaoCliente, DevolucaoAdapter.ViewHolder> {

    private static final String TAG = "DevolucaoAdapter";

    public DevolucaoAdapter(Context context, List<SolicitacaoCliente> list) {
        super(context, list);
    }

    public DevolucaoAdapter(Context context, List<SolicitacaoCliente> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public DevolucaoAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_devolucao, viewGroup, false);
        return new DevolucaoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DevolucaoAdapter.ViewHolder viewHolder, int position) {
        SolicitacaoCliente solicitacaoCliente = mList.get(position);
        Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();
        Resources resources = mContext.getResources();

        // The pattern shows a two-digit day, month and year followed by hours and minutes on a
        // 24-hour clock.
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(solicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        // The currency string and the total are passed as format arguments to R.string.valor, so
        // that string resource decides their order and placement.
        viewHolder.viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), solicitacaoCliente.getValorTotal()));
        viewHolder.viewObjeto.setText(solicitacao.getDevolucaoObjeto());
        // Only the first destination is shown. The list must hold at least one entry, because
        // get(0) on an empty list throws IndexOutOfBoundsException.
        viewHolder.viewEnderecoDestino.setText(solicitacaoCliente.getLstDestino().get(0).getDestinoEndereco());
        viewHolder.viewStatus.setText(solicitacaoCliente.getStatusSolicitacaoDesc());

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewObjeto;
        private TextView viewEnderecoDestino;
        private TextView viewStatus;

        public ViewHolder(View itemView) {
            super(itemView);

            viewDataHora = (TextView) itemView.findViewById(R.id.item_devolucao_datahora);
            viewValor = (TextView) itemView.findViewById(R.id.item_devolucao_valor);
            viewObjeto = (TextView) itemView.findViewById(R.id.item_devolucao_objeto);
            viewEnderecoDestino = (TextView) itemView.findViewById(R.id.item_devolucao_endereco_destino);
            viewStatus = (TextView) itemView.findViewById(R.id.item_devolucao_status);
        }

        @Override
        public void onClick(View view) {
            // Forwards the click with the row's current position, which can be
            // RecyclerView.NO_POSITION (-1) for a row that was already removed.
            DevolucaoAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
