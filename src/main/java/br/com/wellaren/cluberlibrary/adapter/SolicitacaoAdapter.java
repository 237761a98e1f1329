/*
 * Lists a client's requests as rows showing creation time, total value and a static map image.
 * init reads from the app's shared preferences which map provider to use, an image base URL and
 * that provider's credentials, once per adapter. onBindViewHolder passes these values to
 * StaticMapUrl to build each item's map URL and loads it with Glide. A preference change takes
 * effect only in a newly created adapter. The image button on each row forwards its clicks with
 * the row position to the handler from GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class SolicitacaoAdapter extends GenericAdapter<SolicitacaoCliente, SolicitacaoAdapter.ViewHolder> {
    private static final String TAG = "SolicitacaoAdapter";

    /**
     * Provider code read from preferences. A value other than 1, 2 or 3 leaves the credential
     * fields null and produces no map URL in onBindViewHolder.
     */
    private int mapsApi;
    private String saUrl;
    private String webservicesKey;
    private String appId;
    private String appCode;

    public SolicitacaoAdapter(Context context, List<SolicitacaoCliente> list) {
        super(context, list);
        init(context);
    }

    public SolicitacaoAdapter(Context context, List<SolicitacaoCliente> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
        init(context);
    }

    // mapsApi: 1 = Google, 2 = Mapbox, 3 = HERE
    private void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(applicationContext);
        mapsApi = sharedPreferences.getInt("STATIC_MAPS_MAPS_API", AppConfig.Defaults.STATIC_MAPS_MAPS_API);
        // Defaults to an empty string when the key is missing. It is passed to the Google and
        // Mapbox URL builders but not to the HERE one.
        saUrl = sharedPreferences.getString("SA_IMAGENS_URL", "");

        if (mapsApi == 1) {
            webservicesKey = sharedPreferences.getString("GOOGLE_WEBSERVICES_API_KEY", "");
        } else if (mapsApi == 2) {
            webservicesKey = sharedPreferences.getString("MAPBOX_WEBSERVICES_API_KEY", "");
        } else if (mapsApi == 3) {
            webservicesKey = sharedPreferences.getString("HERE_WEBSERVICES_API_KEY", "");
            // appId and appCode are only filled for HERE, whose builder is the only one that takes
            // them.
            appId = sharedPreferences.getString("HERE_APP_ID", "");
            appCode = sharedPreferences.getString("HERE_APP_CODE", "");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_solicitacao, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SolicitacaoCliente solicitacaoCliente = mList.get(position);
        // Date and time come from the nested Solicitacao, while the total value comes from the
        // SolicitacaoCliente wrapper.
        Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();
        Resources resources = mContext.getResources();

        holder.viewDataHora.setText(AppUtil.formatDateTime(solicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));

        // The valor format string gets the currency symbol and the request's total as its two
        // arguments.
        holder.viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), solicitacaoCliente.getValorTotal()));

        // Stays null when mapsApi matches no provider, and Glide then receives a null model
        // instead of a URL.
        String imageUrl = null;
        if (mapsApi == 1) {
            // All three providers get the same 640 and 320 arguments, so changing the map size
            // means changing all three calls.
            imageUrl = StaticMapUrl.getStaticMapGoogle(mContext, solicitacaoCliente, 640, 320, webservicesKey, saUrl);
        } else if (mapsApi == 2) {
            imageUrl = StaticMapUrl.getStaticMapMapbox(mContext, solicitacaoCliente, 640, 320, webservicesKey, saUrl);
        } else if (mapsApi == 3) {
            imageUrl = StaticMapUrl.getStaticMapHere(mContext, solicitacaoCliente, 640, 320, webservicesKey, appId, appCode);
        }

        // No setImageDrawable(null) runs first here. Loading into the recycled ImageView replaces
        // the earlier Glide request on that view.
        Glide.with(mContext)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.viewImageMap);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewDataHora;
        private TextView viewValor;
        private ImageView viewImageMap;
        private ImageButton viewButton;

        public ViewHolder(View itemView) {
            super(itemView);
            viewDataHora = (TextView) itemView.findViewById(R.id.item_solicitacao_datahora);
            viewValor = (TextView) itemView.findViewById(R.id.item_solicitacao_valor);
            viewImageMap = (ImageView) itemView.findViewById(R.id.item_solicitacao_map_foto);
            viewButton = (ImageButton) itemView.findViewById(R.id.item_solicitacao_btn);
            // The holder is the button's click listener, so a tap on the button reaches onClick
            // with the button as the view.
            viewButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The clicked view is passed along so the handler can tell the image button apart from
            // other views.
            SolicitacaoAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
