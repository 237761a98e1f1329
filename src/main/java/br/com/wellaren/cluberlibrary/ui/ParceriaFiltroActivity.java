/*
 * Lets the user pick partner filters (city, partner type and a name) and returns them to the
 * calling screen as an activity result. The current filters arrive in the intent. The city and
 * type choices are loaded from the web service one after the other, cities first, and only after
 * both lists arrive are the incoming filters put into the fields. Applying writes the fields into
 * a RESULT_OK intent and closes the screen; clearing empties the fields and then applies, so the
 * caller receives empty filters.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.TipoParceiro;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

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

public class ParceriaFiltroActivity extends BaseActivity {

    private static final String TAG = ParceriaFiltroActivity.class.getSimpleName();

    /**
     * Extra key used both for the incoming name filter and for the name returned in the result
     * intent.
     */
    public static final String EXTRA_PARCEIRO_NOME = "EXTRA_PARCEIRO_NOME";

    private Activity activity;

    /**
     * Filters passed in by the caller and held until exibirFiltros copies them into the fields;
     * any of the three may be null.
     */
    private Cidade objCidade;
    private TipoParceiro objTipoParceiro;
    private String strNome;

    private ClickToSelectEditText editCidade;
    private ClickToSelectEditText editTipoParceiro;
    private EditText editNome;

    private Button btnAplicar;
    private Button btnLimpar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria_filtro);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        objCidade = (Cidade) getIntent().getSerializableExtra(Cidade.EXTRA_KEY);
        objTipoParceiro = (TipoParceiro) getIntent().getSerializableExtra(TipoParceiro.EXTRA_KEY);
        strNome = getIntent().getStringExtra(EXTRA_PARCEIRO_NOME);

        editCidade = (ClickToSelectEditText) findViewById(R.id.parceria_filtro_edit_cidade);
        editTipoParceiro = (ClickToSelectEditText) findViewById(R.id.parceria_filtro_edit_tipo_parceiro);
        editNome = (EditText) findViewById(R.id.parceria_filtro_edit_nome);

        btnAplicar = (Button) findViewById(R.id.parceria_filtro_btn);
        btnLimpar = (Button) findViewById(R.id.parceria_filtro_btn_limpar);

        btnAplicar.setOnClickListener(btnAplicarClickListener);
        btnLimpar.setOnClickListener(btnLimparClickListener);

        // Starts the load chain; the pickers have no choices until both requests succeed.
        carregarFiltros();
    }

    private View.OnClickListener btnAplicarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setResult must come before finish so the result is delivered as the activity closes;
            // leaving by back instead returns RESULT_CANCELED with no filters.
            filtrar();
            finish();
        }
    };

    private View.OnClickListener btnLimparClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            limpar();
            // Reuses the apply button's listener, so the cleared values are returned and the
            // screen closes.
            btnAplicar.performClick();
        }
    };

    private void carregarFiltros() {
        hideErrorView();

        // The dialog is cancelable, and cancelling it closes the screen rather than leaving it
        // open without lists.
        showProgressDialog(activity, "", getString(R.string.msg_parceria_filtro_itens_processando), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        listarCidades();
    }

    private void listarCidades() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Parceiro/Cidades";

        Map<String, String> params = new HashMap<>();

        // The params map is empty, so the full city list is requested with no filter.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cidadesVolleyCallback, TAG, "CIDADE_LISTAR");
    }

    private void listarTipos() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "TipoParceiro";

        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, tiposVolleyCallback, TAG, "TIPO_PARCEIRO_LISTAR");
    }

    /**
     * Restores the caller's filters into the fields; it is called only after both item lists have
     * been set.
     */
    private void exibirFiltros() {
        editCidade.setSelectedItem(objCidade);
        editTipoParceiro.setSelectedItem(objTipoParceiro);
        editNome.setText(strNome);
    }

    private void filtrar() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(Cidade.EXTRA_KEY, (Cidade) editCidade.getSelectedItem());
        resultIntent.putExtra(TipoParceiro.EXTRA_KEY, (TipoParceiro) editTipoParceiro.getSelectedItem());
        // The name is trimmed, so "  pizza " is returned as "pizza", and a cleared field returns
        // an empty string rather than null.
        resultIntent.putExtra(EXTRA_PARCEIRO_NOME, editNome.getText().toString().trim());
        setResult(RESULT_OK, resultIntent);
    }

    private void limpar() {
        // With null selections, filtrar puts null city and type extras into the result.
        editCidade.setSelectedItem(null);
        editTipoParceiro.setSelectedItem(null);
        editNome.setText(null);
    }

    private VolleyCallback cidadesVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // A TypeToken lets Gson build a List of Cidade from the array. listarTipos runs only
            // after this point, which is what chains the two requests.
            JSONArray array = response.getJSONArray("Cidade");
            Type listType = new TypeToken<ArrayList<Cidade>>(){}.getType();
            List<Cidade> list = new Gson().fromJson(array.toString(), listType);
            editCidade.setItems(list);
            listarTipos();
        }

        @Override
        public void onError(ErrorMessage errorMsg) {
            LogUtil.d(TAG, "cidadesVolleyCallback: onError: " + errorMsg);
            // A city failure stops the chain before types are requested. Its retry reruns
            // carregarFiltros, which shows the dialog again and starts over from cities.
            dismissProgressDialog();
            showErrorView(errorMsg, getString(R.string.msg_parceria_filtro_itens_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarFiltros();
                }
            });
        }
    };

    private VolleyCallback tiposVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // This is the last step of the chain, so the progress dialog opened in carregarFiltros
            // is dismissed here.
            dismissProgressDialog();
            JSONArray array = response.getJSONArray("TipoParceiro");
            Type listType = new TypeToken<ArrayList<TipoParceiro>>(){}.getType();
            List<TipoParceiro> list = new Gson().fromJson(array.toString(), listType);
            editTipoParceiro.setItems(list);
            exibirFiltros();
        }

        @Override
        public void onError(ErrorMessage errorMsg) {
            LogUtil.d(TAG, "tiposVolleyCallback: onError: " + errorMsg);
            dismissProgressDialog();
            showErrorView(errorMsg, getString(R.string.msg_parceria_filtro_itens_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // The retry repeats only the type request because the city list is already
                    // set; no progress dialog is shown for it.
                    hideErrorView();
                    listarTipos();
                }
            });
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels both list requests by the tag names they were made with, reaching
        // VolleyController through the application context.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "CIDADE_LISTAR", "TIPO_PARCEIRO_LISTAR");
    }
}
