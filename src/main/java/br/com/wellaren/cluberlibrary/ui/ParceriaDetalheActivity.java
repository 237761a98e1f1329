/*
 * Shows the detail screen of one partner: cover and profile images, name, promotion, discount,
 * hours, description, rules, address and a static map, with buttons to route to the partner and to
 * call it. The partner either comes whole in the intent or comes as an id, in which case its
 * record is fetched from the web service and parsed with Gson. Both paths end in
 * exibirDadosParceiro, which fills the views and hides each block whose data is empty. objParceiro
 * is the shared state that the click listeners read. A failed fetch shows the error view, and its
 * retry runs the load again.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ParceriaDetalheActivity extends BaseActivity {

    /**
     * Used as the log tag and also to group this screen's Volley request, so onPause_onDestroy can
     * cancel it.
     */
    private static final String TAG = ParceriaDetalheActivity.class.getSimpleName();
    public static final int REQUEST_CRUD = 1000;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Partner being shown; it stays null until it arrives in the intent or the fetch succeeds, and
     * all three click listeners read it.
     */
    private Parceiro objParceiro;
    /**
     * Id used to fetch the partner when no Parceiro object was passed. A value of 0 means none and
     * suppresses the fetch; when an object was passed, this is overwritten with that object's own
     * id.
     */
    private long parceiroId;

    private NestedScrollView scrollView;
    private ViewGroup layoutRegras;

    private TextView textNome;
    private TextView textInformativo;
    private TextView textSobre;
    private TextView textHorario;
    private TextView textDesconto;
    private TextView textEndereco;
    private TextView textRegras;

    private TextView labelHorario;
    private TextView labelLocal;
    private TextView labelSobre;

    private ImageView imgParceiro;
    private ImageView imgCapa;
    private ImageView imgMap;

    private Button btnRota;
    private Button btnLigar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria_detalhe);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Both extras are read, but carregarDados prefers the object, so the id extra is used only
        // when the object is absent.
        objParceiro = (Parceiro) getIntent().getSerializableExtra(Parceiro.EXTRA_KEY);
        parceiroId = getIntent().getLongExtra("EXTRA_PARCEIRO_ID", 0);

        scrollView = (NestedScrollView) findViewById(R.id.parceria_detalhe_scrollView);
        layoutRegras = (ViewGroup) findViewById(R.id.parceria_detalhe_card_regras);

        textNome = (TextView) findViewById(R.id.parceria_detalhe_text_nome);
        textInformativo = (TextView) findViewById(R.id.parceria_detalhe_text_informativo);
        textRegras = (TextView) findViewById(R.id.parceria_detalhe_text_regras_texto);
        textHorario = (TextView) findViewById(R.id.parceria_detalhe_text_horario);
        textEndereco = (TextView) findViewById(R.id.parceria_detalhe_text_endereco);
        textSobre = (TextView) findViewById(R.id.parceria_detalhe_text_sobre);
        textDesconto = (TextView) findViewById(R.id.parceria_detalhe_text_desconto);

        labelHorario = (TextView) findViewById(R.id.parceria_detalhe_label_horario);
        labelLocal = (TextView) findViewById(R.id.parceria_detalhe_label_local);
        labelSobre = (TextView) findViewById(R.id.parceria_detalhe_label_sobre);

        imgParceiro = (ImageView) findViewById(R.id.parceria_detalhe_img);
        imgCapa = (ImageView) findViewById(R.id.parceria_detalhe_img_capa);
        imgMap = (ImageView) findViewById(R.id.parceria_detalhe_img_mapa);

        btnRota = (Button) findViewById(R.id.parceria_detalhe_btn_rota);
        btnLigar = (Button) findViewById(R.id.parceria_detalhe_btn_ligar);

        btnRota.setOnClickListener(btnRotaClickListener);
        btnLigar.setOnClickListener(btnLigarClickListener);
        layoutRegras.setOnClickListener(layoutRegrasClickListener);

        // Loading starts only after every view and listener is bound, since exibirDadosParceiro
        // writes to all of them.
        carregarDados();
    }

    private View.OnClickListener btnRotaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Latitude and longitude are passed as the strings stored on the partner;
            // exibirDadosParceiro shows this button only when both are non-empty and not "0".
            AppUtil.openMapsDefault(activity, objParceiro.getLatitude(), objParceiro.getLongitude());
        }
    };

    private View.OnClickListener btnLigarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prepends the digit "0" to the stored mobile number before dialing, so a stored "123"
            // is dialed as "0123"; the button is hidden when that number is empty.
            AppUtil.dialPhoneNumber(activity, "0" + objParceiro.getCelular());
        }
    };

    private View.OnClickListener layoutRegrasClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Emptiness is tested on getCampoURL, but the page opened is the value of
            // getCampoURLAlterada; a tap before the partner is loaded, or with no URL, does
            // nothing.
            if ((objParceiro != null) && (!TextUtils.isEmpty(objParceiro.getCampoURL()))) {
                AppUtil.openWebPage(activity, objParceiro.getCampoURLAlterada(activity));
            }
        }
    };

    /**
     * Chooses the data source: a passed object is shown at once with no network call, otherwise a
     * positive id triggers the fetch, and with neither the screen stays as laid out with the error
     * view hidden. This is also the retry target; objParceiro is still null after a failed fetch,
     * so a retry fetches again.
     */
    private void carregarDados() {
        hideErrorView();

        if (objParceiro != null) {
            parceiroId = objParceiro.getParceiroID();
            exibirDadosParceiro();
        } else if (parceiroId > 0) {
            consultarParceiro();
        }
    }

    /**
     * Fills every view from objParceiro, so that field must be non-null here. Each optional
     * section is shown or hidden on every call, so a second call with new data leaves no
     * visibility left over from the previous partner.
     */
    private void exibirDadosParceiro() {
        // An empty cover URL leaves imgCapa untouched rather than hiding it; RESOURCE caches the
        // decoded image on disk rather than the raw download.
        if (!TextUtils.isEmpty(objParceiro.getFotoCapa())) {
            Glide.with(activity)
                    .load(objParceiro.getFotoCapa())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCapa);
        }

        // With no URL the profile image is hidden; with a URL that fails to load, ic_profile is
        // shown instead.
        if (!TextUtils.isEmpty(objParceiro.getFoto())) {
            imgParceiro.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(objParceiro.getFoto())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .error(R.drawable.ic_profile)
                    .fallback(R.drawable.ic_profile)
                    .into(imgParceiro);
        } else {
            imgParceiro.setVisibility(View.GONE);
        }

        textNome.setText(objParceiro.getParceiroNome());
        textInformativo.setText(objParceiro.getDescricaoPromocao());
        textDesconto.setText(objParceiro.getDescontoText(getResources()));

        // Hours, description and rules each toggle their label or card together with the text, so
        // no heading is left above an empty field.
        if (!TextUtils.isEmpty(objParceiro.getDescricaoFuncionamento())) {
            textHorario.setText(objParceiro.getDescricaoFuncionamento());
            labelHorario.setVisibility(View.VISIBLE);
            textHorario.setVisibility(View.VISIBLE);
        } else {
            labelHorario.setVisibility(View.GONE);
            textHorario.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(objParceiro.getDescricao())) {
            textSobre.setText(objParceiro.getDescricao());
            labelSobre.setVisibility(View.VISIBLE);
            textSobre.setVisibility(View.VISIBLE);
        } else {
            labelSobre.setVisibility(View.GONE);
            textSobre.setVisibility(View.GONE);
        }

        // Hiding layoutRegras also removes its click target, so the rules link cannot be tapped
        // when there are no rules.
        if (!TextUtils.isEmpty(objParceiro.getDescricaoRegra())) {
            textRegras.setText(objParceiro.getDescricaoRegra());
            layoutRegras.setVisibility(View.VISIBLE);
        } else {
            layoutRegras.setVisibility(View.GONE);
        }

        textEndereco.setText(objParceiro.getEnderecoCompleto());

        // The call button depends only on the mobile number, not on the address or coordinates.
        if (TextUtils.isEmpty(objParceiro.getCelular())) {
            btnLigar.setVisibility(View.GONE);
        } else {
            btnLigar.setVisibility(View.VISIBLE);
        }

        // The map shows if both coordinates are non-empty and not the literal "0"; "0.0" counts as
        // a real value.
        if (((!TextUtils.isEmpty(objParceiro.getLatitude())) && (!objParceiro.getLatitude().equals("0"))) && ((!TextUtils.isEmpty(objParceiro.getLongitude())) && (!objParceiro.getLongitude().equals("0")))) {
            imgMap.setVisibility(View.VISIBLE);
            btnRota.setVisibility(View.VISIBLE);

            // Builds a 640 by 320 static map URL from the partner through StaticMapUrl and loads
            // it the same way as the other images.
            String mapUrl = StaticMapUrl.getStaticMap(activity, objParceiro, 640, 320);
            Glide.with(activity)
                    .load(mapUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgMap);
        } else {
            imgMap.setVisibility(View.GONE);
            btnRota.setVisibility(View.GONE);
        }

        // Must run after the map block, since it reads imgMap's final visibility. The location
        // label is hidden only when the address text is empty and the map is hidden, so an address
        // with coordinates of "0" still keeps the label.
        labelLocal.setVisibility(((TextUtils.isEmpty(textEndereco.getText())) && (imgMap.getVisibility() == View.GONE)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches one partner by GET, sending parceiroId and the client id stored under USUARIO_ID (0
     * if none is stored). The progress dialog stays up until one of the callbacks dismisses it.
     */
    private void consultarParceiro() {
        showProgressDialog(activity, "", getString(R.string.msg_parceria_detalhe_processando), true);

        final long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Parceiro/ListaParceiro";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("parceiroID", String.valueOf(parceiroId));

        // onPause_onDestroy uses this TAG and PARCEIRO_CONSULTAR pair to cancel the request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, parceiroVolleyCallback, TAG, "PARCEIRO_CONSULTAR");
    }

    private VolleyCallback parceiroVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();

            // Gson is given the service's date pattern, so Date fields in Parceiro are read in
            // that form.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            // Only the first element of the Parceiro array is used. An empty array makes
            // getJSONObject(0) throw JSONException, which exits onSuccess before the views are
            // filled.
            JSONObject jResponse = response.getJSONArray("Parceiro").getJSONObject(0);

            // Replacing objParceiro here also makes the click listeners act on the fetched
            // partner.
            objParceiro = gson.fromJson(jResponse.toString(), Parceiro.class);

            exibirDadosParceiro();
        }

        @Override
        public void onError(ErrorMessage errorMsg) {
            LogUtil.d(TAG, "parceiroVolleyCallback: onError: " + errorMsg);
            dismissProgressDialog();
            // Shows errorMsg together with this screen's default error string, and the retry
            // reruns carregarDados.
            showErrorView(errorMsg, getString(R.string.msg_parceria_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels the partner fetch using the same TAG and PARCEIRO_CONSULTAR pair that
        // consultarParceiro started it with.
        VolleyController.getInstance(activity).cancelRequest(TAG, "PARCEIRO_CONSULTAR");
    }
}
