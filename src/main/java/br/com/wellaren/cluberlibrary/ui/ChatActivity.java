/*
 * Hosts a single ChatFragment for one request, and optionally one destination, and lets the user
 * switch between the client-provider chat and the admin chat from a toolbar popup. On a fresh
 * start it runs a load chain. For deliveries (type 4) whose objects did not come in the intent, it
 * first fetches the request details. It then always fetches message counts, and that response
 * decides which chats are allowed and which one opens. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, alerts on incoming messages for this request and may switch
 * chats or close the screen. The two visibility flags are the shared state that the popup reads
 * and that survives recreation.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.fragment.ChatFragment;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ChatActivity extends BaseActivity {

    private static final String TAG = "ChatActivity";

    /**
     * Carries CHAT or CHAT_ADM, both in the launching intent and in ACTION_CHAT_MENSAGEM
     * broadcasts.
     */
    public static final String EXTRA_CHAT_TIPO     = "EXTRA_CHAT_TIPO";
    /**
     * When true, a fresh start (not a restored one) plays the alert once.
     */
    public static final String EXTRA_TOCAR         = "EXTRA_TOCAR";

    /**
     * Bundle keys for the two visibility flags, so the popup keeps its items after recreation
     * without reloading.
     */
    private static final String STATE_EXIBE_CHAT_ADMIN              = "STATE_EXIBE_CHAT_ADMIN";
    private static final String STATE_EXIBE_CHAT_CLIENTE_PRESTADOR  = "STATE_EXIBE_CHAT_CLIENTE_PRESTADOR";

    /**
     * Chat type ids, also used as PopupMenu item ids, so a clicked item id can go straight to
     * setCurrentItem.
     */
    public static final int CHAT       = 0;
    public static final int CHAT_ADM   = 1;

    /**
     * Static, so it is shared by all instances and readable from other classes; true between
     * onResume and onPause.
     */
    public static boolean mResume = false;

    public boolean tocar = false;
    /**
     * Set by exibirTabs or restored from saved state; they decide which entries the toolbar popup
     * offers.
     */
    public boolean flagExibeChatAdmin = false;
    public boolean flagExibeChatClientePrestador = false;

    private Activity activity;

    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private ViewGroup cardView;
    private TextView textNumeroPedido;

    /**
     * Either supplied by the intent or filled by the details request; exibirTabs reads them for
     * per-destination or per-request chat visibility on deliveries.
     */
    private DestinoMercadoria objDestinoMercadoria;
    private SolicitacaoClienteEntrega objSolicitacaoClienteEntrega;
    /**
     * Both come from intent extras and default to 0. A destinoId of 0 means the chat covers the
     * whole request. Incoming messages must match both to be handled.
     */
    private long solicitacaoId;
    private long destinoId;
    private int tipoSolicitacao;

    /**
     * Chat type the launching intent asked for; it opens after the counts arrive, unless the
     * client-provider chat is hidden.
     */
    private int intentTipoChat;

    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;

    /**
     * Rebuilds the popup on every click from the current flags; when both flags are false no menu
     * is shown.
     */
    private View.OnClickListener btnToolbarTipoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            PopupMenu menu = new PopupMenu(activity, view);
            if (flagExibeChatClientePrestador) {
                menu.getMenu().add(Menu.NONE, CHAT, Menu.NONE, R.string.tab_item_chat_clienteprestador);
            }
            if (flagExibeChatAdmin) {
                menu.getMenu().add(Menu.NONE, CHAT_ADM, Menu.NONE, R.string.tab_item_chat_admin);
            }

            if (menu.getMenu().size() > 0) {
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        int id = item.getItemId();
                        // Any other id returns false, leaving the click unhandled.
                        if (id == CHAT || id == CHAT_ADM) {
                            setCurrentItem(id);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    };

    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {
                MensagemChat mensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                int chatTipo = intent.getIntExtra(ChatActivity.EXTRA_CHAT_TIPO, ChatActivity.CHAT);

                // Messages for another request or destination are dropped with no sound and no
                // switch. Example: solicitacaoId 10, destinoId 0 and a message with destinoID 3
                // returns here.
                if (solicitacaoId != mensagemChat.getSolicitacaoID()
                        || destinoId != mensagemChat.getDestinoID()) {
                    return;
                }

                // An admin message asks for admin visibility with setarItem false, so the open
                // chat is not replaced by exibirTabs. For deliveries the model flags can still
                // keep the admin chat hidden.
                if (chatTipo == ChatActivity.CHAT_ADM) {
                    exibirTabs(true, false);
                }

                playSoundOrVibrate();

                ChatFragment fragment = getChatFragment();
                // Switches only when a fragment is already shown, its type differs from the
                // message's type and the flags let the message's chat be shown.
                if (fragment != null && fragment.getTipoChat() != chatTipo
                        && (chatTipo == CHAT_ADM ? flagExibeChatAdmin : flagExibeChatClientePrestador)) {
                    setCurrentItem(chatTipo);
                }
            } else if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                long updateSolicitacaoID = intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0);
                // An id of 0 closes any open chat; otherwise only the chat of that request closes.
                if (updateSolicitacaoID == 0 || updateSolicitacaoID == solicitacaoId) {
                    finish();
                }
            }
        }
    };

    /**
     * First step of the load chain for deliveries. It decodes the request, picks the destination
     * matching destinoId, then continues to the count request.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject json) throws JSONException {
            objSolicitacaoClienteEntrega = SolicitacaoClienteEntrega.decodeJson(json.getString("SolicitacaoClienteEntrega"));

            if (destinoId > 0) {
                // Guava's Iterables.find throws NoSuchElementException when nothing matches, so a
                // positive destinoId must belong to this request.
                objDestinoMercadoria = Iterables.find(objSolicitacaoClienteEntrega.getLstDestino(), new Predicate<DestinoMercadoria>() {
                    @Override
                    public boolean apply(DestinoMercadoria destinoMercadoria) {
                        return (destinoId == destinoMercadoria.getObjDestino().getDestinoID());
                    }
                });
            } else {
                // With no destination, exibirTabs falls back to the request-level coleta flags.
                objDestinoMercadoria = null;
            }
            consultarMensagensCount();
        }

        @Override
        public void onError(final ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            // Retry restarts through carregarDados, which repeats the details request only if the
            // objects are still missing.
            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Last step of the load chain. A positive admin message count becomes the request to show the
     * admin chat, and setupTabs opens the first chat.
     */
    private VolleyCallback mensagensCountVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject json) throws JSONException {
            JSONObject mensagensCount = json.optJSONObject("MensagensCount");
            int qtdMensagensCountAdmin = mensagensCount.optInt("Administrador");
            setupTabs(qtdMensagensCountAdmin > 0);
        }

        @Override
        public void onError(final ErrorMessage errorMessage) {
            LogUtil.d(TAG, "mensagensCountVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_tab);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // init
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        destinoId = getIntent().getLongExtra("EXTRA_DESTINO_ID", 0);
        tipoSolicitacao = getIntent().getIntExtra("EXTRA_TIPO_SOLICITACAO", 0);
        intentTipoChat = getIntent().getIntExtra(EXTRA_CHAT_TIPO, CHAT);
        // Either object may be absent; carregarDados uses their presence to decide whether details
        // must be fetched.
        objSolicitacaoClienteEntrega = (SolicitacaoClienteEntrega) getIntent().getSerializableExtra(SolicitacaoClienteEntrega.EXTRA_KEY);
        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);

        setupToolbar();

        progressBar = (ProgressBar) findViewById(R.id.chat_tab_progress);
        cardView = (ViewGroup) findViewById(R.id.chat_cardView);
        textNumeroPedido = (TextView) findViewById(R.id.chat_text_numero_pedido);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CHAT_MENSAGEM");
        intentFilter.addAction("ACTION_SOLICITACAO_CLOSE");
        // Registered on the application context's LocalBroadcastManager; onDestroy unregisters it
        // from the same instance.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, intentFilter);

        // Must run after the extras are read and the views are found, since it uses the ids, the
        // type and the header views.
        setupNumeroPedido();

        // On recreation only the flags are restored. The FragmentManager brings back the
        // ChatFragment, so no request and no alert runs again.
        if (savedInstanceState != null) {
            flagExibeChatAdmin = savedInstanceState.getBoolean(STATE_EXIBE_CHAT_ADMIN, false);
            flagExibeChatClientePrestador = savedInstanceState.getBoolean(STATE_EXIBE_CHAT_CLIENTE_PRESTADOR, false);
            // Nao precisa consultar pois os dados serao (recriados e retornados) do fragmento
        } else {
            tocar = getIntent().getBooleanExtra(EXTRA_TOCAR, false);
            if (tocar) {
                playSoundOrVibrate();
            }
            carregarDados();
        }
    }

    /**
     * The stub must be inflated before setCustomToolbar and the button lookup, because the toolbar
     * and the chat button exist only inside the inflated layout.
     */
    private void setupToolbar() {
        ViewStub stub = (ViewStub) findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.app_bar_chat);
        stub.setVisibility(View.VISIBLE);

        setCustomToolbar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true, true);

        findViewById(R.id.app_bar_chat_btn).setOnClickListener(btnToolbarTipoClickListener);

        clearToolbarData();
    }

    /**
     * Fills the order header for deliveries and hides the card whenever the text stays empty,
     * which happens for every other type. Example: type 4, solicitacaoId 10 and destinoId 3 use
     * the destination title with both numbers.
     */
    private void setupNumeroPedido() {
        textNumeroPedido.setText(null);

        // 4 = solicitacao de entrega
        if (tipoSolicitacao == 4) {
            if (destinoId > 0) {
                textNumeroPedido.setText(getString(R.string.chat_titulo_entrega_destino, solicitacaoId, destinoId));
            } else {
                textNumeroPedido.setText(getString(R.string.chat_titulo_entrega, solicitacaoId));
            }
        }

        cardView.setVisibility(TextUtils.isEmpty(textNumeroPedido.getText()) ? View.GONE : View.VISIBLE);
    }

    private void setupTabs(boolean exibirTabAdmin) {
        progressBar.setVisibility(View.GONE);
        exibirTabs(exibirTabAdmin, true);
    }

    /**
     * Computes both flags and can open a chat. Admin starts as preference OR exibirAdmin, and
     * client-provider starts visible. For deliveries with a loaded object, the model overrides
     * both and exibirAdmin is ignored. Example: type 4, preference true and showChatEntregaAdmin
     * false give no admin chat even with unread admin messages.
     */
    private void exibirTabs(boolean exibirAdmin, boolean setarItem) {
        // Deliveries read a separate preference key for admin chat visibility.
        String keyExibirChatAdmin = tipoSolicitacao == 4 ? "EXIBE_CHAT_ADMIN_ENTREGA" : "EXIBE_CHAT_ADMIN";
        boolean exibeChatAdminPref = sharedPreferences.getBoolean(keyExibirChatAdmin, false);
        flagExibeChatAdmin = exibeChatAdminPref || exibirAdmin;
        flagExibeChatClientePrestador = true;

        if (tipoSolicitacao == 4) {
            if (objDestinoMercadoria != null) {
                flagExibeChatAdmin = (exibeChatAdminPref && objDestinoMercadoria.showChatEntregaAdmin());
                flagExibeChatClientePrestador = objDestinoMercadoria.showChatEntregaClientePrestador();
            } else if (objSolicitacaoClienteEntrega != null) {
                flagExibeChatAdmin = (exibeChatAdminPref && objSolicitacaoClienteEntrega.showChatColetaAdmin());
                flagExibeChatClientePrestador = objSolicitacaoClienteEntrega.showChatColetaClientePrestador();
            }
        }

        // If the client-provider chat is hidden, the admin chat opens no matter which type the
        // intent asked for.
        if (setarItem) {
            if (!flagExibeChatClientePrestador) {
                setCurrentItem(CHAT_ADM);
            } else {
                setCurrentItem(intentTipoChat); // Abre na tab recebida no intent
            }
        }
    }

    /**
     * Entry point of the load chain; it shows progress and hides any earlier error. Example: type
     * 4, destinoId 3 with no destination object, but solicitacaoId 10 with the request present,
     * skips details and goes to counts, leaving exibirTabs to use request-level flags.
     */
    private void carregarDados() {
        progressBar.setVisibility(View.VISIBLE);
        hideErrorView();

        if (tipoSolicitacao == 4) {
            if (!((destinoId > 0 && objDestinoMercadoria != null) || (solicitacaoId > 0 && objSolicitacaoClienteEntrega != null))) {
                consultarSolicitacaoEntrega();
            } else {
                consultarMensagensCount();
            }
        } else {
            consultarMensagensCount();
        }
    }

    private void consultarSolicitacaoEntrega() {
        // GET by solicitacaoID; the reply goes to solicitacaoVolleyCallback.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/DetalheEntrega";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    private void consultarMensagensCount() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChat/MensagensCount";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("destinoID", String.valueOf(destinoId));
        // deTipoEntidadeID is always sent as 1. The tag and request name below match the ones
        // cancelled in onPause_onDestroy.
        params.put("deTipoEntidadeID", String.valueOf(1));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, mensagensCountVolleyCallback, TAG, "MENSAGEM_CHAT_COUNT");
    }

    /**
     * Follows the ringer mode. Silent does nothing. Normal plays the bundled chat sound on the
     * ring stream only when the ring volume is above 0. Vibrate mode uses the vibrator. Any
     * exception, such as prepare failing, is printed and not rethrown to the receiver or to
     * onCreate.
     */
    private void playSoundOrVibrate() {
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();

            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (volume == 0) {
                    return;
                }

                String soundPath = "android.resource://" + getPackageName() + "/" + R.raw.chat_sound;
                Uri notificationSound = Uri.parse(soundPath);
                // A new player is created for every alert; the previous one is released first, and
                // stopSoundOrVibrate releases the last one.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(activity, notificationSound);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(500);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSoundOrVibrate() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    private void clearToolbarData() {
        setToolbarData(null, null, null);
    }

    /**
     * Returns the first ChatFragment held by the support FragmentManager, or null until
     * setCurrentItem has committed one.
     */
    private ChatFragment getChatFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                return (ChatFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Public. A null or empty urlImg shows the default profile image, which Glide also uses as
     * placeholder and on error. setCurrentItem and clearToolbarData pass a null title and image,
     * which clears them.
     */
    public void setToolbarData(final String urlImg, final String titulo, final String subtitulo) {
        ImageView imageView = (ImageView) findViewById(R.id.app_bar_chat_img);
        TextView textViewTitulo = (TextView) findViewById(R.id.app_bar_chat_titulo);
        TextView textViewSubtitulo = (TextView) findViewById(R.id.app_bar_chat_subtitulo);

        textViewTitulo.setText(titulo);
        textViewSubtitulo.setText(subtitulo);
        AppUtil.setVisibleTextView(textViewSubtitulo);

        int defaultImage = R.drawable.ic_profile;
        if (!TextUtils.isEmpty(urlImg)) {
            Glide.with(activity)
                    .load(urlImg)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(defaultImage)
                    .error(defaultImage)
                    .into(imageView);
        } else {
            imageView.setImageResource(defaultImage);
        }
    }

    /**
     * Replaces the content with a new ChatFragment of the given type. It returns with nothing
     * changed when isTransactionSafe is false or the type is unknown; both checks run before the
     * subtitle is touched.
     */
    public void setCurrentItem(final int item) {
        if (!isTransactionSafe()) {
            return;
        }
        if (item != CHAT && item != CHAT_ADM) {
            return;
        }

        String toolbarSubtitulo = null;
        if (item == CHAT) {
            toolbarSubtitulo = getString(R.string.tab_item_chat_clienteprestador);
        } else if (item == CHAT_ADM) {
            toolbarSubtitulo = getString(R.string.tab_item_chat_admin);
        }
        setToolbarData(null, null, toolbarSubtitulo);

        // A fresh fragment is built on every call, so switching chats never reuses the previous
        // one.
        ChatFragment fragment = ChatFragment.newInstance(item, solicitacaoId, destinoId, tipoSolicitacao);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.chat_tab_content_frame, fragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the alert's player and stops the vibrator.
        stopSoundOrVibrate();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels pending details and count requests, matched by TAG plus the names passed to
        // makeRequest.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_CONSULTAR", "MENSAGEM_CHAT_COUNT");
    }

    @Override
    public void onResume() {
        super.onResume();
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // Flags are written before super so they are in the bundle handed to the framework.
        savedInstanceState.putBoolean(STATE_EXIBE_CHAT_ADMIN, flagExibeChatAdmin);
        savedInstanceState.putBoolean(STATE_EXIBE_CHAT_CLIENTE_PRESTADOR, flagExibeChatClientePrestador);
        super.onSaveInstanceState(savedInstanceState);
    }
}
