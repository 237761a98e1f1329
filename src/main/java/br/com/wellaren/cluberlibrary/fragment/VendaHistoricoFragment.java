/*
 * Shows the current user's request history from the web service's Cliente/Solicitacoes endpoint as
 * a vertical list with dividers. onCreateView sets up the views and calls listarVendas, which
 * sends the request; vendasVolleyCallback then fills the list or shows the empty or error view.
 * Tapping an item opens VendaDetalheActivity for a result, and a RESULT_OK answer reloads the list
 * through listarVendas. onPause_onDestroy cancels the pending request under this fragment's tag
 * and key.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.VendaAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.VendaDetalheActivity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class VendaHistoricoFragment extends BaseFragment
{
    /**
     * Used for log lines and as the Volley tag that onPause_onDestroy passes to cancelRequest
     * together with "HISTORICO_LISTAR".
     */
    private static final String TAG = VendaHistoricoFragment.class.getSimpleName();
    //**********************************************************************************************
    private Activity activity;
    private SharedPreferences sharedPreferences;
    //**********************************************************************************************
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    //**********************************************************************************************
    private VendaAdapter adapter;
    //**********************************************************************************************

    public VendaHistoricoFragment()
    {
        // Required empty public constructor
    }

    public static VendaHistoricoFragment newInstance()
    {
        return new VendaHistoricoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_venda_historico, container, false);
        //**********************************************************************************************
        setupErrorView(rootView, R.id.error_view, R.id.view_data);
        //**********************************************************************************************
        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        //**********************************************************************************************
        progressBar = rootView.findViewById(R.id.venda_historico_progress);
        recyclerView = rootView.findViewById(R.id.venda_historico_recyclerView);
        //**********************************************************************************************
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // The RecyclerView's own size doesn't depend on its contents, so it can skip re-measuring
        // itself when the list changes.
        recyclerView.setHasFixedSize(true);

        // Draws a divider line between rows in the vertical direction.
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        //**********************************************************************************************
        listarVendas();
        //**********************************************************************************************
        return rootView;
    }

    //**********************************************************************************************
    private void listarVendas()
    {
        // The user id is read on every call rather than cached, so each reload uses what is stored
        // under "USUARIO_ID" at that moment, or 0 when nothing is stored.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = String.format("%sCliente/Solicitacoes", AppConfig.Defaults.getServerUrlWebservices());

        Map<String, String> parans = new HashMap<>();
        parans.put("clienteID", String.valueOf(usuarioId));

        // These values are fixed: an empty acompOuHist, solicitacaoID 0 and tipoSolicitacao 3 go
        // out on every load, so the query varies only by client id.
        parans.put("acompOuHist", "");
        parans.put("solicitacaoID", String.valueOf(0));
        parans.put("tipoSolicitacao", String.valueOf(3));

        //********************************************************************************************************
        hideErrorView();
        // The progress bar is shown and the adapter cleared before the request, so the old list
        // disappears while loading, for example on a retry or after returning from the detail
        // screen.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        //********************************************************************************************************
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, parans, vendasVolleyCallback, TAG, "HISTORICO_LISTAR");
    }

    //**********************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code listClickListener uses for the detail screen; only a RESULT_OK
        // answer triggers a reload.
        if (requestCode == 1000)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                listarVendas();
            }
        }
    }

    //**********************************************************************************************
    @Override
    protected void onPause_onDestroy()
    {
        // Cancels the history request still pending under this tag and key, so Volley won't
        // deliver its callback after this hook runs.
        VolleyController.getInstance(activity).cancelRequest(TAG, "HISTORICO_LISTAR");
        //**********************************************************************************************
    }

    //**********************************************************************************************
    /*
        Volley Callbacks
    */
    //**********************************************************************************************
    private VolleyCallback vendasVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject result) throws JSONException
        {
            progressBar.setVisibility(View.GONE);
            //**********************************************************************************************
            List<SolicitacaoCliente> lista = SolicitacaoCliente.decodeJsonList(result.getString("SolicitacaoCliente"));

            // The SolicitacaoCliente value is passed to decodeJsonList as text. A null list leaves
            // the screen as it is, with the progress bar already hidden, while an empty list shows
            // the empty message.
            if (activity != null && lista != null)
            {
                if (!lista.isEmpty())
                {
                    // The adapter gets listClickListener, so taps on rows open the detail screen.
                    adapter = new VendaAdapter(activity, lista, listClickListener, null);

                    recyclerView.setAdapter(adapter);
                }
                else
                {
                    showEmptyView(getString(R.string.msg_venda_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(final ErrorMessage errorMessage)
        {
            LogUtil.d(TAG, "vendasVolleyCallback: onError: " + errorMessage);
            //********************************************************************************************************
            progressBar.setVisibility(View.GONE);
            //********************************************************************************************************
            showErrorView(errorMessage, getString(R.string.msg_venda_historico_listar_erro_default), new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    // A retry just repeats listarVendas, because the request has no inputs beyond
                    // the stored user id and fixed values.
                    listarVendas();
                }
            });
        }
    };

    //**********************************************************************************************
    /*
        Listeners
    */
    //**********************************************************************************************
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>()
    {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente obj)
        {
            // Passes the tapped request to the detail screen; onActivityResult reloads the list if
            // that screen finishes with RESULT_OK.
            Intent intent = new Intent(activity, VendaDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, obj);

            startActivityForResult(intent, 1000);
        }
    };
}
