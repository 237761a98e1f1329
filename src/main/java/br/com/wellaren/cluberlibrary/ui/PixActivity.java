/*
 * Shows one Pix charge passed in as a Serializable extra, and lets the user copy or share its QR
 * code text, ask the server for its status, open the occurrence screen or cancel the linked
 * request. exibirDados is the one place that turns the Pix state into visible views and into
 * setResult(RESULT_OK). It runs at start, after a status query finds the Pix no longer valid, and
 * when a local "ACTION_ATUALIZAR_PIX" broadcast carries a Pix with the same id. Both network calls
 * are tagged with TAG plus "PIX_STATUS" or "SOLICITACAO_CANCELAR", and onPause_onDestroy cancels
 * them by those tags. The intent must carry a Pix, since onCreate calls exibirDados, which reads
 * objPix with no null check.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PixActivity extends BaseActivity {

    private static final String TAG = PixActivity.class.getSimpleName();

    /**
     * When true, onCreate starts a status query at once for a still-valid Pix, and a status reply
     * showing the Pix is no longer valid sets RESULT_OK for the caller.
     */
    public static final String EXTRA_REFRESH = "EXTRA_REFRESH";
    /**
     * Makes a paid Pix, or a status reply showing the Pix is no longer valid, return RESULT_OK
     * even when no request id was passed.
     */
    public static final String EXTRA_GORJETA = "EXTRA_GORJETA";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private Pix objPix;
    /**
     * Read from "EXTRA_SOLICITACAO_ID" with default 0. Only a value above 0 shows the cancel
     * button and makes an invalid Pix return RESULT_OK.
     */
    private long solicitacaoId;
    private boolean flagRefresh;
    private boolean flagGorjeta;

    private TextView textTitulo, textCopiar, textOcorrencia, textValor,
            textQrcode, textStatusOk, textStatusInvalido;
    private ViewGroup layoutBtns;
    private Button btnCopiar, btnCompartilhar, btnStatusPix, btnCancelar, btnOcorrencia;

    /**
     * Copies what textQrcode currently shows rather than reading objPix. While the Pix is valid,
     * exibirDados also attaches this listener to the QR code text itself.
     */
    private View.OnClickListener btnCopiarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String qrcode = textQrcode.getText().toString();
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Pix", qrcode));
            Toast.makeText(getApplicationContext(), R.string.msg_pix_copiar_ok, Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener btnCompartilharClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String qrcode = textQrcode.getText().toString();
            AppUtil.shareText(activity, "Pix", qrcode);
        }
    };

    private View.OnClickListener btnStatusPixClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgressDialog(activity, "", getString(R.string.msg_pix_status_pix_processando), true);

            // GET on Pix/<id> with an empty parameter map, so the id in the path is all the server
            // receives.
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Pix/" + objPix.getPixID();
            HashMap<String, String> params = new HashMap<String, String>();

            VolleyController.getInstance(activity).makeRequest(
                    Request.Method.GET, url, params, statusPixVolleyCallback, TAG, "PIX_STATUS"
            );
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation first; the negative button has a null listener, so it only
            // closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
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

    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, PixOcorrenciaActivity.class)
                    .putExtra(Pix.EXTRA_KEY, objPix)
            );
        }
    };

    /**
     * Keeps the screen in step with updates pushed from elsewhere in the app. It registers in
     * onCreate and unregisters in onDestroy.
     */
    private BroadcastReceiver mPixReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mPixReceiver: " + intent.getAction());

            switch (intent.getAction()) {
                case "ACTION_ATUALIZAR_PIX":
                    Pix pix = (Pix) intent.getSerializableExtra(Pix.EXTRA_KEY);
                    // A Pix whose id differs from the displayed one is ignored, so updates for
                    // other charges never replace this screen's data.
                    if (pix != null && pix.getPixID() == objPix.getPixID()) {
                        objPix = pix;
                        exibirDados();
                    }
                    break;
            }
        }
    };

    private VolleyCallback statusPixVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            // Reads the "Pix" field of the reply; if it decodes to null, only the progress dialog
            // is dismissed.
            Pix pix = Pix.decodeJson(jsonObject.getString("Pix"));
            if (pix != null) {
                objPix = pix;
                // While still awaiting payment, objPix is replaced but the views are not redrawn;
                // a toast only says payment is not yet confirmed.
                if (objPix.isValido()) {
                    Toast.makeText(activity, R.string.msg_pix_status_pix_ok_nao_confirmado, Toast.LENGTH_LONG).show();
                } else {
                    exibirDados();
                    // A paid or invalid outcome tells a caller that asked for refresh (or tip
                    // handling) to reload its data.
                    if (flagRefresh || flagGorjeta) {
                        setResult(RESULT_OK);
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "statusPagamentoVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();
            showErrorToast(
                    activity, errorMessage, getString(R.string.msg_pix_status_pix_erro_default)
            );
        }
    };

    /**
     * On success the request is cancelled, the caller gets RESULT_OK and the screen closes. On
     * error the screen stays open.
     */
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            Toast.makeText(getApplicationContext(), R.string.msg_pix_cancelar_ok_default, Toast.LENGTH_LONG).show();

            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();
            // Uses the application context here, while the status error toast uses the activity.
            showErrorToast(
                    getApplicationContext(), errorMessage, getString(R.string.msg_pix_cancelar_erro_default)
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pix);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Pix, request id and both flags must be read before exibirDados, which depends on all of
        // them.
        objPix = (Pix) getIntent().getSerializableExtra(Pix.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        flagRefresh = getIntent().getBooleanExtra(EXTRA_REFRESH, false);
        flagGorjeta = getIntent().getBooleanExtra(EXTRA_GORJETA, false);

        textTitulo = (TextView) findViewById(R.id.pix_text_titulo);
        textCopiar = (TextView) findViewById(R.id.pix_text_copiar);
        textQrcode = (TextView) findViewById(R.id.pix_text_qrcode);
        textValor = (TextView) findViewById(R.id.pix_text_valor);
        textStatusOk = (TextView) findViewById(R.id.pix_text_status_ok);
        textStatusInvalido = (TextView) findViewById(R.id.pix_text_status_invalido);
        textOcorrencia = (TextView) findViewById(R.id.pix_text_ocorrencia);
        btnCopiar = (Button) findViewById(R.id.pix_btn_copiar);
        btnCompartilhar = (Button) findViewById(R.id.pix_btn_compartilhar);
        btnStatusPix = (Button) findViewById(R.id.pix_btn_status_pix);
        btnCancelar = (Button) findViewById(R.id.pix_btn_cancelar);
        btnOcorrencia = (Button) findViewById(R.id.pix_btn_ocorrencia);
        layoutBtns = (ViewGroup) findViewById(R.id.pix_layout_btns);

        btnCopiar.setOnClickListener(btnCopiarClickListener);
        btnCompartilhar.setOnClickListener(btnCompartilharClickListener);
        btnStatusPix.setOnClickListener(btnStatusPixClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);

        // Registered before the first display, so an update arriving from here on is applied.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(
                mPixReceiver, new IntentFilter("ACTION_ATUALIZAR_PIX")
        );

        // exibirDados must run before the check below, since the status button's visibility set
        // there decides whether the automatic query fires.
        exibirDados();
        // The button is visible only for a valid Pix, so an already paid or invalid Pix opened
        // with EXTRA_REFRESH sends no request.
        if (flagRefresh && btnStatusPix.getVisibility() == View.VISIBLE) {
            btnStatusPix.performClick();
        }
    }

    /**
     * Renders objPix. The title says awaiting only for a valid Pix and processed otherwise.
     */
    private void exibirDados() {
        textTitulo.setText(objPix.isValido() ? R.string.pix_titulo_aguardando : R.string.pix_titulo_processado);
        textQrcode.setText(objPix.getQRCode());
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objPix.getValor()));

        // Every optional view and the tap-to-copy listener are reset first, so a change such as
        // valid to paid via broadcast leaves no stale buttons. A Pix that is neither valid, paid
        // nor invalid ends up showing only title, QR code text and value.
        textQrcode.setOnClickListener(null);
        textCopiar.setVisibility(View.GONE);
        btnStatusPix.setVisibility(View.GONE);
        btnCancelar.setVisibility(View.GONE);
        btnOcorrencia.setVisibility(View.GONE);
        textStatusOk.setVisibility(View.GONE);
        textStatusInvalido.setVisibility(View.GONE);
        textOcorrencia.setVisibility(View.GONE);
        layoutBtns.setVisibility(View.GONE);

        if (objPix.isValido()) {
            textQrcode.setOnClickListener(btnCopiarClickListener);
            textCopiar.setVisibility(View.VISIBLE);
            textOcorrencia.setVisibility(View.VISIBLE);
            btnStatusPix.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);
            layoutBtns.setVisibility(View.VISIBLE);
            // Cancelling needs a request id, so a Pix opened without one (for example from the
            // history list) never shows this button.
            if (solicitacaoId > 0) {
                btnCancelar.setVisibility(View.VISIBLE);
            }
        } else if (objPix.isPago()) {
            textStatusOk.setText(objPix.getMsgStatusPago(getResources()));
            textStatusOk.setVisibility(View.VISIBLE);
            // Paid returns RESULT_OK with a request id or the tip flag; invalid below needs a
            // request id.
            if (solicitacaoId > 0 || flagGorjeta) {
                setResult(RESULT_OK);
            }
        } else if (objPix.isInvalido()) {
            textStatusInvalido.setText(objPix.getMsgStatusInvalido(getResources()));
            textStatusInvalido.setVisibility(View.VISIBLE);
            textOcorrencia.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);
            if (solicitacaoId > 0) {
                setResult(RESULT_OK);
            }
        }
    }

    /**
     * Sends its data in the query string with an empty parameter map. For example solicitacaoId 42
     * gives ".../Solicitacao/CancelarSolicitacao?solicitacaoID=42&tipo=C".
     */
    private void cancelar() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao";
        url += "?solicitacaoID=" + solicitacaoId;
        url += "&tipo=C";

        HashMap<String, String> params = new HashMap<String, String>();

        showProgressDialog(activity, "", getString(R.string.msg_pix_cancelar_processando), true);
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST, url, params, cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR"
        );
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both tags this screen uses, so neither callback runs after this hook.
        VolleyController.getInstance(activity).cancelRequest(TAG, "PIX_STATUS", "SOLICITACAO_CANCELAR");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; super runs first and the receiver is removed
        // afterwards.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mPixReceiver);
    }
}
