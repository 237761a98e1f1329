/*
 * Binds each AgrupamentoVeiculo in the list to a card row built from item_agrupamento_veiculo,
 * filling an icon, a description and a message. onCreateViewHolder inflates the rows, and
 * onBindViewHolder refills them each time RecyclerView reuses a holder for a new position. The
 * image comes from a remote URL through Glide when the item has one, with a bundled icon as the
 * fallback. Taps on the card go to the click handling shared through GenericAdapter, together with
 * the row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AgrupamentoVeiculoAdapter extends GenericAdapter<AgrupamentoVeiculo, AgrupamentoVeiculoAdapter.ViewHolder> {

    private static final String TAG = "AgrupamentoVeiculoAdapter";

    public AgrupamentoVeiculoAdapter(Context context, List<AgrupamentoVeiculo> list) {
        super(context, list);
    }

    public AgrupamentoVeiculoAdapter(Context context, List<AgrupamentoVeiculo> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public AgrupamentoVeiculoAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself, while
        // passing the parent still lets the layout params from the XML apply.
        View v = mLayoutInflater.inflate(R.layout.item_agrupamento_veiculo, viewGroup, false);
        return new AgrupamentoVeiculoAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AgrupamentoVeiculoAdapter.ViewHolder viewHolder, int position) {
        AgrupamentoVeiculo agrupamentoVeiculo = mList.get(position);

        // Reset to the default icon before any load, so a recycled holder never keeps the image of
        // a previous item when this item has no image URL; a load of the previous item still
        // under way is cancelled first, so it cannot put that image back later.
        Glide.with(mContext).clear(viewHolder.viewImage);
        viewHolder.viewImage.setImageResource(R.drawable.ic_tipo_servico);

        // Only a non-null, non-empty URL starts a load; otherwise the default icon set above stays
        // in place.
        if (!TextUtils.isEmpty(agrupamentoVeiculo.getImagemAgrupamento())) {
            Glide.with(mContext)
                    .load(agrupamentoVeiculo.getImagemAgrupamento())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(viewHolder.viewImage);
        }

        viewHolder.viewNome.setText(agrupamentoVeiculo.getAgrupamentoVeiculoDesc());
        viewHolder.viewMsg.setText(agrupamentoVeiculo.getMensagem());
    }


    public class ViewHolder extends GenericViewHolder {

        private ViewGroup viewLayout;
        private ImageView viewImage;
        private TextView viewNome;
        private TextView viewMsg;

        public ViewHolder(View itemView) {
            super(itemView);

            viewLayout = (ViewGroup) itemView.findViewById(R.id.item_agrupamento_veiculo_card);
            viewImage = (ImageView) itemView.findViewById(R.id.item_agrupamento_veiculo_img);
            viewNome = (TextView) itemView.findViewById(R.id.item_agrupamento_veiculo_nome);
            viewMsg = (TextView) itemView.findViewById(R.id.item_agrupamento_veiculo_msg);

            // Only the card container forwards clicks; the holder's onClick then passes the
            // position to the adapter.
            viewLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which is
            // RecyclerView.NO_POSITION (-1) if the item was removed before the click was handled.
            AgrupamentoVeiculoAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
