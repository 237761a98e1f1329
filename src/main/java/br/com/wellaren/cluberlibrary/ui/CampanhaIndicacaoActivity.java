/*
 * Lists the user's referral campaigns from the webservice, lets the user generate a referral code
 * for a campaign, and shares that code as text with a link. onCreate sets up the list, reads the
 * stored user id and calls listarCampanhaIndicacao. Its callback fills the RecyclerView with
 * section entries added, or shows the empty view, or shows the error view with a retry. Item
 * button clicks go to gerarIndicacao, whose callback updates the matching item's code in place or
 * reloads the whole list when no item matches. Both requests carry tags, so onPause_onDestroy can
 * cancel them together.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.CampanhaIndicacaoAdapter;
import br.com.wellaren.cluberlibrary.classe.CampanhaIndicacao;
import br.com.wellaren.cluberlibrary.classe.IndicacaoDE;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class CampanhaIndicacaoActivity extends BaseActivity {

    private static final String TAG = CampanhaIndicacaoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Read once in onCreate and sent in both the list request and the code-generation request.
     */
    private long usuarioId;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private CampanhaIndicacaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campanha_indicacao);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.campanha_indicacao_progress);
        recyclerView = (RecyclerView) findViewById(R.id.campanha_indicacao_recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // swapping or changing items does not re-measure the list.
        recyclerView.setHasFixedSize(true);

        // Falls back to 0 when no "USUARIO_ID" is stored, and the requests still go out with
        // usuarioID=0.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        listarCampanhaIndicacao();
    }

    private void listarCampanhaIndicacao() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "CampanhaIndicacao";
        Map<String, String> map = new HashMap<>();
        // The entity type is hard-coded to 1 here, and gerarIndicacao's query string uses the same
        // value.
        map.put("tipoEntidadeID", String.valueOf(1));
        map.put("usuarioID", String.valueOf(usuarioId));

        // Hides any previous error, shows the spinner and detaches the old adapter so a retry or
        // reload starts from an empty list. The adapter field keeps the old instance until a
        // successful response replaces it.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        // The TAG plus "CAMPANHA_INDICACAO_LISTAR" pair is what onPause_onDestroy passes to
        // cancelRequest.
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET,
                url,
                map,
                campanhaIndicacaoVolleyCallback,
                TAG,
                "CAMPANHA_INDICACAO_LISTAR");
    }

    /**
     * All parameters go in the query string and the body map stays empty. For example, campaign 7
     * and user 42 give
     * ".../CampanhaIndicacao/GerarIndicacao?campanhaIndicacaoID=7&tipoEntidadeID=1&usuarioID=42".
     * The progress dialog opened here is dismissed by both callback branches.
     */
    private void gerarIndicacao(CampanhaIndicacao indicacao) {
        showProgressDialog(activity, "", getString(R.string.msg_campanha_indicacao_gerar_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "CampanhaIndicacao/GerarIndicacao";
        url += "?campanhaIndicacaoID=" + indicacao.getCampanhaIndicacaoID();
        url += "&tipoEntidadeID=1";
        url += "&usuarioID=" + usuarioId;

        Map<String, String> map = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST,
                url,
                map,
                gerarIndicacaoVolleyCallback,
                TAG,
                "CAMPANHA_INDICACAO_CODIGO_GERAR");
    }

    /**
     * Builds the link as the admin share URL, then "/1" or "/2" depending on PARA_TipoEntidadeID
     * (nothing for any other value), then "/" and the code. For example, type 2 with code "ABC"
     * gives base + "/2/ABC", while type 3 gives base + "/ABC".
     */
    private void compartilharCodigo(CampanhaIndicacao indicacao) {
        String url = AppUtil.urlAdmin(activity, sharedPreferences, R.string.url_compartilhamento_app);
        url += indicacao.getPARA_TipoEntidadeID() == 1L
                ? "/1" : indicacao.getPARA_TipoEntidadeID() == 2L
                ? "/2" : "";
        url += "/" + indicacao.getCodigo();

        String text = getString(R.string.msg_campanha_indicacao_share_text,
                indicacao.getCodigo(),
                url);
        AppUtil.shareText(activity,
                getString(R.string.msg_campanha_indicacao_share_title),
                text);
    }

    // listeners ************************************
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {
            // Dispatches on the clicked view's id and ignores clicks on any other view. The object
            // passed in is cast to CampanhaIndicacao without a check.
            int viewId = view.getId();
            CampanhaIndicacao indicacao = (CampanhaIndicacao) object;

            if (viewId == R.id.item_campanha_indicacao_btn_gerar) {
                gerarIndicacao(indicacao);
            } else if (viewId == R.id.item_campanha_indicacao_btn_share) {
                compartilharCodigo(indicacao);
            }
        }
    };

    private VolleyCallback campanhaIndicacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            // The spinner is hidden before parsing, so it is already gone even if getString throws
            // JSONException.
            progressBar.setVisibility(View.GONE);

            List<CampanhaIndicacao> list = CampanhaIndicacao.decodeJsonList(jsonObject.getString("CampanhaIndicacao"));

            // A null list shows nothing at all, and only an empty list shows the empty message.
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    // The result mixes section entries with campaigns, which is why
                    // gerarIndicacaoVolleyCallback checks instanceof when it searches the adapter.
                    List<Object> objectList = CampanhaIndicacao.addSectionsToList(getResources(), list);
                    adapter = new CampanhaIndicacaoAdapter(activity, objectList, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                } else {
                    showEmptyView(getString(R.string.msg_campanha_indicacao_load_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "campanhaIndicacaoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            // Retry simply re-runs the full list request.
            showErrorView(errorMessage, getString(R.string.msg_campanha_indicacao_load_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarCampanhaIndicacao();
                }
            });
        }
    };

    private VolleyCallback gerarIndicacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            IndicacaoDE indicacaoDE = IndicacaoDE.decodeJson(jsonObject.getString("IndicacaoDE"));

            // Searches the adapter's entries for the first CampanhaIndicacao with the returned
            // campaign id, skipping section entries; pos stays -1 when the response decodes to
            // null or nothing matches.
            int pos = -1;
            if (indicacaoDE != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    Object obj = adapter.getList().get(i);
                    if (obj instanceof CampanhaIndicacao
                            && indicacaoDE.getCampanhaIndicacaoID() == ((CampanhaIndicacao) obj).getCampanhaIndicacaoID()) {
                        pos = i;
                        break;
                    }
                }
            }

            // On a match, only the code is copied into the existing item and changeItem refreshes
            // that single row. Otherwise the whole list is fetched again.
            if (pos > -1) {
                CampanhaIndicacao ci = (CampanhaIndicacao) adapter.getList().get(pos);
                ci.setCodigo(indicacaoDE.getCodigo());
                adapter.changeItem(pos, ci);

            } else {
                listarCampanhaIndicacao();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "gerarIndicacaoVolleyCallback: onError: " + errorMessage);
            // A failure leaves the list untouched and only shows a toast with the server message
            // or the default text.
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_campanha_indicacao_gerar_erro_default));
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels both tagged requests from this screen, so their callbacks do not run against
        // views that are going away.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(
                TAG,
                "CAMPANHA_INDICACAO_LISTAR",
                "CAMPANHA_INDICACAO_CODIGO_GERAR");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_campanha_indicacao, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the referral history screen. Any other item is passed on to the superclass.
        if (item.getItemId() == R.id.menu_campanha_indicacao_historico) {
            Intent intent = new Intent(activity, IndicacaoHistoricoActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
