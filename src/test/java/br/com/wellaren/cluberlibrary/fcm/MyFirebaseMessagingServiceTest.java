/*
 * Robolectric tests that start a local backend once per class, reset it before each test and log
 * in a new client whose push token is this device's, then make the backend send pushes and wait
 * for their effects: local broadcasts caught by receber, notifications read by notificacao,
 * screens and texts through Host, and values in the shared preferences. Waiting is by
 * host.waitUntil on a condition, never by fixed delays.
 */
package br.com.wellaren.cluberlibrary.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.PixActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.ChatApi;
import backend.CorridaApi;
import backend.DinheiroApi;
import backend.InicioApi;
import backend.PushApi;
import host.Host;

/** The backend's pushes reaching the app through the push service, each kind to its effect. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static Backend backend;
    private final Host host = new Host();
    private long clienteId;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** A logged user whose device is registered for pushes. */
    @Before
    public void entrar() {
        // Reset first, since the same backend serves every test of the class.
        backend.reset();
        clienteId = (Long) backend.store.novoCliente("Maria Souza", "maria@exemplo.com", "segredo", "11987654321").get("ClienteID");
        prefs = SharedPreferencesUtil.getAppSharedPreferences(host.application());
        // commit, not apply, so the logged user id is written synchronously before any push is
        // handled.
        prefs.edit().putLong("USUARIO_ID", clienteId).commit();
        // The client gets this device's token, so pushes addressed to the client reach this app.
        backend.store.setFcmToken(clienteId, FirebaseMessaging.getInstance().getToken().getResult());
    }

    /** The local broadcasts of the action, as they are sent. */
    private List<Intent> receber(String action) {
        // A copy-on-write list, so the waiting code can read it while broadcasts are added.
        List<Intent> intents = new CopyOnWriteArrayList<>();
        // Must be called before the push is sent, since only broadcasts sent after registering are
        // recorded.
        LocalBroadcastManager.getInstance(host.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    /** "title: text" of the notification shown under the id, or null. */
    private String notificacao(int id) {
        Notification n = shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Joins title and text with a colon, the form the assertions compare, such as Pix:
        // Pagamento Pix confirmado.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** A ride of the user waiting for a provider. */
    private long corrida() {
        long id = backend.store.nextId();
        // Status 1 with the provider not yet at the origin makes a ride still waiting, which
        // avancar moves to status 2.
        backend.store.solicitacoes.put(id, Backend.obj("SolicitacaoID", id, "ClienteID", clienteId, "TipoSolicitacao", 1,
                "StatusSolicitacaoID", 1L, "OrigemLat", -23.5651, "OrigemLon", -46.6521, "PrestadorChegouOrigem", false));
        return id;
    }

    @Test
    public void acceptedRideIsNotifiedAndFetchedForTheRideScreens() {
        List<Intent> atualizada = receber("ACTION_ATUALIZAR_SOLICITACAO");
        long id = corrida();
        backend.area(CorridaApi.class).avancar(id);
        host.waitUntil(() -> !atualizada.isEmpty());
        SolicitacaoCliente solicitacao = (SolicitacaoCliente) atualizada.get(0).getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        assertEquals(id, solicitacao.getObjSolicitacao().getSolicitacaoID());
        assertEquals(2, solicitacao.getObjSolicitacao().getStatusSolicitacaoID());
        assertTrue(atualizada.get(0).getBooleanExtra("EXTRA_ACEITOU", false));
        // The notifications of these pushes are read under id 0.
        assertEquals("Viagem aceita: Um motorista aceitou a sua viagem e está a caminho.", notificacao(0));
    }

    @Test
    public void pixPaidReachesItsOpenScreenAndIsNotifiedWithTheServersText() {
        DinheiroApi dinheiro = backend.area(DinheiroApi.class);
        Map<String, Object> cobranca = dinheiro.novoPix(clienteId, 0, 30);
        // The charge goes through Gson and Pix.decodeJson, so the screen gets a Pix built as the
        // app builds it from the server.
        host.start(new Intent(host.application(), PixActivity.class).putExtra(Pix.EXTRA_KEY, Pix.decodeJson(Backend.GSON.toJson(cobranca))));
        dinheiro.pagarPix((Long) cobranca.get("PixID"));
        host.waitUntil(() -> host.visibleTexts().contains("Pix processado"));
        assertEquals("Pix: Pagamento Pix confirmado.", notificacao(0));
    }

    @Test
    public void balanceAndConfigPushesAreStored() {
        List<Intent> usuario = receber("ACTION_ATUALIZAR_USUARIO"), config = receber("ACTION_CONFIG_SISTEMA");
        // Pushes go by type code; here AS carries the new balance and CS the whole config.
        backend.push(clienteId, "AS", 42.5);
        Map<String, Object> novaConfig = backend.area(InicioApi.class).config;
        novaConfig.put("PAIS", "PT");
        novaConfig.put("UTILIZA_LOGIN_GOOGLE", false);
        backend.push(clienteId, "CS", novaConfig);
        // Waits on the later CS push; the assertions then check the effects of both pushes.
        host.waitUntil(() -> !config.isEmpty());
        // The balance is stored as a float, hence 42.5f with a delta of 0.
        assertEquals(42.5f, prefs.getFloat("SALDO", 0), 0);
        assertEquals(1, usuario.size());
        assertEquals("PT", prefs.getString("PAIS", null));
        assertEquals(false, prefs.getBoolean("UTILIZA_LOGIN_GOOGLE", true));
    }

    @Test
    public void newAlertRefreshesTheUnreadCountOfTheHome() {
        NavigationActivity home = (NavigationActivity) host.start(new Intent(host.application(), NavigationActivity.class));
        // The home counts them when it opens.
        host.waitUntil(() -> prefs.contains("ALERTA_NOTIFICACAO_INDICADOR"));
        backend.area(PushApi.class).novoAlerta(clienteId, "Manutenção", "O app para às 2h.");
        NavigationView menu = home.findViewById(R.id.navigation_view);
        // The alerts menu item shows the unread count in its title; one new alert after the home
        // opened makes it (1).
        host.waitUntil(() -> menu.getMenu().findItem(R.id.nav_alerta_notificacao).getTitle().toString().equals("Notificações (1)"));
    }

    @Test
    public void logoutPushTakesTheUserToTheLogin() {
        host.start(new Intent(host.application(), NavigationActivity.class));
        // UL must clear USUARIO_ID to 0, open LoginActivity and show a notification.
        backend.push(clienteId, "UL", null);
        host.waitFor(LoginActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Você saiu da sua conta."));
        assertEquals(0, prefs.getLong("USUARIO_ID", 0));
        assertEquals("Sessão encerrada: Você saiu da sua conta.", notificacao(0));
    }

    @Test
    public void messagesForAnotherUserAreIgnoredAndMalformedOnesDropped() {
        List<Intent> usuario = receber("ACTION_ATUALIZAR_USUARIO");
        // The device was another user's before.
        long outroId = (Long) backend.store.novoCliente("João", "joao@exemplo.com", "1", "11911112222").get("ClienteID");
        // The other client gets the same token, so its pushes reach this device too, where they
        // must be ignored because USUARIO_ID is clienteId.
        backend.store.setFcmToken(outroId, backend.store.fcmToken(clienteId));
        backend.push(outroId, "AS", 10.0);
        // A message with no type, and one of type A whose payload is not a number, must change
        // nothing.
        backend.push(clienteId, Backend.obj("UsuarioID", clienteId, "Objeto", 20.0));
        backend.push(clienteId, "A", "sem número");
        backend.push(clienteId, "AS", 30.0);
        // Only the last push, the valid one, updates the user: one broadcast, balance 30 and no
        // notification.
        host.waitUntil(() -> !usuario.isEmpty());
        assertEquals(30f, prefs.getFloat("SALDO", 0), 0);
        assertEquals(1, usuario.size());
        assertNull(notificacao(0));
    }

    @Test
    public void chatMessageOfTheActiveRideOpensTheChatAndReachesItWhileOpen() {
        // No chat on screen in this start of the app (one of an earlier test may have left its flag).
        ChatActivity.mResume = false;
        long id = corrida();
        backend.area(CorridaApi.class).avancar(id);
        // Marks the ride as the active one, the ride the chat message belongs to.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", id).commit();
        host.start(new Intent(host.application(), NavigationActivity.class));
        // The driver writes (MCN): the chat opens with it, and the server hears it arrived.
        ChatApi chat = backend.area(ChatApi.class);
        chat.responder(id, 0, false, "Estou chegando.", null, null);
        ChatActivity activity = host.waitFor(ChatActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Estou chegando."));
        // The server records DataHoraRecebeu once the app reports the message arrived.
        host.waitUntil(() -> backend.store.mensagensChat.get(0).get("DataHoraRecebeu") != null);

        chat.responder(id, 0, false, "Já te vi!", null, null);
        host.waitUntil(() -> host.visibleTexts().contains("Já te vi!"));
        // The second message reaches the open chat instead of starting another ChatActivity.
        assertSame(activity, host.current());
    }
}
