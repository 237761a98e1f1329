/*
 * Runs the screen that builds a delivery request. When it first opens, it asks the web service to
 * resume a pending request for the stored client ID. A request with a positive ID is shown as a
 * summary; otherwise the vehicle groupings are listed for the user to pick from. Picking a
 * grouping starts an empty request and opens the origin address screen. The address, destination
 * and summary screens report back through onActivityResult, which updates the shared
 * objSolicitacaoEntrega or the destination adapter and then decides whether the Next button is
 * shown.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.AgrupamentoVeiculoAdapter;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoAdapter;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.EntregaDestinoActivity;
import br.com.wellaren.cluberlibrary.ui.EntregaEnderecoActivity;
import br.com.wellaren.cluberlibrary.ui.EntregaResumoActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class EntregaInsFragment extends BaseFragment {

    private static final String STATE_MODE = "STATE_MODE";

    // Constantes
    private static final String TAG = EntregaInsFragment.class.getSimpleName();

    // Request Code's
    public static final int REQUEST_ENDERECO_ORIGEM      = 1001;
    /**
     * The request codes are matched one by one in onActivityResult, so they must stay distinct.
     * DESTINO adds a new destination, while DESTINO_UPDATE returns an edited or deleted
     * destination at a given index.
     */
    public static final int REQUEST_ENDERECO_DESTINO     = 1002;
    public static final int REQUEST_ENDERECO_DESTINO_UPDATE     = 1004;
    public static final int REQUEST_CONFIRMADO           = 1005;

    // SharedPreferences
    private SharedPreferences sharedPreferences;

    // Armazena objeto pelo ciclo da tela.
    private SolicitacaoEntrega objSolicitacaoEntrega;

    // Variáveis de escopo
    private Activity activity;
    /**
     * This bar is visible only while the resume request is in flight: retomarSolicitacao shows it
     * and both retomarVolleyCallback branches hide it.
     */
    private ProgressBar progressBarRetomar;
    /**
     * The grouping panel and the summary panel are never shown together. listarAgrupamentos shows
     * the first and hides the second, exibirResumo does the reverse, and retomarSolicitacao hides
     * both while it waits.
     */
    private ViewGroup layoutAgrupamento;
    private ViewGroup layoutResumo;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewDestinos;
    private ImageButton btnCancelar;
    private ImageView imgAgrupamento;
    private TextView textAgrupamentoNome;
    private TextView textAgrupamentoMsg;
    private TextView textOrigem;
    private TextView textOrigemObs;
    private TextView textOrigemNomeContato;
    private TextView textOrigemEmailContato;
    private TextView textOrigemCelularContato;
    private Button btnDestinoIns;
    private Button btnProximo;

    private ViewGroup layoutOrigem;

    // Adapter
    private AgrupamentoVeiculoAdapter adapterAgrupamento;
    /**
     * The adapter is created with an empty list in onCreateView and gets its list from
     * exibirResumo. onActivityResult then adds, changes or removes entries by their position.
     */
    private EntregaDestinoAdapter adapterDestino;

    // Retorno do clique na lista de Agrupamento.
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<AgrupamentoVeiculo>() {

        @Override
        public void onClickListener(View view, int position, AgrupamentoVeiculo obj) {
            // Only taps on the card itself react. A fresh SolicitacaoEntrega replaces any earlier
            // one, so a chosen grouping always starts a request that holds nothing but that
            // grouping, and the origin screen opens right away.
            if (view.getId() == R.id.item_agrupamento_veiculo_card) {
                objSolicitacaoEntrega = new SolicitacaoEntrega();
                objSolicitacaoEntrega.setObjAgrupamentoVeiculo(obj);
                alterarOrigem();
            }
        }
    };

    // Evento de clique do botão de inserir destino da mercadoria.
    private View.OnClickListener btnDestinoInsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            inserirDestino();
        }
    };

    // Evento de clique do botão próximo.
    private View.OnClickListener btnProximoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The summary screen receives the whole request. Its RESULT_OK comes back as
            // REQUEST_CONFIRMADO, which triggers a fresh resume from the server.
            if (validar()) {
                Intent intent = new Intent(activity, EntregaResumoActivity.class);
                intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
                startActivityForResult(intent, REQUEST_CONFIRMADO);
            }
        }
    };

    // Clique do botão cancelar.
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancelling the request needs confirmation. The negative button has no listener, so
            // it only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_entrega_ins_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    // Evento do clique da Origem.
    private View.OnClickListener layoutOrigemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            alterarOrigem();
        }
    };

    private RecyclerViewListenerHack.OnClickListener listDestinoClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {

        @Override
        public void onClickListener(View view, int position, DestinoMercadoria obj) {
            // The tapped position travels to the edit screen and comes back as
            // EXTRA_INDEX_DESTINO, so onActivityResult knows which row to change or remove.
            alterarDestino(obj, position);
        }
    };

    // Callback de retomar a solicitação.
    private VolleyCallback retomarVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            progressBarRetomar.setVisibility(View.GONE);
            // The pending request is nested under the "SolicitacaoClienteEntrega" key, and
            // getString throws JSONException if that key is absent. If decoding gives null,
            // objSolicitacaoEntrega stays null as retomarSolicitacao left it, so processarDados
            // starts a new request and lists the groupings.
            SolicitacaoClienteEntrega objSolicitacaoCliente = SolicitacaoClienteEntrega.decodeJson(jsonObjectResult.getString("SolicitacaoClienteEntrega"));
            if(objSolicitacaoCliente != null) {
                objSolicitacaoEntrega = SolicitacaoEntrega.fromSolicitacaoCliente(objSolicitacaoCliente);
            }
            processarDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "retomarVolleyCallback: onError: " + error);
            progressBarRetomar.setVisibility(View.GONE);
            // Retry re-runs the whole resume step, which clears the current request and hides both
            // panels again.
            showErrorView(error, getString(R.string.msg_entrega_ins_retomar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    retomarSolicitacao();
                }
            });
        }

    };

    // Callback de listar agrupamentos.
    private VolleyCallback agrupamentosVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            progressBar.setVisibility(View.GONE);
            JSONArray jsonArray = jsonObjectResult.getJSONArray("AgrupamentoVeiculo");
            // A TypeToken carries the generic element type that Gson needs to build
            // AgrupamentoVeiculo items, because ArrayList<AgrupamentoVeiculo>.class cannot be
            // written.
            Type type = new TypeToken<ArrayList<AgrupamentoVeiculo>>(){}.getType();
            List<AgrupamentoVeiculo> list = new Gson().fromJson(jsonArray.toString(), type);
            // Nothing is bound without an activity. An empty array shows the empty-state view
            // instead of an empty list.
            if(activity != null && list != null) {
                if(!list.isEmpty()) {
                    adapterAgrupamento = new AgrupamentoVeiculoAdapter(activity, list, listClickListener, null);
                    recyclerView.setAdapter(adapterAgrupamento);
                } else {
                    showEmptyView(getString(R.string.msg_entrega_modalidade_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "agrupamentosVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
            showErrorView(error, getString(R.string.msg_entrega_modalidade_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarAgrupamentos();
                }
            });
        }

    };

    // Callback do cancelamento da solicitação.
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            dismissProgressDialog();
            // After a successful deletion, the screen resumes from the server instead of going
            // straight to the grouping list. With no pending request left, processarDados then
            // falls through to listing the groupings.
            retomarSolicitacao();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // On failure only a toast appears. objSolicitacaoEntrega and the summary on screen
            // stay as they were.
            showErrorToast(activity, error, getString(R.string.msg_entrega_ins_solicitacao_excluir_erro_default));
        }

    };

    // Instância do fragment
    public static EntregaInsFragment newInstance() {
        return new EntregaInsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_entrega_ins, container, false);
        setupErrorView(layout, R.id.error_view, R.id.view_data);

        // Every listener, callback and adapter in this class uses this captured activity as its
        // context.
        activity = getActivity();

        // These preferences supply the client ID read in retomarSolicitacao.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        // Casting
        progressBarRetomar = (ProgressBar) layout.findViewById(R.id.entrega_ins_progress_retormar);
        layoutAgrupamento = (ViewGroup) layout.findViewById(R.id.entrega_ins_layout_agrupamento);
        layoutResumo = (ViewGroup) layout.findViewById(R.id.entrega_ins_layout_resumo);
        progressBar = (ProgressBar) layout.findViewById(R.id.entrega_ins_progress);
        recyclerView = (RecyclerView) layout.findViewById(R.id.entrega_ins_recyclerView);
        recyclerViewDestinos = (RecyclerView) layout.findViewById(R.id.entrega_ins_recyclerView_destino);
        imgAgrupamento = (ImageView) layout.findViewById(R.id.entrega_ins_agrupamento_veiculo_img);
        textAgrupamentoNome = (TextView) layout.findViewById(R.id.entrega_ins_agrupamento_veiculo_nome);
        textAgrupamentoMsg = (TextView) layout.findViewById(R.id.entrega_ins_agrupamento_veiculo_msg);
        textOrigem = (TextView) layout.findViewById(R.id.entrega_ins_text_origem);
        textOrigemObs = (TextView) layout.findViewById(R.id.entrega_ins_text_obs);
        textOrigemNomeContato = (TextView) layout.findViewById(R.id.entrega_ins_text_contato);
        textOrigemEmailContato = (TextView) layout.findViewById(R.id.entrega_ins_text_email);
        textOrigemCelularContato = (TextView) layout.findViewById(R.id.entrega_ins_text_celular);
        btnDestinoIns = (Button) layout.findViewById(R.id.entrega_ins_btn_destino_ins);
        btnProximo = (Button) layout.findViewById(R.id.entrega_ins_btn_proximo);
        btnCancelar = (ImageButton) layout.findViewById(R.id.entrega_ins_btn_cancelar);
        layoutOrigem = layout.findViewById(R.id.entrega_ins_layout_origem);

        // Eventos
        btnDestinoIns.setOnClickListener(btnDestinoInsClickListener);
        btnProximo.setOnClickListener(btnProximoClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);
        layoutOrigem.setOnClickListener(layoutOrigemClickListener);

        // Recycler Agrupamento.
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // The grouping list is rebuilt as a whole, so it is treated as fixed size. The destination
        // list below grows and shrinks one item at a time, so it is not.
        recyclerView.setHasFixedSize(true);

        // Recycler Destino.
        LinearLayoutManager llmDestinos = new LinearLayoutManager(activity);
        llmDestinos.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestinos.setLayoutManager(llmDestinos);
        recyclerViewDestinos.setHasFixedSize(false);
        recyclerViewDestinos.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // The adapter starts with its own empty list until exibirResumo supplies the request's
        // destinations.
        adapterDestino = new EntregaDestinoAdapter(this.activity, new ArrayList<DestinoMercadoria>(), listDestinoClickListener, null);
        recyclerViewDestinos.setAdapter(adapterDestino);

        // On recreation the saved request is rendered again without a network call. On a first
        // open the pending request is fetched from the server.
        if(savedInstanceState != null) {
            objSolicitacaoEntrega = (SolicitacaoEntrega) savedInstanceState.getSerializable(SolicitacaoEntrega.EXTRA_KEY);
            processarDados();
        } else {
            retomarSolicitacao();
        }

        return layout;
    }

    private void retomarSolicitacao() {
        // The request is cleared before the call, so a response without a decodable request ends
        // up creating a new one in processarDados.
        objSolicitacaoEntrega = null;
        layoutAgrupamento.setVisibility(View.GONE);
        layoutResumo.setVisibility(View.GONE);
        hideErrorView();
        progressBarRetomar.setVisibility(View.VISIBLE);
        // If no ID is stored, 0 is used and sent as the string "0".
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/Retomar";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        // The tag pair TAG plus "ENTREGA_SOLICITACAO_RETOMAR" must match the one passed to
        // cancelRequest in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, retomarVolleyCallback, TAG, "ENTREGA_SOLICITACAO_RETOMAR");
    }

    private void processarDados() {
        // Se houver solicitação em andamento, exibir resumo.
        if(objSolicitacaoEntrega != null && objSolicitacaoEntrega.getSolicitacaoId() > 0) {
            exibirDados();
        } else {
            objSolicitacaoEntrega = new SolicitacaoEntrega();
            listarAgrupamentos();
        }
    }

    private void listarAgrupamentos() {
        layoutResumo.setVisibility(View.GONE);
        layoutAgrupamento.setVisibility(View.VISIBLE);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "AgrupamentoVeiculo";
        Map<String, String> params = new HashMap<>();
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Detaching the adapter keeps an old grouping list from showing while the new one loads.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, agrupamentosVolleyCallback, TAG, "AGRUPAMENTO_VEICULO_LISTAR");
    }

    private void exibirResumo() {
        layoutAgrupamento.setVisibility(View.GONE);
        layoutResumo.setVisibility(View.VISIBLE);

        // This step expects the request to carry a grouping, because its description, message and
        // image are read without a null check.
        AgrupamentoVeiculo objAgrupamento = objSolicitacaoEntrega.getObjAgrupamentoVeiculo();
        textAgrupamentoNome.setText(objAgrupamento.getAgrupamentoVeiculoDesc());
        textAgrupamentoMsg.setText(objAgrupamento.getMensagem());
        Glide.with(activity)
                .load(objAgrupamento.getImagemAgrupamento())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imgAgrupamento);
        // The origin is optional. When it is null, the origin text views keep whatever text they
        // held before.
        if(objSolicitacaoEntrega.getObjOrigemEndereco() != null) {
            textOrigem.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getDestinoEndereco());
            textOrigemObs.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getObservacao());
            textOrigemNomeContato.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getNomeContato());
            textOrigemEmailContato.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getEmailContato());
            textOrigemCelularContato.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objSolicitacaoEntrega.getObjOrigemEndereco().getCelularContato()));
        }

        // The destination rows are replaced with the request's own destination list.
        adapterDestino.setList(objSolicitacaoEntrega.getListDestinoMercadorias());

        // Exibir ou ocultar os campos em branco.
        AppUtil.setVisibleTextView(textOrigemObs);
        AppUtil.setVisibleTextView(textOrigemNomeContato);
        AppUtil.setVisibleTextView(textOrigemEmailContato);
        AppUtil.setVisibleTextView(textOrigemCelularContato);

    }

    private void exibirDados() {
        // Next is shown or hidden before the summary is filled, and both depend on the current
        // objSolicitacaoEntrega.
        showHideBtnProximo();
        exibirResumo();
    }

    private void alterarOrigem() {
        Intent intent = new Intent(activity, EntregaEnderecoActivity.class);
        // Mensagem de destaque na tela.
        intent.putExtra("EXTRA_MSG", getString(R.string.pedido_ins_origem));
        // Solicitação
        intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        // Tipo de endereco: 1=Origem / 2=Destino.
        intent.putExtra("EXTRA_TIPO", 1);
        // Origem já informada, se houver.
        intent.putExtra(Destino.EXTRA_KEY, objSolicitacaoEntrega.getObjOrigemEndereco());
        startActivityForResult(intent, REQUEST_ENDERECO_ORIGEM);
    }

    private void inserirDestino() {
        Intent intent = new Intent(activity, EntregaEnderecoActivity.class);
        // Mensagem de destaque na tela.
        intent.putExtra("EXTRA_MSG", getString(R.string.pedido_ins_destino));
        // Tipo de endereco: 1=Origem / 2=Destino.
        intent.putExtra("EXTRA_TIPO", 2);
        // Geocode local desativado.
        intent.putExtra("EXTRA_GEOCODE_LOCAL", false);
        // Solicitação
        intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        startActivityForResult(intent, REQUEST_ENDERECO_DESTINO);
    }

    private void alterarDestino(DestinoMercadoria obj, int position) {
        // Editing uses a separate screen. It returns either the edited destination or no
        // destination at all, which onActivityResult treats as a deletion.
        Intent intent = new Intent(activity, EntregaDestinoActivity.class);
        intent.putExtra("EXTRA_INDEX_DESTINO", position);
        intent.putExtra(DestinoMercadoria.EXTRA_KEY, obj);
        intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        startActivityForResult(intent, REQUEST_ENDERECO_DESTINO_UPDATE);
    }

    private void showHideBtnProximo() {
        // Next is shown only when validar passes, so it is recalculated after every change to the
        // request.
        btnProximo.setVisibility(validar() ? View.VISIBLE : View.GONE);
    }


    private boolean validar() {
        // A request is valid when it has an origin and at least one destination. For example, with
        // no origin, or with an empty destination list, this returns false.
        if(objSolicitacaoEntrega == null || objSolicitacaoEntrega.getObjOrigemEndereco() == null
                || objSolicitacaoEntrega.getListDestinoMercadorias() == null
                || objSolicitacaoEntrega.getListDestinoMercadorias().isEmpty()) {
            return false;
        }
        // Validar inserir produtos.
        if(objSolicitacaoEntrega.getObjAgrupamentoVeiculo().isInformaProdutos()) {
            for(DestinoMercadoria obj : objSolicitacaoEntrega.getListDestinoMercadorias()) {
                if(obj.getLstMercadoria() == null || obj.getLstMercadoria().isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    private void cancelar() {
        // The progress dialog is closed in both branches of cancelarVolleyCallback.
        showProgressDialog(activity, "", getString(R.string.msg_entrega_ins_solicitacao_excluir_processando), true);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/Excluir";
        // The request ID goes in the query string and the parameter map stays empty. An ID of 42
        // gives "...Solicitacao/Excluir?solicitacaoID=42".
        url += "?solicitacaoID=" + objSolicitacaoEntrega.getSolicitacaoId();
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // This cancels each tagged request this fragment issues, so no callback touches the views
        // after a pause or a teardown. Each tag here must match the one used when the request was
        // made.
        VolleyController.getInstance(activity).cancelRequest(TAG, "AGRUPAMENTO_VEICULO_LISTAR", "ENTREGA_SOLICITACAO_RETOMAR", "SOLICITACAO_CANCELAR");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK leave the request and the list unchanged, but Next
        // visibility is still recalculated at the end for every request code.
        if(requestCode == REQUEST_ENDERECO_ORIGEM) {
            if(resultCode == Activity.RESULT_OK) {
                // The returned request replaces the whole current object, and the summary is
                // redrawn from it.
                objSolicitacaoEntrega = (SolicitacaoEntrega) data.getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);
                exibirResumo();
                // Se a lista de destinos estiver vazia, chamar o botão de inserir destino.
                if(adapterDestino.getItemCount() <= 0) {
                    // callOnClick runs btnDestinoInsClickListener directly. When no destinations
                    // exist yet, the user is taken from origin straight to the first destination.
                    btnDestinoIns.callOnClick();
                }

            }
        } else if(requestCode == REQUEST_ENDERECO_DESTINO) {
            if(resultCode == Activity.RESULT_OK) {
                // Adicionar a lista.
                DestinoMercadoria objDestinoMercadoria = (DestinoMercadoria) data.getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
                // The new destination is appended and the list scrolls to it. With two rows
                // already present, position is 2.
                adapterDestino.add(objDestinoMercadoria);
                int position = adapterDestino.getItemCount() - 1;
                recyclerViewDestinos.scrollToPosition(position);
                // Se o agrupamento exige produtos, chamar a tela de mercadoria/produtos.
                if(objSolicitacaoEntrega.getObjAgrupamentoVeiculo().isInformaProdutos()) {
                    // When the grouping requires goods, the new destination at that position opens
                    // straight in the edit screen so its goods can be entered.
                    alterarDestino(objDestinoMercadoria, position);
                }

            }
        } else if(requestCode == REQUEST_ENDERECO_DESTINO_UPDATE) {
            if(resultCode == Activity.RESULT_OK) {
                // Alterar/excluir.
                int index = data.getIntExtra("EXTRA_INDEX_DESTINO", -1);
                DestinoMercadoria destinoMercadoria = (DestinoMercadoria) data.getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
                // Excluir
                if(destinoMercadoria == null) {
                    // A missing DestinoMercadoria in the result means the user deleted that
                    // destination.
                    adapterDestino.removeItem(index);
                } else {
                    // Alterar
                    adapterDestino.changeItem(index, destinoMercadoria);
                }
            }
        } else if(requestCode == REQUEST_CONFIRMADO) {
            if(resultCode == Activity.RESULT_OK) {
                // Once the summary screen confirms, the state is reloaded from the server through
                // the same resume path used on first open.
                retomarSolicitacao();
            }
        }

        // Exibir o botão Próximo.
        showHideBtnProximo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current request is written under the same key that onCreateView reads back, so a
        // recreated view can redraw it without a network call.
        outState.putSerializable(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        super.onSaveInstanceState(outState);
    }
}
