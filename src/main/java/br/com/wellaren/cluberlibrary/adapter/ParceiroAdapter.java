/*
 * Shows partners as rows with a name and a cover image loaded by Glide. Both constructors call
 * init, which builds one RequestOptions object reused by every bind. It sets the corner-rounding
 * transform from the corner_radius dimension and a placeholder drawable used when a load fails or
 * has no source. onBindViewHolder sets the name, clears the recycled image and starts a Glide load
 * into the row's ImageView.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class ParceiroAdapter extends GenericAdapter<Parceiro, ParceiroAdapter.ViewHolder> {
    private static final String TAG = "ParceiroAdapter";

    /**
     * Built once in init and shared by all rows, so the radius lookup and option setup are not
     * repeated per bind.
     */
    private RequestOptions requestOptions;

    public ParceiroAdapter(Context context, List<Parceiro> list) {
        super(context, list);
        init(context);
    }

    public ParceiroAdapter(Context context, List<Parceiro> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
        init(context);
    }

    private void init(Context context) {
        // getDimensionPixelSize converts the dimension resource to whole pixels for
        // RoundedCorners.
        int radius = context.getResources().getDimensionPixelSize(R.dimen.corner_radius);
        // error shows the drawable when the load fails, and fallback shows it when the model is
        // null. CenterCrop is listed before RoundedCorners, so the corners are cut on the
        // already-cropped image.
        requestOptions = new RequestOptions()
                .error(R.drawable.background_image)
                .fallback(R.drawable.background_image)
                .centerCrop()
                .transform(new CenterCrop(), new RoundedCorners(radius));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_parceiro, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Parceiro parceiro = mList.get(position);

        holder.viewNome.setText(parceiro.getParceiroNome());

        // Clears the recycled row's previous partner image so it is not shown while the new one
        // loads.
        holder.viewImg.setImageDrawable(null);
        // Loading into the ImageView replaces any earlier Glide request on that view.
        // DiskCacheStrategy.RESOURCE keeps the decoded, transformed result on disk rather than the
        // original data.
        Glide.with(mContext)
                .load(parceiro.getFotoCapa())
                .apply(requestOptions)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.viewImg);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewNome;
        private ImageView viewImg;

        public ViewHolder(View itemView) {
            super(itemView);
            viewNome = (TextView) itemView.findViewById(R.id.item_parceiro_nome);
            viewImg = (ImageView) itemView.findViewById(R.id.item_parceiro_img);
        }

        @Override
        public void onClick(View view) {
            // Clicks report the row's position at click time through the handler inherited from
            // GenericAdapter.
            ParceiroAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
