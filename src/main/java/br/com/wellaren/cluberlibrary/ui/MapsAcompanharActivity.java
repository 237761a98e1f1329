/*
 * Shows a live map that follows one client request. The request comes from the intent or from a
 * server lookup, and the screen then polls the request status every 10 seconds and the provider's
 * location on a configurable interval. It draws the route as a polyline and shows an arrival
 * estimate. onCreate reads the settings and starts the vehicle-pin download, then onMapReady calls
 * iniciarFluxo, which either rebuilds the screen in changeMode or first asks the server for the
 * request. Once the provider's data arrives, exibirDadosPrestador places the marker and starts the
 * location, route and minute timers on the shared Handler. processarStatus reacts to each new
 * status by rebuilding, refreshing the route or ending the screen through
 * alertaSolicitacaoCancelada, and onDestroy removes the five named runnables.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.GeoLocalizacao;
import br.com.wellaren.cluberlibrary.classe.MarkerPolyline;
import br.com.wellaren.cluberlibrary.classe.PrestadorMarker;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.TipoVeiculo;
import br.com.wellaren.cluberlibrary.location.Directions;
import br.com.wellaren.cluberlibrary.location.DirectionsRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Everything that draws on the map starts from onMapReady, which getMapAsync in onCreate calls
 * once the map exists; until then mMap is null.
 */
