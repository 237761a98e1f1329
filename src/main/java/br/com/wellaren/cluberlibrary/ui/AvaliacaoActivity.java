/*
 * Lets a client rate the provider of a finished request and send that rating to the web service.
 * The request and the provider can arrive as intent extras. carregarDados fetches whichever is
 * still null, in order: request first, then provider. Each fetch's callback moves on to the next
 * step, and exibirDados fills the views once both are present. Pressing the button runs validar,
 * then POSTs the rating; on success the Avaliacao is returned as the activity result. An ad passed
 * in the extras is shown and may open its own screen only on the first display, even across
 * recreation. Local broadcasts refresh the ad and, on leaving, can ask for another pending-rating
 * check.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class AvaliacaoActivity extends BaseActivity
{
    public static final String TAG = "AvaliacaoActivity";
    /**
     * Boolean extra; when true, leaving by back or the home button broadcasts
     * ACTION_VERIFICAR_AVALIACAO through verificarAvaliacaoPendente.
     */
    public static final String EXTRA_VERIFICAR_PENDENTE = "EXTRA_VERIFICAR_PENDENTE";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextView textSolicitacaoDataHora;
    private TextView textSolicitacaoId;
    private TextView textSolicitacaoOrigem;
    private RecyclerView recyclerViewDestino;
    private ImageView imgPrestador;
    private TextView textPrestadorNome;
    private RatingBar ratingNota;
    private EditText editComentario;
    private CheckBox chkBlacklist;
    private Button btnAvaliar;
    private AnuncioView anuncioView;
    private ModelAnuncios objModelAnuncios;

    private boolean flagVerificarPendente;
    /**
     * Used only to fetch the request when no SolicitacaoCliente extra was passed; it is 0 when the
     * extra is absent.
     */
    private long solicitacaoId;
    /**
     * Both objects start as whatever the extras hold and are filled by the Volley callbacks
     * otherwise; exibirDados dereferences both, so it must only run once neither is null.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;

    /**
     * Stays true until the first ad display. It is saved in onSaveInstanceState so a recreated
     * activity does not open the ad screen a second time.
     */
    private boolean showAnuncioActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliacao);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        flagVerificarPendente = (getIntent().getBooleanExtra(EXTRA_VERIFICAR_PENDENTE, false));
        // Falls back to 0 when the caller did not supply an id.
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);

        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        textSolicitacaoDataHora = findViewById(R.id.avaliacao_text_solicitacao_datahora);
        textSolicitacaoId = findViewById(R.id.avaliacao_text_solicitacao_id);
        textSolicitacaoOrigem = findViewById(R.id.avaliacao_text_solicitacao_origem);
        recyclerViewDestino = findViewById(R.id.avaliacao_recyclerView_solicitacao_destino);
        imgPrestador = findViewById(R.id.avaliacao_img_prestador);
        textPrestadorNome = findViewById(R.id.avaliacao_text_prestador_nome);
        ratingNota = findViewById(R.id.avaliacao_rating_nota);
        editComentario = findViewById(R.id.avaliacao_edit_comentario);
        chkBlacklist = findViewById(R.id.avaliacao_check_blacklist);
        btnAvaliar = findViewById(R.id.avaliacao_btn);
        anuncioView = findViewById(R.id.avaliacao_anuncio_view);

        btnAvaliar.setOnClickListener(btnAvaliarClickListener);

        // The listener that can reveal the blacklist checkbox is attached only when this
        // preference is set. Without it, code never changes the checkbox visibility.
        if (sharedPreferences.getBoolean("UTILIZA_BLACKLIST", false)) {
            ratingNota.setOnRatingBarChangeListener(ratingNotaRatingBarChangeListener);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestino.setLayoutManager(layoutManager);
        recyclerViewDestino.setHasFixedSize(false);

        // Must be restored before carregarAnuncio reads the flag just below.
        if(savedInstanceState != null) {
            showAnuncioActivity = savedInstanceState.getBoolean("STATE_SHOW_ANUNCIO_ACTIVITY");
        }

        carregarAnuncio();
        carregarDados();

        // Registrar BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter ();
        // Registered on the application context's LocalBroadcastManager, the same instance
        // onDestroy unregisters from.
        intentFilter.addAction("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, intentFilter);
    }

    private void carregarDados()
    {
        // Clears any earlier error view so a retry starts from the data view again.
        hideErrorView();
        // Example: with only a request id in the extras, this calls consultarSolicitacao, whose
        // success calls consultarPrestador, whose success calls exibirDados. With the request
        // passed but no provider, only the provider is fetched.
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else if (objPrestadorVeiculo == null) {
            consultarPrestador();
        } else {
            exibirDados();
        }
    }

    private void exibirDados()
    {
        textSolicitacaoDataHora.setText(AppUtil.formatDateTime(objSolicitacaoCliente.getObjSolicitacao().getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textSolicitacaoId.setText(String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        // Shows the object-return text when it is non-empty, otherwise the origin address.
        textSolicitacaoOrigem.setText(TextUtils.isEmpty(objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto()) ? objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco() : objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto());
        recyclerViewDestino.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino()));

        // An empty or null photo URL skips Glide, so the image keeps whatever the layout gives it.
        if(! TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
            Glide.with(activity).load(objPrestadorVeiculo.getFoto()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPrestador);
        }

        textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());
        // The submit button is made visible only here, after both objects are known to be loaded.
        btnAvaliar.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener btnAvaliarClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(validar())
            {
                // The float rating is truncated, so 4.5 stars would be sent as 4.
                int nota = (int) ratingNota.getRating();
                String comentario = editComentario.getText().toString();
                // Falls back to 0 if no user id is stored.
                long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);

                // blackList is "true" only when the box is both visible and checked. For example,
                // if the user picks 1 star, ticks the box, then changes to 3 stars, the listener
                // hides the box and "false" is sent even though it is still checked.
                String url = AppConfig.Defaults.getServerUrlWebservices() + "Avaliacao?blackList=" + (chkBlacklist.getVisibility() == View.VISIBLE && chkBlacklist.isChecked() ? "true" : "false");
                Map<String, String> params = new HashMap<>();
                params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
                params.put("ClienteID", String.valueOf(clienteId));
                params.put("PrestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
                params.put("Nota", String.valueOf(nota));
                params.put("Comentario", comentario);
                params.put("DePara", "CP");
                showProgressDialog(activity, "", getString(R.string.msg_avaliacao_processando), true);
                // The tag pair TAG and "NOTA_ENVIAR" lets onPause_onDestroy cancel this request.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, notaVolleyCallback, TAG, "NOTA_ENVIAR");
            }
        }
    };

    private RatingBar.OnRatingBarChangeListener ratingNotaRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener()
    {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean isRatingUser)
        {
            // Only a change made by the user to exactly one star shows the box; any other rating,
            // or a change made from code, hides it.
            if (isRatingUser && rating == 1) {
                chkBlacklist.setVisibility(View.VISIBLE);
            } else {
                chkBlacklist.setVisibility(View.GONE);
            }
        }
    };

    private boolean validar()
    {
        boolean ret = false;
        float nota = ratingNota.getRating();
        String comentario = editComentario.getText().toString().trim();

        // Rules: no stars is rejected. Any rating below 5, including fractions such as 4.5,
        // requires a comment that is not blank after trimming. Five stars may go without one.
        // Example: 3 stars with "   " as comment shows the empty-comment toast and returns false.
        if (nota < 1) {
            Toast.makeText(activity, R.string.msg_avaliacao_nota_vazio, Toast.LENGTH_LONG).show();
        } else if (nota < 5 && comentario.isEmpty()) {
            Toast.makeText(activity, R.string.msg_avaliacao_comentario_vazio, Toast.LENGTH_LONG).show();
        } else {
            ret = true;
        }

        return ret;
    }

    private void carregarAnuncio()
    {
        // The ad view stays hidden when no ad was passed in the extras.
        anuncioView.setVisibility(View.GONE);
        if(objModelAnuncios != null) {
            objModelAnuncios.showViewAndOpenActivity(activity, anuncioView, TAG, showAnuncioActivity);
            // Cleared after the first display, so later calls in this instance or after recreation
            // show the view without opening the ad screen.
            showAnuncioActivity = false;
        }
    }

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                ModelAnuncios anuncio = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                // A broadcast without an ad extra is ignored and the current ad view is left as
                // is.
                if(anuncio != null) {
                    anuncio.showView(anuncioView, TAG);
                }
            }
        }
    };

    private void verificarAvaliacaoPendente()
    {
        if(flagVerificarPendente) {
            Intent intent = new Intent("ACTION_VERIFICAR_AVALIACAO");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    private void consultarSolicitacao()
    {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);
        // The request is looked up by the stored client id together with the id from the intent
        // extra.
        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacao";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    private void consultarPrestador()
    {
        showProgressDialog(activity, "", getString(R.string.msg_avaliacao_prestador_processando), true);
        // Requires objSolicitacaoCliente to be loaded; it is called only from carregarDados after
        // that null check or from the request callback after parsing.
        long prestadorID = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagemDetalhe";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorID));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
    }

    @Override
    protected void onPause_onDestroy()
    {
        // Cancels, by tag, every request this screen can start, so their callbacks are not
        // delivered after this hook runs.
        VolleyController.getInstance(activity).cancelRequest(TAG, "NOTA_ENVIAR", "SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR");
    }

    @Override
    public void onBackPressed()
    {
        // The base back handling runs first; the pending-rating broadcast is sent afterwards.
        super.onBackPressed();
        verificarAvaliacaoPendente();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home also sends the pending-rating check, then falls through to the base
                // handling below. Both branches return the base class result.
                verificarAvaliacaoPendente();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject result) throws JSONException
        {
            dismissProgressDialog();
            // The date format must match the server's timestamps for Gson to parse the request's
            // date fields.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray resultJSONArray = result.getJSONArray("SolicitacaoCliente");
            // Only the first element of the array is used; an empty array makes getJSONObject
            // throw JSONException.
            JSONObject resultJSONObject = resultJSONArray.getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(resultJSONObject.toString(), SolicitacaoCliente.class);

            if(objSolicitacaoCliente != null) {
                // consultarPrestador shows a new progress dialog right after the one dismissed
                // above.
                consultarPrestador();
            } else {
                // A null parse result goes through the same error path as a network failure, so
                // the user gets the retry view.
                onError(new ErrorMessage());
            }
        }

        @Override
        public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorView(error, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    // Retry re-enters carregarDados, which fetches only the objects still null.
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback prestadorVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject result) throws JSONException
        {
            dismissProgressDialog();
            // Uses a plain Gson with no date format, unlike the request parser above.
            objPrestadorVeiculo = new Gson().fromJson(result.getString("PrestadorVeiculo"), PrestadorVeiculo.class);
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorView(error, getString(R.string.msg_avaliacao_prestador_erro_default), new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback notaVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject result) throws JSONException
        {
            dismissProgressDialog();

            Avaliacao avaliacao = new Gson().fromJson(result.getString("Avaliacao"), Avaliacao.class);
            Toast.makeText(getApplicationContext(), R.string.msg_avaliacao_ok_default, Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.putExtra(Avaliacao.EXTRA_KEY, avaliacao);
            // The result is set before finish so the caller receives the saved Avaliacao.
            setResult(RESULT_OK, intent);
            finish();

            // The tip screen is started from this finishing activity only when the request allows
            // tips and the stored rating is at least 5.
            if(objSolicitacaoCliente.isPermiteReceberGorjeta() && avaliacao.getNota() >= 5) {
                Intent intentGorjeta = new Intent(activity, GorjetaActivity.class);
                intentGorjeta.putExtra("EXTRA_KEY_SOLICITACAO", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
                startActivity(intentGorjeta);
            }
        }

        @Override
        public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "notaVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // The screen stays open with the user's input intact, so the rating can be sent again.
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_avaliacao_erro_default));
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Persists whether the ad screen may still be opened, read back in onCreate.
        outState.putBoolean("STATE_SHOW_ANUNCIO_ACTIVITY", showAnuncioActivity);
        super.onSaveInstanceState(outState);
    }
}
