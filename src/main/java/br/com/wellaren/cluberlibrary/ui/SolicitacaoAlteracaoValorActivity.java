/*
 * Shows a ride request's original and recalculated values side by side and gives the user sixty
 * seconds to accept them or cancel the request. onCreate reads both requests from the launching
 * Intent, fills the labels and starts a countdown that closes the screen when it runs out.
 * Accepting returns RESULT_OK with EXTRA_CANCELADO false. Cancelling asks for confirmation, POSTs
 * a cancel request, then returns RESULT_OK with EXTRA_CANCELADO true. onPause_onDestroy stops both
 * the timer and any cancel request still in flight.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoAlteracaoValorActivity extends BaseActivity{

    public static final String TAG = SolicitacaoAlteracaoValorActivity.class.getSimpleName();
    /**
     * Intent extra key for the recalculated request; the original request travels under
     * SolicitacaoCliente.EXTRA_KEY.
     */
    public static final String EXTRA_SOLICITACAO_NOVA = "EXTRA_SOLICITACAO_NOVA";

    private Activity activity;

    private TextView textValorViagem;
    private TextView textValorRetiradaPassageiro;
    private TextView textValorViagemNovo;
    private TextView textValorRetiradaPassageiroNovo;
    private TextView textCronometro;
    private ProgressBar progressBarCronometro;

    private Button btnCancelar;
    private Button btnOk;

    /**
     * Original request: its values, and its fee message in the cancel dialog.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Recalculated request: its values, the cancel-button flag and the ID sent in the cancel call.
     */
    private SolicitacaoCliente objSolicitacaoClienteNovo;

    private final int segundos_para_finalizacao = 60;
    /**
     * Decremented once per tick and shown as is, so the label counts ticks rather than reading
     * millisUntilFinished; a delayed tick can make it lag the real remaining time.
     */
    private int intTempoRestante = segundos_para_finalizacao;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solicitacao_alteracao_valor);

        setDisplayHomeAsUpEnabled(true, true);

        this.activity = this;
        // Both extras must be present, because carregarDados dereferences both requests without a
        // null check.
        this.objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        this.objSolicitacaoClienteNovo = (SolicitacaoCliente) getIntent().getSerializableExtra(EXTRA_SOLICITACAO_NOVA);

        this.textValorViagem = (TextView) findViewById(R.id.solicitacao_alteracao_text_valor_viagem);
        this.textValorRetiradaPassageiro = (TextView) findViewById(R.id.solicitacao_alteracao_text_valor_retirada_passageiro);
        this.textValorViagemNovo = (TextView) findViewById(R.id.solicitacao_alteracao_text_valor_viagem_novo);
        this.textValorRetiradaPassageiroNovo = (TextView) findViewById(R.id.solicitacao_alteracao_text_valor_retirada_passageiro_novo);
        this.textCronometro = (TextView) findViewById(R.id.solicitacao_alteracao_text_espera_timer);
        this.progressBarCronometro = (ProgressBar) findViewById(R.id.solicitacao_alteracao_progress_espera_timer);

        this.btnCancelar = (Button) findViewById(R.id.solicitacao_alteracao_btn_cancelar);
        this.btnOk = (Button) findViewById(R.id.solicitacao_alteracao_btn_ok);

        this.btnCancelar.setOnClickListener(btnCancelarClickListener);
        this.btnOk.setOnClickListener(btnOkClickListener);

        carregarDados();

        // Max and secondary progress both equal the full sixty seconds, so the secondary bar stays
        // full behind the primary progress as it shrinks.
        this.progressBarCronometro.setMax(segundos_para_finalizacao);
        this.progressBarCronometro.setSecondaryProgress(segundos_para_finalizacao);

        // The timer is kept so that it is cancelled when the screen ends (onPause_onDestroy), and
        // cannot finish it later, for instance in the middle of a cancel request.
        countDownTimer = new CountDownTimer(segundos_para_finalizacao * 1000, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // CountDownTimer fires its first tick at start, so the label shows 60 first, then
                // 59, 58 and so on.
                textCronometro.setText(String.valueOf(intTempoRestante));
                progressBarCronometro.setProgress(intTempoRestante);
                intTempoRestante--;
            }

            @Override
            public void onFinish() {
                // Ends without calling setResult, so the caller receives RESULT_CANCELED and no
                // EXTRA_CANCELADO; that outcome is neither an accept nor a cancel.
                finish();
            }
        }.start();
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses the same TAG and "SOLICITACAO_CANCELAR" tag as the request in cancelar, so a
        // pending cancel call is dropped and its callback cannot finish a screen that is already
        // leaving.
        VolleyController.getInstance(this.activity).cancelRequest(TAG, "SOLICITACAO_CANCELAR");
        countDownTimer.cancel();
    }

    private void carregarDados(){
        // The R.string.valor format receives the currency symbol and the value, for old and new
        // amounts alike.
        this.textValorViagem.setText(getString(R.string.valor, getString(R.string.moeda), this.objSolicitacaoCliente.getValor()));
        this.textValorViagemNovo.setText(getString(R.string.valor, getString(R.string.moeda), this.objSolicitacaoClienteNovo.getValor()));

        this.textValorRetiradaPassageiro.setText(getString(R.string.valor, getString(R.string.moeda), this.objSolicitacaoCliente.getValorRetiradaPassageiro()));
        this.textValorRetiradaPassageiroNovo.setText(getString(R.string.valor, getString(R.string.moeda), this.objSolicitacaoClienteNovo.getValorRetiradaPassageiro()));

        // The cancel option depends on the recalculated request's flag; when hidden, the user can
        // only accept or wait for the timer.
        if(this.objSolicitacaoClienteNovo.isUtilizaCancelamentoRecalculoRetirada()) this.btnCancelar.setVisibility(View.VISIBLE);
        else this.btnCancelar.setVisibility(View.GONE);
    }

    private void cancelar() {
        String strUrlConfirmar = "Solicitacao/CancelarSolicitacao";
        String urlConfirmar = AppConfig.Defaults.getServerUrlWebservices() + strUrlConfirmar;
        // The request ID and tipo=C go in the query string, so the POST body map below stays
        // empty.
        urlConfirmar = urlConfirmar + "?solicitacaoID=" + this.objSolicitacaoClienteNovo.getObjSolicitacao().getSolicitacaoID();
        urlConfirmar = urlConfirmar + "&tipo=C";

        HashMap<String, String> obj = new HashMap<>();

        // The progress dialog stays open until either callback dismisses it; the countdown keeps
        // running underneath.
        showProgressDialog(this.activity, "", getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_processando), true);

        VolleyController.getInstance(this.activity).makeRequest(Request.Method.POST, urlConfirmar, obj, cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR");
    }

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonResponse) throws JSONException {
            dismissProgressDialog();

            SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(SolicitacaoAlteracaoValorActivity.this.activity.getApplicationContext());
            // The motive screen opens only when a recalculated request exists and the stored
            // UTILIZA_MOTIVO_CANCELAMENTO preference is true; the default is false when the key is
            // missing.
            if(SolicitacaoAlteracaoValorActivity.this.objSolicitacaoClienteNovo != null && sharedPreferences.getBoolean("UTILIZA_MOTIVO_CANCELAMENTO", false) == true) {
                Intent objIntent = new Intent(activity, MotivoCancelamentoActivity.class);
                objIntent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoClienteNovo);
                startActivity(objIntent);
            }

            // Whether or not the motive screen opened, this screen still reports the cancellation
            // and finishes.
            Toast.makeText(getApplicationContext(), R.string.msg_solicitacao_andamento_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();

            Intent objIntent = new Intent();
            objIntent.putExtra("EXTRA_CANCELADO", true);
            // RESULT_OK with EXTRA_CANCELADO true tells the caller the server accepted the cancel.
            setResult(RESULT_OK, objIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);
            dismissProgressDialog();

            // On failure the screen stays open, so the user can retry or accept before the timer
            // closes it.
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_erro_default));
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder objBuilder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        // Does nothing, so the dialog just closes and the request stays active.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // Reads the fee message from the original request, not the recalculated one; the
            // custom view is added only when that message is non-empty, otherwise the dialog shows
            // only its plain message.
            String strMsgTaxaCancelamento = objSolicitacaoCliente.getMsgTaxaCancelamento(getApplicationContext());
            if(TextUtils.isEmpty(strMsgTaxaCancelamento) == false) {
                final View dialogView = View.inflate(activity, R.layout.dialog_cancelar, null);
                ((TextView) dialogView.findViewById(R.id.cancelar_text_msg)).setText(strMsgTaxaCancelamento);
                objBuilder.setView(dialogView);
            }

            objBuilder.show();
        }
    };


    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent objIntent = new Intent();
            // Accepting sends RESULT_OK with EXTRA_CANCELADO false, which sets it apart from both
            // a cancellation and a timeout.
            objIntent.putExtra("EXTRA_CANCELADO", false);
            setResult(RESULT_OK, objIntent);
            finish();
        }
    };

}
