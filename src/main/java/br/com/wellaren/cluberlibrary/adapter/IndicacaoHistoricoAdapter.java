/*
 * Lists IndicacaoHistorico entries in a RecyclerView, one row per entry with its creation date and
 * its description. onCreateViewHolder inflates item_indicacao_historico, and the ViewHolder looks
 * up the two TextViews the bind step writes. onBindViewHolder then fills them from the entry at
 * the given position of mList.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.IndicacaoHistorico;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Adapter para exibição do Histórico de Indicações
 */
@SuppressWarnings("unused")
public class IndicacaoHistoricoAdapter extends GenericAdapter<IndicacaoHistorico, IndicacaoHistoricoAdapter.ViewHolder> {

    private static final String TAG = "IndicacaoHistoricoAdapter";

    public IndicacaoHistoricoAdapter(Context context, List<IndicacaoHistorico> list) {
        super(context, list);
    }

    public IndicacaoHistoricoAdapter(Context context, List<IndicacaoHistorico> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View v = mLayoutInflater.inflate(R.layout.item_indicacao_historico, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        IndicacaoHistorico indicacao = mList.get(position);

        // Unlike FollowUpObjetosAdapter, no pattern is passed, so the format is the one chosen
        // inside AppUtil.formatDateTime.
        viewHolder.viewData.setText(AppUtil.formatDateTime(indicacao.getDataHoraCriacao()));
        viewHolder.viewMotivo.setText(indicacao.getDescricao());
    }

    /**
     * Inner class, so it reads the adapter's state through the enclosing instance.
     */
    public class ViewHolder extends GenericViewHolder {
        //region Members
        private TextView viewSaldo;
        private TextView viewValor;
        private TextView viewData;
        private TextView viewMotivo;
        //endregion

        public ViewHolder(View v) {
            super(v);

            // Only the date and description views are looked up, matching the two fields
            // onBindViewHolder sets.
            viewData = (TextView) v.findViewById(R.id.item_indicacao_historico_data);
            viewMotivo = (TextView) v.findViewById(R.id.item_indicacao_historico_motivo);
        }
    }
}
