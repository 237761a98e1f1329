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
import br.com.wellaren.cluberlibrary.adapter.FormaPagamentoAcertoAdapter;
import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Activity com RecyclerView para exibir as formas de pagamento para o cliente.<br>
 * Destino da chamada: {@link CartaoCadastroActivity}<br>
 */
public class FormaPagamentoAcertoActivity extends BaseActivity {
    public static final String TAG = "FormaPagamentoAcertoActivity";
    public static final int REQUEST_CRUD = 1001; // Identificador para o cadastro de cartao
    /**
     * When true, picking an approved payment method returns it to the caller instead of doing
     * nothing.
     */
    public static final String EXTRA_PARCERIA = "EXTRA_PARCERIA";
    private static final String PARAM_TIPO_PAGAMENTO_ID = "PARAM_TIPO_PAGAMENTO_ID";

    // Objetos de comunicacao com a interface do usuario
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FormaPagamentoAcertoAdapter adapter;
    private SharedPreferences sharedPreferences;

    private Activity activity;
    private boolean flagCartaoCredito = false;
    private boolean flagParceria = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        // Variavel que contem a Activity atual nesta classe
        activity = this;

        // Instanciando o objeto responsavel para manipulacao de sharedpreferences
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Configurando RecyclerView
        flagParceria = getIntent().getBooleanExtra(EXTRA_PARCERIA, false);
        progressBar = (ProgressBar)findViewById(R.id.forma_pagamento_progress);
        recyclerView = (RecyclerView)findViewById(R.id.forma_pagamento_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        // Carregando formas de pagamento do servidor
        listarFormaPagamento();
    }

    @Override
    protected void onPause_onDestroy() {
        // The tags must match the ones used in makeRequest. "TIPO_PAGAMENTO_CONSULTAR" is
        // cancelled here, but no request in this class uses it.
        VolleyController.getInstance(activity).cancelRequest(TAG, "FORMA_PAGAMENTO_LISTAR", "TIPO_PAGAMENTO_CONSULTAR", "CARTAO_CREDITO_EXCLUIR");
    }

    private void listarFormaPagamento() {
        // Obtendo ID do cliente atual
        long userId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Montando url
        String url = AppConfig.Defaults.getServerUrlWebservices() + "TipoPagamentoAcerto/FormasPagamentoCompleta";
        url = url + "?tipoClientePrestador=1";
        url = url + "&usuarioID=" + userId;
        url = url + "&pix=true";

        // Criando um mapa com os parâmetros que serão enviados na requisição
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Variável que gerencia as requisições com o servidor
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The adapter is cleared before reloading, so stale rows don't stay clickable while the
        // request runs.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, parameters, formaPagamentoVolleyCallback, TAG, "FORMA_PAGAMENTO_LISTAR");
    }

    private VolleyCallback formaPagamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            progressBar.setVisibility(View.GONE);

            // Algoritmo para converter um JSON em uma lista de objetos (POJO)
            JSONArray array = result.getJSONArray("FormaPagamento");
            Type listType = new TypeToken<ArrayList<FormaPagamentoAcerto>>() {}.getType();
            List<FormaPagamentoAcerto> list = new Gson().fromJson(array.toString(), listType);

            // Verificando se a activity ainda esta ativa. Caso afirmativo, executa as implementacoes na interface do usuario
            if (activity == null || list == null) return;

