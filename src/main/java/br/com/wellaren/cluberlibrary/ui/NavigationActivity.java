/*
 * Runs the app's home: it wires the drawer, the header, five local broadcast receivers and the
 * ride panel in onCreate, and removes the receivers and pending requests in onPause_onDestroy. A
 * ride is built in stages held in fields. DestinoActivity's result fills origin, stops, date and
 * passenger; calcularValores prices them, and its callback fills one radio button per service and
 * clears any earlier payment. The detail, payment and request buttons all read the checked service
 * through getServicoSelecionado. onActivityResult dispatches every screen's RESULT_OK by request
 * code. A GPS service, bound between onStart and onStop, supplies the starting position that
 * abrirDestino passes on.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.ClienteTerceiro;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.service.AnuncioService;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's home: a navigation drawer whose header shows the user's name, photo, rating and balance
 * (preferences NOME, FOTO, NOTA_MEDIA and SALDO; one not stored yet shows nothing) and whose menu opens the app's top-level screens. A screen joins the menu with an
 * item in menu/activity_navigation_drawer and a case in getTela. ACTION_LOGOUT (account deleted,
 * logout push) goes back to the login screen with its EXTRA_MESSAGE; ACTION_ATUALIZAR_USUARIO
 * (profile or photo changed) reloads the header. ACTION_VERIFICAR_AVALIACAO (a finished ride's
 * screens left without rating) opens the rating of the client's latest finished ride when it has
 * none. The alerts item shows the unread count
 * (ALERTA_NOTIFICACAO_INDICADOR, refreshed at start and on ACTION_ALERTA_NOTIFICACAO_INDICADOR). In
 * an app with ads (AppConfig.Defaults.EXIBE_ANUNCIO) the home's ads open full screen once loaded.
 * <br>
 * The ride: "Para onde?" opens DestinoActivity from the device position; its origin, stops, date
 * and passenger are priced per service (ServicoItem/CalcularValoresViagem); the user picks a
 * service (its breakdown in ServicoItemDetalheActivity) and the payment (FormaPagamentoActivity,
 * type 1), accepts a dynamic factor (TarifaDinamicaConfirmaActivity) and asks for it
 * (SolicitandoActivity). A screen of the menu that returns a date (EXTRA_DATA_AGENDAMENTO: a new
 * scheduled ride) opens DestinoActivity with it.
 */
public class NavigationActivity extends BaseActivity {
    /**
     * Also serves as the request group for SERVICO_ITEM_CALCULAR and AVALIACAO_PENDENTE.
     */
    public static final String TAG = NavigationActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult tells apart, and only after it has checked for
     * RESULT_OK.
     */
    private static final int REQUEST_MENU = 1000;
    private static final int REQUEST_DESTINO = 1001;
    private static final int REQUEST_FORMA_PAGAMENTO = 1002;
    private static final int REQUEST_TARIFA_DINAMICA = 1003;
    private static final int REQUEST_SOLICITANDO = 1004;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ImageView imgHeaderFoto;
    private TextView textHeaderNome;
    private TextView textHeaderNota;
    private TextView textHeaderSaldo;

