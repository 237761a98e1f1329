/*
 * Shows four tip buttons, each holding its amount as its tag, and posts the chosen amount for the
 * request id given by the launching intent. The post callback finishes straight away through
 * concluir, or, when the response carries a Pix object, hands it to PixActivity and waits for that
 * screen's result. concluir is reached either way: it shows the confirmation, sets RESULT_OK and
 * closes the screen. The pending post is cancelled by tag in onPause_onDestroy.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers a tip for the provider of a request ("EXTRA_KEY_SOLICITACAO"), one of the values
 * AppConfig.Defaults.VALOR_INCENTIVO_1..4. The tip is charged as the ride was paid
 * (Solicitacao/Gorjeta); for a ride paid by Pix the server answers with a Pix charge, shown in
 * PixActivity until it is paid. RESULT_OK once the tip is given.
 */
public class GorjetaActivity extends BaseActivity {

    /**
     * Also serves as the request group used when cancelling GORJETA_ENVIAR.
     */
    private static final String TAG = GorjetaActivity.class.getSimpleName();

    /**
     * Request code for PixActivity; only RESULT_OK under it completes the tip.
     */
    private static final int REQUEST_PIX = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * 0 when EXTRA_KEY_SOLICITACAO is missing, and "0" is then sent as SolicitacaoID.
     */
    private long solicitacaoId;

    private View.OnClickListener btnValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is a Double boxed from valores[i] at setup, and the cast relies on that.
            enviar((Double) v.getTag());
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gorjeta);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        solicitacaoId = getIntent().getLongExtra("EXTRA_KEY_SOLICITACAO", 0);

        int[] ids = {R.id.gorjeta_btn_valor_1, R.id.gorjeta_btn_valor_2, R.id.gorjeta_btn_valor_3, R.id.gorjeta_btn_valor_4};
        // Index-aligned with ids, so button i shows and sends valores[i].
        double[] valores = {AppConfig.Defaults.VALOR_INCENTIVO_1, AppConfig.Defaults.VALOR_INCENTIVO_2,
                AppConfig.Defaults.VALOR_INCENTIVO_3, AppConfig.Defaults.VALOR_INCENTIVO_4};
        for (int i = 0; i < ids.length; i++) {
            Button btnValor = findViewById(ids[i]);
            // Each button's label comes from the currency string and the amount formatted through
            // R.string.valor.
            btnValor.setText(getString(R.string.valor, getString(R.string.moeda), valores[i]));
            btnValor.setTag(valores[i]);
            btnValor.setOnClickListener(btnValorClickListener);
        }
        findViewById(R.id.gorjeta_btn_cancelar).setOnClickListener(btnCancelarClickListener);
    }

    private void enviar(double valor) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/Gorjeta";
        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(solicitacaoId));
        params.put("ClienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        // String.valueOf of a double always includes a decimal, so a tip of 5 is sent as "5.0".
        params.put("Valor", String.valueOf(valor));

        // Both callbacks dismiss this dialog before acting on the result.
        showProgressDialog(activity, "", getString(R.string.msg_gorjeta_processando), true);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, gorjetaVolleyCallback, TAG, "GORJETA_ENVIAR");
    }

    private VolleyCallback gorjetaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();

            // isNull is true both for a missing "Pix" key and for a JSON null, and in either case
            // the tip is complete at once.
            Pix pix = response.isNull("Pix") ? null : Pix.decodeJson(response.getString("Pix"));
            if (pix != null) {
                Intent intent = new Intent(activity, PixActivity.class);
                intent.putExtra(Pix.EXTRA_KEY, pix);
                // Marks the charge as a tip, so PixActivity returns RESULT_OK once it is paid.
                intent.putExtra(PixActivity.EXTRA_GORJETA, true);
                startActivityForResult(intent, REQUEST_PIX);
            } else {
                concluir();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "gorjetaVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // The screen stays open after an error, so another amount can be tried.
            showErrorToast(activity, errorMessage, getString(R.string.msg_gorjeta_erro_default));
        }
    };

    private void concluir() {
        Toast.makeText(getApplicationContext(), R.string.msg_gorjeta_ok, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PixActivity gives RESULT_OK for a tip once its charge is paid.
        if (requestCode == REQUEST_PIX && resultCode == RESULT_OK) {
            // Any other result from PixActivity leaves the screen open without setting a result.
            concluir();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels a tip post still in flight when the screen pauses or closes.
        VolleyController.getInstance(activity).cancelRequest(TAG, "GORJETA_ENVIAR");
    }
}
