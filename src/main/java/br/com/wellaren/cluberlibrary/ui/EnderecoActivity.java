/*
 * Lets the user pick an address, either by dragging the map under a fixed pin or by typing a
 * search and tapping a listed place, and returns the chosen Geocode to the caller. onCreate reads
 * the extras and preferences and requests the map asynchronously. Unless a selection was restored,
 * it also posts runnableGps, which waits for the bound GPS service and the map before centring the
 * camera. Search text is debounced through mHandler into PlacesRequest, and a tapped result is
 * resolved to a Geocode that becomes the selection before the map view returns. objGeocode is the
 * shared selection: callbacks set it, pin-mode gestures clear it, it survives recreation through
 * the saved state, and the OK button needs it to call setResult.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EnderecoAdapter;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.location.Places;
import br.com.wellaren.cluberlibrary.location.PlacesDevBase;
import br.com.wellaren.cluberlibrary.location.PlacesRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * <b>Descrição:</b><br>
 * Activity que permite selecionar ou informar um endereço no GoogleMaps.<br>
 * <br>
 * <b>Elementos obrigatórios do XML:</b><br>
 * <ul>
 * <li>R.id.mapView - Map
 * <li>R.id.endereco_layout_mapa - ViewGroup
 * <li>R.id.maps_img_pin - ImageView
 * <li>R.id.endereco_edit_pesquisa_readonly - EditText
 * <li>R.id.maps_switch_mapa - Switch
 * <li>R.id.endereco_layout_pesquisa - ViewGroup
 * <li>R.id.endereco_edit_pesquisa - EditText
 * <li>R.id.endereco_btn_clear - ImageButton
 * <li>R.id.endereco_recyclerView - RecyclerView
 * <li>R.id.endereco_error_view - ErrorView
 * <li>R.id.endereco_btn - Button
 * </ul>
 * <br>
 * <b>Extras aceitos no Intent:</b><br>
 * <ul>
 * <li>EXTRA_GEOCODE_LOCAL - boolean - default: true
 * <li>EXTRA_MSG - String - default R.string.msg_endereco_local_selecione
 * </ul>
 */
