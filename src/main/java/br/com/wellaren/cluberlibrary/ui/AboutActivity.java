/*
 * Shows the app's build version and a button that opens LicenseActivity; a long press on the
 * version text sends a GET request to the webservice's "Curiosity" endpoint and shows the returned
 * "OK" text in a long toast. The request is tagged with TAG and "CURIOSITY" so onDestroy can
 * cancel it by the same pair if the screen closes before the reply arrives.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cria uma tela "Sobre"<br/>
 */
public class AboutActivity extends AppCompatActivity{

    /*
     * Constantes
     */
    private static final String TAG = "AboutActivity";

    /*
     * Variaveis
     */
    private Activity activity;

    /*
     * Views
     */
    private TextView textVersao;
    private Button btnCopyright;

    /*
     * Eventos
     */
    private View.OnClickListener btnCopyrightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Abrir LicenseActivity
            Intent intent = new Intent(activity, LicenseActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Returning false leaves the long press unconsumed, so Android may still run other long-click
     * handling on the view after the request is queued.
     */
    private View.OnLongClickListener textVersaoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Enviar curiosidade
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Curiosity";
            Map<String, String> params = new HashMap<String, String>();
            params.put("plataforma", "A"); // Plataforma Android
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, curiosityVolleyCallback, TAG, "CURIOSITY");
            return false;
        }
    };

    private VolleyCallback curiosityVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // getString throws JSONException when the "OK" key is absent; onSuccess declares that
            // exception, so handling it is left to whoever invokes the callback.
            String mensagem = response.getString("OK");
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "curiosityVolleyCallback: onError: " + errorMessage);
            // On any error the user only sees a "?" toast, while the details go to the debug log.
            Toast.makeText(getApplicationContext(), "?", Toast.LENGTH_LONG).show();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Obter activity
        activity = this;

        // Obter views
        textVersao = (TextView) findViewById(R.id.about_text_versao);
        btnCopyright = (Button) findViewById(R.id.about_btn_copyright);

        /*
         * Adicionar Listeners
         */
        btnCopyright.setOnClickListener(this.btnCopyrightListener);
        textVersao.setOnLongClickListener(this.textVersaoLongClickListener);

        // Versao do build do aplicativo
        String versao = getString(R.string.about_versao, AppConfig.AppBuild.VERSION_NAME, AppConfig.AppBuild.VERSION_CODE);
        // versao comes from the about_versao format resource, filled with the version name and the
        // version code in that order.
        textVersao.setText(versao);
    }

    @Override
    protected void onDestroy() {
        // The cancel below uses the same TAG and "CURIOSITY" pair passed to makeRequest; activity
        // is still set here because onCreate assigned it.
        super.onDestroy();
        // Cancelar requisições pendentes
        VolleyController.getInstance(activity).cancelRequest(TAG, "CURIOSITY");
    }
}
