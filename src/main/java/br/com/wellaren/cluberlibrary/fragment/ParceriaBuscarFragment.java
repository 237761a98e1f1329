/*
 * Lists partners from the web service and lets the user narrow the list by city, partner type and
 * name. onCreateView builds the views, draws the filter summary and starts an unfiltered listing.
 * listarParceiros sends the request, and parceirosVolleyCallback fills the RecyclerView or shows
 * the empty or error view. The filter lives in objCidade, objTipoParceiro and strNome:
 * onActivityResult stores what the filter screen returns, reloads with those ids and redraws the
 * summary through exibirFiltro. A new listing cancels the pending one under the same tag and key,
 * and onPause_onDestroy cancels it too.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ParceiroAdapter;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.classe.TipoParceiro;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.ParceriaDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.ParceriaFiltroActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ParceriaBuscarFragment extends BaseFragment
{
    /**
     * Tag used for log lines and to group this fragment's Volley requests, so cancelRequest with
     * it and "PARCEIRO_LISTAR" reaches only the listing started here.
     */
    public static final String TAG = ParceriaBuscarFragment.class.getSimpleName();
    /**
     * Request code for the filter screen; onActivityResult matches it to read back the chosen
     * filter.
     */
    public static final int REQUEST_FILTRO = 1002;
    //**********************************************************************************************
    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Read from the shared preferences key "USUARIO_ID" in onCreateView, 0 when absent, and sent
     * as clienteID on every listing.
     */
    private long usuarioId;

    //**********************************************************************************************
    private ViewGroup layoutFiltro;
    /**
     * Holds the three filter labels; exibirFiltro shows it in place of textFiltro only when at
     * least one filter value is set.
     */
    private ViewGroup layoutFiltroValores;
    private TextView textFiltro;
    private TextView textCidade;
    private TextView textTipoParceiro;
    private TextView textNome;

    private ViewGroup layoutFooter;
    private ImageButton btnFooterClose;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    //**********************************************************************************************
    private Cidade objCidade;
    /**
     * Together with objCidade above and strNome below, this is the current filter, where null or
     * an empty name means that part is not set; onActivityResult replaces all three at once.
     */
    private TipoParceiro objTipoParceiro;
    private String strNome;
    //**********************************************************************************************
    private ParceiroAdapter adapter;
    //**********************************************************************************************

    public ParceriaBuscarFragment()
    {
        // Required empty public constructor
    }

    public static ParceriaBuscarFragment newInstance()
    {
        return new ParceriaBuscarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_parceria_buscar, container, false);
        //**********************************************************************************************
        setupErrorView(rootView, R.id.error_view, R.id.view_data);
        //**********************************************************************************************
        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        //**********************************************************************************************
        layoutFiltro = rootView.findViewById(R.id.parceria_buscar_layout_filtro);
        layoutFiltroValores = rootView.findViewById(R.id.parceria_buscar_layout_filtro_valores);

        textFiltro = rootView.findViewById(R.id.parceria_buscar_text_filtro);
        textCidade = rootView.findViewById(R.id.parceria_buscar_text_cidade);
        textTipoParceiro = rootView.findViewById(R.id.parceria_buscar_text_tipo_parceiro);
        textNome = rootView.findViewById(R.id.parceria_buscar_text_nome);

        layoutFooter = rootView.findViewById(R.id.parceria_buscar_footer);
        btnFooterClose = rootView.findViewById(R.id.parceria_buscar_footer_btn);

        progressBar = rootView.findViewById(R.id.parceria_buscar_progress);
        recyclerView = rootView.findViewById(R.id.parceria_buscar_recyclerView_parceiro);
        //**********************************************************************************************
        layoutFiltro.setOnClickListener(layoutFiltroClickListener);
        layoutFooter.setOnClickListener(layoutFooterClickListener);
        btnFooterClose.setOnClickListener(btnFooterCloseClickListener);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Tells the RecyclerView that its own size doesn't depend on its contents, so it can skip
        // re-measuring itself when the list changes.
        recyclerView.setHasFixedSize(true);
        //**********************************************************************************************
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Runs before the first load so the summary matches whatever the filter fields hold; on a
        // fresh fragment they are all unset and only textFiltro shows.
        exibirFiltro();

        //**********************************************************************************************
        carregarDados();
        //**********************************************************************************************
        return rootView;
    }

    private void carregarDados()
    {
        // The filter bar stays hidden until a listing succeeds with at least one partner, and
        // parceirosVolleyCallback then makes it visible. listarParceiros never hides it, so after
        // a filtered reload that comes back empty the bar stays visible and the user can still
        // change the filter.
        layoutFiltro.setVisibility(View.GONE);
        // 0, 0 and null are how this code asks for all partners; onActivityResult also maps an
        // unset city or type to 0, and a null name becomes "".
        listarParceiros(0, 0, null);
    }

    //**********************************************************************************************
    private void listarParceiros(long cidadeId, long tipoParceiroId, String nome)
    {
        // Cancelling first leaves only the newest listing pending, so an older response can't
        // arrive later and overwrite the list for the new filter.
        VolleyController.getInstance(activity).cancelRequest(TAG, "PARCEIRO_LISTAR");

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clearing the adapter empties the list while the progress bar shows, so results for the
        // previous filter aren't visible during the load.
        recyclerView.setAdapter(null);

        // The service always gets a "nome" value; null becomes "", so the stored extras and any
        // retry also carry "".
        if (nome == null)
        {
            nome = "";
        }

        //**********************************************************************************************
        String url = String.format("%sParceiro/ListaParceiro", AppConfig.Defaults.getServerUrlWebservices());

        Map<String, String> parans = new HashMap<>();
        parans.put("clienteID", String.valueOf(usuarioId));
        parans.put("cidadeID", String.valueOf(cidadeId));
        parans.put("tipoParceiroID", String.valueOf(tipoParceiroId));
        parans.put("nome", nome);

        // Copy of the inputs handed to the callback so onError can rebuild the same call for
        // retry. The ids are autoboxed to Long, which is what the (long) casts in onError unbox.
        Map<String, Object> extras = new HashMap<>();
        extras.put("cidadeID", cidadeId);
        extras.put("tipoParceiroID", tipoParceiroId);
        extras.put("strNome", nome);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, parans, parceirosVolleyCallback, extras, TAG, "PARCEIRO_LISTAR");
    }

    //**********************************************************************************************
    private void exibirFiltro()
    {
        // TextUtils.isEmpty treats null and "" the same, so a name cleared to either counts as no
        // name filter.
        if (objCidade == null && objTipoParceiro == null && TextUtils.isEmpty(strNome))
        {
            textFiltro.setVisibility(View.VISIBLE);

            layoutFiltroValores.setVisibility(View.GONE);
        }
        else
        {
            textFiltro.setVisibility(View.GONE);

            layoutFiltroValores.setVisibility(View.VISIBLE);

            if (objCidade != null)
            {
                textCidade.setText(objCidade.getCidadeDesc());
                textCidade.setVisibility(View.VISIBLE);
            }
            else
            {
                textCidade.setVisibility(View.GONE);
            }

            if (objTipoParceiro != null)
            {
                textTipoParceiro.setText(objTipoParceiro.getTipoParceiroDesc());
                textTipoParceiro.setVisibility(View.VISIBLE);
            }
            else
            {
                textTipoParceiro.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(strNome))
            {
                // The name is shown in double quotes; for example, strNome pizza is shown as
                // "pizza".
                textNome.setText(String.format("\"%s\"", strNome));
                textNome.setVisibility(View.VISIBLE);
            }
            else
            {
                textNome.setVisibility(View.GONE);
            }
        }
    }

    //**********************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILTRO)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Replaces the whole filter with what the filter screen returned. An absent extra
                // yields null, which the id mapping below and exibirFiltro both treat as not set.
                objCidade = (Cidade) data.getSerializableExtra(Cidade.EXTRA_KEY);
                objTipoParceiro = (TipoParceiro) data.getSerializableExtra(TipoParceiro.EXTRA_KEY);
                strNome = data.getStringExtra("EXTRA_PARCEIRO_NOME");

                //********************************************************************************************************
                long cidadeId = objCidade == null ? 0 : objCidade.getCidadeID();
                // An unset city or type maps to 0, the same value carregarDados sends for an
                // unfiltered listing.
                long tipoParceiroId = objTipoParceiro == null ? 0 : objTipoParceiro.getTipoParceiroID();

                listarParceiros(cidadeId, tipoParceiroId, strNome);

                exibirFiltro();
            }
        }
        else if (requestCode == 1000)
        {
            // 1000 is the request code listClickListener uses for the detail screen; on RESULT_OK
            // the list is reloaded with the filter unchanged.
            if (resultCode == Activity.RESULT_OK)
            {
                //********************************************************************************************************
                long cidadeId = objCidade == null ? 0 : objCidade.getCidadeID();
                long tipoParceiroId = objTipoParceiro == null ? 0 : objTipoParceiro.getTipoParceiroID();

                listarParceiros(cidadeId, tipoParceiroId, strNome);

                exibirFiltro();
            }
        }
    }

    //**********************************************************************************************
    /*
        Listeners
    */
    //**********************************************************************************************
    private View.OnClickListener layoutFiltroClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The current filter goes to the filter screen so it opens with the present choices;
            // onActivityResult reads the answer back under the same keys.
            Intent intent = new Intent(activity, ParceriaFiltroActivity.class);
            //**********************************************************************************************
            intent.putExtra(Cidade.EXTRA_KEY, objCidade);
            intent.putExtra(TipoParceiro.EXTRA_KEY, objTipoParceiro);
            intent.putExtra("EXTRA_PARCEIRO_NOME", strNome);
            //**********************************************************************************************
            startActivityForResult(intent, REQUEST_FILTRO);
        }
    };

    //**********************************************************************************************
    @Override
    protected void onPause_onDestroy()
    {
        // When BaseFragment runs this hook, any listing still pending under this tag and key is
        // cancelled, so Volley won't deliver its callback afterward.
        VolleyController.getInstance(activity).cancelRequest(TAG, "PARCEIRO_LISTAR");
        //**********************************************************************************************
    }

    //**********************************************************************************************
    /*
        Volley Callbacks
    */
    //**********************************************************************************************
    private VolleyCallbackParams parceirosVolleyCallback = new VolleyCallbackParams()
    {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> extras) throws JSONException
        {
            // The progress bar is hidden before anything else, so it disappears on every success,
            // including an empty list.
            progressBar.setVisibility(View.GONE);
            //**********************************************************************************************
            final JSONArray jsonArray = result.getJSONArray("Parceiro");

            // The anonymous TypeToken subclass keeps the generic type ArrayList<Parceiro>, so Gson
            // builds a Parceiro for each array element instead of a generic map.
            Type collectionType = new TypeToken<ArrayList<Parceiro>>()
            {
            }.getType();

            List<Parceiro> lista = new Gson().fromJson(jsonArray.toString(), collectionType);

            if (activity != null && lista != null)
            {
                // An empty array shows the empty message; the list and the filter bar are shown
                // only when there is at least one partner.
                if (!lista.isEmpty())
                {
                    adapter = new ParceiroAdapter(activity, lista, listClickListener, null);

                    recyclerView.setAdapter(adapter);

                    // Undoes the hide done in carregarDados.
                    layoutFiltro.setVisibility(View.VISIBLE);
                }
                else
                {
                    showEmptyView(getString(R.string.msg_parceria_buscar_listar_vazio));
                }
            }
        }

        @Override
        public void onError(final ErrorMessage errorMessage, final Map<String, Object> extras)
        {
            LogUtil.d(TAG, "parceirosVolleyCallback: onError: " + errorMessage);
            //**********************************************************************************************
            progressBar.setVisibility(View.GONE);
            //**********************************************************************************************
            final long cidadeId = (long) extras.get("cidadeID");
            final long tipoParceiroId = (long) extras.get("tipoParceiroID");
            final String strNome = (String) extras.get("strNome");

            showErrorView(errorMessage, getString(R.string.msg_parceria_buscar_listar_erro_default), new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    listarParceiros(cidadeId, tipoParceiroId, strNome);
                }
            });
        }
    };

    //**********************************************************************************************
    /*
        Listeners
    */
    //**********************************************************************************************
    private View.OnClickListener layoutFooterClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A footer click opens the partnership link only when AppConfig defines a non-empty
            // one; otherwise it does nothing.
            if (!TextUtils.isEmpty(AppConfig.Defaults.PARCERIA_LINK))
            {
                AppUtil.openWebPage(activity, AppConfig.Defaults.PARCERIA_LINK);
            }
        }
    };
    //**********************************************************************************************
    private View.OnClickListener btnFooterCloseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Hides the footer; nothing in this class shows it again.
            layoutFooter.setVisibility(View.GONE);
        }
    };

    //**********************************************************************************************
    /*
        Listeners
    */
    //**********************************************************************************************
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Parceiro>()
    {
        @Override
        public void onClickListener(View view, int position, Parceiro obj)
        {
            // Opens the tapped partner's details with request code 1000, which onActivityResult
            // answers by reloading the list on RESULT_OK.
            Intent intent = new Intent(activity, ParceriaDetalheActivity.class);
            intent.putExtra(Parceiro.EXTRA_KEY, obj);
            startActivityForResult(intent, 1000);
        }
    };
}