    /**
     * Null until the service connects, and in that case abrirDestino sends DestinoActivity no
     * coordinates.
     */
    private GpsServiceBind mService;
    /**
     * Set by mConnection and read by onStop, so unbindService runs only for a live binding.
     */
    private boolean mBound = false;
    /**
     * Hidden until a price calculation succeeds, and hidden again once a ride is requested.
     */
    private ViewGroup layoutCorrida;
    private TextView textTrajeto;
    /**
     * Each child is a RadioButton tagged with its CalculoServicoItem, which getServicoSelecionado
     * reads back.
     */
    private RadioGroup radioServico;
    private Button btnFormaPagamento;
    // The ride being booked: what DestinoActivity gave, and the payment chosen.
    private Geocode objOrigem;
    /**
     * Empty when the ride has no stops: prices then show as a minimum, and the detail screen gets
     * a false destination flag.
     */
    private ArrayList<Geocode> listDestinos;
    private Date dataAgendamento;
    private ClienteTerceiro objClienteTerceiro;
    /**
     * Reset to null after each price calculation, so a payment chosen for an earlier quote is
     * never reused.
     */
    private FormaPagamento objFormaPagamento;

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes on the broadcast's EXTRA_MESSAGE, while the menu's logout item passes null.
            Cliente.logout(activity, intent.getStringExtra("EXTRA_MESSAGE"));
        }
    };

    private BroadcastReceiver atualizarUsuarioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            atualizarHeader();
        }
    };

    private BroadcastReceiver verificarAvaliacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verificarAvaliacaoPendente();
        }
    };

    private BroadcastReceiver alertaIndicadorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            atualizarIndicadorAlertas();
        }
    };

    /**
     * Registered only on a fresh create in an app with ads enabled, so it never hears later ad
     * loads after it has unregistered.
     */
    private BroadcastReceiver anuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once per start of the home: later loads are for the screens that show ads then.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(anuncioReceiver);
            ModelAnuncios modelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
            // A missing model or a missing main list opens nothing.
            ListaAnuncios listaAnuncios = modelAnuncios == null ? null : modelAnuncios.getAnunciosPrincipal();
            if (listaAnuncios != null)
                AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
        }
    };

    private NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The drawer closes for every item, logout included.
            drawerLayout.closeDrawer(GravityCompat.START);
            if (item.getItemId() == R.id.nav_logout) {
                Cliente.logout(activity, null);
                return true;
            }
            // Menu ids that getTela does not know return null and open nothing.
            Class<? extends Activity> tela = getTela(item.getItemId());
            if (tela != null) {
                // For a result: the scheduled rides give the date of a new one.
                startActivityForResult(new Intent(activity, tela), REQUEST_MENU);
            }
            // No item stays checked: each one opens a screen over the home.
            return false;
        }
    };

    private View.OnClickListener btnDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            abrirDestino(null);
        }
    };

    private View.OnClickListener btnServicoDetalheClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getServicoSelecionado has already shown a toast when no service is checked, so null
            // just skips the rest.
            CalculoServicoItem objCalculoServicoItem = getServicoSelecionado();
            if (objCalculoServicoItem != null) {
                Intent intent = new Intent(activity, ServicoItemDetalheActivity.class);
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem);
                // True when the ride has at least one stop.
                intent.putExtra(ServicoItemDetalheActivity.EXTRA_FLAG_DESTINO, !listDestinos.isEmpty());
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener btnFormaPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalculoServicoItem objCalculoServicoItem = getServicoSelecionado();
            if (objCalculoServicoItem != null) {
                Intent intent = new Intent(activity, FormaPagamentoActivity.class);
                // Puts FormaPagamentoActivity in selection mode, so a tap on an approved method
                // returns it here.
                intent.putExtra("EXTRA_SOLICITACAO", true);
                intent.putExtra("EXTRA_SERVICO_ITEM_ID", objCalculoServicoItem.getServicoItemID());
                // Coordinates go as strings because FormaPagamentoActivity reads them with
                // getStringExtra.
                intent.putExtra("EXTRA_LATITUDE", String.valueOf(objOrigem.getLatitude()));
                intent.putExtra("EXTRA_LONGITUDE", String.valueOf(objOrigem.getLongitude()));
                // The server filters the methods by the checked service's total, its item id and
                // ride type 1.
                intent.putExtra("EXTRA_VALOR", objCalculoServicoItem.getValorTotal());
                intent.putExtra("EXTRA_TIPO_SOLICITACAO", 1);
                startActivityForResult(intent, REQUEST_FORMA_PAGAMENTO);
            }
        }
    };

    private View.OnClickListener btnSolicitarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalculoServicoItem objCalculoServicoItem = getServicoSelecionado();
            // Returns without a second message, since the toast is already shown.
            if (objCalculoServicoItem == null) {
                return;
            } else if (objFormaPagamento == null) {
                Toast.makeText(activity, R.string.msg_maps_forma_pagamento_nao_selecionado, Toast.LENGTH_LONG).show();
            } else if (objCalculoServicoItem.getFatorTabelaDinamicaAux() != 1) {
                // A dynamic price is asked for only once the user accepts its factor.
                Intent intent = new Intent(activity, TarifaDinamicaConfirmaActivity.class);
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem);
                // The confirmation screen returns the item under the same key, and
                // REQUEST_TARIFA_DINAMICA passes it to solicitar.
                startActivityForResult(intent, REQUEST_TARIFA_DINAMICA);
            } else {
                solicitar(objCalculoServicoItem);
            }
        }
    };

    private VolleyCallback calcularVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();
            // The response must contain a "CalculoServicoItem" array, or getJSONArray throws.
            List<CalculoServicoItem> list = new Gson().fromJson(response.getJSONArray("CalculoServicoItem").toString(),
                    new TypeToken<ArrayList<CalculoServicoItem>>() {}.getType());
            // Clears the previous quote's options so that repeated calculations do not pile up.
            radioServico.removeAllViews();
            for (CalculoServicoItem item : list) {
                RadioButton radio = new RadioButton(activity);
                // Without stops only the least the ride costs is known.
                radio.setText(getString(R.string.navigation_text_servico, item.getServicoNome(),
                        getString(listDestinos.isEmpty() ? R.string.valor_maior : R.string.valor, getString(R.string.moeda), item.getValorTotal())));
                // The tag is what getServicoSelecionado and the three ride buttons work with.
                radio.setTag(item);
                radioServico.addView(radio);
            }
            // The first service is checked in advance; an empty list leaves none checked, so every
            // ride button shows the "no service" toast.
            if (!list.isEmpty())
                ((RadioButton) radioServico.getChildAt(0)).setChecked(true);
            // Any payment chosen earlier belonged to the old prices, so the user must pick again.
            objFormaPagamento = null;
            btnFormaPagamento.setText(R.string.navigation_btn_forma_pagamento);
            layoutCorrida.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "calcularVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // On error the panel keeps its previous state and the route text already shows the new
            // trip.
            showErrorToast(activity, error, getString(R.string.msg_navigation_calcular_erro_default));
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be GpsServiceBind's own binder for this cast to hold.
            mService = ((GpsServiceBind.GpsServiceBinder) service).getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * The screen of a menu item.
     */
    private static Class<? extends Activity> getTela(int itemId) {
        // Any item id not listed here returns null, and the drawer item then opens nothing.
        switch (itemId) {
            case R.id.nav_historico:
                return HistoricoActivity.class;
            case R.id.nav_solicitacao_agendada:
                return SolicitacaoAgendadaActivity.class;
            case R.id.nav_perfil:
                return CadastroUpdActivity.class;
            case R.id.nav_alterar_senha:
                return AlterarSenhaActivity.class;
            case R.id.nav_config:
                return ConfigActivity.class;
            case R.id.nav_about:
                return AboutActivity.class;
            case R.id.nav_entregas:
                return EntregaTabActivity.class;
            case R.id.nav_formas_pagamento:
                return FormaPagamentoAcertoActivity.class;
            case R.id.nav_pix:
                return PixHistoricoActivity.class;
            case R.id.nav_extrato:
                return SaldoHistoricoActivity.class;
            case R.id.nav_indique:
                return CampanhaIndicacaoActivity.class;
            case R.id.nav_parceria:
                return ParceriaTabActivity.class;
            case R.id.nav_devolucao:
                return DevolucaoTabActivity.class;
            case R.id.nav_venda:
                return VendaTabActivity.class;
            case R.id.nav_alerta_notificacao:
                return AlertaNotificacaoActivity.class;
            case R.id.nav_fcm_teste:
                return FcmTesteActivity.class;
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        drawerLayout = findViewById(R.id.navigation_drawer);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // The drawer layout is expected to have exactly one header view, at index 0.
        View header = navigationView.getHeaderView(0);
        imgHeaderFoto = header.findViewById(R.id.navigation_header_img);
        textHeaderNome = header.findViewById(R.id.navigation_header_nome);
        textHeaderNota = header.findViewById(R.id.navigation_header_nota);
        textHeaderSaldo = header.findViewById(R.id.navigation_header_saldo);

        layoutCorrida = findViewById(R.id.navigation_layout_corrida);
        textTrajeto = findViewById(R.id.navigation_text_trajeto);
        radioServico = findViewById(R.id.navigation_radio_servico);
        btnFormaPagamento = findViewById(R.id.navigation_btn_forma_pagamento);
        findViewById(R.id.navigation_btn_destino).setOnClickListener(btnDestinoClickListener);
        findViewById(R.id.navigation_btn_servico_detalhe).setOnClickListener(btnServicoDetalheClickListener);
        btnFormaPagamento.setOnClickListener(btnFormaPagamentoClickListener);
        findViewById(R.id.navigation_btn_solicitar).setOnClickListener(btnSolicitarClickListener);

        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        // Sales show only in an app that uses them.
        navigationView.getMenu().findItem(R.id.nav_venda).setVisible(AppConfig.Defaults.UTILIZA_SERVICO_VENDA);
        // The two strings are the toggle's accessibility descriptions for opening and closing the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_abrir, R.string.navigation_drawer_fechar);
        drawerLayout.addDrawerListener(drawerToggle);
        setDisplayHomeAsUpEnabled(true, false);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // All four receivers registered here, along with anuncioReceiver, are unregistered
        // together in onPause_onDestroy.
        broadcastManager.registerReceiver(logoutReceiver, new IntentFilter("ACTION_LOGOUT"));
        broadcastManager.registerReceiver(atualizarUsuarioReceiver, new IntentFilter("ACTION_ATUALIZAR_USUARIO"));
        broadcastManager.registerReceiver(alertaIndicadorReceiver, new IntentFilter("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
        broadcastManager.registerReceiver(verificarAvaliacaoReceiver, new IntentFilter("ACTION_VERIFICAR_AVALIACAO"));

        // The header and badge are drawn first from stored preferences, before any refresh
        // arrives.
        atualizarHeader();
        atualizarIndicadorAlertas();
        // Queues a refresh with EXTRA_REFRESH, while the badge text itself always comes from
        // ALERTA_NOTIFICACAO_INDICADOR.
        AlertaNotificacaoIndicadorService.enqueueWork(activity, new Intent().putExtra("EXTRA_REFRESH", true));
        // savedInstanceState is null only on the first creation, so ads are not loaded again after
        // the activity is recreated.
        if (AppConfig.Defaults.EXIBE_ANUNCIO && savedInstanceState == null) {
            // Registered before the work is queued, so the load's broadcast cannot arrive unheard.
            broadcastManager.registerReceiver(anuncioReceiver, new IntentFilter("ACTION_ANUNCIO_GET"));
            // work mode 1: load the ads
            AnuncioService.enqueueWorkMode(activity, 1, 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lines up the drawer indicator with the drawer's state after any restore.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; anything else falls
        // through.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the home when the drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void abrirDestino(Date data) {
        Intent intent = new Intent(activity, DestinoActivity.class);
        // Null when the service is not bound yet or has no fix, and DestinoActivity then starts
        // without a position.
        Location location = mService == null ? null : mService.getLocation();
        if (location != null) {
            intent.putExtra(DestinoActivity.EXTRA_LATITUDE, location.getLatitude());
            intent.putExtra(DestinoActivity.EXTRA_LONGITUDE, location.getLongitude());
        }
        // Null for a "Para onde?" tap; a menu screen that returns a date passes it here for a
        // scheduled ride.
        intent.putExtra("EXTRA_DATA_AGENDAMENTO", data);
        startActivityForResult(intent, REQUEST_DESTINO);
    }

    private void calcularValores() {
        // For origin "A", stops "B" and "C", and a date, the text becomes "A\n→ B\n→ C\n" followed
        // by the formatted date line.
        String trajeto = objOrigem.getAddressDescription();
        List<Destino> lstDestino = new ArrayList<>();
        for (int i = 0; i < listDestinos.size(); i++) {
            // Stops are numbered from 1 in list order.
            lstDestino.add(Destino.fromGeocode(listDestinos.get(i), 0, i + 1));
            trajeto += "\n→ " + listDestinos.get(i).getAddressDescription();
        }
        if (dataAgendamento != null)
            trajeto += "\n" + getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dataAgendamento, "dd/MM/yyyy HH:mm"));
        if (objClienteTerceiro != null)
            trajeto += "\n" + getString(R.string.destino_viagem_para, objClienteTerceiro.getNome());
        textTrajeto.setText(trajeto);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "ServicoItem/CalcularValoresViagem";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("latitude", String.valueOf(objOrigem.getLatitude()));
        params.put("longitude", String.valueOf(objOrigem.getLongitude()));
        // Only the origin and the stops are priced; the date and the passenger are shown here and
        // passed on later by solicitar.
        params.put("lstDestino", new Gson().toJson(lstDestino));
        showProgressDialog(activity, "", getString(R.string.msg_navigation_calcular_processando), true);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, calcularVolleyCallback, TAG, "SERVICO_ITEM_CALCULAR");
    }

    private CalculoServicoItem getServicoSelecionado() {
        // With nothing checked the id is View.NO_ID, so findViewById returns null.
        RadioButton radio = radioServico.findViewById(radioServico.getCheckedRadioButtonId());
        if (radio == null)
            Toast.makeText(activity, R.string.msg_maps_tipo_servico_nao_selecionado, Toast.LENGTH_LONG).show();
        return radio == null ? null : (CalculoServicoItem) radio.getTag();
    }

    private void solicitar(CalculoServicoItem objCalculoServicoItem) {
        // Hands every part of the ride built here to SolicitandoActivity, including the chosen
        // payment.
        Intent intent = new Intent(activity, SolicitandoActivity.class);
        intent.putExtra(Geocode.EXTRA_KEY, objOrigem);
        intent.putExtra(DestinoActivity.EXTRA_DESTINOS, listDestinos);
        intent.putExtra("EXTRA_DATA_AGENDAMENTO", dataAgendamento);
        intent.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
        intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem);
        intent.putExtra(FormaPagamento.EXTRA_KEY, objFormaPagamento);
        startActivityForResult(intent, REQUEST_SOLICITANDO);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing for any request code, including the menu screens.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_MENU) {
            // Only a menu screen that returns a date starts the ride flow again; other menu
            // results are ignored.
            if (data != null && data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO") != null)
                abrirDestino((Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO"));
        } else if (requestCode == REQUEST_DESTINO) {
            // All four ride fields are replaced together, so calcularValores always works from one
            // coherent ride.
            objOrigem = (Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY);
            listDestinos = (ArrayList<Geocode>) data.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
            dataAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
            objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
            calcularValores();
        } else if (requestCode == REQUEST_FORMA_PAGAMENTO) {
            objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
            // The button then shows the chosen method in place of its prompt.
            btnFormaPagamento.setText(objFormaPagamento.getDescricao());
        } else if (requestCode == REQUEST_TARIFA_DINAMICA) {
            // Uses the item the confirmation screen returned rather than reading the radio group
            // again.
            solicitar((CalculoServicoItem) data.getSerializableExtra(CalculoServicoItem.EXTRA_KEY));
        } else if (requestCode == REQUEST_SOLICITANDO) {
            // The ride is asked for: the next one starts from "Para onde?".
            layoutCorrida.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound while visible; mConnection fills mService once the connection completes.
        bindService(new Intent(activity, GpsServiceBind.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a connection has been made.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void atualizarHeader() {
        textHeaderNome.setText(sharedPreferences.getString("NOME", ""));
        // contains keeps a stored value from being confused with a missing one, so a missing
        // NOTA_MEDIA shows blank instead of 0.
        textHeaderNota.setText(sharedPreferences.contains("NOTA_MEDIA") ? getString(R.string.nota, sharedPreferences.getFloat("NOTA_MEDIA", 0)) : "");
        textHeaderSaldo.setText(sharedPreferences.contains("SALDO") ? getString(R.string.valor, getString(R.string.moeda), sharedPreferences.getFloat("SALDO", 0)) : "");
        // An empty FOTO leaves whatever image the view already shows.
        String foto = sharedPreferences.getString("FOTO", "");
        if (!TextUtils.isEmpty(foto)) {
            // RESOURCE caches the decoded image on disk, so the header does not decode it again on
            // reload.
            Glide
                .with(activity)
                .load(foto)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imgHeaderFoto);
        }
    }

    /** The client's rides, newest first; the history list carries each one's rating. */
    private void verificarAvaliacaoPendente() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/ListaSolicitacoesHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        // Errors are only logged, and no rating screen opens.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, avaliacaoPendenteVolleyCallback, TAG, "AVALIACAO_PENDENTE");
    }

    private VolleyCallback avaliacaoPendenteVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Only the first ride with status 4 counts: it opens the rating screen when it has no
            // rating, then the loop stops either way.
            for (SolicitacaoCliente solicitacao : SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoLista"))) {
                if (solicitacao.getObjSolicitacao().getStatusSolicitacaoID() == 4L) {
                    // Without EXTRA_VERIFICAR_PENDENTE: leaving it again asks no more.
                    if (solicitacao.getObjAvaliacao() == null || solicitacao.getObjAvaliacao().getAvaliacaoID() == 0) {
                        Intent intent = new Intent(activity, AvaliacaoActivity.class);
                        intent.putExtra("EXTRA_SOLICITACAO_ID", solicitacao.getObjSolicitacao().getSolicitacaoID());
                        startActivity(intent);
                    }
                    // Ends the search after the first ride with status 4, whether or not it
                    // already has a rating.
                    return;
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "avaliacaoPendenteVolleyCallback: onError: " + error);
        }
    };

    private void atualizarIndicadorAlertas() {
        // Defaults to 0 when the preference is missing, which gives the plain title.
        int naoLidos = sharedPreferences.getInt("ALERTA_NOTIFICACAO_INDICADOR", 0);
        MenuItem item = ((NavigationView) findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_alerta_notificacao);
        // With 3 unread, the title is nav_alerta_notificacao_indicador formatted with 3; with 0 it
        // is the plain title.
        item.setTitle(naoLidos > 0 ? getString(R.string.nav_alerta_notificacao_indicador, naoLidos) : getString(R.string.nav_alerta_notificacao));
    }

    @Override
    protected void onPause_onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.unregisterReceiver(logoutReceiver);
        broadcastManager.unregisterReceiver(atualizarUsuarioReceiver);
        broadcastManager.unregisterReceiver(alertaIndicadorReceiver);
        broadcastManager.unregisterReceiver(verificarAvaliacaoReceiver);
        broadcastManager.unregisterReceiver(anuncioReceiver);
        // Cancels any pending price and rating requests by tag, so their callbacks do not run
        // after the screen pauses.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SERVICO_ITEM_CALCULAR");
        VolleyController.getInstance(activity).cancelRequest(TAG, "AVALIACAO_PENDENTE");
    }
}
