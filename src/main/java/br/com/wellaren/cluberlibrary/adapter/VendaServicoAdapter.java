/*
 * Shows CalculoServicoItem entries as item_venda_servico rows, each with an icon, service name,
 * optional message and company name. The ViewHolder caches the four views once per inflated row.
 * onBindViewHolder loads the icon asynchronously with Glide and sets the texts, and clicks are
 * forwarded to the adapter's onClick with the row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class VendaServicoAdapter extends GenericAdapter<CalculoServicoItem, VendaServicoAdapter.ViewHolder> {
    private static final String TAG = "VendaServicoAdapter";

    public VendaServicoAdapter(Context context, List<CalculoServicoItem> list) {
        super(context, list);
    }

    public VendaServicoAdapter(Context context, List<CalculoServicoItem> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_venda_servico, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CalculoServicoItem objCalculoServicoItem = mList.get(position);

        // Glide ties the request to mContext and replaces any earlier load into this recycled
        // ImageView, so a reused row never ends up with the previous item's icon. The gray
        // placeholder shows until the icon arrives, and RESOURCE caches only the decoded result on
        // disk rather than the source data.
        Glide
                .with(mContext)
                .load(objCalculoServicoItem.getIcone())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_image_gray_24dp)
                .into(holder.viewImage);

        holder.viewNome.setText(objCalculoServicoItem.getServicoNome());
        holder.viewMsg.setText(objCalculoServicoItem.getMensagem());
        holder.viewEmpresa.setText(objCalculoServicoItem.getEmpresaNome());

        // Visibility is set on every bind, in both directions, because recycled holders keep the
        // previous item's state. A null or empty message hides the view, so a row without a
        // message collapses that line.
        holder.viewMsg.setVisibility(TextUtils.isEmpty(objCalculoServicoItem.getMensagem()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {
        private ImageView viewImage;
        private TextView viewNome;
        private TextView viewMsg;
        private TextView viewEmpresa;

        public ViewHolder(View itemView) {
            super(itemView);

            viewImage = (ImageView) itemView.findViewById(R.id.item_venda_servico_img);
            viewNome = (TextView) itemView.findViewById(R.id.item_venda_servico_nome);
            viewMsg = (TextView) itemView.findViewById(R.id.item_venda_servico_msg);
            viewEmpresa = (TextView) itemView.findViewById(R.id.item_venda_servico_empresa);
        }

        @Override
        public void onClick(View v) {
            VendaServicoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
