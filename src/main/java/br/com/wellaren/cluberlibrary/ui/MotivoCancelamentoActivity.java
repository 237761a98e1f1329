/*
 * Lets the user choose a cancellation reason for a client request and submit it. onCreate sets up
 * the list and loads reasons by GET, passing tipoEntidadeID 1 and, when a SolicitacaoCliente was
 * passed, its request id. The loaded reasons feed a MotivoCancelamentoAdapter. OK reads the
 * adapter's selection and AlterarSolicitacaoHist POSTs the request and reason ids, closing the
 * screen on success. A load error shows a retry view that repeats the load, and both tagged
 * requests are cancelled in onPause_onDestroy.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.MotivoCancelamentoAdapter;
import br.com.wellaren.cluberlibrary.classe.MotivoCancelamento;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;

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

public class MotivoCancelamentoActivity extends BaseActivity {
    private static final String TAG = MotivoCancelamentoActivity.class.getSimpleName();

    private Activity activity;

    /**
     * Optional for listing reasons, but submitting reads its request id, so a submission requires
     * it.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Set only in the OK handler, right before AlterarSolicitacaoHist reads it.
     */
    private MotivoCancelamento objMotivoCancelamento;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Stays null until reasons arrive, which the OK handler treats the same as no selection.
     */
    private MotivoCancelamentoAdapter adapter;

    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motivo_cancelamento);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        progressBar = (ProgressBar) findViewById(R.id.motivo_cancelamento_progress);
        recyclerView = (RecyclerView) findViewById(R.id.motivo_cancelamento_recyclerView);

        btnOk = (Button) findViewById(R.id.motivo_cancelamento_btn_ok);

        btnOk.setOnClickListener(btnOkClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, LinearLayoutManager.VERTICAL, 16, 16));

        listarMotivos();
    }
    /**
     * Resets the screen before each load, including retries: hides the error view, shows the
     * progress bar and detaches the old adapter.
     */
    private void listarMotivos() {
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "MotivoCancelamento/GetMotivosCancelamento";
        Map<String, String> params = new HashMap<>();

        params.put("tipoEntidadeID", String.valueOf(1));

        // The request id is added only when a SolicitacaoCliente was passed; otherwise only
        // tipoEntidadeID is sent.
        if(objSolicitacaoCliente != null)
            params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params,
                motivosVolleyCallback,
                TAG, "MOTIVO_CANCELAMENTO");
    }

    /**
     * Sends both ids in the query string with an empty parameter map, under the tag that
     * onPause_onDestroy cancels.
     */
    private void AlterarSolicitacaoHist()
    {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "MotivoCancelamento/AlterarSolicitacaoHist";
        url+= "?solicitacaoID=" + String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
        url+= "&motivoCancelamentoID=" + String.valueOf(objMotivoCancelamento.getMotivoCancelamentoID());
        HashMap<String, String> params = new HashMap<>();

        showProgressDialog(activity, "", getString(R.string.msg_motivo_cancelamento_processando), true);
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST, url, params,
                alterarVolleyCallback, TAG, "MOTIVO_CANCELAMENTO_INCLUIR");
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest(
                TAG,
                "MOTIVO_CANCELAMENTO",
                "MOTIVO_CANCELAMENTO_INCLUIR");
    }

    /**
     * CALLBACKS
     **/

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before the list loads the adapter is null, so pressing OK shows the not-selected
            // Toast instead of submitting.
            objMotivoCancelamento = adapter != null ? adapter.getSelectedItem() : null;

            if(objMotivoCancelamento == null) {
                Toast toast = Toast.makeText(activity, getString(R.string.msg_motivo_cancelamento_nao_selecionado), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
               AlterarSolicitacaoHist();
            }
        }
    };

    private VolleyCallback motivosVolleyCallback = new VolleyCallback() {
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressBar.setVisibility(View.GONE);

            JSONArray motivosJSON = result.getJSONArray("MotivosCancelamento");
            Type listType = new TypeToken<ArrayList<MotivoCancelamento>>() {}.getType();
            List<MotivoCancelamento> motivos = new Gson().fromJson(motivosJSON.toString(), listType);

            // A null list leaves the list blank with no message; an empty list shows the empty
            // view text.
            if(activity != null) {
                if(motivos != null) {
                    if (!motivos.isEmpty()) {
                        adapter = new MotivoCancelamentoAdapter(activity, motivos);
                        recyclerView.setAdapter(adapter);
                    } else {
                        showEmptyView(getString(R.string.msg_motivo_cancelamento_listar_vazio));
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "valoresVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
            // Retry calls listarMotivos again, which clears this error view and restarts the load.
            showErrorView(error, getString(R.string.msg_motivo_cancelamento_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarMotivos();
                }
            });
        }
    };

    private VolleyCallback alterarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // No result is set before finishing, so the caller receives RESULT_CANCELED.
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "alterarVolleyCallback: onError: " + error);
            dismissProgressDialog();

            // Prefers the server's message and falls back to the default text; the screen stays
            // open so the user can try again.
            if(activity != null) {
                String msgDefault = error.getMessageOrDefault(getString(R.string.msg_motivo_cancelamento_erro_default));
                AppUtil.showAlertDialogOK(activity, msgDefault);
            }
        }
    };

    /**
     * Adds nothing to the saved state; after recreation onCreate reloads the reasons and the
     * selection starts empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
