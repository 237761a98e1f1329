/*
 * Shows the details of an in-progress request, which the caller passes in as a SolicitacaoCliente
 * and an optional PrestadorVeiculo, and lets the user cancel it or change its destination.
 * onCreate binds the views, wires the two button listeners and registers a local receiver, then
 * calls prepararViews for button visibility and exibirDados to fill the screen. Cancelling
 * confirms in a dialog, posts to the web service through VolleyController and, on success, returns
 * RESULT_OK with EXTRA_CANCELADO to the caller. A destination change comes back through
 * onActivityResult and is passed on to the caller with EXTRA_ENDERECO_ALTERADO. A matching
 * ACTION_SOLICITACAO_CLOSE broadcast closes the screen.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoAndamentoDetalheActivity extends BaseActivity {

    private static final String TAG = SolicitacaoAndamentoDetalheActivity.class.getSimpleName();

    /**
     * Request code for DestinoActivity; onActivityResult forwards a result only when the returning
     * code equals this value.
     */
    private static final int REQUEST_ENDERECO_ALTERAR = 1001;

    /**
     * Holds this activity so the anonymous listeners and callbacks can use it as a Context.
     */
    private Activity activity;
    /**
     * App-wide preferences; the cancel callback reads the UTILIZA_MOTIVO_CANCELAMENTO flag from
     * them.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Required intent extra: prepararViews, exibirDados and the cancel dialog read it without a
     * null check.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Optional intent extra; exibirDados fills the provider and vehicle fields only when it is
     * present.
     */
    private PrestadorVeiculo objPrestadorVeiculo;

    private ImageView imgPrestador;
    private ImageView imgNivelPrestador;
    private TextView textPrestadorNome;
    private TextView textPrestadorNota;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;
    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private TextView textValor;
    private TextView textFormaPagamento;
    private TextView textPasseiroNome;
    private TextView textPasseiroHint;

    /**
     * Four separate boxes, one for each part of the verification code the request carries.
     */
    private TextView textCodigoVerificacao_1;
    private TextView textCodigoVerificacao_2;
    private TextView textCodigoVerificacao_3;
    private TextView textCodigoVerificacao_4;

    /**
     * Container for the four code boxes; exibirDados shows or hides it as a whole.
     */
    private ViewGroup layout_codigo_verificador;

    private Button btnCancelar;
    private Button btnAlterarDestino;
    private RecyclerView recyclerView;

    //region CONSTRUTOR...

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be bound and the layout manager set before prepararViews and
        // exibirDados touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_andamento_detalhe);

        //configurar activity
        this.activity = this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());

        //objetos
        Intent intent = getIntent();
        // Both extras must have been put into the intent as Serializable under these keys; a
        // missing one comes back null.
        this.objSolicitacaoCliente = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        this.objPrestadorVeiculo = (PrestadorVeiculo) intent.getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);

        //layout
        this.imgPrestador = (ImageView) this.findViewById(R.id.solicitacao_andamento_detalhe_img_prestador);
        this.textPrestadorNome = (TextView) this.findViewById(R.id.solicitacao_andamento_detalhe_text_prestador);
        this.textPrestadorNota = (TextView) this.findViewById(R.id.solicitacao_andamento_detalhe_text_prestador_nota);
        this.textVeiculo = (TextView) this.findViewById(R.id.solicitacao_andamento_detalhe_text_veiculo);
        this.textVeiculoPlaca = (TextView) this.findViewById(R.id.solicitacao_andamento_detalhe_text_veiculo_placa);

        this.textEndereco = (TextView) this.findViewById(R.id.solicitacao_detalhe_text_endereco);
        this.textOrigemObservacao = (TextView) this.findViewById(R.id.solicitacao_andamento_detalhe_text_origem_observacao);
        this.textValor = (TextView) this.findViewById(R.id.solicitacao_detalhe_text_valor);
        this.textFormaPagamento = (TextView) this.findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);

        this.btnCancelar = (Button) this.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar);
        this.btnAlterarDestino = (Button) this.findViewById(R.id.solicitacao_andamento_detalhe_btn_alterar_destino);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.solicitacao_detalhe_recyclerView);


        // No casts are needed here because findViewById is generic on this API level.
        imgNivelPrestador               = findViewById(R.id.solicitacao_andamento_detalhe_img_prestador_nivel);
        textPasseiroNome                = findViewById(R.id.solicitacao_detalhe_text_passageiro_terceiro);
        textPasseiroHint                = findViewById(R.id.solicitacao_detalhe_passageiro_terceiro_hint);
        layout_codigo_verificador       = findViewById(R.id.solicitacao_detalhe_layout_codigo_verificador);
        textCodigoVerificacao_1         = findViewById(R.id.solicitacao_detalhe_text_codigo_verificacao_1);
        textCodigoVerificacao_2         = findViewById(R.id.solicitacao_detalhe_text_codigo_verificacao_2);
        textCodigoVerificacao_3         = findViewById(R.id.solicitacao_detalhe_text_codigo_verificacao_3);
        textCodigoVerificacao_4         = findViewById(R.id.solicitacao_detalhe_text_codigo_verificacao_4);

        //recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        // The destination list length depends on the request, so the RecyclerView is not told its
        // size is fixed.
        this.recyclerView.setHasFixedSize(false);

        //eventos
        this.btnCancelar.setOnClickListener(this.btnCancelarClickListener);
        // Both listener fields are already non-null here because field initializers run when the
        // object is built, before onCreate.
        this.btnAlterarDestino.setOnClickListener(this.btnAlterarDestinoClickListener);

        //solicitacao_close
        LocalBroadcastManager
                .getInstance(this.activity.getApplicationContext())
                .registerReceiver(this
                        .mSolicitacaoReceiver, new IntentFilter("ACTION_SOLICITACAO_CLOSE"));


        //chamadas
        this.prepararViews();
        // prepararViews only sets visibility, and exibirDados fills content; neither depends on
        // the other's result.
        this.exibirDados();
    }
    //endregion

    //region FUNCOES-PRIVADA...
    private void prepararViews() {
        // The cancel button appears only while the request reports isAguardando; in every other
        // state it is removed from the layout.
        if (this.objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
            this.btnCancelar.setVisibility(View.VISIBLE);
        } else {
            this.btnCancelar.setVisibility(View.GONE);
        }

        // When the payment type ID is exactly 40, the destination button is hidden; any other ID
        // shows it.
        if(this.objSolicitacaoCliente.getObjFormaPagamento().getTipoPagamentoID() == 40){
            this.btnAlterarDestino.setVisibility(View.GONE);
        }else{
            this.btnAlterarDestino.setVisibility(View.VISIBLE);
        }
    }

    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();

        // With no provider extra, the provider views keep whatever the layout defines.
        if (this.objPrestadorVeiculo != null) {
            // The photo is loaded only when a URL string is present; Glide caches the decoded
            // resource on disk.
            if (!TextUtils.isEmpty(this.objPrestadorVeiculo.getFoto())) {
                Glide.with(this.activity)
                     .load(this.objPrestadorVeiculo.getFoto())
                     .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                     .into(this.imgPrestador);
            }
            this.textPrestadorNome.setText(this.objPrestadorVeiculo.getPrestadorNome());
            this.textPrestadorNota.setText(this.getString(R.string.nota, this.objPrestadorVeiculo.getNota()));
            this.textVeiculo.setText(this.objPrestadorVeiculo.getVeiculoDesc());
            this.textVeiculoPlaca.setText(this.objPrestadorVeiculo.getPlaca());

            // Maps level IDs 1 to 4 to a badge and tooltip. For example, ID 3 sets the gold badge
            // and ID 0 clears both. The badge is then shown only if a drawable was set, so unknown
            // IDs leave it GONE.
            if (this.objPrestadorVeiculo.getTipoNivelID() == 1) {
                this.imgNivelPrestador.setImageResource(R.drawable.ic_nivelbronze_24dp);
                TooltipCompat.setTooltipText(imgNivelPrestador, this.getString(R.string.tooltip_nivel_bronze));
            }
            else if (this.objPrestadorVeiculo.getTipoNivelID() == 2) {
                this.imgNivelPrestador.setImageResource(R.drawable.ic_nivelprata_24dp);
                TooltipCompat.setTooltipText(imgNivelPrestador, this.getString(R.string.tooltip_nivel_prata));
            }
            else if (this.objPrestadorVeiculo.getTipoNivelID() == 3) {
                this.imgNivelPrestador.setImageResource(R.drawable.ic_nivelouro_24dp);
                TooltipCompat.setTooltipText(imgNivelPrestador, this.getString(R.string.tooltip_nivel_ouro));
            }
            else if (this.objPrestadorVeiculo.getTipoNivelID() == 4) {
                this.imgNivelPrestador.setImageResource(R.drawable.ic_niveldiamante_24dp);
                TooltipCompat.setTooltipText(imgNivelPrestador, this.getString(R.string.tooltip_nivel_diamante));
            }
            else {
                this.imgNivelPrestador.setImageDrawable(null);
                TooltipCompat.setTooltipText(imgNivelPrestador, null);
            }

            //exibir/ocultar imgNivelPrestador
            this.imgNivelPrestador.setVisibility(this.imgNivelPrestador.getDrawable() == null ? View.GONE : View.VISIBLE);
        }
        this.textEndereco.setText(objSolicitacao.getOrigemEndereco());
        this.textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        // The origin note is hidden when it is null or empty, so the layout has no blank line for
        // it.
        this.textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);

        //recyclerView
        DestinoDetalheAdapter adapter = new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino());
        // A new adapter is built on each call from the request's destination list.
        this.recyclerView.setAdapter(adapter);

        //campos compostos
        this.textValor.setText(this.getString(R.string.valor, this.getString(R.string.moeda), this.objSolicitacaoCliente.getValorTotal()));

        this.textFormaPagamento.setText(this.objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // Clears any earlier icon first, so a failed or missing icon load leaves no stale drawable
        // beside the text.
        this.textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(this.objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
            // The icon is requested at 16dp converted to pixels in both dimensions, so it matches
            // the text line instead of its source size.
            int tamanhoIcone = AppUtil.convertDpToPx(this.activity, 16);
            Glide.with(this.activity)
                 .asDrawable()
                 .load(this.objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                 .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                 .apply(new RequestOptions().override(tamanhoIcone, tamanhoIcone))
                 .into(new CustomTarget<Drawable>() {
                     @Override
                     public void onLoadCleared(@Nullable Drawable placeholder) {
                     }

                     @Override
                     public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                         // The icon arrives asynchronously and is placed to the left of the
                         // payment text. onLoadCleared does nothing, so a set icon stays until the
                         // view is reset.
                         textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                     }
                 });
        }

        //exibe o codigo verificador usado no passageiro/cliente
        if(!objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_4().isEmpty())
        {
            // Visibility is decided by the fourth code part alone. When it is non-empty, all four
            // parts are shown; otherwise the whole block is GONE.
            layout_codigo_verificador.setVisibility(View.VISIBLE);

            textCodigoVerificacao_1.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_1());
            textCodigoVerificacao_2.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_2());
            textCodigoVerificacao_3.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_3());
            textCodigoVerificacao_4.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_4());
        }else{
            layout_codigo_verificador.setVisibility(View.GONE);
        }

        // The third-party passenger name and its hint appear together and only when a contact name
        // is set; a null or empty name hides both.
        if(TextUtils.isEmpty(objSolicitacaoCliente.getObjSolicitacao().getNomeContato())){
            textPasseiroNome.setVisibility(View.GONE);
            textPasseiroHint.setVisibility(View.GONE);
        }else{
            textPasseiroNome.setVisibility(View.VISIBLE);
            textPasseiroHint.setVisibility(View.VISIBLE);
            textPasseiroNome.setText(objSolicitacaoCliente.getObjSolicitacao().getNomeContato());
        }
    }

    /**
     * Posts a cancellation for the current request. The request ID and type travel in the query
     * string, and the body map is empty.
     */
    private void cancelar() {
        //configurar parametros
        String urlWebService = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao";
        urlWebService += "?solicitacaoID=" + this.objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        urlWebService += "&tipo=C";

        final HashMap<String, String> solicitacaoCancelarMap = new HashMap<>();

        // The progress dialog is shown before the request is made; both callback branches dismiss
        // it.
        this.showProgressDialog(this.activity, "", this.getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_processando), true);
        // The TAG and SOLICITACAO_CANCELAR pair is the same key onPause_onDestroy uses to cancel
        // this request.
        VolleyController.getInstance(this.activity).makeRequest(Request.Method.POST, urlWebService, solicitacaoCancelarMap, this.cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR");
    }
    //endregion

    //region EVENTOS...
    //cancelarVolleyCallback
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // The dialog is dismissed first, so it is gone whichever follow-up runs.
            dismissProgressDialog();

            if(objSolicitacaoCliente != null){
                // When the preference flag is true, the reason screen is opened with the request
                // before this activity finishes, so it shows on top of whatever this screen
                // returns to.
                if(sharedPreferences.getBoolean("UTILIZA_MOTIVO_CANCELAMENTO", false)){
                    Intent intent = new Intent(activity, MotivoCancelamentoActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    startActivity(intent);
                }
            }

            Toast.makeText(getApplicationContext(), R.string.msg_solicitacao_andamento_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("EXTRA_CANCELADO", true);
            // Tells the caller the request was cancelled; the caller reads EXTRA_CANCELADO from
            // the result intent.
            setResult(Activity.RESULT_OK, returnIntent);

            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            // On failure the screen stays open so the user can try again. showErrorToast gets a
            // default message to use alongside the ErrorMessage.
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_erro_default));
        }
    };

    //btnCancelar > onClickListener
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The builder is created first and shown last, so the optional fee view below can be
            // attached before the dialog appears.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button starts the network call; closing the dialog
                            // any other way does nothing.
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });

            // The fee message is worked out by SolicitacaoCliente. When it is empty, the dialog
            // shows only the standard confirmation text.
            String msgTaxaCancelamento = objSolicitacaoCliente.getMsgTaxaCancelamento(getApplicationContext());
            if (!TextUtils.isEmpty(msgTaxaCancelamento)) {
                View dialogView = View.inflate(activity, R.layout.dialog_cancelar, null);
                TextView textMsg = dialogView.findViewById(R.id.cancelar_text_msg);
                textMsg.setText(msgTaxaCancelamento);
                // The custom view is shown together with the message set above; it does not
                // replace it.
                builder.setView(dialogView);
            }

            builder.show();
        }
    };

    //btnAlterarDestino > onClickListener
    private View.OnClickListener btnAlterarDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The full request is passed to DestinoActivity, and the result comes back under
            // REQUEST_ENDERECO_ALTERAR.
            Intent intent = new Intent(activity, DestinoActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivityForResult(intent, REQUEST_ENDERECO_ALTERAR);
        }
    };
    //endregion

    //region ACTIVITY-FUNCOES...
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed destination change is handled; a cancelled or unknown result leaves
        // this screen open.
        if(requestCode == REQUEST_ENDERECO_ALTERAR && resultCode == Activity.RESULT_OK) {
            // The returned intent is reused as this screen's own result, so whatever extras
            // DestinoActivity put in it reach the caller. A RESULT_OK from it must carry a
            // non-null intent.
            data.putExtra("EXTRA_ENDERECO_ALTERADO", true);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate with the same application-context
        // manager, so no broadcast reaches a destroyed activity.
        super.onDestroy();

        //solicitacao_close
        LocalBroadcastManager
                .getInstance(this.activity.getApplicationContext())
                .unregisterReceiver(mSolicitacaoReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels any pending cancel request by its tag pair, so its callback does not run on this
        // screen after the hook fires.
        VolleyController.getInstance(this.activity).cancelRequest(TAG, "SOLICITACAO_CANCELAR");
    }
    //endregion

    //region RECEIVERS...
    //solicitacao_close
    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The log label differs from the field name, but this is the solicitacao close
            // receiver.
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());

            //solicitacao_close
            if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                // A broadcast without the ID extra reads as 0, so it closes this screen only if
                // the shown request also has ID 0.
                long solicitacaoID = intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0L);
                if (objSolicitacaoCliente != null) {
                    // Other requests' close broadcasts are ignored; only the one matching this
                    // screen's request ID finishes it.
                    if (objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoID) {
                        finish();
                    }
                }
            }
        }
    };
    //endregion


}
