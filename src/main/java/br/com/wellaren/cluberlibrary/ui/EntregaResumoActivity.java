/*
 * Shows the summary of a delivery request (origin and destinations), loads its priced service
 * options, lets the user pick one along with a payment method and a promotion, and then sends the
 * confirmation to the server. onCreate reads the request and any saved state, then calls
 * carregarDados. That method either fetches the options through calcularValores or rebuilds them
 * from cached JSON, and in both cases hands them to exibirValores. exibirValores auto-clicks one
 * item so that listClickListener loads the payment through carregarFormaPagamento and its
 * callback. The "next" button runs validar and setRotaPagamento, then confirmarSolicitacao. A
 * confirmation error can open card-token or device-fingerprint screens, and onActivityResult
 * retries the confirmation when they return. objSolicitacaoEntrega, objFormaPagamento, adapter and
 * the two restore fields are shared by all these steps.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.adapter.ServicoItemAdapter;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

@SuppressWarnings("deprecation")
public class EntregaResumoActivity extends BaseActivity {

    /**
     * Used as the Volley request tag together with a per-request name, so onPause_onDestroy can
     * cancel this screen's pending calls by tag and name.
     */
    private static final String TAG = EntregaResumoActivity.class.getSimpleName();

    /**
     * Request codes matched by the switch in onActivityResult; the destinations-charging screen
     * uses the literal 1007 in both places instead of a constant.
     */
    static private final int REQUEST_TIPO_PAGAMENTO = 1002;
    static private final int REQUEST_PROMOCAO = 1003;
    static private final int REQUEST_CARTAO_COMPLEMENTO = 1004;
    static private final int REQUEST_GETNET_DEVICE_FINGERPRINT = 1005;

    /**
     * Key in the extra map passed alongside the last-payment request; the map comes back to
     * formaPagamentoVolleyCallback, so a response can be matched to the service item that asked
     * for it.
     */
    static private final String PARAM_SERVICO_ITEM_ID = "PARAM_SERVICO_ITEM_ID";

    /**
     * Bundle key for the adapter position saved in onSaveInstanceState and read back in onCreate.
     */
    static private final String STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX = "STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX";


    private Activity activity;

    /**
     * Read from shared preferences in onCreate, defaulting to 0 when absent; it is sent as
     * clienteID in every server call and used when building the card intents.
     */
    private long usuarioId;

    /**
     * The request being built: it arrives as an intent extra and is replaced by the saved copy
     * after recreation. It also carries the cached service JSON, the promotion, the device
     * fingerprint and the payment route that confirmarSolicitacao reads.
     */
    private SolicitacaoEntrega objSolicitacaoEntrega;
    /**
     * Null until a payment is loaded or chosen; validar refuses to continue while it is null, and
     * the last-payment response is applied only while it is still null.
     */
    private FormaPagamento objFormaPagamento;

    private SharedPreferences sharedPreferences;

    private ScrollView scrollView;
    private ErrorView errorView;
    private ProgressBar progressBar;


    private TextView textOrigem;
    private TextView textAvisoMsg;
    private RecyclerView recyclerViewDestinos;
    private EntregaDestinoDetalheAdapter adapterDestinos;

    private Button btnAlterar;
    private Button btnProximo;

    private TextView textTipoServico;
    private TextView textTipoServicoMensagem;
    private ImageButton btnTipoServicoHelp;
    private RecyclerView recyclerView;
    private TextView textValorAtualizado;
    private TextView textValorAtualizadoComplemento;
    private ViewGroup layoutTipoServico;
    private ViewGroup layoutValorAtualizado;
    private Button btnTipoPagamento;
    private View btnCupom;
    private TextView textBtnCupomCount;
    private ServicoItemAdapter adapter;
    private ImageButton btnRecyclerLeft;
    private ImageButton btnRecyclerRight;
    private ImageButton btnRecyclerUp;
    private ImageButton btnRecyclerDown;

    /**
     * Adapter position to reselect after recreation; -1 means none, in which case the adapter's
     * first selectable item is used. listClickListener resets it to -1 after the first handled
     * click.
     */
    private int selectedIndexRestore = -1;

    /**
     * True only during the programmatic click that restores a saved selection, so
     * listClickListener skips carregarFormaPagamento and the restored objFormaPagamento is not
     * cleared to null.
     */
    private boolean flagSelectedRestore = false;

    private View.OnClickListener btnAlterarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing returns to the previous screen, where the addresses can be changed.
            finish();
        }
    };

    private View.OnClickListener btnProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // Charging per destination requires payment possession 2, collect-or-deliver "E"
                // and more than one destination. For example, three destinations with those values
                // open the destinations screen, while a single destination confirms directly.
                // objFormaPagamento is non-null here because validar passed.
                boolean realizarCobrancaDestinos = objFormaPagamento.getPossePagamento() == 2 &&
                        objFormaPagamento.getReceberColetaOuEntrega() != null &&
                        objFormaPagamento.getReceberColetaOuEntrega().equals("E") &&
                        objSolicitacaoEntrega.getListDestinoMercadorias().size() > 1;

                if (realizarCobrancaDestinos) {
                    // Confirmation for this path resumes in onActivityResult under request 1007.
                    startEntregaDestinosCobrarActivity();
                    return;
                }

                // setRotaPagamento must run before confirmarSolicitacao, which builds every
                // parameter from objSolicitacaoEntrega's getters instead of from the adapter.
                CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
                objSolicitacaoEntrega.setRotaPagamento(objCalculoServicoItem, objFormaPagamento);

                confirmarSolicitacao();
            }
        }
    };

    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults of 0 let the payment screen open even before the service list has loaded or
            // an item is selected.
            long servicoItemID = 0;
            double valorTotal = 0;

            if (adapter != null && adapter.getSelectedItem() != null) {
                CalculoServicoItem obj = adapter.getSelectedItem();
                servicoItemID = obj.getServicoItemID();
                valorTotal = obj.getValorTotal();
            }

            Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO", true);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            intent.putExtra("EXTRA_LATITUDE", objSolicitacaoEntrega.getObjOrigemEndereco().getLat());
            intent.putExtra("EXTRA_LONGITUDE", objSolicitacaoEntrega.getObjOrigemEndereco().getLon());
            intent.putExtra("EXTRA_VALOR", valorTotal);
            // The request type 4 is also sent as tipoSolicitacao by carregarFormaPagamento; the
            // two calls pass the same value.
            intent.putExtra("EXTRA_TIPO_SOLICITACAO", 4);

            startActivityForResult(intent, REQUEST_TIPO_PAGAMENTO);
        }
    };

    private View.OnClickListener btnCupomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Falls back to 0 for either id when no payment or no selected item exists yet.
            long tipoPagamentoID = (objFormaPagamento == null ? 0 : objFormaPagamento.getTipoPagamentoID());
            long servicoItemID = (adapter == null || adapter.getSelectedItem() == null
                    ? 0 : adapter.getSelectedItem().getServicoItemID());

            Intent intent = new Intent(activity, PromocaoActivity.class);
            // The current promotion, possibly null, is passed in; the one returned is stored by
            // the REQUEST_PROMOCAO case of onActivityResult.
            intent.putExtra(Promocao.EXTRA_KEY, objSolicitacaoEntrega.getObjPromocao());
            intent.putExtra("EXTRA_TIPO_PAGAMENTO_ID", tipoPagamentoID);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            intent.putExtra("EXTRA_CIDADE_DESC", objSolicitacaoEntrega.getObjOrigemEndereco().getCidadeDesc());
            intent.putExtra("EXTRA_ESTADO_SIGLA", objSolicitacaoEntrega.getObjOrigemEndereco().getEstadoSigla());

            startActivityForResult(intent, REQUEST_PROMOCAO);
        }
    };


    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {
        @Override
        public void onClickListener(View view, int position, CalculoServicoItem obj) {
            view.getId();

            // If the adapter's selected item equals its previous selected item, the details screen
            // opens; otherwise the newly selected item is applied to the summary.
            CalculoServicoItem selectedItem = adapter.getSelectedItem();

            // acessar detalhe do item
            if (selectedItem.equals(adapter.getPreviousSelectedItem())) {
                Intent intent = new Intent(activity, ServicoItemDetalheActivity.class);
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, selectedItem);
                intent.putExtra("EXTRA_FLAG_DESTINO", true);
                startActivity(intent);
                // carregar item selecionado
            } else {
                // Shows the item's scheduling message; AppUtil.setVisibleTextView decides
                // visibility from the text just set.
                textAvisoMsg.setText(selectedItem.getMensagemAgendamento());
                AppUtil.setVisibleTextView(textAvisoMsg);

                textTipoServico.setText(selectedItem.getServicoNome());

                // With the popup flag set and a non-empty message, the inline text is cleared and
                // the help button shows the message in a dialog (btnTipoServicoClickListener);
                // otherwise the message is shown inline and the button is hidden.
                if (selectedItem.isExibeMensagemPopUp() &&
                        !TextUtils.isEmpty(selectedItem.getMensagem())) {
                    btnTipoServicoHelp.setVisibility(View.VISIBLE);
                    textTipoServicoMensagem.setText(null);
                } else {
                    btnTipoServicoHelp.setVisibility(View.GONE);
                    textTipoServicoMensagem.setText(selectedItem.getMensagem());
                }

                // Recomputes the promotion text for this item before the payment is reloaded; the
                // payment callback recomputes it again once a payment arrives.
                atualizarValorDesconto(selectedItem);

                // carregar a forma de pagamento, exceto ao restaurar a selecao
                if (!flagSelectedRestore) {
                    carregarFormaPagamento(selectedItem);
                }
            }

            // Cleared after any click, so later taps are treated as user choices and never as
            // restores.
            selectedIndexRestore = -1;
            flagSelectedRestore = false;
        }
    };

    /**
     * Re-evaluates the arrow buttons on each scroll of the service list.
     */
    private RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            showRecyclerBtnLeftRight();
        }
    };

    private View.OnClickListener btnTipoServicoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter != null && adapter.getSelectedItem() != null) {
                AppUtil.showAlertDialog(activity, adapter.getSelectedItem().getMensagem());
            }
        }
    };

    /**
     * Parses the "CalculoServicoItem" array using the same date format as carregarDados, so the
     * cached copy and the fresh copy decode identically.
     */
    private VolleyCallback calcularValoresVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonResult) throws JSONException {
            progressBar.setVisibility(View.GONE);

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonTreeArray = jsonResult.getJSONArray("CalculoServicoItem");
            Type type = new TypeToken<ArrayList<CalculoServicoItem>>() {}.getType();
            List<CalculoServicoItem> list = gson.fromJson(jsonTreeArray.toString(), type);

            // Caches the raw JSON in the request; since the request is saved in
            // onSaveInstanceState, carregarDados can rebuild the list after recreation without
            // calling the server.
            objSolicitacaoEntrega.setJsonLstCalculoServicoItem(jsonTreeArray.toString());

            exibirValores(list);
        }

        @Override
        public void onError(ErrorMessage result) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: " + "onError: " + result);

            progressBar.setVisibility(View.GONE);

            // Uses the server's message when present, otherwise the default text; the error view's
            // retry calls calcularValores again.
            String errorMsg = result.getMessageOrDefault(getString(R.string.msg_entrega_resumo_calcular_valores_erro_default));

            exibirErrorViewServico(errorMsg);
        }
    };

    private VolleyCallbackParams formaPagamentoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonResult, Map<String, Object> params) throws JSONException {
            // The service item id stored when the request was made, and not the one selected now.
            long parametroServicoItemID = (Long) params.get(PARAM_SERVICO_ITEM_ID);

            if (adapter != null && adapter.getSelectedItem() != null) {
                long selectedServicoItemID = adapter.getSelectedItem().getServicoItemID();

                // Applies the response only if the same item is still selected and no payment was
                // chosen meanwhile. For example, a request for item 10 is ignored if the user has
                // switched to item 12, and a payment picked manually before the response arrives
                // is kept.
                if (selectedServicoItemID == parametroServicoItemID &&
                        objFormaPagamento == null) {
                    Gson gson = new Gson();

                    objFormaPagamento = gson.fromJson(jsonResult.getString("FormaPagamento"), FormaPagamento.class);

                    exibirFormaPagamento();

                    atualizarValorDesconto();
                }
            }
        }

        @Override
        public void onError(ErrorMessage result, Map<String, Object> params) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: " + "onError: " + result);
        }
    };

    private VolleyCallbackParams confirmaVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonResult, Map<String, Object> params) throws JSONException {
            // Success shows the confirmation screen, reports RESULT_OK to the caller and closes
            // this screen.
            dismissProgressDialog();

            SolicitacaoClienteEntrega objSolicitacaoClienteEntrega = SolicitacaoClienteEntrega.decodeJson(jsonResult.getString("SolicitacaoClienteEntrega"));

            Intent intent = new Intent(activity, EntregaOkActivity.class);
            intent.putExtra(SolicitacaoClienteEntrega.EXTRA_KEY, objSolicitacaoClienteEntrega);
            startActivity(intent);
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage result, Map<String, Object> params) {
            LogUtil.d(TAG, "confirmaVolleyCallback: " + "onError: " + result);

            dismissProgressDialog();

            if (activity != null) {
                Intent intent;

                // The error payload is first checked for a card-token step, then for a
                // device-fingerprint step; each opens its screen and stops, and onActivityResult
                // retries the confirmation when it returns.
                intent = Cartao.getIntentCartaoToken(activity, result.getObj(), usuarioId);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CARTAO_COMPLEMENTO);
                    return;
                }

                intent = Cartao.getIntentGetnetDeviceID(activity, result.getObj(), usuarioId);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_GETNET_DEVICE_FINGERPRINT);
                    return;
                }

                // limpa o device id
                objSolicitacaoEntrega.setGetnetDeviceFingerprint(null);

                showErrorToast(
                        activity,
                        result,
                        getString(R.string.msg_entrega_resumo_confirmar_solicitacao_erro_default)
                );
            }
        }
    };

    private VolleyCallback cupomCountVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonResult) throws JSONException {
            // optInt yields 0 when the field is missing, which hides the badge.
            exibirCupomCount(jsonResult.optInt("CountPromocao"));
        }

        @Override
        public void onError(ErrorMessage result) {
            LogUtil.d(TAG, "cupomCountVolleyCallback: " + "onError: " + result);
        }
    };

    private VolleyCallback renovarTokenGatewayVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonResult) throws JSONException {
            // A renewed token leads straight to a new confirmation attempt with the same request
            // data.
            dismissProgressDialog();

            confirmarSolicitacao();
        }

        @Override
        public void onError(ErrorMessage result) {
            LogUtil.d(TAG, "renovarTokenGatewayVolleyCallback: " + "onError: " + result);

            dismissProgressDialog();

            String errorMsg = result.getMessageOrDefault(getString(R.string.msg_entrega_resumo_confirmar_solicitacao_erro_default));

            AppUtil.showAlertDialogOK(activity, errorMsg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrega_resumo);
        // Enables the up navigation button through BaseActivity.
        setDisplayHomeAsUpEnabled(true, true);

        activity = EntregaResumoActivity.this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // A missing user id reads as 0 and is still sent to the server as clienteID.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // The request passed by the caller; replaced below when saved state exists.
        objSolicitacaoEntrega = (SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);

        scrollView = findViewById(R.id.entrega_resumo_scrollview);
        errorView = findViewById(R.id.entrega_resumo_error_view);

        textOrigem = findViewById(R.id.entrega_resumo_text_origem);
        textAvisoMsg = findViewById(R.id.entrega_resumo_text_aviso_msg);
        recyclerViewDestinos = findViewById(R.id.entrega_resumo_recyclerView_destino);

        btnAlterar = findViewById(R.id.entrega_resumo_btn_endereco_edit);
        progressBar = findViewById(R.id.entrega_resumo_progress);

        recyclerView = findViewById(R.id.entrega_resumo_recyclerView);

        btnTipoPagamento = findViewById(R.id.entrega_resumo_btn_forma_pagamento);
        btnCupom = findViewById(R.id.entrega_resumo_layout_btn_cupom);
        btnProximo = findViewById(R.id.entrega_resumo_btn_tipo_servico_proximo);
        btnTipoServicoHelp = findViewById(R.id.entrega_resumo_btn_tipo_servico_help);
        textTipoServico = findViewById(R.id.entrega_resumo_text_tipo_servico);
        textTipoServicoMensagem = findViewById(R.id.entrega_resumo_text_tipo_servico_mensagem);
        layoutTipoServico = findViewById(R.id.entrega_resumo_view_tipo_servico);
        layoutValorAtualizado = findViewById(R.id.entrega_resumo_layout_valor_atualizado);
        textValorAtualizado = findViewById(R.id.entrega_resumo_text_valor_atualizado);
        textValorAtualizadoComplemento = findViewById(R.id.entrega_resumo_text_valor_atualizado_complemento);
        textBtnCupomCount = findViewById(R.id.entrega_resumo_text_btn_cupom_count);
        btnRecyclerLeft = findViewById(R.id.entrega_resumo_btn_recycler_view_left);
        btnRecyclerRight = findViewById(R.id.entrega_resumo_btn_recycler_view_right);
        btnRecyclerUp = findViewById(R.id.entrega_resumo_btn_recycler_view_up);
        btnRecyclerDown = findViewById(R.id.entrega_resumo_btn_recycler_view_down);

        btnAlterar.setOnClickListener(btnAlterarClickListener);
        btnProximo.setOnClickListener(btnProximoClickListener);
        btnTipoServicoHelp.setOnClickListener(btnTipoServicoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnCupom.setOnClickListener(btnCupomClickListener);

        // Must run before carregarDados, because exibirValores checks the layout manager type to
        // tell the adapter whether it is a grid.
        setupRecyclerView();

        // recycler destinos
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestinos.setLayoutManager(linearLayoutManager);
        recyclerViewDestinos.setHasFixedSize(true);

        // After recreation the saved request, payment and selected position override the intent
        // extra; the position is consumed by the pre-draw listener in exibirValores.
        if (savedInstanceState != null) {
            objSolicitacaoEntrega = (SolicitacaoEntrega) savedInstanceState.getSerializable(SolicitacaoEntrega.EXTRA_KEY);
            objFormaPagamento = (FormaPagamento) savedInstanceState.getSerializable(FormaPagamento.EXTRA_KEY);
            selectedIndexRestore = savedInstanceState.getInt(STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX, -1);
        }

        carregarDados();
    }

    private void carregarDados() {
        // Hides the coupon badge until carregarCupomCount gets a count.
        exibirCupomCount(0);

        textOrigem.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getDestinoEndereco());

        // destinos
        adapterDestinos = new EntregaDestinoDetalheAdapter(activity, objSolicitacaoEntrega.getListDestinoMercadorias());
        recyclerViewDestinos.setAdapter(adapterDestinos);

        // calculo servico item
        if (TextUtils.isEmpty(objSolicitacaoEntrega.getJsonLstCalculoServicoItem())) {
            calcularValores();
        } else {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            Type type = new TypeToken<ArrayList<CalculoServicoItem>>() {}.getType();
            List<CalculoServicoItem> lst = gson.fromJson(objSolicitacaoEntrega.getJsonLstCalculoServicoItem(), type);
            exibirValores(lst);
        }

        // forma pagamento
        exibirFormaPagamento();
    }

    private void exibirValores(List<CalculoServicoItem> list) {
        // An empty list shows the error view, using the product-specific message when the vehicle
        // grouping asks for products.
        if (list.isEmpty()) {
            exibirErrorViewServico(getString(objSolicitacaoEntrega.getObjAgrupamentoVeiculo().isInformaProdutos()
                    ? R.string.msg_entrega_resumo_tipo_servico_vazio_produtos
                    : R.string.msg_entrega_resumo_tipo_servico_vazio));
        } else {
            layoutTipoServico.setVisibility(View.VISIBLE);

            // GridLayoutManager is chosen in setupRecyclerView when the horizontal preference is
            // false.
            boolean isGrid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
            adapter = new ServicoItemAdapter(activity, list, listClickListener, null, isGrid, true, false);
            recyclerView.setAdapter(adapter);
            // Waits for the first pre-draw so view holders exist, then clicks one item to run
            // listClickListener as a user tap would. The listener removes itself first, so this
            // happens once per list.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Example: a restored position 2 sets the flag and clicks item 2, so the
                        // payment is not reloaded. With no saved position the adapter's first
                        // selectable item is clicked and its payment is fetched.
                        int selectedItemIndex = (selectedIndexRestore < 0 ? adapter.getFirstSelectable() : selectedIndexRestore);

                        flagSelectedRestore = selectedIndexRestore >= 0;

                        // findViewHolderForAdapterPosition returns null for a position without a
                        // laid-out holder; the resulting exception is caught and no item is
                        // auto-selected.
                        recyclerView.findViewHolderForAdapterPosition(selectedItemIndex).itemView.performClick();
                    } catch (Exception e) {
                        // do nothing
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            });

            scrollToBottom();

            // Refreshes the coupon badge only once a non-empty service list is shown.
            carregarCupomCount();
        }
    }

    private void calcularValores() {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The ids go in the query string and the POST body map is empty; the request name
        // "SERVICO_ITEM_LISTAR" lets onPause_onDestroy cancel it.
        String path = AppConfig.Defaults.getServerUrlWebservices() + "ServicoItem/CalcularValoresEntrega" +
                "?solicitacaoID=" + objSolicitacaoEntrega.getSolicitacaoId() +
                "&clienteID=" + usuarioId;

        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, path, params, calcularValoresVolleyCallback, TAG, "SERVICO_ITEM_LISTAR");
    }

    /**
     * The payment is checked before the service item, so with neither chosen only the payment
     * message appears; a Toast is shown only when a check fails.
     */
    private boolean validar() {
        boolean result = true;
        String errorMsg = null;

        if (objFormaPagamento == null) {
            errorMsg = getString(R.string.msg_entrega_resumo_forma_pagamento_nao_selecionado);
            result = false;
        } else if (adapter == null || adapter.getSelectedItem() == null) {
            errorMsg = getString(R.string.msg_entrega_resumo_tipo_servico_nao_selecionado);
            result = false;
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    private void setupRecyclerView() {
        // define layout manager
        if (sharedPreferences.getBoolean("TIPO_SERVICO_HORIZONTAL", AppConfig.Defaults.TIPO_SERVICO_HORIZONTAL)) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    /**
     * Hides all four arrows, then shows left and right for a horizontal list or up and down for a
     * vertical one, based on fully visible positions. Example: with 5 items where positions 0 to 2
     * are fully visible, left stays hidden and right is shown.
     */
    private void showRecyclerBtnLeftRight() {
        btnRecyclerLeft.setVisibility(View.GONE);
        btnRecyclerRight.setVisibility(View.GONE);
        btnRecyclerUp.setVisibility(View.GONE);
        btnRecyclerDown.setVisibility(View.GONE);

        if (adapter != null && adapter.getList() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    btnRecyclerLeft.setVisibility(View.GONE);
                } else {
                    btnRecyclerLeft.setVisibility(View.VISIBLE);
                }

                if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                    btnRecyclerRight.setVisibility(View.GONE);
                } else {
                    btnRecyclerRight.setVisibility(View.VISIBLE);
                }
            }

            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    btnRecyclerUp.setVisibility(View.GONE);
                } else {
                    btnRecyclerUp.setVisibility(View.VISIBLE);
                }

                if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                    btnRecyclerDown.setVisibility(View.GONE);
                } else {
                    btnRecyclerDown.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces the service section with the error view; retry re-runs calcularValores, which hides
     * the error view again.
     */
    private void exibirErrorViewServico(String subtitle) {
        layoutTipoServico.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        errorView.setSubtitle(subtitle);
        errorView.setRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                calcularValores();
            }
        });

        scrollToBottom();
    }

    private void carregarFormaPagamento(CalculoServicoItem obj) {
        // With no item, the payment is cleared and the placeholder is shown.
        if (obj == null) {
            objFormaPagamento = null;
            exibirFormaPagamento();
            return;
        }

        // verifica se o cliento e faturado
        if (obj.getTipoClienteID() == 2) {
            objFormaPagamento = FormaPagamento.newFaturado(getResources());
            exibirFormaPagamento();
            atualizarValorDesconto(obj);
            btnTipoPagamento.setVisibility(View.GONE);
            btnCupom.setVisibility(View.GONE);
        } else {
            // Clears the payment first, so the response is applied only while no other payment has
            // been chosen (see formaPagamentoVolleyCallback).
            objFormaPagamento = null;
            exibirFormaPagamento();
            btnTipoPagamento.setVisibility(View.VISIBLE);
            btnCupom.setVisibility(View.VISIBLE);

            String path = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/UltimaFormaPagamento";

            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("servicoItemID", String.valueOf(obj.getServicoItemID()));
            params.put("latitude", objSolicitacaoEntrega.getObjOrigemEndereco().getLat());
            params.put("longitude", objSolicitacaoEntrega.getObjOrigemEndereco().getLon());
            params.put("valor", String.valueOf(obj.getValorTotal()));
            params.put("tipoSolicitacao", String.valueOf(4));

            // This map travels with the request and comes back as the callback's params map.
            Map<String, Object> objs = new HashMap<>();
            objs.put(PARAM_SERVICO_ITEM_ID, obj.getServicoItemID());

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, path, params, formaPagamentoVolleyCallback, objs, TAG, "FORMA_PAGAMENTO_ULTIMA");
        }
    }

    private void exibirFormaPagamento() {
        final Resources res = getResources();

        // Text and the right arrow are set immediately; a non-empty icon URL is loaded by Glide at
        // 16dp and then set as the left drawable while the arrow is kept.
        if (objFormaPagamento != null) {
            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null),
                    null
            );

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                final int iconSize = AppUtil.convertDpToPx(activity, 16);

                Glide.with(activity)
                        .asDrawable()
                        .load(objFormaPagamento.getIcone())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(new RequestOptions().override(iconSize, iconSize))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(
                                        resource,
                                        null,
                                        ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null),
                                        null
                                );
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // do nothing
                            }
                        });
            }

        } else {
            btnTipoPagamento.setText(R.string.entrega_resumo_btn_forma_pagamento);
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null),
                    null
            );
        }

        // The adapter is told about the payment every time the payment display changes.
        atualizarListaServicoItemPagamento();
    }

    /**
     * Does nothing until an item is selected.
     */
    private void atualizarValorDesconto() {
        if (adapter != null && adapter.getSelectedItem() != null) {
            CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
            atualizarValorDesconto(objCalculoServicoItem);
        }
    }

    private void atualizarValorDesconto(CalculoServicoItem objCalculoServicoItem) {
        Promocao objPromocao = objSolicitacaoEntrega.getObjPromocao();

        // Without a promotion, the whole discount area is hidden.
        if (objPromocao == null) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.GONE);
            layoutValorAtualizado.setVisibility(View.GONE);
        } else {
            String msgAlerta = "";

            if (objPromocao != null && objCalculoServicoItem != null) {
                // The alert text depends on the payment type (0 when none), the item id and its
                // total; a non-empty alert replaces the discount lines.
                long tipoPagamentoID = (objFormaPagamento != null ? objFormaPagamento.getTipoPagamentoID() : 0);

                msgAlerta = objPromocao.getMsgAlerta(
                        getResources(),
                        tipoPagamentoID,
                        objCalculoServicoItem.getServicoItemID(),
                        objCalculoServicoItem.getValorTotal()
                );
            }

            if (!TextUtils.isEmpty(msgAlerta)) {
                textValorAtualizado.setVisibility(View.GONE);
                textValorAtualizadoComplemento.setVisibility(View.VISIBLE);
                layoutValorAtualizado.setVisibility(View.VISIBLE);
                textValorAtualizadoComplemento.setText(msgAlerta);
            } else {
                // Discount and complement texts come from the promotion; the complement line is
                // hidden when its text is empty.
                textValorAtualizado.setText(objPromocao.getTextDesconto(getResources(), objCalculoServicoItem));
                textValorAtualizadoComplemento.setText(objPromocao.getTextDescontoComplemento(getResources(), objCalculoServicoItem));
                textValorAtualizado.setVisibility(View.VISIBLE);
                textValorAtualizadoComplemento.setVisibility(TextUtils.isEmpty(textValorAtualizadoComplemento.getText()) ? View.GONE : View.VISIBLE);
                layoutValorAtualizado.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every value is read from objSolicitacaoEntrega, so setRotaPagamento must have run first;
     * objFormaPagamento must be non-null because its type id is sent in the extra map.
     */
    private void confirmarSolicitacao() {
        String path = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/ConfirmarSolicitacaoEntrega";

        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoEntrega.getSolicitacaoId()));
        params.put("ServicoItemID", String.valueOf(objSolicitacaoEntrega.getObjCalculoServicoItem().getServicoItemID()));
        params.put("TipoPagamentoID", String.valueOf(objSolicitacaoEntrega.getTipoPagamentoID()));
        params.put("CartaoID", String.valueOf(objSolicitacaoEntrega.getCartaoID()));
        params.put("Valor", String.valueOf(objSolicitacaoEntrega.getValor()));
        params.put("ValorDesconto", String.valueOf(objSolicitacaoEntrega.getValorDesconto()));
        params.put("RetornoSomado", String.valueOf(true));
        // Sends 0 as PromocaoID when no promotion is set.
        params.put("PromocaoID", String.valueOf(objSolicitacaoEntrega.getObjPromocao() == null ? 0 : objSolicitacaoEntrega.getObjPromocao().getPromocaoID()));
        params.put("UtilizaGetnetFingerprint", String.valueOf(true));
        // The fingerprint is sent only after the fingerprint screen has returned one; it is
        // cleared again on a plain confirmation error.
        if (!TextUtils.isEmpty(objSolicitacaoEntrega.getGetnetDeviceFingerprint())) {
            params.put("GetnetDeviceFingerprint", objSolicitacaoEntrega.getGetnetDeviceFingerprint());
        }

        // passar o JSON
        params.put("objCalculoServicoItem", objSolicitacaoEntrega.getJsonCalculoServicoItem());

        Map<String, Object> objs = new HashMap<>();
        objs.put("tipoPagamentoID", objFormaPagamento.getTipoPagamentoID());

        // The dialog is dismissed in both branches of confirmaVolleyCallback.
        showProgressDialog(activity, "", getString(R.string.msg_entrega_resumo_confirmar_solicitacao_processando), true);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, path, params, confirmaVolleyCallback, objs, TAG, "SOLICITACAO_CONFIRMAR");
    }

    private void scrollToBottom() {
        // Posting defers the scroll until after pending layout, so the newly shown section is
        // measured first.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0,  scrollView.getBottom());
            }
        });
    }

    private void startEntregaDestinosCobrarActivity() {
        Intent intent = new Intent(activity, EntregaDestinosCobrarActivity.class);
        intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        // Result code 1007 is handled in onActivityResult, where validation and confirmation run
        // again.
        startActivityForResult(intent, 1007);
    }

    private void carregarCupomCount() {
        // Hides the badge while the count request is in flight.
        exibirCupomCount(0);

        String path = AppConfig.Defaults.getServerUrlWebservices() + "Promocao/Count";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("cidade", objSolicitacaoEntrega.getObjOrigemEndereco().getCidadeDesc());
        params.put("estado", objSolicitacaoEntrega.getObjOrigemEndereco().getEstadoSigla());

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, path, params, cupomCountVolleyCallback, TAG, "CUPOM_COUNT");
    }

    private void exibirCupomCount(int cupomCount) {
        // The count selects the plural form, so 1 and 3 can use different wording.
        if (cupomCount > 0) {
            textBtnCupomCount.setVisibility(View.VISIBLE);

            String textCount = getResources().getQuantityString(R.plurals.promocao_disponiveis, cupomCount, cupomCount);
            textBtnCupomCount.setText(textCount);
        } else {
            textBtnCupomCount.setVisibility(View.GONE);
            textBtnCupomCount.setText(null);
        }
    }

    private void atualizarListaServicoItemPagamento() {
        if (adapter != null) {
            adapter.atualizarPagamento(objFormaPagamento);
        }
    }

    /**
     * Shows the processing dialog; renovarTokenGatewayVolleyCallback dismisses it and either
     * reconfirms or shows an alert.
     */
    private void RenovarTokenGateway(String gatewayToken) {
        showProgressDialog(activity, "", getString(R.string.msg_entrega_resumo_confirmar_solicitacao_processando), true);

        String path = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/RenovarTokenGateway";

        Map<String, String> params = new HashMap<>();
        params.put("gatewayToken", gatewayToken);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, path, params, renovarTokenGatewayVolleyCallback, TAG, "GATEWAY_TOKEN_RENOVAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case acts only on RESULT_OK; cancelled screens leave the state unchanged.
        switch (requestCode) {
            case REQUEST_TIPO_PAGAMENTO:
                if (resultCode == Activity.RESULT_OK) {
                    // A chosen payment replaces the auto-loaded one, and because it is non-null,
                    // any late last-payment response is ignored.
                    objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                    exibirFormaPagamento();
                    atualizarValorDesconto();
                }
                break;
            case 1007:
                if (resultCode == Activity.RESULT_OK) {
                    // valida os dados
                    if (validar()) {
                        CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
                        objSolicitacaoEntrega.setRotaPagamento(objCalculoServicoItem, objFormaPagamento);
                        confirmarSolicitacao();
                    }
                }
                break;
            case REQUEST_PROMOCAO:
                if (resultCode == Activity.RESULT_OK) {
                    Promocao objPromocao = (Promocao) data.getSerializableExtra(Promocao.EXTRA_KEY);

                    // Stored in the request, so it is sent as PromocaoID and kept in the saved
                    // state.
                    objSolicitacaoEntrega.setObjPromocao(objPromocao);

                    atualizarValorDesconto();
                }
                break;
            case REQUEST_CARTAO_COMPLEMENTO:
                if (resultCode == Activity.RESULT_OK) {
                    String gatewayToken = null;

                    if (data != null) {
                        gatewayToken = data.getStringExtra("EXTRA_KEY_RESULT");
                    }

                    // A returned token is renewed before confirming; with no token the
                    // confirmation is retried directly.
                    if (!TextUtils.isEmpty(gatewayToken)) {
                        RenovarTokenGateway(gatewayToken);
                    } else {
                        confirmarSolicitacao();
                    }
                }
                break;
            case REQUEST_GETNET_DEVICE_FINGERPRINT:
                // Only a non-empty fingerprint is stored and triggers a retry; otherwise nothing
                // happens.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String getnetFingerprint = data.getStringExtra("EXTRA_KEY_RESULT");
                    if (!TextUtils.isEmpty(getnetFingerprint)) {
                        objSolicitacaoEntrega.setGetnetDeviceFingerprint(getnetFingerprint);
                        dismissProgressDialog();
                        confirmarSolicitacao();
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels this screen's pending calls by tag and request name.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SERVICO_ITEM_LISTAR", "FORMA_PAGAMENTO_ULTIMA", "SOLICITACAO_CONFIRMAR", "GATEWAY_TOKEN_RENOVAR");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Captures the adapter position so onCreate can restore the selection; -1 when no list is
        // loaded.
        selectedIndexRestore = (adapter == null ? -1 : adapter.getSelectedIndex());
        outState.putSerializable(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        outState.putSerializable(FormaPagamento.EXTRA_KEY, objFormaPagamento);
        outState.putInt(STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX, selectedIndexRestore);
        super.onSaveInstanceState(outState);
    }
}
