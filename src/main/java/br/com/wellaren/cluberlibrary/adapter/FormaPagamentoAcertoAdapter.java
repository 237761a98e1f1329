/*
 * Lists payment methods for an acerto mixed with button rows in one RecyclerView. mList holds
 * plain Objects: getItemViewType maps each FormaPagamentoAcerto to an item row and anything else
 * to a button row. onCreateViewHolder inflates item_forma_pagamento or item_button to match, and
 * onBindViewHolder calls the matching holder's bindViewHolder. An item row shows either a card
 * block (number, name, validity, status) or a plain description, plus an icon loaded with Glide.
 * Each holder's onClick, which the card's delete button also triggers, passes the clicked view and
 * position to the adapter's onClick.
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
import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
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
public class FormaPagamentoAcertoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "FormaPagamentoAcertoAdapter";
    /**
     * View type codes, returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_BUTTON = 1;

    public FormaPagamentoAcertoAdapter(Context context, List<Object> list) {
        super(context, list);
    }

    public FormaPagamentoAcertoAdapter(Context context, List<Object> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        GenericViewHolder genericViewHolder;

        if (viewType == ITEM_TYPE_ITEM) {

            View v = mLayoutInflater.inflate(R.layout.item_forma_pagamento, viewGroup, false);
            genericViewHolder = new ViewHolder(v);
        } else {
            View v = mLayoutInflater.inflate(R.layout.item_button, viewGroup, false);
            genericViewHolder = new ButtonViewHolder(v);
        }

        return genericViewHolder;
    }

    @Override
    public void onBindViewHolder(GenericViewHolder genericViewHolder, int position) {
        // The type is worked out again from the item; RecyclerView hands back a holder created for
        // the same type, so the cast below matches.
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
        // Everything that is not a FormaPagamentoAcerto becomes a button, and ButtonViewHolder
        // casts it to GenericObject, so the list may hold only these two kinds. A null element
        // would also land here and fail when bound.
        if(mList.get(position) instanceof FormaPagamentoAcerto) {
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

            //region Cartão
            viewLayoutCartao = (ViewGroup) v.findViewById(R.id.item_forma_pagamento_layout_cartao);
            viewCartaoNumero = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_numero);
            viewCartaoNome = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_nome);
            viewCartaoValidade = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_validade);
            viewCartaoStatus = (TextView) v.findViewById(R.id.item_forma_pagamento_cartao_status);

            viewBtnCartaoExcluir = (ImageButton) v.findViewById(R.id.item_forma_pagamento_btn_cartao_excluir);
            // The delete button uses this holder as its listener, so its clicks reach the same
            // onClick with the button as the view, and the adapter's listener can tell a delete
            // from other clicks by that view.
            viewBtnCartaoExcluir.setOnClickListener(this);
            //endregion
        }

        @Override
        public void onClick(View v) {
            FormaPagamentoAcertoAdapter.this.onClick(v , getAdapterPosition());
        }

        private void bindViewHolder(int position) {
            FormaPagamentoAcerto formaPagamentoAcerto = (FormaPagamentoAcerto) mList.get(position);
            Resources r = mContext.getResources();

            // Both branches set the visibility of every toggled view because holders are recycled.
            // For example, a holder that last showed a card and is now bound to a non-card row
            // would otherwise keep the card block visible and the description hidden.
            if (formaPagamentoAcerto.isCartao()) {
                viewDescricao.setVisibility(View.GONE);
                viewLayoutCartao.setVisibility(View.VISIBLE);

                Cartao cartao = formaPagamentoAcerto.getCartao();
                viewCartaoNumero.setText(cartao.getNumeroCartao());
                viewCartaoNome.setText(r.getString(R.string.cartao_descricao, cartao.getTipoCartaoText(r), cartao.getNomeNoCartao()));
                viewCartaoValidade.setText(r.getString(R.string.cartao_validade, cartao.getValidadeMes(), cartao.getValidadeAno()));
                viewCartaoStatus.setText(cartao.getStatusCartaoDesc());
                // The status line is shown only for cards that are not approved.
                viewCartaoStatus.setVisibility(cartao.isAprovado() ? View.GONE : View.VISIBLE);
            } else {
                viewLayoutCartao.setVisibility(View.GONE);
                viewDescricao.setVisibility(View.VISIBLE);
                viewDescricao.setText(formaPagamentoAcerto.getTipoPagamentoAcertoDesc());
            }

            // Clearing first keeps a recycled row from showing the previous item's icon while
            // Glide loads or when this item has no icon.
            viewImg.setImageDrawable(null);
            // Glide is skipped for a null or empty icon. RESOURCE keeps the decoded, transformed
            // image in the disk cache rather than the original data.
            if (!TextUtils.isEmpty(formaPagamentoAcerto.getIcone()))
                Glide.with(mContext).load(formaPagamentoAcerto.getIcone()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewImg);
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
            FormaPagamentoAcertoAdapter.this.onClick(v , getAdapterPosition());
        }

        private void bindViewHolder(int position) {
            // This cast holds only when every item that is not a FormaPagamentoAcerto is a
            // GenericObject; its getText becomes the button label.
            GenericObject genericObject = (GenericObject) mList.get(position);
            viewButton.setText(genericObject.getText());
        }
    }
}
