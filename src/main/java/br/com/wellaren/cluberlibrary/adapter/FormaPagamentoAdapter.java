/*
 * Lists payment methods mixed with button rows in one RecyclerView. mList holds plain Objects:
 * getItemViewType maps each FormaPagamento to an item row and anything else to a button row.
 * onCreateViewHolder inflates item_forma_pagamento or item_button to match, and onBindViewHolder
 * dispatches to the matching holder's bindViewHolder. An item row shows either a card block
 * (number, name, validity, status) or a description with an optional info line, plus an icon
 * loaded with Glide. Each holder's onClick, which the card's delete button also triggers, hands
 * the clicked view and position to the adapter's onClick.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Adapter para exibição de Forma de Pagamento
 */
@SuppressWarnings("unused")
public class FormaPagamentoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "FormaPagamentoAdapter";
    /**
     * View type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_BUTTON = 1;

    public FormaPagamentoAdapter(Context context, List<Object> list) {
        super(context, list);
    }

    public FormaPagamentoAdapter(Context context, List<Object> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        GenericViewHolder genericViewHolder;

        if (viewType == ITEM_TYPE_ITEM) {

            View v = mLayoutInflater.inflate(R.layout.item_forma_pagamento, viewGroup, false);
            genericViewHolder = new ViewHolder(v);
        } else {
            // Every type other than ITEM_TYPE_ITEM is built as a button row.
            View v = mLayoutInflater.inflate(R.layout.item_button, viewGroup, false);
            genericViewHolder = new ButtonViewHolder(v);
        }

        return genericViewHolder;
    }

    @Override
    public void onBindViewHolder(GenericViewHolder genericViewHolder, int position) {
        // The type is recomputed from the item; RecyclerView binds a holder made for the same
        // type, so the cast below lines up with the holder class.
        int viewType = getItemViewType(position);
        if (viewType == ITEM_TYPE_ITEM) {
            ((ViewHolder)genericViewHolder).bindViewHolder(position);
        }
        else {
            ((ButtonViewHolder)genericViewHolder).bindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not a FormaPagamento, null included, is given the button type, and
        // ButtonViewHolder then casts it to GenericObject. The list must therefore hold only
        // FormaPagamento and GenericObject items.
        if(mList.get(position) instanceof FormaPagamento) {
            return ITEM_TYPE_ITEM;
        }
        else {
            return ITEM_TYPE_BUTTON;
        }
    }

    public class ViewHolder extends GenericViewHolder {
        //region Members
        private ImageView viewImg;
        private TextView viewDescricao;
        private TextView viewInfo;

        private ViewGroup viewLayoutCartao;
        private TextView viewCartaoNumero;
        private TextView viewCartaoNome;
        private TextView viewCartaoValidade;
        private TextView viewCartaoStatus;
        private ImageButton viewBtnCartaoExcluir;
        //endregion

        public ViewHolder(final View v) {
            super(v);

            viewImg = (ImageView) v.findViewById(R.id.item_forma_pagamento_img);
            viewDescricao = (TextView) v.findViewById(R.id.item_forma_pagamento_desc);
            viewInfo = (TextView) v.findViewById(R.id.item_forma_pagamento_info);

            //region Cartão
            viewLayoutCartao = (ViewGroup) v.findViewById(R.id.item_forma_pagamento_layout_cartao);
            viewCartaoNumero = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_numero);
            viewCartaoNome = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_nome);
            viewCartaoValidade = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_validade);
            viewCartaoStatus = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_status);

            viewBtnCartaoExcluir = (ImageButton) v.findViewById(R.id.item_forma_pagamento_btn_cartao_excluir);
            // This holder also listens to the delete button, so a delete tap arrives at the same
            // onClick with the button as the view and the adapter's listener can tell it from
            // other clicks by that view.
            viewBtnCartaoExcluir.setOnClickListener(this);
            //endregion
        }

        @Override
        public void onClick(View v) {
            FormaPagamentoAdapter.this.onClick(v , getAdapterPosition());
        }

        private void bindViewHolder(int position) {
            FormaPagamento formaPagamento = (FormaPagamento) mList.get(position);
            Resources r = mContext.getResources();

            // Both branches reset the visibility of every view they toggle, since a recycled
            // holder keeps whatever the previous item left. A holder reused from a card row for a
            // non-card item would otherwise still show the card block.
            if (formaPagamento.isCartao()) {
                viewDescricao.setVisibility(View.GONE);
                viewInfo.setVisibility(View.GONE);
                viewLayoutCartao.setVisibility(View.VISIBLE);

                Cartao cartao = formaPagamento.getCartao();
                viewCartaoNumero.setText(cartao.getNumeroCartao());
                viewCartaoNome.setText(r.getString(R.string.cartao_descricao, cartao.getTipoCartaoText(r), cartao.getNomeNoCartao()));
                viewCartaoValidade.setText(r.getString(R.string.cartao_validade, cartao.getValidadeMes(), cartao.getValidadeAno()));
                viewCartaoStatus.setText(cartao.getStatusCartaoDesc());
                // The status line appears only when the card is not approved.
                viewCartaoStatus.setVisibility(cartao.isAprovado() ? View.GONE : View.VISIBLE);
            } else {
                viewLayoutCartao.setVisibility(View.GONE);
                viewDescricao.setVisibility(View.VISIBLE);
                viewDescricao.setText(formaPagamento.getTipoPagamentoDesc());
                viewInfo.setText(formaPagamento.getInformacao());
                // Visibility follows the text just set: an empty or null informacao hides the
                // line, and any non-empty text shows it.
                viewInfo.setVisibility(TextUtils.isEmpty(viewInfo.getText()) ? View.GONE : View.VISIBLE);
            }

            // Cleared before loading so a recycled row does not keep the previous item's icon
            // while loading or when this item has none.
            viewImg.setImageDrawable(null);
            // No load is started for a null or empty icon. RESOURCE stores the decoded,
            // transformed image in Glide's disk cache instead of the original data.
            if (!TextUtils.isEmpty(formaPagamento.getIcone()))
                Glide.with(mContext).load(formaPagamento.getIcone()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewImg);
        }
    }


    public class ButtonViewHolder extends GenericViewHolder {
        //region Members
        private TextView viewButton;
        //endregion

        public ButtonViewHolder(final View v) {
            super(v);

            viewButton = (TextView) v.findViewById(R.id.item_button);
        }

        @Override
        public void onClick(View v) {
            FormaPagamentoAdapter.this.onClick(v , getAdapterPosition());
        }

        private void bindViewHolder(int position) {
            // Holds only if each item that is not a FormaPagamento is a GenericObject; its getText
            // is used as the button label.
            GenericObject genericObject = (GenericObject) mList.get(position);
            viewButton.setText(genericObject.getText());
        }
    }
}
