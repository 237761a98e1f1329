/*
 * Reads the map provider choice and the image base URL from the app preferences once, in the
 * constructor, and uses them for every row; later changes show only in a new adapter. Each bind
 * formats the request's texts and builds a static map URL for its route with that provider's key.
 * The URL is then handed to Glide, which loads it into the row's image view.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoLista;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Rows of the client's request history: date, value, status, origin and the static map of the
 * route from the configured map provider (1 = Google, 2 = Mapbox, 3 = HERE). A tap on the row
 * goes to the click listener.
 */
public class HistoricoAdapter extends GenericAdapter<SolicitacaoLista, HistoricoAdapter.ViewHolder> {

    /**
     * Kept so that each bind reads the provider key stored at that moment.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Falls back to AppConfig.Defaults.STATIC_MAPS_MAPS_API when nothing was stored.
     */
    private int mapsApi;
    /**
     * Empty string when nothing was stored. It is passed only to the Google and Mapbox builders.
     */
    private String saUrl;

    public HistoricoAdapter(Context context, List<SolicitacaoLista> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
        // Uses the application context, so the preferences lookup holds no reference to an
        // activity.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        mapsApi = sharedPreferences.getInt("STATIC_MAPS_MAPS_API", AppConfig.Defaults.STATIC_MAPS_MAPS_API);
        saUrl = sharedPreferences.getString("SA_IMAGENS_URL", "");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_historico, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SolicitacaoLista solicitacao = mList.get(position);
        Resources resources = mContext.getResources();

        // The pattern gives day/month, a two-digit year and 24-hour time.
        holder.viewDataHora.setText(AppUtil.formatDateTime(solicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        // R.string.valor takes the currency symbol and the total as its two format arguments.
        holder.viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), solicitacao.getValorTotal()));
        holder.viewStatus.setText(solicitacao.getStatusSolicitacaoDesc());
        holder.viewOrigem.setText(solicitacao.getOrigemEndereco());

        // Stays null for an unknown provider; Glide then shows nothing in the map view.
        String imageUrl = null;
        if (mapsApi == 1) {
            // Every provider gets a 640 by 320 pixel image. The HERE builder takes an app id and
            // code in place of the image base URL.
            imageUrl = StaticMapUrl.getStaticMapGoogle(mContext, solicitacao, 640, 320, sharedPreferences.getString("GOOGLE_WEBSERVICES_API_KEY", ""), saUrl);
        } else if (mapsApi == 2) {
            imageUrl = StaticMapUrl.getStaticMapMapbox(mContext, solicitacao, 640, 320, sharedPreferences.getString("MAPBOX_WEBSERVICES_API_KEY", ""), saUrl);
        } else if (mapsApi == 3) {
            imageUrl = StaticMapUrl.getStaticMapHere(mContext, solicitacao, 640, 320, sharedPreferences.getString("HERE_WEBSERVICES_API_KEY", ""),
                    sharedPreferences.getString("HERE_APP_ID", ""), sharedPreferences.getString("HERE_APP_CODE", ""));
        }

        // Glide ties the request to the target view, so a new load into a recycled image view
        // supersedes the one started for its previous row. DiskCacheStrategy.RESOURCE caches only
        // the decoded, transformed image.
        Glide.with(mContext)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.viewImageMap);
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewStatus;
        private TextView viewOrigem;
        private ImageView viewImageMap;

        public ViewHolder(View itemView) {
            super(itemView);
            viewDataHora = itemView.findViewById(R.id.item_historico_datahora);
            viewValor = itemView.findViewById(R.id.item_historico_valor);
            viewStatus = itemView.findViewById(R.id.item_historico_status);
            viewOrigem = itemView.findViewById(R.id.item_historico_origem);
            viewImageMap = itemView.findViewById(R.id.item_historico_map_foto);
        }

        @Override
        public void onClick(View view) {
            // Passes the raw adapter position, which can be -1 during removal.
            HistoricoAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
