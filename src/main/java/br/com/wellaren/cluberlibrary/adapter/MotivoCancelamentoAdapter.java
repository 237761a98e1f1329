/*
 * Keeps the single chosen position in the adapter rather than in the radio buttons, because rows
 * are recycled. Each bind checks the radio only at that position. A tap stores the new position
 * and redraws the whole list, which also unchecks the previous choice.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MotivoCancelamento;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;

import java.util.List;

/**
 * Lista de motivos de cancelamento com escolha de um só: tocar uma linha a seleciona.
 */
public class MotivoCancelamentoAdapter extends GenericAdapter<MotivoCancelamento, MotivoCancelamentoAdapter.ViewHolder> {

    /**
     * -1 means nothing chosen yet.
     */
    private int selectedPosition = -1;

    public MotivoCancelamentoAdapter(Context context, List<MotivoCancelamento> list) {
        super(context, list);
    }

    /**
     * The chosen reason, or null while none is.
     */
    public MotivoCancelamento getSelectedItem() {
        return selectedPosition < 0 ? null : mList.get(selectedPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_motivo_cancelamento, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.radioMotivo.setText(mList.get(position).getMotivoCancelamentoDesc());
        // Set on every bind, so a recycled row does not keep an old checked state.
        viewHolder.radioMotivo.setChecked(position == selectedPosition);
    }

    public class ViewHolder extends GenericViewHolder {
        private RadioButton radioMotivo;

        public ViewHolder(View v) {
            super(v);

            radioMotivo = (RadioButton) v.findViewById(R.id.item_motivo_cancelamento_radio);
        }

        @Override
        public void onClick(View v) {
            // A -1 position, taken from a row being removed, clears the choice. No listener is
            // told; callers read getSelectedItem when they need the choice.
            selectedPosition = getAdapterPosition();
            notifyDataSetChanged();
        }
    }
}
