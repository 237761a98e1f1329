/*
 * Loads the payment methods allowed for one request from the web service, using the parameters
 * carried by the launching intent, and lists them in a RecyclerView alongside the client's cards.
 * The list callback turns the server's list into adapter rows and folds every card method that has
 * no card into a single "add card" row. Taps reach listClickListener, which deletes a card,
 * returns a method, or opens card registration. A deletion runs its own request, and that callback
 * removes the row at the position carried in its params. A card registered through REQUEST_CRUD
 * reloads the whole list, and onPause_onDestroy cancels both request tags.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.FormaPagamentoAdapter;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The payment methods the client can use for a request (the server decides by request type,
 * service, place and value) and the saved cards, with "+ Cartão de Crédito".<br>
 * Extras: EXTRA_SOLICITACAO (true: a tap on an approved method returns it), EXTRA_TIPO_SOLICITACAO
 * (int: 1 ride, 3 sale, 4 delivery), EXTRA_SERVICO_ITEM_ID (long), EXTRA_LATITUDE/EXTRA_LONGITUDE
 * (String, where the request starts), EXTRA_VALOR (double).<br>
 * Result: RESULT_OK with the chosen {@link FormaPagamento} under FormaPagamento.EXTRA_KEY.
 */
public class FormaPagamentoActivity extends BaseActivity {
    /**
     * Also serves as the Volley request group, so onPause_onDestroy can cancel both of this
     * screen's requests by tag.
     */
    public static final String TAG = "FormaPagamentoActivity";
    /**
     * Request code for CartaoCadastroActivity; only a RESULT_OK coming back under it triggers a
     * reload.
     */
    private static final int REQUEST_CRUD = 1001;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FormaPagamentoAdapter adapter;
    private SharedPreferences sharedPreferences;

    private Activity activity;
    /**
     * When false, tapping a method does nothing; deleting a card and the add-card row still work.
     */
    private boolean flagSolicitacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        flagSolicitacao = getIntent().getBooleanExtra("EXTRA_SOLICITACAO", false);

        progressBar = (ProgressBar) findViewById(R.id.forma_pagamento_progress);
        recyclerView = (RecyclerView) findViewById(R.id.forma_pagamento_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        // The list loads here and again after a card is registered, always from a fresh request.
        listarFormaPagamento();
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest(TAG, "FORMA_PAGAMENTO_LISTAR", "CARTAO_CREDITO_EXCLUIR");
    }

    private void listarFormaPagamento() {
        Intent intent = getIntent();
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/FormasPagamento";

        Map<String, String> params = new HashMap<>();
        // USUARIO_ID falls back to 0 when no user is stored, and "0" is then sent as clienteID.
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("servicoItemID", String.valueOf(intent.getLongExtra("EXTRA_SERVICO_ITEM_ID", 0)));
        // getStringExtra returns null when the caller leaves the extra out, so the map may hold
        // null coordinates.
        params.put("latitude", intent.getStringExtra("EXTRA_LATITUDE"));
        params.put("longitude", intent.getStringExtra("EXTRA_LONGITUDE"));
        // Missing numeric extras are sent as their defaults: valor becomes "0.0", and
        // servicoItemID and tipoSolicitacao become "0".
        params.put("valor", String.valueOf(intent.getDoubleExtra("EXTRA_VALOR", 0)));
        params.put("tipoSolicitacao", String.valueOf(intent.getIntExtra("EXTRA_TIPO_SOLICITACAO", 0)));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears the old rows while the request runs, so a reload never shows the previous list
        // beside the progress bar.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, formaPagamentoVolleyCallback, TAG, "FORMA_PAGAMENTO_LISTAR");
    }

    private VolleyCallback formaPagamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // The response must hold a "FormaPagamento" array; otherwise getJSONArray throws the
            // JSONException this method declares.
            List<FormaPagamento> list = new Gson().fromJson(result.getJSONArray("FormaPagamento").toString(),
                    new TypeToken<ArrayList<FormaPagamento>>() {}.getType());
            if (activity == null || list == null) return;

            // As in FormaPagamentoAcertoActivity: a card method without a card only says that
            // cards are taken; it becomes the "+ Cartão de Crédito" row.
            boolean flagCartaoCredito = false;
            List<Object> objects = new ArrayList<>();
            for (FormaPagamento item : list) {
                // Type 1 without a card becomes the add row instead of a row of its own. For
                // example, [type 1 without card, type 1 with card, type 2] gives [card, type 2,
                // add row], and the add row is always last.
                if (item.getTipoPagamentoID() == 1 && !item.isCartao()) {
                    flagCartaoCredito = true;
                } else {
                    objects.add(item);
                }
            }
            if (flagCartaoCredito) {
                objects.add(new GenericObject(GenericObject.GenericObjectID.NEW_CARTAO_CREDITO, getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito)));
            }

            // Empty only when the server returned no methods at all, because a card-only answer
            // still yields the add row.
            if (objects.isEmpty()) {
                showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio));
            } else {
                // A new adapter is built on each load, and excluirVolleyCallback works on
                // whichever adapter is current.
                adapter = new FormaPagamentoAdapter(activity, objects, listClickListener, null);
                recyclerView.setAdapter(adapter);
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
            // Retry repeats the full list request with the same intent parameters.
            showErrorView(error, getString(R.string.msg_forma_pagamento_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarFormaPagamento();
                }
            });
        }
    };

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {
            // Rows are either FormaPagamento or GenericObject, and the cast in the else branch
            // relies on that.
            if (object instanceof FormaPagamento) {
                FormaPagamento item = (FormaPagamento) object;
                // The delete button is checked first, so tapping it never selects the method as
                // the result.
                if (view.getId() == R.id.item_forma_pagamento_btn_cartao_excluir) {
                    excluirCartao(item.getCartaoID(), position);
                } else if (flagSolicitacao && item.isAprovado()) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra(FormaPagamento.EXTRA_KEY, item));
                    finish();
                }
            } else if (((GenericObject) object).getId() == GenericObject.GenericObjectID.NEW_CARTAO_CREDITO) {
                // Opens card registration with card type "C", and its RESULT_OK brings the list
                // back through onActivityResult.
                startActivityForResult(new Intent(activity, CartaoCadastroActivity.class)
                        .putExtra(CartaoCadastroActivity.EXTRA_TIPO_CARTAO, "C"), REQUEST_CRUD);
            }
        }
    };

    private void excluirCartao(long cartaoId, int position) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/" + cartaoId;
        Map<String, Object> params = new HashMap<>();
        // The tapped row's position travels with the request in the params map, so the callback
        // knows which row to drop.
        params.put("position", position);

        progressBar.setVisibility(View.VISIBLE);
        // DELETE sends an empty parameter map; the card id goes only in the URL path.
        VolleyController.getInstance(activity).makeRequest(Request.Method.DELETE, url, new HashMap<String, String>(), excluirVolleyCallback, params, TAG, "CARTAO_CREDITO_EXCLUIR");
    }

    private VolleyCallbackParams excluirVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // The row is removed only after the server confirms the deletion.
            adapter.removeItem((Integer) params.get("position"));
            // Deleting the last row switches to the same empty message as an empty list.
            if (adapter.getItemCount() <= 0) {
                showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
            // On failure the row stays and only a toast reports the error.
            showErrorToast(activity, error, getString(R.string.msg_cartao_excluir_erro_default));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closing card registration without RESULT_OK leaves the current list untouched.
        if (requestCode == REQUEST_CRUD && resultCode == RESULT_OK) {
            listarFormaPagamento();
        }
    }
}
