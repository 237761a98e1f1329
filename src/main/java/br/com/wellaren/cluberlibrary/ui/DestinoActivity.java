/*
 * Screen where the user picks a trip origin and up to four destinations, either by typing into
 * five address fields backed by a delayed place search and a server address history, or by
 * dragging a map whose resting centre is reverse-geocoded. Each field keeps its own Places and
 * Geocode objects, and mCampoEndereco records which field the list, the map and the async
 * callbacks currently write to. In new-trip mode the Pronto button geocodes the chosen entries in
 * one list request and returns origin, destinations, schedule date and third-party passenger to
 * the caller. In edit mode, entered when a SolicitacaoCliente extra is present, it asks for
 * confirmation, builds destination and delete lists and posts them to the server before returning
 * the updated request. A bound GPS service and a polling Runnable centre the map once both a
 * location and the map are available.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseLongArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EnderecoAdapter;
import br.com.wellaren.cluberlibrary.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.ClienteTerceiro;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoTrajeto;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.location.Places;
import br.com.wellaren.cluberlibrary.location.PlacesDevBase;
import br.com.wellaren.cluberlibrary.location.PlacesRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ===============================================================================================
// Definição da classe
// ===============================================================================================
public class DestinoActivity extends BaseActivity
            implements OnMapReadyCallback {

    // =============================================================================================
    // 1. Constantes
    // =============================================================================================
    private static final String TAG = "DestinoActivity";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * scheduling screen's answer from the passenger screen's answer.
     */
    private static final int REQUEST_DATA_AGENDAMENTO        = 1001;
    private static final int REQUEST_CLIENTE_TERCEIRO        = 1002;

    /**
     * Values stored in mCampoEndereco naming which of the five edit fields (origin, destinations 1
     * to 4) receives the next list pick, map address or text-change search.
     */
    private static final int  ENDERECO_ORIGEM                = 1;
    private static final int  ENDERECO_DESTINO1              = 2;
    private static final int  ENDERECO_DESTINO2              = 3;
    private static final int  ENDERECO_DESTINO3              = 4;
    private static final int  ENDERECO_DESTINO4              = 5;
    private static final int  ENDERECO_DESTINO               = 11;
    /**
     * Total reverse-geocode attempts for the initial origin: mTentativa starts at 1 and the error
     * handler retries while the incremented count is at most 2, so the first failure retries once
     * and a second failure shows a toast and clears the field.
     */
    private static final int  TENTATIVAS_QTDE                = 2;

    /**
     * Key put in the params map of the history request and read back in its callback, so an answer
     * can be matched to the field that asked for it.
     */
    private static final String PARAM_CAMPO_ENDERECO = "PARAM_CAMPO_ENDERECO";
    private static final String PARAM_INDEX = "PARAM_INDEX";
    
    /**
     * Intent extras: the caller may pass starting coordinates (both keys are required, or neither
     * is used) to reverse-geocode the origin; EXTRA_DESTINOS carries the resolved destination
     * Geocode list back in the result.
     */
    public static final String EXTRA_LATITUDE            = "EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE           = "EXTRA_LONGITUDE";
    public static final String EXTRA_DESTINOS            = "EXTRA_DESTINOS";

    // =============================================================================================
    // 2. Atributos
    // =============================================================================================
    private Activity activity;
    private ViewGroup layoutMapa, layoutPesquisa;
    private ViewGroup viewAbrirMapa, viewSemDestino, layoutSelecinarPassageiro;
    private ImageView imgDelDestino2, imgDelDestino3, imgDelDestino4, imgPin;
    private Button btnPronto, btnAdicionar, btnMapa;
    private EditText editOrigem, editDestino1, editDestino2, editDestino3, editDestino4;
    private Handler mHandler;
    /**
     * Set when the GPS service connects; runnableGps keeps polling until it is non-null and has a
     * location.
     */
    private GpsServiceBind mService;
    /**
     * objGeocode holds the address resolved for the map's current centre and is null while the map
     * is being dragged; the per-field Geocode objects hold a field's resolved coordinates and are
     * nulled when a list pick replaces them.
     */
    private Geocode objGeocode, objGeocodeOrigem, objGeocodeDestino1, objGeocodeDestino2, objGeocodeDestino3, objGeocodeDestino4;
    /**
     * Per-field list selections; a non-null value is what showBtnOk checks to treat a field as
     * filled, and it is what gets geocoded at confirmation when no Geocode is set for that field.
     */
    private Places objPlacesOrigem, objPlacesDestino1, objPlacesDestino2, objPlacesDestino3, objPlacesDestino4;
    private ClienteTerceiro objClienteTerceiro;
    private SolicitacaoCliente objSolicitacaoCliente;
    private SolicitacaoTrajeto objSolicitacaoTrajeto;
    /**
     * Starting coordinates from the intent, used for the origin reverse geocode and its retry and
     * passed to every place search; stays null when the extras are missing.
     */
    private LatLng objLatLng;
    private TextView textOrigemEndereco, textDataHoraAgendamento;
    private RecyclerView recyclerView;
    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;
    private ConstraintLayout layoutEnderecos;
    private TextView textPassageiro, textViagemParaMim, textSelecionarOutro;
    private View viewDestino2, viewDestino3, viewDestino4;
    /**
     * mCampoEndereco is one of the ENDERECO_* values and is changed by focus, typing and nothing
     * else; mTentativa counts origin reverse-geocode attempts.
     */
    private int mCampoEndereco, mTentativa=1;
    private boolean mBound = false;
    /**
     * Seconds between GPS polls by runnableGps; 1 means a poll every 1000 ms.
     */
    private int mSecondsRefresh = 1;
    /**
     * Debounce delay in milliseconds before a typed query is searched, loaded in onCreate; zero or
     * less makes the search run at once.
     */
    private int mMilisecondsPlaces = 1;
    private boolean mGeocodeMapaNativo = false;
    private PlacesRequest placesRequest;
    /**
     * flagUpdOrigem turns true once the user changes the origin (typing, list pick or map), which
     * stops late GPS answers from overwriting it and puts the origin first in the geocode list.
     * Each flagTextChangedDestinoN turns true when field N is typed into or added; in edit mode a
     * false flag marks an untouched field that keeps its server address.
     */
    private boolean flagUpdOrigem = false, flagTextChangedDestino1, flagTextChangedDestino2, flagTextChangedDestino3, flagTextChangedDestino4;
    private Date dateDataHoraAgendamento;
    /**
     * Built in confirmarAlteracao: maps a destination sequence (1 to 4) to its existing
     * destination id, in the same ascending order that geocode searches are appended, so the
     * results can be paired back by index.
     */
    private SparseLongArray sparseSeqId;

    // =============================================================================================
    // 3. Interfaces, listeners
    // =============================================================================================
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, int position, Places item) {
            // A place without coordinates and with maps API id 1 first needs a details request,
            // shown behind a progress dialog, and placesDetailCallback fills the field later;
            // otherwise the field is filled now, and an entry with a positive PlacesDevBase id has
            // its server counter incremented.
            if (item.getGeocode() == null && item.getMapsApiId() == 1) {
                showProgressDialog(activity, "", getString(R.string.msg_destino_places_detail_google_processando), true);
                placesRequest.getPlacesDetailsGoogleDevBase(item, placesDetailCallback, null);
            } else {
                setCamposPlaces(item);
                if (item.getGeocode() != null && item.getGeocode().getPlacesDevBaseID() > 0)
                    incrementarPlacesDevBase(item.getGeocode().getPlacesDevBaseID());
            }
            KeyboardUtils.hideKeyboard(activity);
        }
    };

    private View.OnClickListener btnProntoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In edit mode the button only opens a confirmation dialog; the change is built in
            // confirmarAlteracao after the user accepts.
            if (objSolicitacaoCliente != null) {
                confirmarAlteracaoDialog();
                return;
            }

            if (validar()) {
                // The search list order is what gpsLocationListCallback relies on: origin first
                // only when flagUpdOrigem is true, then each visible destination in row order.
                // Example: origin from GPS and destinations 1 and 2 visible give a two-item list,
                // both returned as destinations, while the GPS origin geocode is reused.
                List<GeocodeSearch> listSearch = new ArrayList<>();
                if (flagUpdOrigem) {
                    if (objGeocodeOrigem != null) {
                        listSearch.add(GeocodeSearch.withGeocode(objGeocodeOrigem));
                    } else {
                        // validar has already required objGeocodeOrigem or objPlacesOrigem to be
                        // set when flagUpdOrigem is true, so one of the two is sent.
                        listSearch.add(GeocodeSearch.withPlaces(objPlacesOrigem));
                    }
                }
                if (editDestino1.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino1 != null) {
                        listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino1));
                    } else {
                        // Pronto is only made visible in this mode by showBtnOk once every visible
                        // destination has a Places object, so this branch has one to send.
                        listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino1));
                    }
                }
                if (editDestino2.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino2 != null) {
                        listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino2));
                    } else {
                        listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino2));
                    }
                }
                if (editDestino3.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino3 != null) {
                        listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino3));
                    } else {
                        listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino3));
                    }
                }
                if (editDestino4.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino4 != null) {
                        listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino4));
                    } else {
                        listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino4));
                    }
                }
                getGeocodeFromSearch(listSearch);
            }
        }
    };

    private View.OnClickListener imgDelDestino2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removing destination 2 is only offered while it is the last row, since adding row 3
            // hides this icon; the row's state is reset and the button and list are re-evaluated.
            objGeocodeDestino2 = null;
            objPlacesDestino2 = null;
            editDestino2SetText(null);
            editDestino2.setVisibility(View.GONE);
            viewDestino2.setVisibility(View.GONE);
            imgDelDestino2.setVisibility(View.GONE);
            flagTextChangedDestino2 = false;
            limparLista();
            showBtnOk();
        }
    };

    private View.OnClickListener imgDelDestino3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            objGeocodeDestino3 = null;
            objPlacesDestino3 = null;
            editDestino3SetText(null);
            editDestino3.setVisibility(View.GONE);
            viewDestino3.setVisibility(View.GONE);
            imgDelDestino3.setVisibility(View.GONE);
            flagTextChangedDestino3 = false;
            // Row 2 becomes the last row again, so its delete icon is brought back, subject to the
            // arrival rule in imgDelDestino2Show.
            imgDelDestino2Show();
            limparLista();
            showBtnOk();
        }
    };

    private View.OnClickListener imgDelDestino4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            objGeocodeDestino4 = null;
            objPlacesDestino4 = null;
            editDestino4SetText(null);
            editDestino4.setVisibility(View.GONE);
            viewDestino4.setVisibility(View.GONE);
            imgDelDestino4.setVisibility(View.GONE);
            flagTextChangedDestino4 = false;
            imgDelDestino3Show();
            // With row 4 gone there is room for a fourth destination again, so Adicionar is
            // re-enabled.
            btnAdicionar.setEnabled(true);
            limparLista();
            showBtnOk();
        }
    };

    private View.OnClickListener btnAdicionarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reveals the first hidden row in the order 2, 3, 4; only the newest row keeps a
            // delete icon and showing row 4 disables the button. Pronto stays hidden until a pick
            // for the new row calls showBtnOk.
            btnPronto.setVisibility(View.GONE);
            limparLista();
            if (editDestino2.getVisibility() != View.VISIBLE) {
                // Marking the new row as changed makes the edit-mode check in showBtnOk require a
                // pick for it before Pronto appears.
                flagTextChangedDestino2 = true;
                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();
                editDestino2.requestFocus();
            } else if (editDestino3.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino3 = true;
                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();
                editDestino3.requestFocus();
                imgDelDestino2.setVisibility(View.GONE);
            } else if (editDestino4.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino4 = true;
                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();
                editDestino4.requestFocus();
                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);
            }
        }
    };

    private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            int id = view.getId();

            // On focus the field is recorded, the open-map row and possibly the no-destination row
            // are shown and the history is loaded; on blur the field text is rewritten from its
            // chosen place, its geocode or, in edit mode if untouched, the server address, so
            // half-typed text is cleared. Example: typing a partial address in destination 2 and
            // leaving without a pick clears the field.
            if (hasFocus) {
                // o campo do destino foi FOCADO
                if (id == R.id.destino_text_origem)
                    mCampoEndereco = ENDERECO_ORIGEM;
                else if (id == R.id.destino_text_destino1)
                    mCampoEndereco = ENDERECO_DESTINO1;
                else if (id == R.id.destino_text_destino2)
                    mCampoEndereco = ENDERECO_DESTINO2;
                else if (id == R.id.destino_text_destino3)
                    mCampoEndereco = ENDERECO_DESTINO3;
                else if (id == R.id.destino_text_destino4)
                    mCampoEndereco = ENDERECO_DESTINO4;
                viewAbrirMapa.setVisibility(View.VISIBLE);
                showSemDestino();
                listarEnderecoHistorico();
            } else {
                // o campo do destino foi DESFOCADO
                List<Destino> listDestino = null;
                // Index 0 of this list corresponds to destination 1, index 1 to destination 2, and
                // so on; size checks guard rows the server does not have.
                if (objSolicitacaoCliente != null)
                    listDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
                if (id == R.id.destino_text_origem) {
                    editOrigemSetText(objPlacesOrigem != null ? objPlacesOrigem.getMainText() : objGeocodeOrigem != null ? objGeocodeOrigem.getAddressDescription() : null);
                } else if (id == R.id.destino_text_destino1) {
                    editDestino1SetText(objPlacesDestino1 != null ? objPlacesDestino1.getMainText() : objGeocodeDestino1 != null ? objGeocodeDestino1.getAddressDescription() : (!flagTextChangedDestino1 && listDestino != null && listDestino.size() > 0 ? listDestino.get(0).getDestinoEndereco() : null));
                } else if (id == R.id.destino_text_destino2) {
                    editDestino2SetText(objPlacesDestino2 != null ? objPlacesDestino2.getMainText() : objGeocodeDestino2 != null ? objGeocodeDestino2.getAddressDescription() : (!flagTextChangedDestino2 && listDestino != null && listDestino.size() > 1 ? listDestino.get(1).getDestinoEndereco() : null));
                } else if (id == R.id.destino_text_destino3) {
                    editDestino3SetText(objPlacesDestino3 != null ? objPlacesDestino3.getMainText() : objGeocodeDestino3 != null ? objGeocodeDestino3.getAddressDescription() : (!flagTextChangedDestino3 && listDestino != null && listDestino.size() > 2 ? listDestino.get(2).getDestinoEndereco() : null));
                } else if (id == R.id.destino_text_destino4) {
                    editDestino4SetText(objPlacesDestino4 != null ? objPlacesDestino4.getMainText() : objGeocodeDestino4 != null ? objGeocodeDestino4.getAddressDescription() : (!flagTextChangedDestino4 && listDestino != null && listDestino.size() > 3 ? listDestino.get(3).getDestinoEndereco() : null));
                }
                showBtnOk();
            }
        }
    };

    private View.OnClickListener btnMapaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // objGeocode is null while the map is dragged or after a failed reverse geocode, so
            // the user gets a toast instead of an empty address.
            if (objGeocode == null) {
                Toast.makeText(activity, R.string.msg_destino_mapa_nao_achou_endereco, Toast.LENGTH_LONG).show();
            } else {
                // preenche o edittext com o objGeocode
                if (mCampoEndereco == ENDERECO_ORIGEM) {
                    flagUpdOrigem = true;
                    editOrigemSetText(objGeocode.getAddressDescription());
                    // Both a Places wrapper and the Geocode are set, so showBtnOk accepts the
                    // field and confirmation sends the Geocode directly without another lookup.
                    objPlacesOrigem = new Places(objGeocode);
                    objGeocodeOrigem = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO1) {
                    editDestino1SetText(objGeocode.getAddressDescription());
                    objPlacesDestino1 = new Places(objGeocode);
                    objGeocodeDestino1 = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO2) {
                    editDestino2SetText(objGeocode.getAddressDescription());
                    objPlacesDestino2 = new Places(objGeocode);
                    objGeocodeDestino2 = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO3) {
                    editDestino3SetText(objGeocode.getAddressDescription());
                    objPlacesDestino3 = new Places(objGeocode);
                    objGeocodeDestino3 = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO4) {
                    editDestino4SetText(objGeocode.getAddressDescription());
                    objPlacesDestino4 = new Places(objGeocode);
                    objGeocodeDestino4 = objGeocode;
                }
                // Clears the list, refreshes the button and returns to the search layout, which
                // also detaches the camera listeners.
                limparLista();
                showBtnOk();
                abrirPesquisa();
            }
        }
    };

    private View.OnClickListener viewAbrirMapaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            abrirMapa();
        }
    };

    private View.OnClickListener viewSemDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sends a search list holding at most the changed origin and no destinations; this row
            // is only made visible by showSemDestino in new mode with destination 1 focused and
            // rows 2 to 4 hidden.
            if (validar()) {
                List<GeocodeSearch> listSearch = new ArrayList<>();
                if (flagUpdOrigem) {
                    if (objGeocodeOrigem != null) {
                        listSearch.add(GeocodeSearch.withGeocode(objGeocodeOrigem));
                    } else {
                        listSearch.add(GeocodeSearch.withPlaces(objPlacesOrigem));
                    }
                }
                getGeocodeFromSearch(listSearch);
            }
        }
    };

    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            // Runs each time the camera stops; this listener is attached only while the map layout
            // is open. The local objLatLng shadows the field, so the intent coordinates are left
            // untouched.
            LatLng objLatLng = mMap.getCameraPosition().target;
            GeocodeRequest.getGeocode(activity, TAG, objLatLng.latitude, objLatLng.longitude, fromMapGpsGeocodeCallback, null, true, mGeocodeMapaNativo);
        }
    };

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            // Only user drags clear the address (and the one resolved for the camera's last
            // position, so it is not confirmed for the new one); programmatic camera moves keep it.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                objGeocode = null;
                textOrigemEndereco.setHint(R.string.maps_procurando);
                textOrigemEndereco.setText(null);
            }
        }
    };

    private View.OnClickListener textDataAgendamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the current date, which may be null; the chosen date comes back through
            // onActivityResult.
            Intent intent = new Intent(activity, DataAgendamentoActivity.class);
            intent.putExtra("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
            startActivityForResult(intent, REQUEST_DATA_AGENDAMENTO);
        }
    };

    private View.OnClickListener textPassageiroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shows the panel offering a trip for the user or for another passenger.
            layoutSelecinarPassageiro.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener textViagemParaMimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Choosing the user as passenger drops any third-party selection and refreshes the
            // label.
            objClienteTerceiro = null;
            layoutSelecinarPassageiro.setVisibility(View.GONE);
            verificaPassageiroTerceiro();
        }
    };

    private View.OnClickListener textSelecionarOutroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the current third-party selection, which may be null; the result is read in
            // onActivityResult.
            Intent intent = new Intent(activity, ClienteTerceiroActivity.class);
            intent.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
            startActivityForResult(intent, REQUEST_CLIENTE_TERCEIRO);
        }
    };

    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mSolicitacaoReceiver: " + intent.getAction());

            // Registered only in edit mode; closes this screen when the request being edited is
            // reported closed. A missing id extra reads as 0.
            if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                long solicitacaoID = intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0);
                if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoID) {
                    finish();
                }
            }
        }
    };

    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            // Polls every mSecondsRefresh seconds until both the service location and the map
            // exist, then centres the map once and stops re-posting.
            if (mService != null && mService.getLocation() != null && mMap != null) {
                moveCameraOfRunnable();
                mHandler.removeCallbacks(runnableGps);
            } else {
                mHandler.postDelayed(this, mSecondsRefresh*1000);
            }
        }
    };

    private Runnable runnablePlaces = new Runnable() {
        @Override
        public void run() {
            // Posted with the debounce delay by setHandlerPlaces; searches whatever the active
            // field holds when it runs.
            listarEndereco();
        }
    };

    private VolleyCallbackParams enderecoHistoricoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            // Drops answers for a field that is no longer active. Example: focusing the origin (1)
            // and then destination 1 (2) before the origin history returns gives 1 != 2, so that
            // answer is ignored.
            if ((int)params.get(PARAM_CAMPO_ENDERECO) == mCampoEndereco) {
                JSONArray arrJsonArray = response.getJSONArray("PlacesDevBase");
                Type listType = new TypeToken<ArrayList<PlacesDevBase>>(){}.getType();
                List<PlacesDevBase> listPlacesDevBase = new Gson().fromJson(arrJsonArray.toString(), listType);
                if (activity == null || listPlacesDevBase == null)
                    return;
                // Each history entry becomes a Places object, so a tap goes through the same
                // listClickListener as search results.
                List<Places> listPlaces = new ArrayList<>(listPlacesDevBase.size());
                for (PlacesDevBase objPlacesDevBase : listPlacesDevBase) {
                    listPlaces.add(objPlacesDevBase.createPlaces());
                }
                recyclerView.setAdapter(new EnderecoHistoricoAdapter(activity, listPlaces, listClickListener, null));
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "enderecoHistoricoVolleyCallback: onError: " + error);
        }
    };

    private VolleyCallback alterarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // The server's updated request replaces the local one and is returned to the caller as
            // the result.
            dismissProgressDialog();
            objSolicitacaoCliente = SolicitacaoCliente.decodeJson(response.getString("SolicitacaoCliente"));
            setResult(RESULT_OK, new Intent().putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente));
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "alterarSolicitacaoVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorToast(activity, error, getString(R.string.msg_solicitacao_alterar_erro_default));
        }
    };

    /**
     * Callback for fire-and-forget requests whose answer is not used.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
        }

        @Override
        public void onError(ErrorMessage error) {
        }
    };

    private TextWatcher origemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Searches only when characters were added or the field became empty. Example: typing
            // a letter gives before 0 and count 1, so a search runs; deleting one of two letters
            // gives before 1 and count 0 with text left, so nothing runs; clearing the field loads
            // the history. Programmatic text goes through editOrigemSetText, which detaches this
            // watcher.
            if (count > before || (count == 0 && TextUtils.isEmpty(s))) {
                // Any typing marks the origin as user-chosen, so a late GPS answer no longer
                // overwrites it.
                flagUpdOrigem = true;
                mCampoEndereco = ENDERECO_ORIGEM;
                listarTextChanged(editOrigem.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher destino1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > before || (count == 0 && TextUtils.isEmpty(s))) {
                mCampoEndereco = ENDERECO_DESTINO1;
                // Marks destination 1 as touched, which in edit mode means it must be re-picked
                // before Pronto appears and its server address is no longer restored on blur.
                flagTextChangedDestino1 = true;
                listarTextChanged(editDestino1.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher destino2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > before || (count == 0 && TextUtils.isEmpty(s))) {
                mCampoEndereco = ENDERECO_DESTINO2;
                flagTextChangedDestino2 = true;
                listarTextChanged(editDestino2.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher destino3TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > before || (count == 0 && TextUtils.isEmpty(s))) {
                mCampoEndereco = ENDERECO_DESTINO3;
                flagTextChangedDestino3 = true;
                listarTextChanged(editDestino3.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher destino4TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > before || (count == 0 && TextUtils.isEmpty(s))) {
                mCampoEndereco = ENDERECO_DESTINO4;
                flagTextChangedDestino4 = true;
                listarTextChanged(editDestino4.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private GeocodeRequest.GeocodeCallback gpsAddressCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> params) {
            // Fills the origin from the starting coordinates unless the user has already chosen an
            // origin; the Places wrapper lets showBtnOk and validar treat the origin as filled.
            if (activity == null || flagUpdOrigem)
                return;
            objGeocodeOrigem = objGeocode;
            objPlacesOrigem = new Places(objGeocodeOrigem);
            editOrigemSetText(objGeocodeOrigem.getAddressDescription());
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        private void processOnErrorOrNotFound() {
            // Retries the same coordinates until TENTATIVAS_QTDE attempts are spent. Example: the
            // first failure raises mTentativa to 2 and retries; a second failure raises it to 3
            // and shows the not-found toast.
            if (getApplicationContext() == null || flagUpdOrigem)
                return;
            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE) {
                getGeocodeFromLocation(objLatLng);
            } else {
                Toast.makeText(activity, R.string.msg_destino_origem_nao_encontrado, Toast.LENGTH_LONG).show();
                editOrigemSetText(null);
            }
        }
    };

    private GeocodeRequest.GeocodeListCallback gpsLocationListCallback = new GeocodeRequest.GeocodeListCallback() {
        @Override
        public void onSuccess(List<Geocode> list, Map<String, Object> params) {
            // Results come back in the order of the search list. New places are registered on the
            // server first, then in new mode the first item is taken as origin if the origin was
            // included and the rest go back as destinations; in edit mode the list is handed to
            // processarGeocodesAlteracao.
            if (activity == null)
                return;

            // cadastra os places devbase
            inserirPlacesDevBase(list);

            if (objSolicitacaoCliente == null) {
                // devolve a origem e os destinos para quem abriu a tela
                if (flagUpdOrigem)
                    objGeocodeOrigem = list.remove(0);
                // Example: results [origin, d1, d2] with flagUpdOrigem true give the origin extra
                // and EXTRA_DESTINOS [d1, d2]; with it false all items are destinations and the
                // GPS origin is sent. The list is copied into an ArrayList so it can be stored as
                // a Serializable extra.
                Intent intent = new Intent();
                intent.putExtra(Geocode.EXTRA_KEY, objGeocodeOrigem);
                intent.putExtra(EXTRA_DESTINOS, new ArrayList<>(list));
                if (dateDataHoraAgendamento != null)
                    intent.putExtra("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
                if (objClienteTerceiro != null)
                    intent.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // chama a alteraçao de trajeto
                processarGeocodesAlteracao(list, true);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        private void processOnErrorOrNotFound() {
            Toast.makeText(activity, R.string.msg_destino_geocode_lista_erro, Toast.LENGTH_LONG).show();
        }
    };

    private GeocodeRequest.GeocodeCallback fromMapGpsGeocodeCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> params) {
            // Stores the map-centre address for btnMapa and replaces the searching hint set at
            // drag start.
            if (activity == null)
                return;
            DestinoActivity.this.objGeocode = objGeocode;
            textOrigemEndereco.setText(DestinoActivity.this.objGeocode.getAddressDescription());
            textOrigemEndereco.setHint(null);
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            // On failure objGeocode stays as cleared at drag start, so confirming the map shows a
            // toast.
            Toast.makeText(activity, R.string.msg_maps_nao_achou_endereco, Toast.LENGTH_LONG).show();
            textOrigemEndereco.setHint(null);
        }

        @Override
        public void notFound(Map<String, Object> params) {
            Toast.makeText(activity, R.string.msg_maps_nao_achou_endereco, Toast.LENGTH_LONG).show();
            textOrigemEndereco.setHint(null);
        }
    };

    private PlacesRequest.PlacesCallback placesCallback = new PlacesRequest.PlacesCallback() {
        @Override
        public void onSuccess(List<Places> list, Map<String, Object> params) {
            if (activity == null)
                return;
            // Each successful search replaces the list; failures leave the previous list shown.
            recyclerView.setAdapter(new EnderecoAdapter(activity, list, listClickListener, null));
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {

        }
    };

    private PlacesRequest.PlacesDetailsCallback placesDetailCallback = new PlacesRequest.PlacesDetailsCallback() {
        @Override
        public void onSuccess(Places obj, Map<String, Object> params) {
            if (activity == null)
                return;
            // Closes the progress dialog opened by the row tap and fills the active field with the
            // detailed place.
            dismissProgressDialog();
            setCamposPlaces(obj);
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            if (activity == null)
                return;
            dismissProgressDialog();
            Toast.makeText(activity, R.string.msg_destino_places_detail_google_erro_default, Toast.LENGTH_LONG).show();
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the service for runnableGps; mBound tracks whether onStop must unbind.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    // =============================================================================================
    // 5. onCreate, onStart, onStop, onResume, onPause, onDestroy, onActivityResult
    // =============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destino);

        // activity is checked by async callbacks before touching views.
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this);
        // Resets the origin retry counter for this instance.
        mTentativa = 1;

        // Without both coordinates objLatLng stays null and the origin is left for the user to
        // type.
        if (getIntent().hasExtra(EXTRA_LATITUDE) && getIntent().hasExtra(EXTRA_LONGITUDE)) {
            double latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
            double longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
            objLatLng = new LatLng(latitude, longitude);
        }

        // Optional preselected destination 1 and, if present, the request to edit, which switches
        // the screen into edit mode.
        objPlacesDestino1 = (Places) getIntent().getSerializableExtra(Places.EXTRA_KEY);
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        // Schedule date and passenger from a saved state take precedence over the intent, so
        // choices made before recreation survive.
        if (savedInstanceState != null) {
            dateDataHoraAgendamento = (Date) savedInstanceState.getSerializable("EXTRA_DATA_AGENDAMENTO");
            objClienteTerceiro = (ClienteTerceiro) savedInstanceState.getSerializable(ClienteTerceiro.EXTRA_KEY);
        } else {
            dateDataHoraAgendamento = (Date) getIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
            objClienteTerceiro = (ClienteTerceiro) getIntent().getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
        }

        // The preference holds seconds as a float. Example: 0.5 gives 500 ms of debounce.
        mMilisecondsPlaces = (int) (sharedPreferences.getFloat("TS_PLACES", AppConfig.Defaults.TS_PLACES)*1000);
        placesRequest = new PlacesRequest(activity, TAG);

        // preparar o dragndrop do mapa
        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", AppConfig.Defaults.GEOCODE_MAPA_NATIVO);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);

        // Rows 2 to 4 and the Pronto button start hidden; rows are revealed by Adicionar or
        // carregarAlteracao and Pronto by showBtnOk.
        layoutMapa = findViewById(R.id.destino_layout_mapa);
        layoutPesquisa = findViewById(R.id.destino_layout_pesquisa);
        viewAbrirMapa = findViewById(R.id.destino_view_abrir_mapa);
        viewSemDestino = findViewById(R.id.destino_view_sem_destino);
        viewDestino2 = findViewById(R.id.destino_circulo_destino2);
        viewDestino3 = findViewById(R.id.destino_circulo_destino3);
        viewDestino4 = findViewById(R.id.destino_circulo_destino4);
        editOrigem = findViewById(R.id.destino_text_origem);
        editDestino1 = findViewById(R.id.destino_text_destino1);
        editDestino2 = findViewById(R.id.destino_text_destino2);
        editDestino3 = findViewById(R.id.destino_text_destino3);
        editDestino4 = findViewById(R.id.destino_text_destino4);
        imgDelDestino2 = findViewById(R.id.destino_img_excluir2);
        imgDelDestino3 = findViewById(R.id.destino_img_excluir3);
        imgDelDestino4 = findViewById(R.id.destino_img_excluir4);
        btnAdicionar = findViewById(R.id.destino_btn_adicionar);
        btnPronto = findViewById(R.id.destino_btn_pronto);
        recyclerView = findViewById(R.id.endereco_recyclerView);
        btnMapa = findViewById(R.id.destino_btn_mapa);
        imgPin = findViewById(R.id.maps_img_pin);
        textOrigemEndereco = findViewById(R.id.destino_text_mapa_endereco);
        textDataHoraAgendamento = findViewById(R.id.destino_text_data_agendamento);
        textPassageiro = findViewById(R.id.destino_text_passageiro);
        layoutSelecinarPassageiro = findViewById(R.id.destino_layout_selecionar_cliente_terceiro);
        textViagemParaMim = findViewById(R.id.destino_text_para_mim);
        textSelecionarOutro = findViewById(R.id.destino_text_selecionar_outro);
        layoutEnderecos = findViewById(R.id.destino_layout_enderecos);

        btnPronto.setVisibility(View.GONE);
        editDestino2.setVisibility(View.GONE);
        viewDestino2.setVisibility(View.GONE);
        imgDelDestino2.setVisibility(View.GONE);
        editDestino3.setVisibility(View.GONE);
        viewDestino3.setVisibility(View.GONE);
        imgDelDestino3.setVisibility(View.GONE);
        editDestino4.setVisibility(View.GONE);
        viewDestino4.setVisibility(View.GONE);
        imgDelDestino4.setVisibility(View.GONE);

        // The schedule row shows the include prompt when the preference asks for it at start,
        // shows the formatted date when one exists, and is hidden otherwise.
        if (dateDataHoraAgendamento == null) {
            if (sharedPreferences.getBoolean("AGENDAMENTO_TELA_INICIAL", false)) {
                textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento_incluir));
                textDataHoraAgendamento.setVisibility(View.VISIBLE);
            } else {
                textDataHoraAgendamento.setVisibility(View.GONE);
            }
        } else {
            textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dateDataHoraAgendamento, "dd/MM/yyyy HH:mm")));
            textDataHoraAgendamento.setVisibility(View.VISIBLE);
        }
        // The passenger row is shown when a passenger is already chosen or the preference asks for
        // it; otherwise it is hidden and the address block margins are zeroed.
        if (objClienteTerceiro != null || sharedPreferences.getBoolean("VIAGEM_TERCEIRO_TELA_INICIAL", false)) {
            textPassageiro.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutEnderecos.getLayoutParams();
        } else {
            esconderPassageiroTerceiro();
        }
        verificaPassageiroTerceiro();

        imgDelDestino2.setOnClickListener(imgDelDestino2ClickListener);
        imgDelDestino3.setOnClickListener(imgDelDestino3ClickListener);
        imgDelDestino4.setOnClickListener(imgDelDestino4ClickListener);
        btnAdicionar.setOnClickListener(btnAdicionarClickListener);
        btnPronto.setOnClickListener(btnProntoClickListener);
        btnMapa.setOnClickListener(btnMapaClickListener);
        viewAbrirMapa.setOnClickListener(viewAbrirMapaClickListener);
        viewSemDestino.setOnClickListener(viewSemDestinoClickListener);
        editOrigem.setOnFocusChangeListener(editFocusChangeListener);
        editDestino1.setOnFocusChangeListener(editFocusChangeListener);
        editDestino2.setOnFocusChangeListener(editFocusChangeListener);
        editDestino3.setOnFocusChangeListener(editFocusChangeListener);
        editDestino4.setOnFocusChangeListener(editFocusChangeListener);
        editOrigem.addTextChangedListener(origemTextWatcher);
        editDestino1.addTextChangedListener(destino1TextWatcher);
        editDestino2.addTextChangedListener(destino2TextWatcher);
        editDestino3.addTextChangedListener(destino3TextWatcher);
        editDestino4.addTextChangedListener(destino4TextWatcher);
        textDataHoraAgendamento.setOnClickListener(textDataAgendamentoClickListener);
        textPassageiro.setOnClickListener(textPassageiroClickListener);
        textViagemParaMim.setOnClickListener(textViagemParaMimClickListener);
        textSelecionarOutro.setOnClickListener(textSelecionarOutroClickListener);

        // Vertical list with dividers of 16 on both sides, shared by history and search results.
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(false);
        // com padding especial
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        // Starts GPS polling at once; runnableGps re-posts itself until it can centre the map.
        mHandler = new Handler();
        mHandler.post(runnableGps);
        recyclerView.setAdapter(null);

        // New mode: with coordinates the origin shows a searching text while it is
        // reverse-geocoded and focus moves to destination 1; without them the origin gets focus.
        // Edit mode: listen for the close broadcast and fill the rows from the request.
        if (objSolicitacaoCliente == null) {
            if (objLatLng == null) {
                editOrigem.requestFocus();
            } else {
                editOrigemSetText(getString(R.string.destino_text_origem_procurando));
                getGeocodeFromLocation(objLatLng);
                editDestino1.requestFocus();
            }

            // A preselected destination fills field 1 without starting a search; with no Geocode
            // set, confirmation geocodes it from the Places object.
            if (objPlacesDestino1 != null) {
                editDestino1SetText(objPlacesDestino1.getMainText());
                objGeocodeDestino1 = null;
            }
        } else {
            // prepara a tela para a alteraçao
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSolicitacaoReceiver, new IntentFilter("ACTION_SOLICITACAO_CLOSE"));
            carregarAlteracao();
        }
    }


    // =============================================================================================
    // 6. Métodos
    // =============================================================================================
    private void listarEndereco() {
        // Reads the text of the active field; an empty text starts no search.
        String enderecoLista = null;
        if (mCampoEndereco == ENDERECO_ORIGEM)
            enderecoLista = editOrigem.getText().toString();
        else if (mCampoEndereco == ENDERECO_DESTINO1)
            enderecoLista = editDestino1.getText().toString();
        else if (mCampoEndereco == ENDERECO_DESTINO2)
            enderecoLista = editDestino2.getText().toString();
        else if (mCampoEndereco == ENDERECO_DESTINO3)
            enderecoLista = editDestino3.getText().toString();
        else if (mCampoEndereco == ENDERECO_DESTINO4)
            enderecoLista = editDestino4.getText().toString();
        if (!TextUtils.isEmpty(enderecoLista))
            listarEndereco(enderecoLista);
    }

    private void verificaPassageiroTerceiro() {
        // Label reads as a trip for the user, or names the third-party passenger and makes the row
        // visible.
        if (objClienteTerceiro == null) {
            textPassageiro.setText(R.string.destino_viagem_para_mim);
        } else {
            textPassageiro.setText(getString(R.string.destino_viagem_para, objClienteTerceiro.getNome()));
            textPassageiro.setVisibility(View.VISIBLE);
        }
    }

    private void esconderPassageiroTerceiro() {
        // Hides the passenger row and removes the address block's top and side margins.
        textPassageiro.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutEnderecos.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        layoutEnderecos.setLayoutParams(layoutParams);
    }

    private void listarEndereco(String query) {
        // Cancels the pending history request and any earlier place search so a slow older answer
        // cannot replace newer results, then searches the query with objLatLng, which may be null.
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENDERECO_LISTAR");
        placesRequest.cancel();
        placesRequest.getPlaces(objLatLng, query, placesCallback, null, true);
    }

    private void listarEnderecoHistorico() {
        // Cancels pending requests and clears the list, then asks for the user's recent addresses;
        // the endpoint differs for the origin and for destinations.
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENDERECO_LISTAR");
        placesRequest.cancel();
        recyclerView.setAdapter(null);

        // The user id comes from preferences and defaults to 0 when not stored.
        long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices()+(mCampoEndereco == ENDERECO_ORIGEM ? "Solicitacao/EndHistoricoPlacesDevBase" : "Destino/EndHistoricoPlacesDevBase");
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("clienteID", String.valueOf(usuarioID));
        bodyParams.put("quantidade", String.valueOf(AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_LISTA));
        bodyParams.put("ambiente", "A");
        Map<String, Object> objParams = new HashMap<>();
        // The active field is sent along so the callback can discard an answer for a field that
        // lost focus.
        objParams.put(PARAM_CAMPO_ENDERECO, mCampoEndereco);
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, bodyParams, enderecoHistoricoVolleyCallback, objParams,
                TAG, "ENDERECO_LISTAR");
    }

    private void listarTextChanged(String query) {
        // Pronto stays hidden while the user types; a non-empty query starts a debounced search
        // and an empty one shows the history.
        btnPronto.setVisibility(View.GONE);
        if (!query.isEmpty()) {
            setHandlerPlaces();
        } else {
            listarEnderecoHistorico();
        }
    }

    private boolean validar() {
        // New mode needs an origin, either from GPS or chosen by the user. Example: no intent
        // coordinates and an untouched origin leave flagUpdOrigem false and objGeocodeOrigem null,
        // giving the empty-origin toast; a changed origin with neither object set gives the second
        // message. Edit mode skips the first check.
        String erro = null;
        if (objSolicitacaoCliente == null && !flagUpdOrigem && objGeocodeOrigem == null)
            erro = getString(R.string.msg_destino_origem_vazio);
        else if (flagUpdOrigem && objGeocodeOrigem == null && objPlacesOrigem == null)
            erro = getString(R.string.msg_destino_origem_vazio_informe);
 
        if (!TextUtils.isEmpty(erro)) {
            Toast.makeText(activity, erro, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void getGeocodeFromLocation(LatLng latLng) {
        // Reverse-geocodes a point into gpsAddressCallback; used for the starting coordinates and
        // their retry.
        GeocodeRequest.getGeocode(this, TAG, latLng.latitude, latLng.longitude, gpsAddressCallback, null,
                true, mGeocodeMapaNativo);
    }

    private void getGeocodeFromSearch(List<GeocodeSearch> listGeocodeSearch) {
        // Geocodes all entries in one request; results go to gpsLocationListCallback in list
        // order.
        GeocodeRequest.getGeocode(this, TAG, listGeocodeSearch, gpsLocationListCallback, null, true);
    }

    private void moveCameraOfRunnable() {
        // Centres on the service's last location at zoom 14.
        Location objLocation = mService.getLocation();
        LatLng objLatLng = new LatLng(objLocation.getLatitude(), objLocation.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(objLatLng, 14));
    }

    private void abrirMapa() {
        // Switches to the map layout and attaches the camera listeners, so address lookups only
        // happen while the map is shown.
        KeyboardUtils.hideKeyboard(activity);
        layoutMapa.setVisibility(View.VISIBLE);
        layoutPesquisa.setVisibility(View.GONE);
        mMap.setOnCameraIdleListener(cameraIdleListener);
        // para responder quando o mapa tiver sendo movimentado
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
    }

    private void abrirPesquisa() {
        // Back to the search layout: the map address text is cleared and the camera listeners
        // removed, so panning no longer triggers lookups.
        layoutPesquisa.setVisibility(View.VISIBLE);
        layoutMapa.setVisibility(View.GONE);
        textOrigemEndereco.setText(null);
        textOrigemEndereco.setHint(null);

        mMap.setOnCameraIdleListener(null);
        mMap.setOnCameraMoveStartedListener(null);
    }
    
    private void limparGeocode() {
        // Drops only the Geocode of the active field; its Places selection, if any, is kept.
        if (mCampoEndereco == ENDERECO_ORIGEM)
            objGeocodeOrigem = null;
        else if (mCampoEndereco == ENDERECO_DESTINO1)
            objGeocodeDestino1 = null;
        else if (mCampoEndereco == ENDERECO_DESTINO2)
            objGeocodeDestino2 = null;
        else if (mCampoEndereco == ENDERECO_DESTINO3)
            objGeocodeDestino3 = null;
        else if (mCampoEndereco == ENDERECO_DESTINO4)
            objGeocodeDestino4 = null;
    }

    private void showSemDestino() {
        // Both preferences default to the same constant. The no-destination row appears only in
        // new mode, with both preferences true, destination 1 active and rows 2 to 4 hidden.
        boolean permiteInformarDepois = sharedPreferences.getBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", AppConfig.Defaults.PERMITE_INFORMAR_DESTINO_DEPOIS);
        boolean permiteInformarDepoisRegiao = sharedPreferences.getBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS_REGIAO", AppConfig.Defaults.PERMITE_INFORMAR_DESTINO_DEPOIS);
        viewSemDestino.setVisibility(objSolicitacaoCliente == null && permiteInformarDepois && permiteInformarDepoisRegiao && mCampoEndereco == ENDERECO_DESTINO1 && editDestino2.getVisibility() == View.GONE && editDestino3.getVisibility() == View.GONE && editDestino4.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    private void setHandlerPlaces() {
        // agenda o metodo para ser executado depois do tempo
        if (mMilisecondsPlaces > 0) {
            // mHandler is nulled in onDestroy, so it is recreated here if a text change arrives
            // later.
            if (mHandler == null)
                mHandler = new Handler();
            // Removing the pending run before posting makes only the last keystroke count.
            // Example: with 500 ms and keys at 0, 200 and 400 ms, one search runs at 900 ms with
            // the text at that moment.
            mHandler.removeCallbacks(runnablePlaces);
            mHandler.postDelayed(runnablePlaces, mMilisecondsPlaces);
        } else {
            listarEndereco();
        }
    }

    private void setCamposPlaces(Places objPlaces) {
        // The chosen Places replaces the field's Geocode, so confirmation resolves coordinates
        // from the place; picking for the origin also marks it as user-chosen.
        if (mCampoEndereco == ENDERECO_ORIGEM) {
            flagUpdOrigem = true;
            editOrigemSetText(objPlaces.getMainText());
            objPlacesOrigem = objPlaces;
            objGeocodeOrigem = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            editDestino1SetText(objPlaces.getMainText());
            objPlacesDestino1 = objPlaces;
            objGeocodeDestino1 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            editDestino2SetText(objPlaces.getMainText());
            objPlacesDestino2 = objPlaces;
            objGeocodeDestino2 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            editDestino3SetText(objPlaces.getMainText());
            objPlacesDestino3 = objPlaces;
            objGeocodeDestino3 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            editDestino4SetText(objPlaces.getMainText());
            objPlacesDestino4 = objPlaces;
            objGeocodeDestino4 = null;
        }
        showBtnOk();
        limparLista();
    }

    private void incrementarPlacesDevBase(long placesDevBaseID) {
        // Increments the usage counter of a history entry; the id goes in the query string and the
        // body is empty.
        String url = AppConfig.Defaults.getServerUrlWebservices()+"PlacesDevBase/Incrementa?placesDevBaseID="+placesDevBaseID;
        Map<String, String> objParams = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, objParams, vazioVolleyCallback, TAG, "PLACES_DEVBASE_INCREMENTA");
    }

    private void inserirPlacesDevBase(List<Geocode> list) {
        // Collects results without a PlacesDevBase id and with a maps API id other than 4, and
        // posts them as one JSON list; when none qualify no request is made.
        List<PlacesDevBase> listPlacesDevBaseInsert = new ArrayList<>();
        for (Geocode objGeocode : list) {
            if (objGeocode.getPlacesDevBaseID() == 0 && objGeocode.getMapsApiId() != 4) {
                listPlacesDevBaseInsert.add(PlacesDevBase.fromGeocode(objGeocode));
            }
        }
        if (listPlacesDevBaseInsert.size() > 0) {
            String url = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";
            Map<String, String> bodyParams = new HashMap<>();
            bodyParams.put("lstPlacesDevBase", new Gson().toJson(listPlacesDevBaseInsert));
            VolleyController.getInstance(activity).makeRequest(
                    Request.Method.POST, url, bodyParams, vazioVolleyCallback,
                    TAG, "PLACES_DEVBASE_INSERE");
        }
    }

    private void showBtnOk() {
        // Only ever makes Pronto visible; hiding is done by typing and by Adicionar. New mode
        // needs a chosen origin when changed, a visible destination 1 with a Places object and a
        // Places object for each other visible row. Edit mode needs destination 1 visible and each
        // visible row either untouched or with a Places object.
        if (objSolicitacaoCliente == null) {
            // modo inserçao de trajeto (sem objeto preenchido)
            if (flagUpdOrigem && objPlacesOrigem == null) {
                // nao mostra o btnOk porque o objPlacesOrigem tem que ser preenchido
            } else if (editDestino1.getVisibility() != View.VISIBLE || objPlacesDestino1 == null) {
                // nao mostra o btnOk porque o objPlacesDestino1 tem que ser preenchido
            } else if (editDestino2.getVisibility() == View.VISIBLE && objPlacesDestino2 == null) {
                // nao mostra o btnOk porque o objPlacesDestino2 tem que ser preenchido
            } else if (editDestino3.getVisibility() == View.VISIBLE && objPlacesDestino3 == null) {
                // nao mostra o btnOk porque o objPlacesDestino3 tem que ser preenchido
            } else if (editDestino4.getVisibility() == View.VISIBLE && objPlacesDestino4 == null) {
                // nao mostra o btnOk porque o objPlacesDestino4 tem que ser preenchido
            } else {
                // mostra o btnOk porque está ok
                btnPronto.setVisibility(View.VISIBLE);
            }
        } else {
            // modo alteraçao de trajeto
            if (editDestino1.getVisibility() == View.VISIBLE
                    && (!flagTextChangedDestino1 || objPlacesDestino1 != null)
                    && (editDestino2.getVisibility() != View.VISIBLE || (editDestino2.getVisibility() == View.VISIBLE && (!flagTextChangedDestino2 || objPlacesDestino2 != null)))
                    && (editDestino3.getVisibility() != View.VISIBLE || (editDestino3.getVisibility() == View.VISIBLE && (!flagTextChangedDestino3 || objPlacesDestino3 != null)))
                    && (editDestino4.getVisibility() != View.VISIBLE || (editDestino4.getVisibility() == View.VISIBLE && (!flagTextChangedDestino4 || objPlacesDestino4 != null)))) {
                btnPronto.setVisibility(View.VISIBLE);
            }
        }
    }

    private void limparLista() {
        // Clears the result list and hides the open-map and no-destination rows.
        recyclerView.setAdapter(null);
        viewAbrirMapa.setVisibility(View.GONE);
        viewSemDestino.setVisibility(View.GONE);
    }

    private void editOrigemSetText(String valor) {
        // The watcher is detached around setText so programmatic text is not treated as typing,
        // which would set the changed flags, move mCampoEndereco and start a search.
        editOrigem.removeTextChangedListener(origemTextWatcher);
        editOrigem.setText(valor);
        editOrigem.addTextChangedListener(origemTextWatcher);
    }

    private void editDestino1SetText(String valor) {
        editDestino1.removeTextChangedListener(destino1TextWatcher);
        editDestino1.setText(valor);
        editDestino1.addTextChangedListener(destino1TextWatcher);
    }

    private void editDestino2SetText(String valor) {
        editDestino2.removeTextChangedListener(destino2TextWatcher);
        editDestino2.setText(valor);
        editDestino2.addTextChangedListener(destino2TextWatcher);
    }

    private void editDestino3SetText(String valor) {
        editDestino3.removeTextChangedListener(destino3TextWatcher);
        editDestino3.setText(valor);
        editDestino3.addTextChangedListener(destino3TextWatcher);
    }

    private void editDestino4SetText(String valor) {
        editDestino4.removeTextChangedListener(destino4TextWatcher);
        editDestino4.setText(valor);
        editDestino4.addTextChangedListener(destino4TextWatcher);
    }

    private void imgDelDestino2Show() {
        // quando ja taverem chegado no primeiro ou segundo destino, nao poderá excluir o segundo, porque a viagem ja está em andamento para ele
        imgDelDestino2.setVisibility(objSolicitacaoCliente == null || !(objSolicitacaoCliente.isDestinoChegou(2) || objSolicitacaoCliente.isDestinoChegou(1)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Deleting destination 3 is blocked once destination 2 or 3 has been reached. Example:
     * arriving at destination 2 hides this icon.
     */
    private void imgDelDestino3Show() {
        imgDelDestino3.setVisibility(objSolicitacaoCliente == null || !(objSolicitacaoCliente.isDestinoChegou(3) || objSolicitacaoCliente.isDestinoChegou(2)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rule for destination 4: hidden once destination 3 or 4 has been reached.
     */
    private void imgDelDestino4Show() {
        imgDelDestino4.setVisibility(objSolicitacaoCliente == null || !(objSolicitacaoCliente.isDestinoChegou(4) || objSolicitacaoCliente.isDestinoChegou(3)) ? View.VISIBLE : View.GONE);
    }


    private void carregarAlteracao() {
        // Edit setup: the origin is fixed, schedule and passenger rows are hidden and each server
        // destination fills a row, with reached ones disabled. Text is set through the helpers so
        // the changed flags stay false and untouched rows keep their server addresses. Entries
        // after the fourth are ignored.
        btnPronto.setText(R.string.destino_btn_alterar);
        objSolicitacaoTrajeto = new SolicitacaoTrajeto();
        textDataHoraAgendamento.setVisibility(View.GONE);
        esconderPassageiroTerceiro();
        editOrigem.setEnabled(false);
        editOrigemSetText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());

        List<Destino> lstDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
        for (int i=0 ; i<lstDestino.size() ; i++) {
            Destino destino = lstDestino.get(i);
            if (i==0) {
                editDestino1.setEnabled(!destino.isChegou());
                editDestino1SetText(destino.getDestinoEndereco());
            }
            else if (i==1) {
                editDestino2.setEnabled(!destino.isChegou());
                editDestino2SetText(destino.getDestinoEndereco());
                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();
            }
            else if (i==2) {
                editDestino3.setEnabled(!destino.isChegou());
                editDestino3SetText(destino.getDestinoEndereco());
                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();
                imgDelDestino2.setVisibility(View.GONE);
            }
            else if (i==3) {
                editDestino4.setEnabled(!destino.isChegou());
                editDestino4SetText(destino.getDestinoEndereco());
                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();
                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);
            }
        }
    }

    private void carregarAlteracao2() {
        editOrigemSetText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());

        List<Destino> lstDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
        for (int i=0 ; i<lstDestino.size() ; i++) {
            Destino destino = lstDestino.get(i);
            if (i==0) {
                editDestino1.setEnabled(!destino.isChegou());
                editDestino1SetText(destino.getDestinoEndereco());
            }
            else if (i==1) {
                editDestino2.setEnabled(!destino.isChegou());
                editDestino2SetText(destino.getDestinoEndereco());
                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();
            }
            else if (i==2) {
                editDestino3.setEnabled(!destino.isChegou());
                editDestino3SetText(destino.getDestinoEndereco());
                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();
                imgDelDestino2.setVisibility(View.GONE);
            }
            else if (i==3) {
                editDestino4.setEnabled(!destino.isChegou());
                editDestino4SetText(destino.getDestinoEndereco());
                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();
                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);
            }
        }
    }

    private void confirmarAlteracao() {
        // Builds the search list and sparseSeqId together in sequence order: re-picked rows are
        // geocoded and paired with their existing destination id, hidden rows 2 to 4 and cleared
        // visible rows queue a delete, and untouched rows are left out. Destination 1 is never
        // queued for deletion.
        if (validar()) {
            List<GeocodeSearch> listSearch = new ArrayList<>();
            // Both are rebuilt on each confirmation so an earlier attempt's entries and deletes
            // are not sent twice.
            sparseSeqId = new SparseLongArray();
            objSolicitacaoTrajeto = new SolicitacaoTrajeto();
            if (editDestino1.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino1 != null) {
                    listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino1));
                    sparseSeqId.put(1, objSolicitacaoCliente.getDestinoIDSemRetorno(1));
                } else if (objPlacesDestino1 != null) {
                    listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino1));
                    sparseSeqId.put(1, objSolicitacaoCliente.getDestinoIDSemRetorno(1));
                }
            }
            // Example: row 1 untouched, row 2 re-picked and row 3 hidden give the search list
            // [d2], sparseSeqId {2: id of destination 2} and deletes for destinations 3 and 4
            // where they have ids.
            if (editDestino2.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino2 != null) {
                    listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino2));
                    sparseSeqId.put(2, objSolicitacaoCliente.getDestinoIDSemRetorno(2));
                } else if (objPlacesDestino2 != null) {
                    listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino2));
                    sparseSeqId.put(2, objSolicitacaoCliente.getDestinoIDSemRetorno(2));
                } else if (flagTextChangedDestino2) {
                    // para deletar
                    addAlterarDestinoDelete(2);
                }
            } else {
                // para deletar
                addAlterarDestinoDelete(2);
            }
            if (editDestino3.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino3 != null) {
                    listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino3));
                    sparseSeqId.put(3, objSolicitacaoCliente.getDestinoIDSemRetorno(3));
                } else if (objPlacesDestino3 != null) {
                    listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino3));
                    sparseSeqId.put(3, objSolicitacaoCliente.getDestinoIDSemRetorno(3));
                } else if (flagTextChangedDestino3) {
                    // para deletar
                    addAlterarDestinoDelete(3);
                }
            } else {
                // para deletar
                addAlterarDestinoDelete(3);
            }
            if (editDestino4.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino4 != null) {
                    listSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino4));
                    sparseSeqId.put(4, objSolicitacaoCliente.getDestinoIDSemRetorno(4));
                } else if (objPlacesDestino4 != null) {
                    listSearch.add(GeocodeSearch.withPlaces(objPlacesDestino4));
                    sparseSeqId.put(4, objSolicitacaoCliente.getDestinoIDSemRetorno(4));
                } else if (flagTextChangedDestino4) {
                    // para deletar
                    addAlterarDestinoDelete(4);
                }
            } else {
                // para deletar
                addAlterarDestinoDelete(4);
            }
            // With nothing to geocode, the change is sent at once carrying only the deletes.
            if (listSearch.isEmpty())
                processarGeocodesAlteracao(null, false);
            else
                getGeocodeFromSearch(listSearch);
        }
    }

    private void confirmarAlteracaoDialog() {
        // Runs confirmarAlteracao only when the user confirms; cancelling just closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_dialog_alterar_trajeto)

                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmarAlteracao();
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    private void processarGeocodesAlteracao(List<Geocode> list, boolean showErro) {
        // An empty geocode answer is an error only when searches were sent; the no-search path
        // passes showErro false.
        if (showErro && (list == null || list.isEmpty())) {
            Toast.makeText(activity, R.string.msg_destino_geocode_lista_erro, Toast.LENGTH_LONG).show();
            return;
        }
        List<Destino> listDestino = new ArrayList<>();
        if (list != null && list.size() > 0) {
            // Pairs the i-th geocode with the i-th entry of sparseSeqId, whose keys are kept
            // sorted and were added in the same ascending order as the searches. Example: searches
            // for destinations 2 and 4 give results [g2, g4] paired with keys 2 and 4.
            for (int i=0 ; i<sparseSeqId.size() ; i++) {
                listDestino.add(Destino.fromGeocode(list.get(i), sparseSeqId.valueAt(i), sparseSeqId.keyAt(i)));
            }
        }
        objSolicitacaoTrajeto.setLstDestino(listDestino);
        alterarSolicitacao();
    }

    private void alterarSolicitacao() {
        // Posts destinations and deletes as JSON; the progress dialog is closed by
        // alterarSolicitacaoVolleyCallback.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_alterar_processando), true);
        String url = AppConfig.Defaults.getServerUrlWebservices()+"Solicitacao/AlterarTrajeto?solicitacaoID="+objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("lstDestino", new Gson().toJson(objSolicitacaoTrajeto.getLstDestino()));
        bodyParams.put("lstDelete", new Gson().toJson(objSolicitacaoTrajeto.getLstDelete()));
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST, url, bodyParams, alterarSolicitacaoVolleyCallback,
                TAG, "SOLICITACAO_ALTERAR");
    }

    private void addAlterarDestinoDelete(int seqId) {
        // Only a positive id is queued, so a slot without an existing destination queues nothing.
        long destinoID = objSolicitacaoCliente.getDestinoIDSemRetorno(seqId);
        if (destinoID > 0)
            objSolicitacaoTrajeto.addDelete(destinoID);
    }

    // =============================================================================================
    // 9. Overrides: (outros)
    // =============================================================================================
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // mBound records whether bindService accepted the binding, so onStop unbinds only in that
        // case.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only if the binding was made (even if the connection has not come yet), since
        // unbinding an unbound connection throws.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops both runnables so they cannot touch views after destruction; the handler is
        // recreated by setHandlerPlaces if needed.
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePlaces);
            mHandler = null;
        }
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSolicitacaoReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels in-flight history and change requests and any running place search.
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENDERECO_LISTAR", "SOLICITACAO_ALTERAR");
        if (placesRequest != null)
            placesRequest.cancel();
    }

    @Override
    public void onBackPressed() {
        // While the map is open, back returns to the search layout and drops the active field's
        // Geocode instead of leaving the screen.
        if (layoutMapa.getVisibility() == View.VISIBLE) {
            limparGeocode();
            abrirPesquisa();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The intent data is read only on RESULT_OK; the passenger panel is closed and its label
        // refreshed whatever the passenger screen returned.
        if (requestCode == REQUEST_DATA_AGENDAMENTO) {
            if (resultCode == RESULT_OK) {
                dateDataHoraAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
                textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dateDataHoraAgendamento, "dd/MM/yyyy HH:mm")));
            }
        } else if (requestCode == REQUEST_CLIENTE_TERCEIRO) {
            if (resultCode == RESULT_OK)
                objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
            layoutSelecinarPassageiro.setVisibility(View.GONE);
            verificaPassageiroTerceiro();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate restores them ahead of the intent values after recreation.
        outState.putSerializable("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
        outState.putSerializable(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
        super.onSaveInstanceState(outState);
    }

    // =============================================================================================
    // 11. Interfaces
    // =============================================================================================
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored even without location permission so runnableGps can still centre it;
        // the my-location layer is enabled only with permission, and its button is hidden.
        mMap = googleMap;
        if (!PermissionUtil.checkLocationPermission(activity))
            return;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }
}
