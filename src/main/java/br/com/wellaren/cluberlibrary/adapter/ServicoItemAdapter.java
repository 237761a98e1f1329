/*
 * Lays out calculated services either as grid cells or as fixed-width cells in a horizontal row,
 * chosen once in the constructor. Selection is kept as two indexes. onClick moves the old index to
 * previous, stores the new one and redraws, then passes the tap to the base listener, so the
 * listener can already read both. The payment form from atualizarPagamento appears only under the
 * selected cell. The two constructor flags show or hide value and company for every cell.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Adapter para exibição dos serviços calculados, em grade ou numa linha horizontal. Um toque
 * seleciona o serviço (o anterior fica em getPreviousSelectedItem, o que permite ao chamador ver um
 * segundo toque no mesmo item); o selecionado aparece destacado, com a forma de pagamento.
 */
public class ServicoItemAdapter extends GenericAdapter<CalculoServicoItem, ServicoItemAdapter.ViewHolder> {

    private final boolean isGrid;
    private final boolean exibirValor;
    private final boolean exibirEmpresa;
    /**
     * -1 until the first tap with a valid position.
     */
    private int selectedIndex = -1;
    /**
     * The index selected before the last valid tap. It equals selectedIndex when the same item is
     * tapped twice.
     */
    private int previousSelectedIndex = -1;
    /**
     * Null until atualizarPagamento is called; while it is null the payment text stays empty.
     */
    private FormaPagamento objFormaPagamento;

    public ServicoItemAdapter(Context context, List<CalculoServicoItem> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener, boolean isGrid, boolean exibirValor, boolean exibirEmpresa) {
        super(context, list, onClickListener, onLongClickListener);
        this.isGrid = isGrid;
        this.exibirValor = exibirValor;
        this.exibirEmpresa = exibirEmpresa;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_servico_item, viewGroup, false);
        // In a row every item gets its own width; in the grid the column gives it.
        if (!isGrid) {
            // 120 dp converted for the screen density, for example 360 px at density 3.
            v.getLayoutParams().width = AppUtil.convertDpToPx(mContext, 120);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CalculoServicoItem item = mList.get(position);
        boolean selected = position == selectedIndex;

        // Set first, so a cell without an icon URL shows the default instead of an image left by a
        // recycled cell.
        viewHolder.viewImage.setImageResource(R.drawable.ic_tipo_servico);
        if (!TextUtils.isEmpty(item.getIcone())) {
            Glide.with(mContext).load(item.getIcone()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewHolder.viewImage);
        }
        viewHolder.viewNome.setText(item.getServicoNome());
        viewHolder.viewValor.setText(mContext.getString(R.string.valor, mContext.getString(R.string.moeda), item.getValorTotal()));
        viewHolder.viewValor.setVisibility(exibirValor ? View.VISIBLE : View.GONE);
        viewHolder.viewEmpresa.setText(item.getEmpresaNome());
        viewHolder.viewEmpresa.setVisibility(exibirEmpresa ? View.VISIBLE : View.GONE);
        // Only the selected cell gets the payment description; every other cell gets null text.
        viewHolder.viewPagamento.setText(selected && objFormaPagamento != null ? objFormaPagamento.getDescricao() : null);
        AppUtil.setVisibleTextView(viewHolder.viewPagamento);
        // Set to transparent rather than left alone, so a recycled cell loses an earlier
        // highlight.
        viewHolder.itemView.setBackgroundColor(selected ? ContextCompat.getColor(mContext, R.color.servico_selecionado) : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view, int position) {
        // A tap without a valid position, such as -1 while a row is removed, leaves both indexes
        // unchanged but still reaches the listener.
        if (position >= 0 && position < mList.size()) {
            previousSelectedIndex = selectedIndex;
            selectedIndex = position;
            notifyDataSetChanged();
        }
        // Runs after the indexes change, so the listener sees the new selection.
        super.onClick(view, position);
    }

    public CalculoServicoItem getSelectedItem() {
        return selectedIndex < 0 ? null : mList.get(selectedIndex);
    }

    public CalculoServicoItem getPreviousSelectedItem() {
        return previousSelectedIndex < 0 ? null : mList.get(previousSelectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The item selected at first: the first one, -1 when there is none.
     */
    public int getFirstSelectable() {
        // Only reports an index; selectedIndex is not changed.
        return mList.isEmpty() ? -1 : 0;
    }

    public void atualizarPagamento(FormaPagamento objFormaPagamento) {
        this.objFormaPagamento = objFormaPagamento;
        // The whole list is redrawn because the payment text appears under whichever cell is
        // selected.
        notifyDataSetChanged();
    }

    public class ViewHolder extends GenericViewHolder {
        private ImageView viewImage;
        private TextView viewNome;
        private TextView viewValor;
        private TextView viewEmpresa;
        private TextView viewPagamento;

        public ViewHolder(View v) {
            super(v);

            viewImage = (ImageView) v.findViewById(R.id.item_servico_item_img);
            viewNome = (TextView) v.findViewById(R.id.item_servico_item_nome);
            viewValor = (TextView) v.findViewById(R.id.item_servico_item_valor);
            viewEmpresa = (TextView) v.findViewById(R.id.item_servico_item_empresa);
            viewPagamento = (TextView) v.findViewById(R.id.item_servico_item_pagamento);
        }

        @Override
        public void onClick(View v) {
            // Passes the raw adapter position into this adapter's onClick, which checks its range.
            ServicoItemAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
