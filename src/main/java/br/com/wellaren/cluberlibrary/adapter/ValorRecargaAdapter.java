/*
 * Shows recharge amounts as a single-choice list. Each row has the credit value, an optional
 * discount and price to pay, an optional message and a check icon. The adapter keeps one selected
 * ValorRecarga in mSelectedItem. selectView, setSelectedItem and removeSelection change it and
 * redraw every row, and onBindViewHolder marks the row whose id matches. A tap on the row itself
 * selects it before the click is forwarded to the handler inherited from GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ValorRecarga;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

public class ValorRecargaAdapter extends GenericAdapter<ValorRecarga, ValorRecargaAdapter.ViewHolder> {
    private static final String TAG = "ValorRecargaAdapter";

    /**
     * Null when nothing is selected. When set, it is an element taken from mList, and it is not
     * updated if the list changes later.
     */
    private ValorRecarga mSelectedItem;

    public ValorRecargaAdapter(Context context, List<ValorRecarga> list) {
        super(context, list);
    }

    public ValorRecargaAdapter(Context context, List<ValorRecarga> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ValorRecargaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_valor_recarga, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ValorRecarga valorRecarga = mList.get(position);

        Resources resources = mContext.getResources();

        holder.viewValorCredito.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), valorRecarga.getValorCredito()));

        // The discount lines are shown only for a positive discount. A discount of zero or below
        // hides both.
        if (valorRecarga.getDesconto() > 0) {
            holder.viewDesconto.setText(resources.getString(R.string.saldo_adicionar_desconto, valorRecarga.getDescontoPorcentagemText()));
            // The pay line nests two formats: the valor string, built from the currency symbol and
            // the price, is itself the argument of saldo_adicionar_pagar.
            holder.viewValorPagar.setText(resources.getString(R.string.saldo_adicionar_pagar, resources.getString(R.string.valor, resources.getString(R.string.moeda), valorRecarga.getValorPagar())));
            holder.viewDesconto.setVisibility(View.VISIBLE);
            holder.viewValorPagar.setVisibility(View.VISIBLE);
        } else {
            // The texts are cleared as well as hidden, so a recycled row from a discounted item
            // keeps no stale text.
            holder.viewDesconto.setText(null);
            holder.viewValorPagar.setText(null);
            holder.viewDesconto.setVisibility(View.GONE);
            holder.viewValorPagar.setVisibility(View.GONE);
        }

        holder.viewMsg.setText(valorRecarga.getMensagem());
        // Visibility follows the text actually set, so a null or empty message hides the line.
        holder.viewMsg.setVisibility(TextUtils.isEmpty(holder.viewMsg.getText()) ? View.GONE : View.VISIBLE);

        printSelectedItem(holder, valorRecarga.getValorRecargaID());
    }

    private void printSelectedItem(ViewHolder holder, long id) {
        // Matching is by id: any row whose getValorRecargaID equals the selected item's id shows
        // the green check, and all other rows show the empty radio icon.
        if (mSelectedItem != null && mSelectedItem.getValorRecargaID() == id) {
            holder.viewCheck.setImageResource(R.drawable.ic_check_circle_green_24dp);
        } else {
            holder.viewCheck.setImageResource(R.drawable.ic_baseline_radio_button_unchecked_24);
        }
    }

    public void selectView(int position) {
        // Out-of-range positions are ignored and keep the current selection. This includes -1,
        // which getAdapterPosition returns for a row that no longer has a position.
        if (mList != null && position >= 0 && position < mList.size()) {
            mSelectedItem = mList.get(position);
            // Every row is redrawn, so the previous check is cleared and the new one drawn in the
            // same pass.
            notifyDataSetChanged();
        }
    }

    public ValorRecarga getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(final ValorRecarga selectedItem) {
        // Cleared first, so a null argument or an id not found in mList ends with no selection.
        mSelectedItem = null;

        if (selectedItem != null) {
            // The item of the current list with the same id, or null when there is none.
            mSelectedItem = Iterables.find(mList, new Predicate<ValorRecarga>() {
                @Override
                public boolean apply(ValorRecarga valorRecarga) {
                    return selectedItem.getValorRecargaID() == valorRecarga.getValorRecargaID();
                }
            }, null);
        }

        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelectedItem = null;
        // Redraws all rows so no row keeps the green check.
        notifyDataSetChanged();
    }

    public class ViewHolder extends GenericViewHolder {
        private ImageView viewCheck;
        private TextView viewValorCredito;
        private TextView viewDesconto;
        private TextView viewValorPagar;
        private TextView viewMsg;

        public ViewHolder(View itemView) {
            super(itemView);
            viewCheck = (ImageView) itemView.findViewById(R.id.item_valor_recarga_check);
            viewValorCredito = (TextView) itemView.findViewById(R.id.item_valor_recarga_valor);
            viewDesconto = (TextView) itemView.findViewById(R.id.item_valor_recarga_desconto);
            viewValorPagar = (TextView) itemView.findViewById(R.id.item_valor_recarga_valor_pagar);
            viewMsg = (TextView) itemView.findViewById(R.id.item_valor_recarga_msg);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            // Only a tap on a view whose id equals the row view's id changes the selection. Taps
            // on other views skip this and still reach the handler.
            if (view.getId() == itemView.getId()) {
                selectView(position);
            }

            // The handler runs after selectView, so getSelectedItem already returns the tapped
            // item when the handler is called.
            ValorRecargaAdapter.this.onClick(view, position);
        }
    }
}
