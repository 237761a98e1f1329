/*
 * Lists MercadoriaCategoria items as rows showing description, category, dimensions, weight and
 * quantity. onCreateViewHolder inflates one layout for every row, and the ViewHolder looks up its
 * five TextViews once. onBindViewHolder then formats each field of the item at that position. The
 * wording and units of the dimension and weight texts come from format strings in resources. Item
 * count is not overridden here, so it comes from GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

public class MercadoriaDetalheAdapter extends GenericAdapter<MercadoriaCategoria, MercadoriaDetalheAdapter.ViewHolder> {
    private static final String TAG = "MercadoriaDetalheAdapter";

    public MercadoriaDetalheAdapter(Context context, List<MercadoriaCategoria> list) {
        super(context, list);
    }

    public MercadoriaDetalheAdapter(Context context, List<MercadoriaCategoria> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_mercadoria_detalhe, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MercadoriaCategoria mercadoriaCategoria = mList.get(position);
        // Resources are fetched once per bind for the two format strings below.
        Resources resources = mContext.getResources();

        holder.viewDescricao.setText(mercadoriaCategoria.getDescricao());
        holder.viewCategoria.setText(mercadoriaCategoria.getCategoriaMercadoriaDesc());
        // The medidas format string receives three arguments in order: altura, largura,
        // comprimento. Its placeholders must accept the types of these getters or String.format
        // throws.
        holder.viewMedidas.setText(String.format(resources.getString(R.string.medidas), mercadoriaCategoria.getAltura(), mercadoriaCategoria.getLargura(), mercadoriaCategoria.getComprimento()));
        // The peso format string receives the weight as its single argument.
        holder.viewPeso.setText(String.format(resources.getString(R.string.peso), mercadoriaCategoria.getPeso()));
        // String.valueOf turns the quantity into text, because TextView.setText given a bare int
        // would treat it as a string resource id.
        holder.viewQtde.setText(String.valueOf(mercadoriaCategoria.getQuantidade()));
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewDescricao;
        private TextView viewCategoria;
        private TextView viewMedidas;
        private TextView viewPeso;
        private TextView viewQtde;

        /**
         * The constructor is private, but onCreateViewHolder in the enclosing class can still call
         * it. Classes outside this file cannot create the holder.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            viewDescricao = (TextView) itemView.findViewById(R.id.item_mercadoria_descricao);
            viewCategoria = (TextView) itemView.findViewById(R.id.item_mercadoria_categoria);
            viewMedidas = (TextView) itemView.findViewById(R.id.item_mercadoria_medidas);
            viewPeso = (TextView) itemView.findViewById(R.id.item_mercadoria_peso);
            viewQtde = (TextView) itemView.findViewById(R.id.item_mercadoria_qtde);
        }

        @Override
        public void onClick(View view) {
            // Forwards the row's current adapter position with the clicked view to the
            // adapter-level handler.
            MercadoriaDetalheAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
