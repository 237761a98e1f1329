/*
 * The payment type and service item are fixed in the constructor and passed to
 * Promocao.getMsgAlerta for every coupon. That message alone decides whether the row shows the
 * warning text and full or half opacity.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Adapter para exibição dos cupons: código e descrição; um cupom que não vale para a forma de
 * pagamento ou o serviço escolhidos aparece esmaecido, com o motivo.
 */
public class PromocaoAdapter extends GenericAdapter<Promocao, PromocaoAdapter.ViewHolder> {

    /**
     * Fixed for the adapter's life, so a different choice needs a new adapter.
     */
    private final long tipoPagamentoID;
    private final long servicoItemID;

    public PromocaoAdapter(Context context, List<Promocao> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener, long tipoPagamentoID, long servicoItemID) {
        super(context, list, onClickListener, onLongClickListener);
        this.tipoPagamentoID = tipoPagamentoID;
        this.servicoItemID = servicoItemID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_promocao, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Promocao promocao = mList.get(position);

        viewHolder.viewCupom.setText(promocao.getCupom());
        viewHolder.viewDescricao.setText(promocao.getDescricao());
        // A null or empty result means no restriction applies to this coupon.
        String msgAlerta = promocao.getMsgAlerta(mContext.getResources(), tipoPagamentoID, servicoItemID, 0);
        viewHolder.viewMsg.setText(msgAlerta);
        viewHolder.viewMsg.setVisibility(TextUtils.isEmpty(msgAlerta) ? View.GONE : View.VISIBLE);
        // Alpha is set on every bind, back to 1 for coupons that apply, because a recycled row
        // keeps the 0.5 from an earlier bind.
        viewHolder.itemView.setAlpha(TextUtils.isEmpty(msgAlerta) ? 1f : 0.5f);
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewCupom;
        private TextView viewDescricao;
        private TextView viewMsg;

        public ViewHolder(View v) {
            super(v);

            viewCupom = (TextView) v.findViewById(R.id.item_promocao_cupom);
            viewDescricao = (TextView) v.findViewById(R.id.item_promocao_descricao);
            viewMsg = (TextView) v.findViewById(R.id.item_promocao_msg);
        }

        @Override
        public void onClick(View v) {
            // Dimmed coupons still reach the click listener; no check is made here.
            PromocaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
