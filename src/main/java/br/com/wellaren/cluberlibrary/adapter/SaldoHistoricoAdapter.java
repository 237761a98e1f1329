/*
 * Binds each SaldoHistorico entry to a row with date, description, value and balance, formatting
 * both amounts through AppUtil.formatDecimal. Rows have no tap handling here: the two-argument
 * constructor passes no listeners, and the holder overrides no click method.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SaldoHistorico;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Adapter para exibição do Histórico de Saldo: data, motivo, valor e saldo (a moeda vai no
 * cabeçalho da tela).
 */
public class SaldoHistoricoAdapter extends GenericAdapter<SaldoHistorico, SaldoHistoricoAdapter.ViewHolder> {

    /**
     * No click or long-click listener is passed to the base adapter.
     */
    public SaldoHistoricoAdapter(Context context, List<SaldoHistorico> list) {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_saldo_historico, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SaldoHistorico saldoItem = mList.get(position);

        viewHolder.viewData.setText(AppUtil.formatDateTime(saldoItem.getDataHoraCriacao()));
        viewHolder.viewMotivo.setText(saldoItem.getDescricao());
        // Value and balance use the same formatDecimal arguments and carry no currency symbol.
        viewHolder.viewValor.setText(AppUtil.formatDecimal(saldoItem.getValor(), 2, 2));
        viewHolder.viewSaldo.setText(AppUtil.formatDecimal(saldoItem.getSaldo(), 2, 2));
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewSaldo;
        private TextView viewValor;
        private TextView viewData;
        private TextView viewMotivo;

        public ViewHolder(View v) {
            super(v);

            viewData = (TextView) v.findViewById(R.id.item_saldo_historico_data);
            viewMotivo = (TextView) v.findViewById(R.id.item_saldo_historico_motivo);
            viewValor = (TextView) v.findViewById(R.id.item_saldo_historico_valor);
            viewSaldo = (TextView) v.findViewById(R.id.item_saldo_historico_saldo);
        }
    }
}