            if (!list.isEmpty()) {

                FormaPagamentoAcerto itemCartaoCredito = null;
                for (FormaPagamentoAcerto itemFP : list) {
                    // Type 1 is credit card. Any entry of that type enables the "+ Cartão de
                    // Crédito" action. The entry without a saved card is only a placeholder.
                    if (itemFP.getTipoPagamentoAcertoID() == 1) {
                        flagCartaoCredito = true;

                        if (itemFP.getCartao() == null) {
                            itemCartaoCredito = itemFP;
                        }
                    }
                }

                // Removendo Cartao de Credito da lista para mostrar apenas os cartoes cadastrados
                if (itemCartaoCredito != null) {
                    // If several type-1 entries lack a card, only the last one found is removed.
                    list.remove(itemCartaoCredito);
                }

                // Criando Adapter e o associando ao RecyclerView
                adapter = new FormaPagamentoAcertoAdapter(activity, (List) list, listClickListener, null);
                recyclerView.setAdapter(adapter);

                // Adicionando cartao do tipo " + Cartão de Crédito" no final da lista
                if (flagCartaoCredito) {
                    // The id NEW_CARTAO_CREDITO marks this synthetic row. listClickListener checks that id to open
                    // card registration, so both values must stay in sync.
                    adapter.add(new GenericObject(GenericObject.GenericObjectID.NEW_CARTAO_CREDITO, getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito)));
                }
            } else {
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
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
            if (object instanceof FormaPagamentoAcerto) {
                if (view.getId() == R.id.item_forma_pagamento_btn_cartao_excluir) {
                    // Excluindo cartao da lista de formas de pagamento
                    FormaPagamentoAcerto item = (FormaPagamentoAcerto)object;
                    // getCartao() is assumed non-null here, because the delete button only applies
                    // to rows with a saved card.
                    excluirCartao(item.getCartao().getCartaoID(), position);
                } else {
                    // Devolvendo a forma de pagamento aprovada escolhida para a tela de origem
                    if (flagParceria) {
                        FormaPagamentoAcerto item = (FormaPagamentoAcerto)object;
                        if (item.isAprovado()) {
                            Intent intent = new Intent();
                            intent.putExtra(FormaPagamentoAcerto.EXTRA_KEY, item);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            } else {
                // Every non-FormaPagamentoAcerto row is assumed to be a GenericObject, such as the
                // add-card row.
                GenericObject item = (GenericObject)object;
                if (item.getId() == GenericObject.GenericObjectID.NEW_CARTAO_CREDITO) {
                    startActivityCadastroCartao("C");
                }
            }
        }
    };

    private VolleyCallbackParams excluirVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // Removal uses the position captured when delete was tapped. If the list changed
            // before the reply arrives, a different row could be removed.
            adapter.removeItem((Integer)params.get("position"));
            // When the count hits 0 the empty view is shown. When flagCartaoCredito is set, the
            // add-card row keeps the count above 0, so the empty view doesn't appear.
            if (adapter.getItemCount() <= 0) {
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
            showErrorToast(activity, error, getString(R.string.msg_cartao_excluir_erro_default));
        }
    };

    private void excluirCartao(long cartaoId, int position) {
        // Montando url
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/" + cartaoId;

        // Criando um mapa com os parâmetros que serão enviados
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Parâmetros repassados ao callback da requisição
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("position", position);

        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity).makeRequest(Request.Method.DELETE, url, parameters, excluirVolleyCallback, params, TAG, "CARTAO_CREDITO_EXCLUIR");
    }

    private void showEmptyView() {
        // The empty view offers the add-card button only when the server listed credit card as a
        // method.
        if (flagCartaoCredito) {
            showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio), getString(R.string.forma_pagamento_listar_btn_vazio), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    startActivityCadastroCartao("C");
                }
            });
        } else {
            showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio));
        }
    }

    /**
     * Abrindo cadastro de cartão
     *
     * @param tipoCartao - Tipo do cartão, ex.: Credito (C)
     */
    private void startActivityCadastroCartao(String tipoCartao) {
        Intent intent = new Intent(activity, CartaoCadastroActivity.class).putExtra("EXTRA_TIPO_CARTAO", tipoCartao);
        startActivityForResult(intent, REQUEST_CRUD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful card registration triggers a full reload. A cancelled registration
        // keeps the current list.
        if (requestCode == REQUEST_CRUD && resultCode == RESULT_OK) {
            // recarregando formas de pagamento
            listarFormaPagamento();
        }
    }
}
