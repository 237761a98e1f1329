/*
 * Lists the delivery's destinations. A tap posts the chosen one to the server as the place where
 * payment is collected, and the screen closes with RESULT_OK once the server answers. onCreate
 * reads the delivery from the intent, and the click listener reads it again later for its id, so a
 * tap relies on onCreate having run. The request is tagged with TAG and "DESTINO_COBRANCA", so
 * onPause_onDestroy can drop it if the screen goes away before the answer.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoAdapter;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For a payment received at delivery on a delivery with several destinations: the destination
 * where the provider collects it. A tap saves it in the draft and returns RESULT_OK.<br>
 * Extras: SolicitacaoEntrega.EXTRA_KEY.
 */
public class EntregaDestinosCobrarActivity extends BaseActivity {

    /**
     * Serves as the log tag and also as the request group, together with the request name, for
     * making and cancelling the request.
     */
    private static final String TAG = EntregaDestinosCobrarActivity.class.getSimpleName();

    private Activity activity;
    private SolicitacaoEntrega objSolicitacaoEntrega;

    /**
     * Given to the adapter, which passes the tapped DestinoMercadoria. The delivery id and
     * destination id go in the query string, and the body map stays empty.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
        @Override
        public void onClickListener(View view, int position, DestinoMercadoria obj) {
            // The progress dialog opened here is closed in both callback branches, whatever the
            // answer.
            showProgressDialog(activity, "", getString(R.string.msg_entrega_destinos_cobrar_processando), true);
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/DestinoCobranca?solicitacaoID="
                    + objSolicitacaoEntrega.getSolicitacaoId() + "&destinoID=" + obj.getObjDestino().getDestinoID();
            // The name "DESTINO_COBRANCA" must match the one cancelled in onPause_onDestroy, or a
            // pending request would outlive the screen.
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), cobrarVolleyCallback, TAG, "DESTINO_COBRANCA");
        }
    };

    /**
     * The success body is not read. The caller gets only RESULT_OK with no data, so it must reload
     * the delivery if it needs the saved choice.
     */
    private VolleyCallback cobrarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cobrarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // On failure the list stays open, so the user can tap the same or another destination
            // again. The default message is used when the error carries none.
            showErrorToast(activity, errorMessage, getString(R.string.msg_entrega_destinos_cobrar_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_destinos_cobrar);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        // The extra must be present, since the adapter setup below reads its destination list
        // right away.
        objSolicitacaoEntrega = (SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);

        RecyclerView recyclerView = findViewById(R.id.entrega_destinos_cobrar_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new EntregaDestinoAdapter(activity, objSolicitacaoEntrega.getListDestinoMercadorias(), listClickListener, null));
    }

    @Override
    protected void onPause_onDestroy() {
        // Drops a pending request by the same tag and name used in the click listener.
        VolleyController.getInstance(activity).cancelRequest(TAG, "DESTINO_COBRANCA");
    }
}