public class MapsAcompanharActivity extends BaseActivity
        implements OnMapReadyCallback {

    /**
     * Serves as the log tag and as the group tag for every Volley request here, so
     * onPause_onDestroy can cancel them together.
     */
    private static final String TAG = "MapsAcompanharActivity";

    /**
     * Key in the per-request params map that tells prestadorGpsVolleyCallback whether the location
     * query came from the manual refresh button.
     */
    private static final String PARAM_ATUALIZAR_ROTA = "PARAM_ATUALIZAR_ROTA";

    /**
     * Set true in onResume and false in onPause; runnablePrestadorGps only queries the location
     * while it is true. Being static, it is shared by every instance of this class.
     */
    public static boolean mResume = false;

    /**
     * Cap for verificarAcompanhar retries: mTentativa starts at 1 and is incremented before each
     * check, so five requests are made at most (attempts 1 to 5) before the screen stops retrying.
     */
    private static final int TENTATIVAS_QTDE = 5;

    /**
     * Shared by the details screen and the value-change screen; onActivityResult treats a
     * RESULT_OK from either the same way.
     */
    private static final int REQUEST_SOLICITACAO = 1001;

    private SupportMapFragment mapFragment;

    private GoogleMap mMap;

    /**
     * Last known size of the map view, saved after a bounds move succeeds and used as an explicit
     * size when the size-less newLatLngBounds throws IllegalStateException because the map has no
     * layout yet.
     */
    private int mMapViewWidth;
    private int mMapViewHeight;

    /**
     * Only used when no request object came in the intent; iniciarFluxo then looks the request up
     * by this id, and 0 means none was given.
     */
    private int solicitacaoId;

    private Activity activity;
    /**
     * Client id sent with the request lookup and with every status poll.
     */
    private long usuarioId;
    private SharedPreferences sharedPreferences;

    private ErrorView errorView;
    private FloatingActionButton btnLocalizacao;

    /**
     * Snapshot of the followed request. processarStatus replaces it with each newer snapshot, and
     * most methods dereference it directly.
     */
    private SolicitacaoCliente objSolicitacaoCliente;

    /**
     * Runs every timer on this screen. onDestroy sets it to null, and some callbacks recreate it
     * if they find it null.
     */
    private Handler mHandler;

    /**
     * Seconds between provider location queries, set through setTsGps according to the request
     * status.
     */
    private int mSecondsRefreshPrestador = AppConfig.Defaults.TS_GPS;
    /**
     * Seconds between status polls; nothing shown changes it, so polling runs every 10 s.
     */
    private int mSecondsRefreshSolicitacao = 10;

    /**
     * Attempt counter for the lookup in verificarAcompanhar, compared with TENTATIVAS_QTDE.
     */
    private int mTentativa = 1;

    /**
     * Time in milliseconds of the last route estimate, whether from the directions service or
     * straight-line. A failure resets it to 0, so the next location update queries again at once.
     */
    private long mTimeLastDirections = 0;
    /**
     * Minimum gap between automatic route estimates. It is recomputed after each estimate from the
     * trip duration and is never below one minute.
     */
    private long mTimeRefreshDirections = 60 * 1000; // 1 minuto - milissegundos
    /**
     * Fixed minute used to reset mTimeRefreshDirections and as the first delay of the minute
     * countdown.
     */
    private final long mTimeRefreshDirectionsTime = 60 * 1000; // 60 segundos - milissegundos
    /**
     * How long the refresh button stays disabled and grey after a manual refresh got a route.
     */
    private final long mTimeRefreshBtnViagemRefresh = 60 * 1000; // 60 segundos - milissegundos

    /**
     * Main route line. It is null when none is drawn, and later routes reuse it through setPoints.
     */
    private Polyline polyline;

    private HashMap<Long, PrestadorMarker> mHashMarker;
    /**
     * The one provider being followed: it holds the marker, the vehicle type and the last
     * location. exibirDadosPrestador creates it, and each location answer moves it.
     */
    private PrestadorMarker objPrestadorMarker;

    /**
     * Pin bitmap for each vehicle type id. It stays null until the type list loads, and
     * setMarkerIcon takes null to mean the icons are not ready yet.
     */
    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;

    /**
     * Provider and vehicle data for the card. Null while loading or after the provider changes,
     * which makes exibirDadosPrestador clear the card and the route.
     */
    private PrestadorVeiculo objPrestadorVeiculo;

    private ViewGroup layoutViagem;
    private FloatingActionButton btnShare;
    private ImageView imgPrestador;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;
    private TextView textViagemPrevisao;
    private ImageButton btnViagemRefresh;
    private ImageButton btnChat;
    private ProgressBar progressBarViagemRefresh;
    private ImageView imgNivelPrestador;
    private TextView textPrestadorNome;

    //region Evento Aguardando
    private ViewGroup layoutEsperaTimer;
    /**
     * Shown in place of the waiting timer and hidden while the request is paused; showEspera swaps
     * the two.
     */
    private ViewGroup layout_previsao;
    /**
     * Pickup-point marker drawn while the provider is on the way. polylineOrigem is the dotted
     * connector from it to the end of the route.
     */
    private Marker markerOrigem;
    private Polyline polylineOrigem;
    //endregion Evento Aguardando

    //region Evento Viagem
    private LongSparseArray<MarkerPolyline> mSparseDestinoMarker;
    //endregion Evento Viagem

    private Balloon balloon;

    /**
     * Remaining trip time in seconds. The minute timer subtracts 60 from it every 60 s, and the
     * straight-line estimate fills it at 180 per kilometre.
     */
    private int mDirectionsDurationValue = 0;

    /**
     * Estimate mode from the "MODO_PREVISAO_VIAGEM" setting: "F", "M" or "MP". Each flag compares
     * the same string against a different value, so at most one of them is true.
     */
    private boolean mModoPrevisaoViagemFinal = false;
    private boolean mModoPrevisaoViagemMeio = false;
    private boolean mModoPrevisaoViagemMeioPrevisao = false;

    /**
     * Whether automatic estimates in the mid-trip or final mode call the directions service
     * instead of the straight-line calculation.
     */
    private boolean mConsultaDirectionsViagemMeio = false;
    private boolean mConsultaDirectionsViagemFinal = false;

    /**
     * True while a mid-trip re-estimate is still pending. changeMode arms it, mode "M" clears it
     * after one use and "MP" keeps it set, and it also halves the refresh gap.
     */
    private boolean flagConsultaPrevisaoViagemMeio = false;
    /**
     * One-shot request to fit the camera to the next route drawn. Status, route or provider
     * changes set it, and printPolyline clears it.
     */
    private boolean flagBounds = false;

    //region Click
    private View.OnClickListener btnLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Frames the camera around the drawn route. It does nothing before the map or a route
            // with points exists.
            if (mMap != null)
                if (polyline != null) {
                    List<LatLng> points = polyline.getPoints();
                    if (points != null && points.size() > 0)
                        boundLocations(points, true);
                }
        }
    };

    private View.OnClickListener btnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id comes from shared preferences, where setAtividadeAtiva stored it, and is 0
            // when none is stored. It is passed through CryptoSecurity.encrypt and URL-encoded
            // before being appended to the admin map URL.
            long solicitacaoAtivaId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
            String url = AppUtil.urlAdmin(activity, sharedPreferences, R.string.google_url_shared_map);
            String texto = getString(R.string.msg_compartilhar_viagem_texto_default,
                    url + "/" + Uri.encode(CryptoSecurity.encrypt(String.valueOf(solicitacaoAtivaId))));
            AppUtil.shareText(activity, getString(R.string.msg_dialog_compartilhar_viagem_titulo), texto);
        }
    };

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the chat for the current request; objSolicitacaoCliente must already be set.
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private View.OnClickListener btnViagemRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A manual refresh restarts the status poll timer, asks for a new location with a
            // forced route query (once the provider's marker is there to move), and tells the
            // server a refresh was made.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);

            if (objPrestadorMarker != null)
                localizacaoPrestador(true);
            contadorAtualizarRota();
        }
    };

    private View.OnClickListener layoutViagemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the request is paused, a tap only shows the waiting balloon after 100 ms.
            // Otherwise it opens the details, whose RESULT_OK triggers an immediate status poll in
            // onActivityResult.
            if (objSolicitacaoCliente != null)
                if (objSolicitacaoCliente.isPausadoAux())
                    showEsperaBalloon(100);
                else {
                    Intent intent = new Intent(activity, SolicitacaoAndamentoDetalheActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                    startActivityForResult(intent, REQUEST_SOLICITACAO);
                }
        }
    };
    //endregion Click

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_acompanhar);
        setupErrorView(R.id.error_view, R.id.view_data);

        setDisplayHomeAsUpEnabled(true,true);

        Intent intent = getIntent();
        // The extra is read as a long and cast to int. The default 0 sends iniciarFluxo to the
        // not-found message when no request object was passed either.
        solicitacaoId = (int) intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        // A request passed in the intent skips the server lookup and goes straight to changeMode
        // once the map is ready.
        objSolicitacaoCliente = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Pegar o Map
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // The map arrives later in onMapReady; until then mMap stays null, which changeMode and
        // exibirDadosPrestador check for.
        mapFragment.getMapAsync(this);

        // Cria e define os valores das variáveis
        errorView = findViewById(R.id.maps_acompanhar_error_footer);

        btnLocalizacao = findViewById(R.id.maps_acompanhar_btn_localizacao);
        btnShare = findViewById(R.id.maps_acompanhar_btn_share);

        layoutViagem = findViewById(R.id.maps_acompanhar_view_viagem);

        imgPrestador = findViewById(R.id.maps_acompanhar_img_viagem_prestador);
        textVeiculo = findViewById(R.id.maps_acompanhar_text_viagem_veiculo);

        textVeiculoPlaca = findViewById(R.id.maps_acompanhar_text_viagem_veiculo_placa);
        textViagemPrevisao = findViewById(R.id.maps_acompanhar_text_viagem_previsao);
        btnViagemRefresh = findViewById(R.id.maps_acompanhar_btn_viagem_refresh);
        progressBarViagemRefresh = findViewById(R.id.maps_acompanhar_progress_viagem_refresh);
        btnChat = findViewById(R.id.maps_acompanhar_btn_chat);

        imgNivelPrestador = findViewById(R.id.maps_acompanhar_img_viagem_prestador_nivel);
        textPrestadorNome = findViewById(R.id.maps_acompanhar_text_viagem_prestador);

        layoutEsperaTimer = findViewById(R.id.maps_acompanhar_layout_espera_timer);
        layout_previsao = findViewById(R.id.maps_acompanhar_layout_viagem_previsao);
        
        // Define o evento de click nos botões
        btnLocalizacao.setOnClickListener(btnLocationClickListener);
        btnShare.setOnClickListener(btnShareClickListener);
        btnChat.setOnClickListener(btnChatClickListener);
        btnViagemRefresh.setOnClickListener(btnViagemRefreshClickListener);
        layoutViagem.setOnClickListener(layoutViagemClickListener);

        mHandler = new Handler();

        // Uses the client-available GPS interval until changeMode picks one by status.
        setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));

        // The settings are read once here, so a change to them takes effect only when the screen
        // is opened again.
        String modoPrevisaoViagem = sharedPreferences.getString("MODO_PREVISAO_VIAGEM", AppConfig.Defaults.MODO_PREVISAO_VIAGEM);
        mModoPrevisaoViagemFinal = modoPrevisaoViagem.equalsIgnoreCase("F");
        mModoPrevisaoViagemMeio = modoPrevisaoViagem.equalsIgnoreCase("M");
        mModoPrevisaoViagemMeioPrevisao = modoPrevisaoViagem.equalsIgnoreCase("MP");
        mConsultaDirectionsViagemMeio = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_MEIO", AppConfig.Defaults.CONSULTA_DIRECTIONS_VIAGEM_MEIO);
        mConsultaDirectionsViagemFinal = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_FINAL", AppConfig.Defaults.CONSULTA_DIRECTIONS_VIAGEM_FINAL);

        // The first automatic estimate may come one minute after the route query that
        // exibirDadosPrestador makes.
        mTimeRefreshDirections = mTimeRefreshDirectionsTime;

        // The pin list is requested before the map exists. If it arrives after a marker was
        // created, updateAllMarkersIcon applies the pins then.
        listarTipoVeiculos();

        // A request passed in already paused shows the waiting timer and balloon before the map is
        // ready.
        if (objSolicitacaoCliente != null)
            showEspera(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The own-location dot is enabled only with location permission. The built-in button is
        // hidden because btnLocalizacao frames the route instead.
        if (PermissionUtil.checkLocationPermission(activity))
            mMap.setMyLocationEnabled(true);

        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Returning true consumes the tap, so the map neither centres on the marker nor opens its
        // info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Congelar a tela
                return true;
            }
        });

        // Starts from the last saved location at zoom 14 until a route gives bounds.
        moverMapaInicio();

        // Runs only after the map is set, so every path from here can draw.
        iniciarFluxo();
    }

    private void iniciarFluxo() {
        // Re-reads the client-available interval because the map can be ready well after onCreate.
        setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));

        // A request object wins over an id; with neither, the screen ends with the not-found
        // message.
        if (objSolicitacaoCliente != null)
            changeMode();
        else if (solicitacaoId > 0)
            verificarAcompanhar();
        else
            alertaSolicitacaoCancelada(R.string.maps_acompanhar_maps_nao_achou_solicitacao);
    }

    private void verificarAcompanhar() {
        // Looks up this client's request by id; acompanharVolleyCallback handles the answer and
        // retries on error.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/SolicitacaoMapa";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, acompanharVolleyCallback, TAG, "SOLICITACAO_ACOMPANHAR");
    }

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Only the first request in the list is used.
            List<SolicitacaoCliente> lstSolicitacaoCliente = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));

            if (lstSolicitacaoCliente != null && !lstSolicitacaoCliente.isEmpty()) {
                objSolicitacaoCliente = lstSolicitacaoCliente.get(0);

                long statusSolicitacao = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();

                // Only statuses 2 and 3 go on to tracking in changeMode. The other listed statuses
                // end the screen with their message, and a status not listed leaves the screen
                // without tracking.
                if (statusSolicitacao == 1L)
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_procurando_motorista);
                else if (statusSolicitacao == 2L
                        || statusSolicitacao == 3L) {
                    changeMode();
                } else if (statusSolicitacao == 6L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_cliente);
                } else if (statusSolicitacao == 5L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_prestador);
                } else if (statusSolicitacao == 9L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_adm);
                } else if (statusSolicitacao == 10L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_sistema);
                } else if (statusSolicitacao == 7L ||
                        statusSolicitacao == 8L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_excedeu_tentativas);
                } else if (statusSolicitacao == 4L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_solicitacao_finalizada);
                }
            } else
                alertaSolicitacaoCancelada(R.string.maps_acompanhar_maps_nao_achou_solicitacao);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            // Each failure counts one attempt and retries at once while the count is 5 or less.
            mTentativa++;

            if (mTentativa <= TENTATIVAS_QTDE)
                verificarAcompanhar();
        }
    };

    /**
     * Frames the points with a tight bounds move, then zooms half a level out around the same
     * centre so that edge points sit inside the border. For example, a fit at zoom 15.2 ends at
     * 14.7. An empty list makes build() throw, which ends in the outer catch with the camera
     * unchanged.
     */
    private void boundLocations(List<LatLng> listLatLng, boolean animate) {
        try {
            float zoom;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : listLatLng) {
                builder.include(latLng);
            }

            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
                // The view size is saved only after a successful move so that the fallback below
                // has a size to use.
                mMapViewWidth = mapFragment.getView().getWidth();
                mMapViewHeight = mapFragment.getView().getHeight();
            } catch (IllegalStateException e) {
                e.printStackTrace();

                // Explicit width and height avoid the layout requirement of the size-less
                // overload.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mMapViewWidth, mMapViewHeight, 0));
            }

            CameraPosition cameraPosition = mMap.getCameraPosition();

            zoom = cameraPosition.zoom;
            if (zoom > 0)
                zoom-= 0.5f;

            if (animate)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            else
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void listarTipoVeiculos() {
        // Fetches every vehicle type with no parameters; the answer builds the pin table.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "TipoVeiculo";

        HashMap<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, tipoVeiculoVolleyCallback, TAG, "TIPO_VEICULO_LISTAR");
    }

    private VolleyCallback tipoVeiculoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            try {
                // Dates in the answer are parsed with this pattern.
                Gson gsonData = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();

                JSONArray listTipoVeiculoJson = response.getJSONArray("TipoVeiculo");
                Type type = new TypeToken<ArrayList<TipoVeiculo>>() {
                }.getType();
                List<TipoVeiculo> listTipoVeiculo = gsonData.fromJson(listTipoVeiculoJson.toString(), type);

                // The table is replaced as a whole, so a reload never mixes old and new pins.
                sparseTipoVeiculoPin = new LongSparseArray<>();

                // Pins are scaled to 32 dp, converted to pixels for this screen.
                int markerSize = AppUtil.convertDpToPx(activity, 32);
                for (TipoVeiculo tipoVeiculo : listTipoVeiculo) {
                    tipoVeiculo.createPinBitmap();
                    sparseTipoVeiculoPin.put(tipoVeiculo.getTipoVeiculoID(), tipoVeiculo.getPinBitmap(markerSize));
                }

                // Markers created before the pins arrived get their icon now.
                updateAllMarkersIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "tipoVeiculoVolleyCallback: onError: " + errorMessage);
        }
    };

    private void removerSolicitacaoAtiva() {
        // The stored id is removed only when it belongs to this request, so another active request
        // stored there is kept. commit writes it synchronously.
        if (objSolicitacaoCliente != null && sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0) == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("ATIVO_SOLICITACAO_ID");
            editor.commit();
        }
    }

    private void setAtividadeAtiva() {
        // Stores this request as the active one, which the share button reads. It writes only when
        // the stored value differs.
        if (sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0) != objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            editor.commit();
        }
    }

    private void getDirections() {
        getDirections(false);
    }

    /**
     * The route always starts at the provider marker's position, and the stops depend on the
     * phase. params carries the refresh flag and the request id back to directionsCallback. The
     * timestamp is set before the query so that location updates do not start another one while it
     * is pending.
     */
    private void getDirections(boolean atualizarRota) {
        Map<String, Object> params = new HashMap<>();
        params.put("refresh", atualizarRota);

        mTimeLastDirections = System.currentTimeMillis();

        // The provider is finishing another trip, so the route passes through that trip's point
        // before reaching this pickup.
        if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
            LatLng origem = objPrestadorMarker.getLatLng();
            List<LatLng> listLatLngDestino = new ArrayList<>();
            listLatLngDestino.add(objSolicitacaoCliente.getOutraViagemLatLng());
            listLatLngDestino.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng());

            params.put("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());

            DirectionsRequest.getDirections(activity, TAG, origem, listLatLngDestino, directionsCallback, params, 2);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) { // Aguardando
            LatLng origem = objPrestadorMarker.getLatLng();
            LatLng destino = objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng();

            params.put("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());

            DirectionsRequest.getDirections(activity, TAG, origem, destino, directionsCallback, params, 2);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) { // Viagem
            // A trip with no destinations has nothing to route, so the estimate, the refresh
            // button and every route drawing are removed instead of querying.
            if (objSolicitacaoCliente.getLstDestino().isEmpty()) {
                textViagemPrevisao.setText(null);
                btnViagemRefresh.setVisibility(View.GONE);

                if (markerOrigem != null)
                    markerOrigem.remove();

                if (polylineOrigem != null)
                    polylineOrigem.remove();

                if (polyline != null) {
                    polyline.remove();
                    polyline = null;
                }
            } else {
                LatLng origem = objPrestadorMarker.getLatLng();
                List<LatLng> listaParadas = objSolicitacaoCliente.getListLatLngDestino(false);

                params.put("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());

                // The route goes through every destination in order from the provider's position.
                DirectionsRequest.getDirections(activity, TAG, origem, listaParadas, directionsCallback, params, 3);
            }
        } else { // Outros status
            // Other statuses make no query; a manual refresh gets its button back so that the
            // spinner does not stay.
            if (atualizarRota) {
                progressBarViagemRefresh.setVisibility(View.GONE);
                btnViagemRefresh.setVisibility(View.VISIBLE);
            }
        }
    }

    private DirectionsRequest.DirectionsCallback directionsCallback = new DirectionsRequest.DirectionsCallback() {
        @Override
        public void onSuccess(Directions directions, Map<String, Object> params) {
            if (activity != null) {
                // The answer is applied only when it belongs to the request still shown, so a late
                // answer for an earlier request is dropped.
                long solicitacaoIdCallback = (long) params.get("EXTRA_SOLICITACAO_ID");

                List<LatLng> lstLatLngPolyline = null;
                if (objSolicitacaoCliente != null &&
                        objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoIdCallback) {

                    boolean refresh = (boolean) params.get("refresh");

                    // After a manual refresh, the button comes back disabled and grey for 60 s,
                    // and runnableBtnViagemRefresh re-enables it.
                    if (refresh) {
                        progressBarViagemRefresh.setVisibility(View.GONE);
                        btnViagemRefresh.setVisibility(View.VISIBLE);

                        btnViagemRefresh.setEnabled(false);
                        btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);

                        handlerPost(runnableBtnViagemRefresh, mTimeRefreshBtnViagemRefresh, true);
                    }

                    // In mid-trip modes the next automatic estimate waits half the trip, and
                    // otherwise one minute, never less than one minute. A 20-minute route gives 10
                    // min (600000 ms). A 1.5-minute route gives 0.75, which is raised to 1 min
                    // (60000 ms).
                    mDirectionsDurationValue = directions.getDurationValue();
                    double minutosRefresh = 1d;
                    if (flagConsultaPrevisaoViagemMeio)
                        minutosRefresh = (directions.getDurationMinute() * 0.5d);
                    mTimeRefreshDirections = (long) ((minutosRefresh < 1 ? 1 : minutosRefresh) * 60d * 1000d);
                    exibirTempo();

                    // For a provider on another trip only the time text changes; that route is
                    // neither drawn nor stored.
                    if (!objSolicitacaoCliente.isPrestadorOutraViagem()) {
                        lstLatLngPolyline = directions.getPolyline();

                        objSolicitacaoCliente.setRota(directions);
                    }
                }

                if (lstLatLngPolyline != null)
                    printPolyline(lstLatLngPolyline);
            }
        }

        @Override
        public void onError(Exception error, Map<String, Object> params) {
            processErrorOrNotFound(params);
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processErrorOrNotFound(params);
        }

        // Errors and empty results share this path. Resetting the timestamp to 0 makes the next
        // location update pass the gap check at once.
        private void processErrorOrNotFound(Map<String, Object> params) {
            if (activity != null) {
                boolean refresh = (boolean) params.get("refresh");

                if (refresh) {
                    progressBarViagemRefresh.setVisibility(View.GONE);
                    btnViagemRefresh.setVisibility(View.VISIBLE);
                }

                mTimeLastDirections = 0;
            }
        }
    };

    private void processarStatus(SolicitacaoCliente objSolicitacaoClienteNovo) {
        // Snapshots for another request id are ignored, and nothing happens before a request
        // exists.
        if (objSolicitacaoCliente != null && objSolicitacaoClienteNovo.getObjSolicitacao().getSolicitacaoID() == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            // A pickup value recalculated by the server is shown for the client to accept or cancel.
            if (objSolicitacaoClienteNovo.getValorRetiradaPassageiro() != objSolicitacaoCliente.getValorRetiradaPassageiro()) {
                Intent intent = new Intent(activity, SolicitacaoAlteracaoValorActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                intent.putExtra(SolicitacaoAlteracaoValorActivity.EXTRA_SOLICITACAO_NOVA, objSolicitacaoClienteNovo);
                startActivityForResult(intent, REQUEST_SOLICITACAO);
            }

            if (objSolicitacaoCliente.isPausadoAux() && !objSolicitacaoClienteNovo.isPausadoAux()) {
                objSolicitacaoCliente.setSegundosPausadoEsperaAtual(0);
            }

            // A larger provider-change counter means a new provider. The card is emptied and the
            // route removed until carregarDadosPrestador, run from changeMode, fills them again.
            boolean prestadorAlterado = false;
            if (objSolicitacaoClienteNovo.getObjSolicitacao().getPrestadorAlterado() > objSolicitacaoCliente.getObjSolicitacao().getPrestadorAlterado()) {
                prestadorAlterado = true;

                objPrestadorVeiculo = null;
                exibirDadosPrestador();

                // Retornou se a solicitação estava por outro prestador e ficou disponível, portanto é cancelado o acompanhamento
                if (objSolicitacaoClienteNovo.getObjSolicitacao().getStatusSolicitacaoID() == 1L) {
                    objSolicitacaoCliente = objSolicitacaoClienteNovo;
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_procurando_motorista);
                    return;
                }
            }

            // A status change or a new provider adopts the new snapshot, marks the next route for
            // framing and acts on the new status.
            if (objSolicitacaoClienteNovo.getObjSolicitacao().getStatusSolicitacaoID() != objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID()
            || prestadorAlterado) {
                long statusAtual = objSolicitacaoClienteNovo.getObjSolicitacao().getStatusSolicitacaoID();
                long statusAnterior = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();

                objSolicitacaoCliente = objSolicitacaoClienteNovo;
                flagBounds = true;
                // A full rebuild runs for status 2, for 3 coming from 1, or for 3 with a new
                // provider. For example, 2 to 3 with the same provider takes the next branch,
                // which only switches the GPS interval, updates the arrival view and re-queries
                // the route.
                if ((statusAtual == 3L && statusAnterior == 1L)
                        || (statusAtual == 3L && prestadorAlterado)
                        || (statusAtual == 2L)) {
                    changeMode();
                } else if (statusAtual == 3L) { // O prestador alterou de Status
                    setTsGps(sharedPreferences.getInt("TS_GPS_EM_VIAGEM", AppConfig.Defaults.TS_GPS));
                    showVerificarPrestadorChegouOrigem();
                    getDirections();
                } else if (statusAtual == 6L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_cliente);
                } else if (statusAtual == 5L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_prestador);
                } else if (statusAtual == 9L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_adm);
                } else if (statusAtual == 10L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_viagem_cancelada_sistema);
                } else if (statusAtual == 7L ||
                        statusAtual == 8L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_excedeu_tentativas);
                } else if (statusAtual == 4L) {
                    alertaSolicitacaoCancelada(R.string.maps_acompanhar_msg_solicitacao_finalizada);
                }
            } else {
                // With the same status only one change is handled per snapshot, in this order of
                // priority: new route, arrival at the pickup, then pause. Every branch stores the
                // snapshot.
                if (objSolicitacaoClienteNovo.getObjSolicitacao().getTrajetoAlterado() > objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado()) {
                    objSolicitacaoCliente = objSolicitacaoClienteNovo;
                    flagBounds = true;
                    getDirections();
                } else if (objSolicitacaoClienteNovo.getObjSolicitacao().getPrestadorChegouOrigem() != objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem()) {
                    objSolicitacaoCliente = objSolicitacaoClienteNovo;
                    showVerificarPrestadorChegouOrigem();
                } else if (objSolicitacaoClienteNovo.isPausadoAux() != objSolicitacaoCliente.isPausadoAux()) {
                    objSolicitacaoCliente = objSolicitacaoClienteNovo;
                    showEspera(true);
                } else
                    objSolicitacaoCliente = objSolicitacaoClienteNovo;
            }
        }
    }

    private VolleyCallback solicitacaoStatusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // The poll is rescheduled before parsing, so a parse exception below still leaves
            // polling running.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);

            Gson gsonData = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            // Only the first element of the "SolicitacaoCliente" array is read.
            SolicitacaoCliente objSolicitacaoClienteNovo = gsonData.fromJson(response.getJSONArray("SolicitacaoCliente").getJSONObject(0).toString(), SolicitacaoCliente.class);

            processarStatus(objSolicitacaoClienteNovo);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoStatusVolleyCallback: onError: " + errorMessage);

            // Errors keep the poll going at the same 10-second pace.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
        }
    };

    private boolean verificarPrestadorChegouOrigem() {
        // True only from the provider's arrival at the pickup until the trip begins; once isViagem
        // holds, it is false again.
        return objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem() && !objSolicitacaoCliente.getObjSolicitacao().isViagem();
    }

    private void showVerificarPrestadorChegouOrigem() {
        // At the pickup, the estimate and the refresh button are hidden and any balloon pointing
        // at them is dismissed.
        if (verificarPrestadorChegouOrigem()) { // Prestador chegou na Origem
            textViagemPrevisao.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.GONE);

            if (balloon != null && balloon.isShowing())
                balloon.dismiss();
        } else { // Prestador está a caminho da Origem
            textViagemPrevisao.setVisibility(View.VISIBLE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The active id is cleared and the request's other screens are closed before the dialog is
     * shown. The current request is returned as the result when the dialog is confirmed; a
     * finished one opens its summary.
     */
    private void alertaSolicitacaoCancelada(int msgResId) {
        removerSolicitacaoAtiva();

        // The screens of this request (details, route change, chat) close with it.
        if (objSolicitacaoCliente != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_SOLICITACAO_CLOSE")
                    .putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));

        AppUtil.showAlertDialogOK(activity, msgResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);

                // For status 4, the finished-request message, the summary screen opens with the
                // provider data before this screen closes.
                if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 4L) {
                    Intent intentOk = new Intent(activity, SolicitacaoOkActivity.class);
                    intentOk.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    intentOk.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                    startActivity(intentOk);
                }

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Sets the location-poll seconds. Below the default, it also sets the marker animation length
     * so that a move ends before the next fix: a setting of 3 gives 3000 ms. At or above the
     * default the animation keeps its previous length.
     */
    private void setTsGps(int markersRefresh) {
        if (markersRefresh < AppConfig.Defaults.TS_GPS) {
            mMilisecondsMoveCar = markersRefresh * 1000;
        }
        mSecondsRefreshPrestador = markersRefresh;
    }

    private void moverMapaInicio() {
        try {
            // Missing keys give parseDouble(null), which throws; the catch leaves the camera where
            // it is.
            double latitude = Double.parseDouble(sharedPreferences.getString("LATITUDE", null));
            double longitude = Double.parseDouble(sharedPreferences.getString("LONGITUDE", null));

            LatLng latLng = new LatLng(latitude, longitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While paused, the waiting timer replaces the estimate and its balloon appears after 2 s.
     * Otherwise the estimate returns, and the balloon is dismissed only when dismiss is true.
     * changeMode passes false so the GPS balloon it has just built survives.
     */
    private void showEspera(boolean dismiss) {
        if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
            layoutEsperaTimer.setVisibility(View.VISIBLE);
            layout_previsao.setVisibility(View.GONE);

            showEsperaBalloon(2000);
        } else {
            layoutEsperaTimer.setVisibility(View.GONE);
            layout_previsao.setVisibility(View.VISIBLE);

            if (dismiss && balloon != null) {
                balloon.dismiss();
            }
        }
    }

    private void changeMode() {
        if (mMap != null) {
            // clear() removes every marker and line from the map. The references are nulled so
            // printPolyline creates new ones instead of updating removed objects.
            mMap.clear();

            // Esvazia os objetos/estruturas dos marcadores e polylines
            mHashMarker = null;
            polyline = null;
            markerOrigem = null;
            mSparseDestinoMarker = null;
        }

        errorView.setVisibility(View.GONE);

        layoutViagem.setVisibility(View.VISIBLE);
        // The chat button follows the "EXIBE_CHAT" setting.
        if (sharedPreferences.getBoolean("EXIBE_CHAT", AppConfig.Defaults.EXIBE_CHAT))
            btnChat.setVisibility(View.VISIBLE);
        else
            btnChat.setVisibility(View.GONE);
        btnShare.show();

        showBtnViagemRefreshBalloon();

        progressBarViagemRefresh.setVisibility(View.GONE);
        btnViagemRefresh.setVisibility(View.VISIBLE);

        showVerificarPrestadorChegouOrigem();

        showEspera(false);

        // Each rebuild arms the mid-trip re-estimate again when mode "M" or "MP" is set.
        flagConsultaPrevisaoViagemMeio = mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao;

        // Provider data is loaded unless already held; without a request the card is hidden.
        if (objSolicitacaoCliente != null) {
            if (objPrestadorVeiculo == null)
                carregarDadosPrestador();
            else
                exibirDadosPrestador();
        } else
            layoutViagem.setVisibility(View.GONE);

        long statusAtual = 0;
        if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao() != null)
            statusAtual = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();

        // Status 2 uses the "TS_GPS" interval and every other status uses "TS_GPS_EM_VIAGEM".
        setTsGps(sharedPreferences.getInt(statusAtual == 2L ?
                "TS_GPS" : "TS_GPS_EM_VIAGEM", AppConfig.Defaults.TS_GPS));

        // Polling starts with the first query 10 s from now.
        handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);

        // Salva em SharedPreferences que esta solicitação está ativa
        setAtividadeAtiva();
    }

    /**
     * Replaces any balloon with the GPS hint on the refresh button, only while the provider is not
     * at the pickup and the request is not paused. It appears 2 s later and disappears after 10 s
     * or on tap.
     */
    private void showBtnViagemRefreshBalloon() {
        if (balloon != null) balloon.dismiss();

        if (!verificarPrestadorChegouOrigem() && (objSolicitacaoCliente == null || !objSolicitacaoCliente.isPausadoAux())) {
            balloon = new Balloon.Builder(activity.getApplicationContext())
                    .setArrowOrientation(ArrowOrientation.RIGHT)
                    .setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_text))
                    .setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_background))
                    .setBalloonAnimation(BalloonAnimation.FADE)
                    .setText(getString(R.string.maps_acompanhar_msg_balloon_prestador_gps))
                    .setTextSize(12f)
                    .setDismissWhenTouchOutside(false)
                    .setDismissWhenClicked(true)
                    .setAutoDismissDuration(10000)
                    .setPadding(8)
                    .setWidthRatio(0.7f)
                    .build();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (balloon != null) balloon.showAlignLeft(btnViagemRefresh);
                }
            }, 2000);
        }
    }

    /**
     * Shows the request's waiting message above the timer. showEspera passes a 2000 ms delay and a
     * card tap 100 ms, and nothing is shown unless the request is paused.
     */
    private void showEsperaBalloon(int delay) {
        if (balloon != null) balloon.dismiss();

        if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
            balloon = new Balloon.Builder(activity.getApplicationContext())
                    .setArrowOrientation(ArrowOrientation.BOTTOM)
                    .setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_text))
                    .setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_background))
                    .setBalloonAnimation(BalloonAnimation.FADE)
                    .setText(objSolicitacaoCliente.getMensagemExibidaAoEsperar(getResources()))
                    .setTextSize(12f)
                    .setDismissWhenTouchOutside(false)
                    .setDismissWhenClicked(true)
                    .setAutoDismissDuration(10000)
                    .setPadding(8)
                    .setWidthRatio(0.7f)
                    .build();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (balloon != null)
                        balloon.showAlignTop(layoutEsperaTimer);
                }
            }, delay);
        }
    }

    /**
     * Draws or updates the solid route, then adds the markers and dotted connectors for the
     * current phase. The dotted options object is built once and reused for each connector after
     * its point list is cleared. Gaps are 0.75 of the line width, so a width of 8 px gives 6 px
     * gaps.
     */
    private void printPolyline(List<LatLng> listLatLngPolyline) {
        try {
            float polylineSize = getResources().getDimension(R.dimen.maps_polyline);
            List<PatternItem> pattern = Arrays.asList(new Dot(), new Gap(polylineSize * 0.75f));

            PolylineOptions lineOptions = new PolylineOptions()
                    .width(polylineSize)
                    .color(Color.GRAY)
                    .geodesic(true)
                    .pattern(pattern);

            // The first route creates the line and later routes only replace its points, keeping
            // the same map object.
            if (polyline == null) {
                polyline = mMap.addPolyline(new PolylineOptions()
                        .addAll(listLatLngPolyline)
                        .width(polylineSize)
                        .color(getResources().getColor(R.color.maps_polyline))
                        .geodesic(true)
                        .startCap(new RoundCap())
                        .endCap(new RoundCap())
                );
            } else {
                polyline.setPoints(listLatLngPolyline);
            }

            // Framing happens only once per request for it, so later routes do not move the camera
            // the user placed.
            if (flagBounds) {
                flagBounds = false;
                boundLocations(listLatLngPolyline, false);
            }

            //region Evento Aguardando
            if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                LatLng latLngOrigem = objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng();
                LatLng latLngUltimoPoint = listLatLngPolyline.get(listLatLngPolyline.size() - 1);

                // Verifica se o markerOrigem não existe ou se a localização mudou
                if (markerOrigem == null ||
                        (markerOrigem.getPosition().latitude != latLngOrigem.latitude ||
                        markerOrigem.getPosition().longitude != latLngOrigem.longitude)) {

                    if (markerOrigem != null) {
                        markerOrigem.remove();
                        markerOrigem = null;
                    }

                    if (polylineOrigem != null) {
                        polylineOrigem.remove();
                        polylineOrigem = null;
                    }

                    markerOrigem = mMap.addMarker(new MarkerOptions()
                            .position(latLngOrigem)
                            .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_person_pin_circle_black_24dp)));

                    if (latLngUltimoPoint != null && !latLngOrigem.equals(latLngUltimoPoint)) {
                        lineOptions.getPoints().clear();
                        polylineOrigem = mMap.addPolyline(lineOptions.add(latLngOrigem, latLngUltimoPoint));
                    }
                }
            }
            //endregion Evento Aguardando
            else
            //region Evento Viagem
            if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                BitmapDescriptor bitmapDescDestino = AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_place_black_24dp);

                if (markerOrigem != null) {
                    markerOrigem.remove();
                    markerOrigem = null;
                }

                if (polylineOrigem != null) {
                    polylineOrigem.remove();
                    polylineOrigem = null;
                }

                // The table is filled only once per map rebuild, since changeMode nulls it.
                if (mSparseDestinoMarker == null) {
                    mSparseDestinoMarker = new LongSparseArray<>();

                    for (Destino destino : objSolicitacaoCliente.getLstDestino()) {
                        mSparseDestinoMarker.put(destino.getDestinoID(), new MarkerPolyline());
                    }
                }

                for (int i = 0; i < objSolicitacaoCliente.getLstDestino().size(); i++) {
                    Destino destino = objSolicitacaoCliente.getLstDestino().get(i);

                    LatLng latLngDestino = destino.getLatLng();
                    LatLng latLngDestinoProximo = null;
                    // The last destination links to the route's final point, and any earlier one
                    // links to its own getLatLngPolyline. With two stops, stop 0 links to its
                    // polyline point and stop 1 to the end of the route.
                    if (i == (objSolicitacaoCliente.getLstDestino().size() - 1))
                        latLngDestinoProximo = listLatLngPolyline.get(listLatLngPolyline.size() - 1);
                    else
                        latLngDestinoProximo = destino.getLatLngPolyline();

                    MarkerPolyline objMarkerPolyline = mSparseDestinoMarker.get(destino.getDestinoID());
                    // A destination missing from the table gets a new holder, stored below.
                    if (objMarkerPolyline == null)
                        objMarkerPolyline = new MarkerPolyline();

                    // Verifica se o marker não existe ou se a localização mudou
                    if (objMarkerPolyline.getMarker() == null ||
                            (objMarkerPolyline.getMarker().getPosition().latitude != latLngDestino.latitude ||
                            objMarkerPolyline.getMarker().getPosition().longitude != latLngDestino.longitude)) {

                        if (objMarkerPolyline.getMarker() != null) {
                            objMarkerPolyline.getMarker().remove();
                            objMarkerPolyline.setMarker(null);
                        }

                        if (objMarkerPolyline.getPolyline() != null) {
                            objMarkerPolyline.getPolyline().remove();
                            objMarkerPolyline.setPolyline(null);
                        }

                        objMarkerPolyline.setMarker(mMap.addMarker(new MarkerOptions()
                                .position(latLngDestino)
                                .icon(bitmapDescDestino)
                        ));

                        // A connector is drawn only between two distinct points.
                        if (latLngDestinoProximo != null && !latLngDestino.equals(latLngDestinoProximo)) {
                            lineOptions.getPoints().clear();
                            objMarkerPolyline.setPolyline(mMap.addPolyline(lineOptions.add(latLngDestino, latLngDestinoProximo)));
                        }
                    }

                    mSparseDestinoMarker.put(destino.getDestinoID(), objMarkerPolyline);
                }

            }
            //endregion Evento Viagem
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the map marker, and later calls set the pin if still needed and
     * animate toward the new location. Both callers pass the field itself, so the argument and
     * objPrestadorMarker are the same object.
     */
    private void addChangeMarkerPrestador(PrestadorMarker objPrestadorMarkerNovo) {
        if (objPrestadorMarker.getMarker() == null) {
            objPrestadorMarker.setMarker(createMarker(objPrestadorMarker));
        } else {
            setMarkerIcon(objPrestadorMarkerNovo, objPrestadorMarker.getMarker());
            changePositionSmoothly(objPrestadorMarker.getMarker(), objPrestadorMarkerNovo.getLatLng());
        }
    }

    private Marker createMarker(PrestadorMarker objPrestadorMarker) {
        LatLng latLng = objPrestadorMarker.getLatLng();

        // The centred anchor and the flat setting let the rotation set during the animation turn
        // the pin about its centre, lying on the map.
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 0.5f)
                .flat(true));

        setMarkerIcon(objPrestadorMarker, marker);

        return marker;
    }

    private void setMarkerIcon(PrestadorMarker objPrestadorMarker, Marker marker) {
        // The pin is applied once per holder. The flag is set even when the type has no bitmap, so
        // an unknown type keeps the default icon. Before the table loads nothing happens, and
        // updateAllMarkersIcon retries later.
        if (sparseTipoVeiculoPin != null && !objPrestadorMarker.isPinBitmap()) {
            Bitmap bmpPin = sparseTipoVeiculoPin.get(objPrestadorMarker.getTipoVeiculoId());
            if (bmpPin != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmpPin));

            objPrestadorMarker.setPinBitmap(true);
        }
    }

    /**
     * Runs when the pin table arrives, so that markers created earlier get their pins.
     */
    private void updateAllMarkersIcon() {
        if (mHashMarker != null) {
            for (PrestadorMarker objPrestadorMarker : mHashMarker.values()) {
                if (objPrestadorMarker != null && objPrestadorMarker.getMarker() != null)
                    setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
            }
        }

        if (objPrestadorMarker != null && objPrestadorMarker.getMarker() != null)
            setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
    }

    private void carregarDadosPrestador() {
        // Empties the card first, then asks for the provider's vehicle data by the request's
        // provider id.
        limparDadosPrestador();

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagem";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            Gson gson = new Gson();
            PrestadorVeiculo objPrestadorVeiculoNovo = gson.fromJson(response.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            // Data is accepted only when its provider id matches the request's. A mismatch goes
            // through onError, which schedules a reload, and exibirDadosPrestador still runs with
            // whatever objPrestadorVeiculo holds.
            if (objSolicitacaoCliente != null) {
                // Verifica se o prestador pertence a esta viagem
                if (objSolicitacaoCliente.getObjSolicitacao().getPrestadorID() == objPrestadorVeiculoNovo.getPrestadorID()) {
                    objPrestadorVeiculo = objPrestadorVeiculoNovo;
                } else
                    onError(new ErrorMessage("PrestadorID diferente da solicitação."));
            }

            exibirDadosPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);

            if (activity != null) {
                if (mHandler == null) mHandler = new Handler();
                // Retries after one GPS interval through runnablePrestador.
                handlerPost(runnablePrestador, mSecondsRefreshPrestador * 1000, true);
            }
        }
    };

    private void exibirDadosPrestador() {
        // Without provider data the card, the estimate and the route are cleared, and no marker,
        // route query or timer starts.
        if (objPrestadorVeiculo == null) {
            limparDadosPrestador();
            textViagemPrevisao.setText(null);

            if (mMap != null && polyline != null) {
                polyline.remove();
                polyline = null;
            }

            return;
        }

        // The default picture is set first, so a missing or failed photo leaves it in place.
        imgPrestador.setImageResource(R.drawable.ic_profile);
        if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
            Glide.with(activity)
                    .load(objPrestadorVeiculo.getFoto())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPrestador);
        }

        textVeiculo.setText(objPrestadorVeiculo.getVeiculoDesc());
        textVeiculoPlaca.setText(objPrestadorVeiculo.getPlaca());
        textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());

        imgNivelPrestador.setVisibility(View.VISIBLE);
        // Levels 1 to 4 get their badge and tooltip; any other value hides the badge.
        if (objPrestadorVeiculo.getTipoNivelID() == 1L) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelbronze_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, "Selo Bronze");
        } else if (objPrestadorVeiculo.getTipoNivelID() == 2L) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelprata_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, "Selo Prata");
        } else if (objPrestadorVeiculo.getTipoNivelID() == 3L) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelouro_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, "Selo Ouro");
        } else if (objPrestadorVeiculo.getTipoNivelID() == 4L) {
            imgNivelPrestador.setImageResource(R.drawable.ic_niveldiamante_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, "Selo Diamante");
        } else
            imgNivelPrestador.setVisibility(View.GONE);

        // The marker holder starts at the location that came with the provider data, with that
        // vehicle type for the pin.
        objPrestadorMarker = new PrestadorMarker(objPrestadorVeiculo.getPrestadorID(), objPrestadorVeiculo.getTipoVeiculoID(), objPrestadorVeiculo.getLatLng().latitude, objPrestadorVeiculo.getLatLng().longitude);
        addChangeMarkerPrestador(objPrestadorMarker);

        // Consulta a rota abrangendo todas as localizações
        flagBounds = true;
        // The first route for this provider is queried and framed.
        getDirections();

        // Inicia o processo de consulta de localização
        if (mHandler == null) mHandler = new Handler();
        // Starts the location loop after one interval and the minute countdown after 60 s.
        handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);

        // Inicia o temporizador dos minutos da viagem
        handlerPost(runnableViagemTempo, mTimeRefreshDirectionsTime, true);
    }

    private void limparDadosPrestador() {
        imgPrestador.setImageResource(R.drawable.ic_profile);
        textPrestadorNome.setText(null);
        textVeiculo.setText(null);
        textVeiculoPlaca.setText(null);
        imgNivelPrestador.setVisibility(View.GONE);
    }

    /**
     * Runs after every automatic location update and does nothing until the gap since the last
     * estimate has passed. For example, with a 10-minute gap every update in the next 600000 ms is
     * ignored. The timestamp advances even when neither branch below runs, so the next check waits
     * another full gap.
     */
    private void shouldAndCallDirections() {
        if (System.currentTimeMillis() < (mTimeLastDirections + mTimeRefreshDirections))
            return;

        mTimeLastDirections = System.currentTimeMillis();

        // Final mode estimates only once 60 s or less remain. Mid modes estimate while the flag is
        // armed: "M" disarms it after this one, and "MP" keeps it for repeated half-duration gaps.
        // Each setting picks the directions service or the straight-line estimate.
        if (mModoPrevisaoViagemFinal && mDirectionsDurationValue <= 60) {
            if (mConsultaDirectionsViagemFinal)
                getDirections();
            else
                getDirectionsMatematicamente();
        } else if (flagConsultaPrevisaoViagemMeio && (mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao)) {
            flagConsultaPrevisaoViagemMeio = mModoPrevisaoViagemMeioPrevisao;

            if (mConsultaDirectionsViagemMeio)
                getDirections();
            else
                getDirectionsMatematicamente();
        }
    }

    /**
     * Prefixes the formatted duration with the other-trip notice or, while the provider is on the
     * way, the on-the-way text.
     */
    private void exibirTempo() {
        String texto = AppUtil.getDurationText(getResources(), mDirectionsDurationValue);

        if (objSolicitacaoCliente.isPrestadorOutraViagem())
            texto = getString(R.string.maps_acompanhar_prestador_outra_viagem) + " " + getString(R.string.maps_acompanhar_prestador_outra_viagem_previsao, texto);
        else
            texto = (objSolicitacaoCliente.getObjSolicitacao().isAguardando() ? getString(R.string.maps_acompanhar_prestador_a_caminho) + " " : "") + getString(R.string.maps_acompanhar_viagem_text_previsao, texto);

        textViagemPrevisao.setText(texto);
    }

    private void atualizarTempo() {
        // Counts down one minute per run but stops once 60 or less is left. For example, 130
        // becomes 70, then 10, then stays 10.
        if (mDirectionsDurationValue > 60) {
            mDirectionsDurationValue-= 60;

            exibirTempo();
        }
    }

    private void calcularTempoMatematicamente(List<LatLng> listLatLng) {
        // Straight-line length in metres becomes seconds at 180 per kilometre, a pace of 20 km/h.
        // For 5 km that is 900 s (15 min); in mid-trip modes the next gap is 900/60×0.5 = 7.5 min,
        // or 450000 ms.
        double valor = (SphericalUtil.computeLength(listLatLng) / 1000d * 180d);
        mDirectionsDurationValue = (int) valor;

        double minutosRefresh = 1d;
        if (flagConsultaPrevisaoViagemMeio)
            minutosRefresh = (valor / 60d * 0.5d);

        mTimeRefreshDirections = (long) ((minutosRefresh < 1 ? 1 : minutosRefresh) * 60d * 1000d);
        exibirTempo();
    }

    private void getDirectionsMatematicamente() {
        // Builds the same stop lists as getDirections but only estimates time from straight-line
        // distance; nothing is drawn.
        mTimeLastDirections = System.currentTimeMillis();

        List<LatLng> listLatLng = new ArrayList<>();

        if (objSolicitacaoCliente.isPrestadorOutraViagem()) { // Prestador em outra solicitação
            listLatLng.add(objPrestadorMarker.getLatLng());
            listLatLng.add(objSolicitacaoCliente.getOutraViagemLatLng());
            listLatLng.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng());

            calcularTempoMatematicamente(listLatLng);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) { // Aguardando
            listLatLng.add(objPrestadorMarker.getLatLng());
            listLatLng.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng());

            calcularTempoMatematicamente(listLatLng);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) { // Viagem
            if (objSolicitacaoCliente.getLstDestino().isEmpty()) {
                textViagemPrevisao.setText(null);
            } else {
                listLatLng.add(objPrestadorMarker.getLatLng());
                listLatLng.addAll(objSolicitacaoCliente.getListLatLngDestino(false));

                calcularTempoMatematicamente(listLatLng);
            }
        }
    }

    private void contadorAtualizarRota() {
        // Reports a manual refresh with a POST carrying the request id in the query string. The
        // answer is ignored by vazioVolleyCallback.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/ContadorAtualizarRota";
        url+= "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

        HashMap<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, TAG, "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA");
    }

    /**
     * Accepts and ignores both outcomes of the refresh counter request.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException { }

        @Override
        public void onError(ErrorMessage errorMessage) { }
    };

    //region Localização do Prestador
    private Runnable runnablePrestadorGps = new Runnable() {
        @Override
        public void run() {
            // Retries the pin list if the earlier download left the table null.
            if (sparseTipoVeiculoPin == null) listarTipoVeiculos();

            // Só consulta o prestador se a tela estiver com foco
            if (mResume)
                localizacaoPrestador();
            else
                handlerPost(this, mSecondsRefreshPrestador * 1000, true);
        }
    };

    private void localizacaoPrestador() {
        localizacaoPrestador(false);
    }

    private void localizacaoPrestador(boolean atualizarRota) {
        // A manual refresh swaps the button for a spinner. A route answer, or the other-status
        // branch of getDirections, restores it.
        if (objSolicitacaoCliente != null) {
            if (atualizarRota) {
                btnViagemRefresh.setVisibility(View.GONE);
                progressBarViagemRefresh.setVisibility(View.VISIBLE);
            }

            String url = AppConfig.Defaults.getServerUrlWebservices() + "GeoLocalizacao/LocalizacaoPrestador";

            Map<String, String> params = new HashMap<>();
            params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));

            // These params come back unchanged to prestadorGpsVolleyCallback, which reads the
            // manual flag from them.
            Map<String, Object> paramsObject = new HashMap<>();
            paramsObject.put(PARAM_ATUALIZAR_ROTA, atualizarRota);

            VolleyController.getInstance(activity)
                    .makeRequest(Request.Method.GET, url, params, prestadorGpsVolleyCallback, paramsObject, TAG, "PRESTADOR_GPS");
        }
    }

    private VolleyCallbackParams prestadorGpsVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            // Reschedules before parsing, so a failed parse still keeps the location loop going.
            handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);

            Gson gson = new Gson();
            GeoLocalizacao objGeoLocalizacao = gson.fromJson(response.getString("GeoLocalizacao"), GeoLocalizacao.class);

            if (activity != null) {
                objPrestadorMarker.setLatLng(objGeoLocalizacao.getLatLng());
                addChangeMarkerPrestador(objPrestadorMarker);

                // A manual refresh forces a route query flagged as refresh, while automatic
                // updates go through the gap check.
                boolean atualizarRota = (boolean) params.get(PARAM_ATUALIZAR_ROTA);
                if (atualizarRota)
                    getDirections(true);
                else
                    shouldAndCallDirections();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
        }
    };
    //endregion Localização do Prestador

    //region Animate the rotated marker
    private int mMilisecondsMoveCar = AppConfig.Defaults.TS_GPS * 1000; // numero de segundos em milesegundos

    /**
     * Animates a value from 0 to 100 over mMilisecondsMoveCar. Each frame moves the marker by the
     * share of the total offset that the step covers, so the full run reaches the target. For
     * example, an offset of 0.001 and a step from 40 to 45 moves 0.00005. Rotation follows the
     * bearing of each small step when it is not negative.
     */
    private void changePositionSmoothly(final Marker marker, final LatLng newLatLng) {

        if (marker == null)
            return;

        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);
        final float[] previousStep = {0};

        final double deltaLat = newLatLng.latitude - marker.getPosition().latitude;
        final double deltaLng = newLatLng.longitude - marker.getPosition().longitude;

        valueAnimator.setDuration(mMilisecondsMoveCar);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float deltaStep = (float) animation.getAnimatedValue() - previousStep[0];
                previousStep[0] = (float) animation.getAnimatedValue();

                LatLng newPosition = new LatLng(
                        marker.getPosition().latitude + (deltaLat * deltaStep * 1 / 100),
                        marker.getPosition().longitude + (deltaLng * deltaStep * 1 / 100)
                );

                float bearingNew = AppUtil.bearingBetweenLocations(marker.getPosition(), newPosition);

                if (bearingNew >= 0)
                    marker.setRotation(bearingNew);

                marker.setPosition(newPosition);
            }
        });

        valueAnimator.start();

    }
    //endregion Animate the rotated marker

    //region Runnables
    private Runnable runnableBtnViagemRefresh = new Runnable() {
        @Override
        public void run() {
            // Ends the 60-second lock set after a manual refresh.
            btnViagemRefresh.setEnabled(true);
            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);
        }
    };

    private Runnable runnableViagemTempo = new Runnable() {
        @Override
        public void run() {
            // Runs every minute once started in exibirDadosPrestador, counting down the shown
            // estimate.
            atualizarTempo();

            // Inicia o processo de atualizar o contador dos minutos da viagem
            handlerPost(this, 60000, true);
        }
    };

    private Runnable runnablePrestador = new Runnable() {
        @Override
        public void run() {
            // Retries the provider data after a failed or mismatched load.
            if (objSolicitacaoCliente != null)
                carregarDadosPrestador();
        }
    };

    private Runnable runnableSolicitacaoStatus = new Runnable() {
        @Override
        public void run() {
            // Asks for this client's request by id; solicitacaoStatusVolleyCallback reschedules
            // the next poll whether or not it succeeds.
            if (objSolicitacaoCliente != null) {
                long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";

                Map<String, String> params = new HashMap<>();
                params.put("clienteID", String.valueOf(usuarioId));
                params.put("acompOuHist", "A");
                params.put("solicitacaoID", String.valueOf(solicitacaoID));
                params.put("tipoSolicitacao", String.valueOf(1));

                VolleyController.getInstance(activity)
                        .makeRequest(Request.Method.GET, url, params, solicitacaoStatusVolleyCallback, TAG, "SOLICITACAO_STATUS");
            }
        }
    };
    //endregion Runnables

    //region Configurações de inicialização/finalização
    /**
     * A cancel, a route change or an answer to a new value (details or value screens) is seen at
     * once by asking for the status.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Polls at once, replacing the 10-second wait.
        if (requestCode == REQUEST_SOLICITACAO && resultCode == RESULT_OK)
            handlerPost(runnableSolicitacaoStatus, 0, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets runnablePrestadorGps query the location again.
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location queries while the screen is not in front; the loop keeps rescheduling
        // itself.
        mResume = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the five runnable loops. The delayed balloon runnables are posted anonymously and
        // are not removed here.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableBtnViagemRefresh);
            mHandler.removeCallbacks(runnableViagemTempo);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnablePrestador);
            mHandler = null;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels every request this screen may have pending by its tag, and closes any balloon.
        VolleyController.getInstance(activity)
                .cancelRequest(TAG, "PRESTADOR_CONSULTAR", "PRESTADOR_GPS", "SOLICITACAO_ACOMPANHAR",
                        "SOLICITACAO_STATUS", "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA", "TIPO_VEICULO_LISTAR");

        if (balloon != null) balloon.dismiss();
    }
    //endregion Configurações de inicialização/finalização
}