public class EnderecoActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Intent extra keys: EXTRA_MSG replaces the header text, and EXTRA_GEOCODE_LOCAL (read with
     * default true) decides whether the first GPS position is reverse-geocoded into a selection.
     */
    public static final String EXTRA_MSG = "EXTRA_MSG";
    public static final String EXTRA_GEOCODE_LOCAL = "EXTRA_GEOCODE_LOCAL";
    private static final String TAG = "EnderecoActivity";
    /**
     * Set to this in onCreate; every async callback tests it for null before touching views.
     */
    protected Activity activity;
    /**
     * Current selection; null means nothing is chosen yet, and validar then blocks the OK button.
     */
    protected Geocode objGeocode;
    private SharedPreferences sharedPreferences;
    private GoogleMap mMap;
    private GpsServiceBind mService;
    /**
     * True from a successful bindService in onStart until onStop or a service disconnect.
     */
    private boolean mBound = false;
    /**
     * Created in onCreate only when no selection was restored, otherwise lazily by
     * setHandlerPlaces; removed and nulled in onDestroy.
     */
    private Handler mHandler;
    /**
     * Marker that shows the selection when pin mode is off; reset to null after mMap.clear so
     * changeMarker adds a fresh one.
     */
    private Marker marker;
    /**
     * Retry interval of runnableGps in seconds; 1 gives a 1000 ms poll.
     */
    private int mSecondsRefresh = 1;
    /**
     * Search debounce in milliseconds, from the TS_PLACES preference given in seconds; 0.5 becomes
     * 500. A value of 0 or less makes every keystroke search at once.
     */
    private int mMilisecondsPlaces = 1;
    /**
     * Passed as the last argument of every reverse-geocode request made by this activity.
     */
    private boolean mGeocodeMapaNativo = false;
    private boolean mFlagGeocodeLocal = false;
    /**
     * Set once a listed place is applied, so that a late startup GPS geocode cannot overwrite the
     * user's choice.
     */
    private boolean flagUpdOrigem = false;
    private PlacesRequest placesRequest;
    private ErrorView errorView;
    private TextView textHeaderMsg;
    private ViewGroup layoutMapa, layoutPesquisa;
    private EditText editPesquisaReadonly, editPesquisa;
    private RecyclerView recyclerView;
    private ImageView imgPin;
    private Switch switchMapa;
    private Button btnOk;
    private ImageButton btnClear;

    /**
     * Tapping the read-only address field switches to the search panel.
     */
    private View.OnClickListener editEnderecoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            abrirPesquisa();
        }
    };

    /**
     * Stores the selection on the server (no response is awaited) and then finishes with the
     * result, only when a selection exists.
     */
    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (validar()) {
                inserirPlacesDevBase();
                btnOkNextStep();
            }
        }
    };

    /**
     * Emptying the text also runs the watcher's empty branch, which hides this button and the
     * error view.
     */
    private View.OnClickListener btnClearClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            editPesquisa.setText(null);
            recyclerView.setAdapter(null);
        }
    };

    /**
     * A place without a Geocode is resolved first, behind a progress dialog: mapsApiId 1 goes
     * through the details request and any other id through a geocode search, and both callbacks
     * close the dialog. A place that already carries a Geocode is applied at once; when that
     * Geocode has a dev-base id above 0, its usage counter is raised on the server.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {

        @Override
        public void onClickListener(View view, int position, Places places) {
            KeyboardUtils.hideKeyboard(activity);

            if (places.getGeocode() == null) {
                showProgressDialog(activity, "", getString(R.string.msg_destino_places_detail_google_processando), true);

                if (places.getMapsApiId() == 1) {
                    placesRequest.getPlacesDetailsGoogleDevBase(places, placesDetailCallback, null);
                } else {
                    GeocodeSearch geocodeSearch = GeocodeSearch.withPlaces(places);
                    GeocodeRequest.getGeocode(activity, TAG, geocodeSearch, gpsLocationCallback, null, true);
                }
            } else {
                gpsLocationCallbackGeocode(places.getGeocode());
                if (places.getGeocode().getPlacesDevBaseID() > 0)
                    incrementarPlacesDevBase(places.getGeocode().getPlacesDevBaseID());
            }
        }
    };

    /**
     * In pin mode, each time the camera settles its centre is reverse-geocoded, and
     * fromMapGpsGeocodeCallback fills the address field.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
            if (switchMapa.isChecked())
                getAddressFromLocationMap(mMap.getCameraPosition().target);
        }
    };

    /**
     * Only user gestures clear the selection; the moveCamera calls in this class start no gesture,
     * so a programmatic jump keeps objGeocode. While it is null, OK shows the invalid-address
     * toast until the idle geocode answers.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {

        @Override
        public void onCameraMoveStarted(int cause) {
            if (cause == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                if (switchMapa.isChecked()) {
                    objGeocode = null;
                    editPesquisaReadonly.setHint(R.string.maps_procurando);
                    editPesquisaReadonly.setText(null);
                }
            }
        }
    };

    /**
     * Ignored until the map is ready. Turning pin mode on wipes the markers and the selection,
     * then geocodes the current centre at once. Turning it off hides the pin and draws a marker
     * for any existing selection.
     */
    private CompoundButton.OnCheckedChangeListener switchMapaCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mMap != null) {
                if (isChecked) {
                    imgPin.setVisibility(View.VISIBLE);
                    mMap.clear();
                    marker = null;
                    objGeocode = null;
                    editPesquisaReadonly.setHint(R.string.maps_procurando);
                    editPesquisaReadonly.setText(null);

                    getAddressFromLocationMap(mMap.getCameraPosition().target);
                } else {
                    imgPin.setVisibility(View.GONE);

                    if (objGeocode != null) {
                        changeMarker();
                    }
                }
            }
        }
    };

    /**
     * Polls every mSecondsRefresh seconds until the service has a location and the map exists. It
     * then centres the camera once, optionally reverse-geocodes that point, and ends the loop by
     * not posting itself again.
     */
    private Runnable runnableGps = new Runnable() {

        @Override
        public void run() {
            if (mService == null || mService.getLocation() == null || mMap == null) {
                mHandler.postDelayed(this, mSecondsRefresh * 1000);
            } else {
                moveCameraOfRunnable();

                if (mFlagGeocodeLocal) {
                    getGeocodeFromLocation(mMap.getCameraPosition().target);
                }

                mHandler.removeCallbacks(runnableGps);
            }
        }
    };

    /**
     * Debounced search step; it reads the field again, so it searches the latest text rather than
     * the text that scheduled it.
     */
    private Runnable runnablePlaces = new Runnable() {

        @Override
        public void run() {
            listarEndereco();
        }
    };

    /**
     * Discards the responses of the dev-base insert and increment requests.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {

        @Override
        public void onError(ErrorMessage errorMessage) {
        }

        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
        }
    };

    /**
     * count > before means characters were added, so only growth starts a search: "ab"→"abc"
     * (count 1, before 0) searches, while a backspace (count 0, before 1) does not.
     */
    private TextWatcher pesquisaTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().isEmpty()) {
                btnClear.setVisibility(View.VISIBLE);

                if (count > before)
                    setHandlerPlaces();
            } else {
                btnClear.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Receives the startup reverse geocode of the GPS position. It is applied only if no listed
     * place was chosen and pin mode is off, because in pin mode the camera listeners own the
     * field.
     */
    private GeocodeRequest.GeocodeCallback gpsAddressCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> objCallback) {
            if (activity != null) {
                if (!flagUpdOrigem) {
                    if (!switchMapa.isChecked())
                        changeLocation(objGeocode);
                }
            }
        }

        @Override
        public void notFound(Map<String, Object> objCallback) {
        }

        @Override
        public void onError(Exception e, Map<String, Object> objCallback) {
        }
    };

    /**
     * Receives the geocode of a listed place; every outcome closes the progress dialog opened by
     * the list click.
     */
    private GeocodeRequest.GeocodeCallback gpsLocationCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> objCallback) {
            if (activity != null) {
                dismissProgressDialog();

                gpsLocationCallbackGeocode(objGeocode);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> objCallback) {
            if (activity != null) {
                dismissProgressDialog();
            }
        }

        @Override
        public void notFound(Map<String, Object> objCallback) {
            if (activity != null) {
                dismissProgressDialog();
            }
        }
    };

    /**
     * Pin-mode result: sets the selection and the field text without moving the camera or marker.
     * On failure only the "searching" hint is removed, so objGeocode stays null.
     */
    private GeocodeRequest.GeocodeCallback fromMapGpsGeocodeCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> objCallback) {
            if (activity != null) {
                EnderecoActivity.this.objGeocode = objGeocode;
                editPesquisaReadonly.setHint(null);
                editPesquisaReadonly.setText(EnderecoActivity.this.objGeocode.getAddressDescription());
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> objCallback) {
            editPesquisaReadonly.setHint(null);
        }

        @Override
        public void notFound(Map<String, Object> objCallback) {
            editPesquisaReadonly.setHint(null);
        }
    };

    /**
     * A null or empty list and a request error both show the not-found message with retry hidden.
     */
    private PlacesRequest.PlacesCallback placesCallback = new PlacesRequest.PlacesCallback() {

        @Override
        public void onSuccess(List<Places> lstPlaces, Map<String, Object> objCallback) {
            if (activity != null) {
                if (lstPlaces == null || lstPlaces.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setSubtitle(R.string.msg_endereco_nao_encontrado);
                    errorView.setRetryVisible(false);
                } else {
                    recyclerView.setAdapter(new EnderecoAdapter(activity, lstPlaces, listClickListener, null));
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> objCallback) {
            if (activity != null) {
                recyclerView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setSubtitle(R.string.msg_endereco_nao_encontrado);
                errorView.setRetryVisible(false);
            }
        }
    };

    /**
     * Details result for a place with mapsApiId 1; on error a toast is shown and the selection
     * stays as it was.
     */
    private PlacesRequest.PlacesDetailsCallback placesDetailCallback = new PlacesRequest.PlacesDetailsCallback() {

        @Override
        public void onSuccess(Places objPlaces, Map<String, Object> objCallback) {
            if (activity != null) {
                dismissProgressDialog();

                gpsLocationCallbackGeocode(objPlaces.getGeocode());
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> objCallback) {
            if (activity != null) {
                dismissProgressDialog();
                Toast.makeText(activity, R.string.msg_destino_places_detail_google_erro_default, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * mService gives runnableGps and listarEndereco the device location once the binder arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endereco);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this);

        String textHeader = getIntent().getStringExtra(EXTRA_MSG);
        mFlagGeocodeLocal = getIntent().getBooleanExtra(EXTRA_GEOCODE_LOCAL, true);
        // TS_PLACES is in seconds; the int cast truncates, so 0.0004 s becomes 0 ms and searches
        // run without delay.
        mMilisecondsPlaces = (int) (sharedPreferences.getFloat("TS_PLACES", AppConfig.Defaults.TS_PLACES) * 1000);

        placesRequest = new PlacesRequest(activity, TAG);
        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", AppConfig.Defaults.GEOCODE_MAPA_NATIVO);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // onMapReady runs later, so every path that touches mMap checks it or runs from that
        // callback.
        mapFragment.getMapAsync(this);

        errorView = findViewById(R.id.endereco_error_view);
        textHeaderMsg = findViewById(R.id.endereco_text_header_msg);
        layoutMapa = findViewById(R.id.endereco_layout_mapa);
        layoutPesquisa = findViewById(R.id.endereco_layout_pesquisa);
        editPesquisaReadonly = findViewById(R.id.endereco_edit_pesquisa_readonly);
        editPesquisa = findViewById(R.id.endereco_edit_pesquisa);
        recyclerView = findViewById(R.id.endereco_recyclerView);
        btnOk = findViewById(R.id.endereco_btn);
        btnClear = findViewById(R.id.endereco_btn_clear);
        switchMapa = findViewById(R.id.maps_switch_mapa);
        imgPin = findViewById(R.id.maps_img_pin);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        editPesquisaReadonly.setOnClickListener(editEnderecoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);
        btnClear.setOnClickListener(btnClearClickListener);
        editPesquisa.addTextChangedListener(pesquisaTextWatcher);
        switchMapa.setOnCheckedChangeListener(switchMapaCheckedChangeListener);

        textHeaderMsg.setText(TextUtils.isEmpty(textHeader) ? getString(R.string.msg_endereco_local_selecione) : textHeader);
        // The pin starts visible only if the switch is checked in the layout.
        imgPin.setVisibility(switchMapa.isChecked() ? View.VISIBLE : View.GONE);
        editPesquisaReadonly.setHint(mFlagGeocodeLocal ? R.string.maps_procurando : R.string.endereco_buscar_hint);
        editPesquisaReadonly.setText(null);

        // A selection restored here is drawn later by restaurarMapa, and its presence skips the
        // GPS wait loop.
        if (savedInstanceState != null)
            objGeocode = (Geocode) savedInstanceState.getSerializable(Geocode.EXTRA_KEY);

        if (objGeocode == null) {
            mHandler = new Handler();
            mHandler.post(runnableGps);
        }
    }

    /**
     * Resets the search panel; the clear button is hidden because the text is now empty.
     */
    private void abrirPesquisa() {
        layoutMapa.setVisibility(View.GONE);
        layoutPesquisa.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        editPesquisa.setText(null);
        editPesquisa.requestFocus();
        btnClear.setVisibility(View.GONE);

        KeyboardUtils.showKeyboard(activity);
    }

    private void abrirMapa() {
        layoutMapa.setVisibility(View.VISIBLE);
        layoutPesquisa.setVisibility(View.GONE);
    }

    private void listarEndereco() {
        String query = editPesquisa.getText().toString();

        if (!TextUtils.isEmpty(query))
            listarEndereco(query);
    }

    /**
     * Any earlier request is cancelled so that slower, older results cannot replace newer ones.
     * The search is biased by the current GPS point when one exists, and otherwise gets null.
     */
    private void listarEndereco(String query) {
        placesRequest.cancel();
        LatLng latLng = null;

        if (mService != null && mService.getLocation() != null) {
            Location loc = mService.getLocation();
            latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        }

        errorView.setVisibility(View.GONE);
        placesRequest.getPlaces(latLng, query, placesCallback, null, true);
    }

    private boolean validar() {
        boolean result = true;

        if (objGeocode == null) {
            result = false;
            Toast.makeText(activity, R.string.msg_endereco_endereco_invalido, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Needs mMap and objGeocode non-null; it reuses the existing marker instead of stacking new
     * ones.
     */
    private void changeMarker() {
        if (marker == null) {
            marker = mMap.addMarker(new MarkerOptions()
                    .position(objGeocode.getLatLng())
                    .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_place_black_24dp)));
        } else {
            marker.setPosition(objGeocode.getLatLng());
        }
    }

    /**
     * Pin-mode reverse geocode of a map point; the result goes to fromMapGpsGeocodeCallback.
     */
    private void getAddressFromLocationMap(LatLng location) {
        GeocodeRequest.getGeocode(activity, TAG, location.latitude, location.longitude, fromMapGpsGeocodeCallback, null, true, mGeocodeMapaNativo);
    }

    private void adicionarListenerMapa() {
        // The camera listeners are attached 1500 ms after the map is ready (onMapReady), so mMap is
        // set by then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mMap.setOnCameraIdleListener(cameraIdleListener);
                mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
            }
        }, 1500);
    }

    /**
     * Detaches both camera listeners, which stops pin-mode geocoding.
     */
    private void removerListenerMapa() {
        mMap.setOnCameraIdleListener(null);
        mMap.setOnCameraMoveStartedListener(null);
    }

    /**
     * Startup reverse geocode of the GPS point; the result goes to gpsAddressCallback, which
     * applies its own guards.
     */
    private void getGeocodeFromLocation(LatLng location) {
        GeocodeRequest.getGeocode(activity, TAG, location.latitude, location.longitude, gpsAddressCallback, null, true, mGeocodeMapaNativo);
    }

    /**
     * Makes the given Geocode the selection and shows its description; when the map exists it also
     * places the marker and jumps to zoom 14.
     */
    private void changeLocation(Geocode objGeocode) {
        this.objGeocode = objGeocode;
        editPesquisaReadonly.setHint(null);
        editPesquisaReadonly.setText(this.objGeocode.getAddressDescription());

        if (mMap != null) {
            changeMarker();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.objGeocode.getLatLng(), 14));
        }
    }

    /**
     * runnableGps calls this only after checking that the service location is non-null.
     */
    private void moveCameraOfRunnable() {
        Location loc = mService.getLocation();
        LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 14));
    }

    /**
     * Each keystroke removes the pending search and posts it again, restarting the delay: with 500
     * ms and three keys 200 ms apart, one search runs 500 ms after the last key.
     */
    private void setHandlerPlaces() {
        if (mMilisecondsPlaces > 0) {
            if (mHandler == null)
                mHandler = new Handler();

            mHandler.removeCallbacks(runnablePlaces);
            mHandler.postDelayed(runnablePlaces, mMilisecondsPlaces);
        } else {
            listarEndereco();
        }
    }

    private void incrementarPlacesDevBase(long placesDevBaseID) {
        // The id travels in the query string, and the POST body map is empty.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Incrementa?placesDevBaseID=" + placesDevBaseID;
        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, TAG, "PLACES_DEVBASE_INCREMENTA");
    }

    /**
     * Uploads the selection only when it did not come from the dev base (id 0) and its mapsApiId
     * is not 4. The list holds at most that one item and is sent as JSON through Gson.
     */
    private void inserirPlacesDevBase() {
        List<PlacesDevBase> lstPlacesDevBase = new ArrayList<>();

        if (objGeocode.getPlacesDevBaseID() == 0 && objGeocode.getMapsApiId() != 4)
            lstPlacesDevBase.add(PlacesDevBase.fromGeocode(objGeocode));

        if (lstPlacesDevBase.size() > 0) {
            String url = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";
            Map<String, String> params = new HashMap<>();
            params.put("lstPlacesDevBase", new Gson().toJson(lstPlacesDevBase));

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, TAG, "PLACES_DEVBASE_INSERE");
        }
    }

    /**
     * Returns the selection under Geocode.EXTRA_KEY with RESULT_OK; being protected, it can be
     * overridden to change what happens after OK.
     */
    protected void btnOkNextStep() {
        Intent it = new Intent();
        it.putExtra(Geocode.EXTRA_KEY, objGeocode);
        setResult(RESULT_OK, it);

        finish();
    }

    /**
     * Redraws a restored selection once the map is ready, moving the camera to it. It then matches
     * the pin and marker to the switch; in pin mode mMap.clear removes the marker that
     * changeLocation just placed.
     */
    private void restaurarMapa() {
        if (objGeocode != null)
            changeLocation(objGeocode);

        if (switchMapa.isChecked()) {
            imgPin.setVisibility(View.VISIBLE);
            mMap.clear();
            marker = null;
        } else {
            imgPin.setVisibility(View.GONE);

            if (objGeocode != null)
                changeMarker();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stores the bind result so onStop unbinds only what was bound.
        mBound = bindService(new Intent(activity, GpsServiceBind.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindService is only called while bound (from bindService on, even before the
        // connection comes), because unbinding a connection that is not bound throws.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending GPS polls and searches are removed so that neither runs after the activity is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePlaces);
            mHandler = null;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels any running places search.
        if (placesRequest != null)
            placesRequest.cancel();
    }

    @Override
    public void onBackPressed() {
        // From the search panel, back returns to the map only when a selection exists; otherwise
        // it leaves the activity.
        if (layoutPesquisa.getVisibility() == View.VISIBLE && objGeocode != null)
            abrirMapa();
        else
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selection, which onCreate restores and uses to skip the GPS wait loop.
        outState.putSerializable(Geocode.EXTRA_KEY, objGeocode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        adicionarListenerMapa();

        if (!PermissionUtil.checkLocationPermission(activity))
            return;

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        restaurarMapa();
    }

    /**
     * Applies a place picked from the list: it clears the list, sets flagUpdOrigem to block the
     * startup GPS result, moves the map to the place and shows the map panel.
     */
    private void gpsLocationCallbackGeocode(Geocode objGeocode) {
        recyclerView.setAdapter(null);
        flagUpdOrigem = true;

        changeLocation(objGeocode);
        abrirMapa();
    }
}
