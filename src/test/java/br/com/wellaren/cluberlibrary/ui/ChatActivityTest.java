/*
 * Robolectric tests of the request chat, run against one backend per class that is reset for each
 * test. Every push the backend sends is reduced to its "message" text and collected in pushes. mcn
 * decodes the latest chat push into a MensagemChat. chegou and pushAbre then hand that message to
 * the app the way the push service would: as a local broadcast when the chat is open, or as a
 * receipt service plus a new ChatActivity when it is not. Every media source given to a
 * MediaPlayer is recorded in tocados and reported as lasting half a second. That lets tests check
 * which sounds played and wait for playback to finish.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.service.RecebeuMensagemChatService;
import br.com.wellaren.cluberlibrary.util.AudioUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import backend.ChatApi;
import backend.CorridaApi;
import backend.EntregaApi;
import host.Host;

/**
 * The chat about a request: text with the driver and the central, messages pushed (MCN) as the
 * push service hands them to the app, quick replies, audio; and what the screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    /**
     * The "message" text of each push the backend sends, in order; mcn takes the last one that
     * contains "MCN".
     */
    private final List<String> pushes = new CopyOnWriteArrayList<>();
    /**
     * Every data source handed to a MediaPlayer, added by the media info provider set in
     * resetBackend; somTocado looks for the chat sound here.
     */
    private final List<DataSource> tocados = new CopyOnWriteArrayList<>();
    private ChatApi chat;
    private long clienteId;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetBackend() {
        backend.reset();
        // Only the "message" entry of each push's data is kept.
        backend.setPushSink((token, data) -> pushes.add(data.get("message")));
        chat = backend.area(ChatApi.class);
        clienteId = Corrida.cliente(host, backend);
        // Registers a device token for the client so pushes addressed to it have somewhere to go.
        backend.store.setFcmToken(clienteId, "dispositivo");
        // The phone rings aloud; Android plays any audio file for half a second.
        ((AudioManager) host.application().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            tocados.add(source);
            // Duration 500 ms and no preparation delay, so playback finishes shortly after it
            // starts.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void textChatWithTheDriverFromTheMapAndWithTheCentral() throws Exception {
        // Both chat options are turned on so that the map shows the chat button and the popup
        // offers the central.
        Viagem.config(host, "EXIBE_CHAT", true);
        Viagem.config(host, "EXIBE_CHAT_ADMIN", true);
        long id = corrida();
        // Arguments, as used throughout: request id, destination id (0 for none), whether the
        // central writes, text, audio file name and audio bytes.
        chat.responder(id, 0, false, "Estou chegando.", null, null);
        Viagem.mapa(host, backend.store.solicitacao(id)).findViewById(R.id.maps_acompanhar_btn_chat).performClick();
        ChatActivity activity = host.waitFor(ChatActivity.class);
        host.waitUntil(() -> mensagens(activity).contains("Estou chegando."));
        assertTrue(host.visibleTexts().containsAll(List.of("João Motorista", "Motorista")));

        // A character erased from what is written leaves the rest to send.
        EditText campo = activity.findViewById(R.id.chat_text_mensagem);
        campo.setText("Estou no portão azul.!");
        // Removes only the trailing "!", leaving the text that is sent below.
        campo.getText().delete(campo.length() - 1, campo.length());
        assertTrue(activity.findViewById(R.id.chat_btn_enviar).isShown());
        enviar(activity, "Estou no portão azul.");
        host.waitUntil(() -> mensagens(activity).contains("Estou no portão azul."));
        Map<String, Object> enviada = backend.store.mensagensChat.get(1);
        // Index 1 because index 0 holds the driver's earlier message; the saved row must carry the
        // provider and the text without the erased character.
        assertEquals(List.of(1, 501L, "Estou no portão azul."), List.of(enviada.get("DeTipoEntidadeID"), enviada.get("PrestadorID"), enviada.get("Mensagem")));

        // The driver answers: the push reaches the open chat, which shows it with the chat sound.
        chat.responder(id, 0, false, "Já te vi!", null, null);
        // The chat is open, so the reply is delivered as the push service does for an on-screen
        // chat.
        chegou(mcn());
        host.waitUntil(() -> mensagens(activity).contains("Já te vi!"));
        assertTrue(somTocado(activity));

        activity.findViewById(R.id.app_bar_chat_btn).performClick();
        // The app bar button opens a popup listing the two chats, in this order.
        assertEquals(List.of("Motorista", "Central de atendimento"), itens());
        escolher("Central de atendimento");
        host.waitUntil(() -> host.visibleTexts().contains("Central Cluber"));
        enviar(activity, "Oi, central.");
        host.waitUntil(() -> mensagens(activity).contains("Oi, central."));
        // Switching to the central shows only the central's conversation, so the driver's reply is
        // gone from the list.
        assertFalse(mensagens(activity).contains("Já te vi!"));
        // Four stored messages so far: driver, client, driver, and the client's message to the
        // central at index 3.
        assertEquals(ChatApi.ADMINISTRADOR_ID, backend.store.mensagensChat.get(3).get("AdministradorID"));
    }

    @Test
    public void centralWritingFirstOpensItsChatWithTheSoundAndTellsTheServerItArrived() throws Exception {
        long id = corrida();
        chat.responder(id, 0, true, "Sua viagem está sendo acompanhada.", null, null);
        MensagemChat m = mcn();
        assertEquals(1, m.getTipoSolicitacao());
        // The chat is not on screen, so the message goes through the receipt service and opens
        // ChatActivity itself.
        ChatActivity activity = pushAbre(m);
        host.waitUntil(() -> mensagens(activity).contains("Sua viagem está sendo acompanhada."));
        assertTrue(host.visibleTexts().containsAll(List.of("Central Cluber", "Central de atendimento")));
        assertTrue(somTocado(activity));
        // DataHoraRecebeu is only set once the app reports receipt to the server; the test waits
        // for it.
        host.waitUntil(() -> backend.store.mensagensChat.get(0).get("DataHoraRecebeu") != null);

        // Unread messages of the central let the client switch between both chats.
        activity.findViewById(R.id.app_bar_chat_btn).performClick();
        assertEquals(List.of("Motorista", "Central de atendimento"), itens());
        escolher("Motorista");
        host.waitUntil(() -> host.visibleTexts().contains("João Motorista"));

        // The request closes: the chat closes.
        LocalBroadcastManager.getInstance(host.application()).sendBroadcast(new Intent("ACTION_SOLICITACAO_CLOSE").putExtra("EXTRA_SOLICITACAO_ID", id));
        host.waitUntil(activity::isFinishing);
    }

    @Test
    public void quickRepliesAreUsedCreatedEditedAndDeleted() throws Exception {
        ChatActivity activity = abrir(corrida());
        activity.findViewById(R.id.chat_btn_lista).performClick();
        RecyclerView lista = activity.findViewById(R.id.chat_recyclerView_msg_ch_tmp);
        host.waitUntil(() -> lista.getAdapter() != null);
        // Two system replies followed by the row that adds a new one.
        assertEquals(List.of("Estou aguardando no local de embarque.", "Pode me ligar, por favor?", "+ Nova mensagem rápida"), Linhas.todas(lista));
        Linhas.linha(lista, "Pode me ligar").performClick();
        assertEquals("Pode me ligar, por favor?", texto(activity));
        // The system's replies cannot be changed.
        Linhas.linha(lista, "Pode me ligar").performLongClick();
        // A long press on a system reply shows no popup, so it cannot be edited or deleted.
        assertEquals(null, ShadowPopupMenu.getLatestPopupMenu());

        Linhas.linha(lista, "+ Nova mensagem rápida").performClick();
        // A blank text is refused with a toast, and modelo does not wait to return to the chat in
        // that case.
        modelo("", "Escreva a nova mensagem rápida");
        assertEquals("Escreva a mensagem.", ShadowToast.getTextOfLatestToast());
        // The surrounding spaces are trimmed before the reply is saved.
        modelo("  Levo uma mala grande.  ", null);
        host.waitUntil(() -> Linhas.todas(lista).equals(List.of("Estou aguardando no local de embarque.", "Pode me ligar, por favor?",
                "Levo uma mala grande.", "+ Nova mensagem rápida")));

        Linhas.linha(lista, "Levo uma mala").performLongClick();
        escolher("Alterar");
        modelo("Levo duas malas.", "Altere a mensagem rápida");
        host.waitUntil(() -> Linhas.todas(lista).contains("Levo duas malas."));
        // The edited reply is the fourth entry the backend keeps; after the delete three remain.
        assertEquals("Levo duas malas.", chat.templates.get(3).get("Mensagem"));

        Linhas.linha(lista, "Levo duas malas.").performLongClick();
        escolher("Excluir");
        host.waitUntil(() -> !Linhas.todas(lista).contains("Levo duas malas."));
        assertEquals(3, chat.templates.size());
    }

    @Test
    public void audioIsRecordedPausedPreviewedDeletedSentAndAReceivedOneIsDownloadedAndPlayed() throws Exception {
        Viagem.config(host, "UTILIZA_AUDIO_CHAT", true);
        long id = corrida();
        ChatActivity activity = abrir(id);
        View gravar = activity.findViewById(R.id.chat_btn_gravar_audio);
        assertTrue(gravar.isShown());
        gravar.performClick();
        // The first tap only asks for RECORD_AUDIO, so the recording panel stays hidden.
        host.step();
        assertEquals(List.of(android.Manifest.permission.RECORD_AUDIO), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(activity.findViewById(R.id.chat_layout_gravar_audio).isShown());

        // With the microphone allowed, a tap records; pause shows the recording's wave to hear it.
        gravar.performClick();
        assertTrue(activity.findViewById(R.id.chat_chronometer).isShown());
        activity.findViewById(R.id.chat_btn_pausar_gravacao_audio).performClick();
        assertTrue(activity.findViewById(R.id.chat_layout_audio_bar).isShown());
        activity.findViewById(R.id.chat_btn_pausar_gravacao_audio).performClick();
        assertFalse(activity.findViewById(R.id.chat_layout_audio_bar).isShown());
        activity.findViewById(R.id.chat_btn_deletar_audio).performClick();
        assertTrue(activity.findViewById(R.id.chat_layout_footer).isShown());
        // Deleting the recording leaves the audio folder empty.
        assertEquals(0, new File(AudioUtil.getDirectoryAudio(activity)).list().length);

        gravar.performClick();
        activity.findViewById(R.id.chat_btn_pausar_gravacao_audio).performClick();
        ImageButton ouvir = activity.findViewById(R.id.chat_btn_play_audio);
        ouvir.performClick();
        assertEquals(R.drawable.ic_twotone_pause_circle_24_gravado, shadowOf(ouvir.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.chat_btn_enviar_audio).performClick();
        host.waitUntil(() -> backend.store.mensagensChat.size() == 1 && activity.findViewById(R.id.chat_layout_footer).isShown());
        String audio = (String) backend.store.mensagensChat.get(0).get("Audio");
        // Name format: request id, "_C", client id, 14 digits, ".aac". For example, request 7 and
        // client 3 give "7_C3_" followed by 14 digits and ".aac".
        assertTrue(audio, audio.matches(id + "_C" + clienteId + "_\\d{14}\\.aac"));
        // The bytes uploaded to the backend equal the local file.
        assertArrayEquals(Files.readAllBytes(new File(AudioUtil.getDirectoryAudio(activity) + audio).toPath()), chat.audios.get(audio));
        // A half-second audio is shown with the duration 00:00.
        host.waitUntil(() -> Linhas.todas(lista(activity)).contains("00:00"));

        // The driver sends an audio: it is downloaded to be shown, and played.
        chat.responder(id, 0, false, "", "motorista.aac", new byte[] {1, 2, 3});
        chegou(mcn());
        // Two rows now show 00:00: the sent audio and the driver's.
        host.waitUntil(() -> Linhas.todas(lista(activity)).stream().filter("00:00"::equals).count() == 2);
        File recebido = new File(AudioUtil.getDirectoryAudio(activity) + "motorista.aac");
        // Waits until the download has written all 3 bytes.
        host.waitUntil(() -> recebido.length() == 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(recebido.toPath()));
        // Position 1 is the driver's audio, below the client's own at position 0.
        ImageButton tocar = lista(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_mensagem_button_play);
        tocar.performClick();
        assertEquals(R.drawable.ic_twotone_pause_circle_24_recebido, shadowOf(tocar.getDrawable()).getCreatedFromResId());
        // The icon returns to play once the 500 ms playback ends.
        host.waitUntil(() -> shadowOf(tocar.getDrawable()).getCreatedFromResId() == R.drawable.ic_twotone_play_circle_24_recebido);
    }

    @Test
    public void anAudioStillDownloadingPlaysOnceSavedWithoutHoldingTheScreenAndPlaysAgain() throws Exception {
        long id = corrida();
        ChatActivity activity = abrir(id);
        // A slow network: each download waits for the test (5 s at most) before it goes.
        CountDownLatch rede = new CountDownLatch(1);
        // Every AsyncTask runs on its own thread that blocks on the latch, so no download finishes
        // until countDown below.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
            try {
                rede.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            r.run();
        }).start());
        chat.responder(id, 0, false, "", "lento.aac", new byte[] {1, 2, 3});
        chegou(mcn());
        host.waitUntil(() -> lista(activity).findViewHolderForAdapterPosition(0) != null);
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer created from here on, for the release check at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ImageButton tocar = lista(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_mensagem_button_play);
        tocar.performClick();
        // Play was tapped while the file is still missing; the test thread is not blocked and
        // carries on.
        assertFalse(new File(AudioUtil.getDirectoryAudio(activity) + "lento.aac").exists());
        rede.countDown();
        // Once released, the download saves the file and plays it, and the icon goes back to play
        // when playback ends.
        host.waitUntil(() -> shadowOf(tocar.getDrawable()).getCreatedFromResId() == R.drawable.ic_twotone_play_circle_24_recebido);
        tocar.performClick();
        host.waitUntil(() -> shadowOf(tocar.getDrawable()).getCreatedFromResId() == R.drawable.ic_twotone_play_circle_24_recebido);
        // Each player but the one last heard is released.
        assertTrue(players.subList(0, players.size() - 1).stream().allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void anAudioDownloadEndingAfterItsRowShowsAnotherMessageLeavesThatRowAlone() throws Exception {
        long id = corrida();
        // Twenty text messages first, so the audio sits at position 20 and can be scrolled away.
        for (int i = 0; i < 20; i++) {
            chat.responder(id, 0, false, "Mensagem " + i, null, null);
        }
        chat.responder(id, 0, false, "", "perdido.aac", new byte[] {1});
        // Clearing the backend's audios makes the later download fail.
        chat.audios.clear();
        List<Runnable> descargas = new CopyOnWriteArrayList<>();
        // Downloads are queued instead of run, so the test decides when they end.
        ShadowPausedAsyncTask.overrideExecutor(descargas::add);
        RecyclerView lista = lista(abrir(id));
        host.waitUntil(() -> lista.findViewHolderForAdapterPosition(20) != null);
        View linha = lista.findViewHolderForAdapterPosition(20).itemView;
        // The user scrolls up until the audio's row shows another message; then the download fails.
        for (int i = 0; i < 100 && !(linha.getParent() == lista && lista.getChildAdapterPosition(linha) < 20); i++) {
            lista.scrollBy(0, -50);
        }
        assertTrue(linha.isShown() && lista.getChildAdapterPosition(linha) < 20);
        // Runs the queued downloads now; they fail, and one step delivers their results to the UI.
        descargas.forEach(Runnable::run);
        host.step();
        // The recycled row now shows a text message and must not show the audio error.
        assertFalse(linha.findViewById(R.id.text_mensagem_erro_audio).isShown());
    }

    @Test
    public void theRecordingHeardTwiceLeavesNoPlayerNorTimerOnceTheChatIsLeft() throws Exception {
        Viagem.config(host, "UTILIZA_AUDIO_CHAT", true);
        ChatActivity activity = abrir(corrida());
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View gravar = activity.findViewById(R.id.chat_btn_gravar_audio);
        gravar.performClick();
        host.step();
        gravar.performClick();
        activity.findViewById(R.id.chat_btn_pausar_gravacao_audio).performClick();
        ImageButton ouvir = activity.findViewById(R.id.chat_btn_play_audio);
        ouvir.performClick();
        // First hearing ends after 500 ms, so the icon goes back to play.
        host.waitUntil(() -> shadowOf(ouvir.getDrawable()).getCreatedFromResId() == R.drawable.ic_twotone_play_circle_24_gravado);
        // Heard again, and the chat left while it plays (it lasts a minute now).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Snapshot of live threads, so the timer started by the next play can be told apart;
        // java.util.Timer names its threads "Timer-" plus a number.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        ouvir.performClick();
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !antes.contains(t)).findFirst().get();
        activity.onBackPressed();
        // Leaving the chat must end that timer thread and release every player created, the two
        // hearings included.
        host.waitUntil(() -> !timer.isAlive());
        assertTrue(players.size() >= 2 && players.stream().allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void audioThatCannotBeDownloadedIsRetriedThreeTimes() throws Exception {
        long id = corrida();
        chat.responder(id, 0, false, "", "perdido.aac", new byte[] {1});
        chat.audios.clear();
        ChatActivity activity = abrir(id);
        // A failed download shows the error on the row and disables play.
        host.waitUntil(() -> activity.findViewById(R.id.text_mensagem_erro_audio) != null && activity.findViewById(R.id.text_mensagem_erro_audio).isShown());
        View erro = activity.findViewById(R.id.text_mensagem_erro_audio);
        assertFalse(activity.findViewById(R.id.text_mensagem_button_play).isEnabled());
        View refresh = activity.findViewById(R.id.text_mensagem_button_refresh);
        // Three retries, each failing again.
        for (int i = 0; i < 3; i++) {
            refresh.performClick();
            host.waitUntil(erro::isShown);
        }
        // After the third retry the final message shows and refresh is hidden.
        assertTrue(host.visibleTexts().contains("Não foi possível baixar o áudio."));
        assertFalse(refresh.isShown());
    }

    @Test
    public void deliveryStopChatOpensWithTheCentralWhenNoProviderCarriesIt() throws Exception {
        long[] entrega = entrega();
        long id = entrega[0], destinoId = entrega[1];
        chat.responder(id, destinoId, true, "Sua entrega já tem um horário?", null, null);
        ChatActivity activity = pushAbre(mcn());
        host.waitUntil(() -> mensagens(activity).contains("Sua entrega já tem um horário?"));
        // With no provider, the chat is titled with the delivery and stop numbers and opens on the
        // central.
        assertTrue(host.visibleTexts().containsAll(List.of("Entrega nº " + id + " - destino nº " + destinoId, "Central de atendimento")));
    }

    @Test
    public void aCentralMessageLeavesTheDriversChatOpenWhenTheDeliveryHidesTheCentralsChat() throws Exception {
        long[] entrega = entrega();
        // The delivery is advanced in the backend before the driver writes.
        backend.area(CorridaApi.class).avancar(entrega[0]);
        chat.responder(entrega[0], entrega[1], false, "Saí com a sua geladeira.", null, null);
        ChatActivity activity = pushAbre(mcn());
        host.waitUntil(() -> mensagens(activity).contains("Saí com a sua geladeira."));
        DataSource som = DataSource.toDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.chat_sound));
        // Counts the chat sound plays so far; a central message must add one more without
        // switching the screen.
        int alertas = Collections.frequency(tocados, som);
        chat.responder(entrega[0], entrega[1], true, "Posso ajudar?", null, null);
        chegou(mcn());
        host.waitUntil(() -> Collections.frequency(tocados, som) > alertas);
        // The driver's chat stays on screen, and no central option is shown.
        assertTrue(host.visibleTexts().contains("Motorista"));
        assertFalse(host.visibleTexts().contains("Central de atendimento"));
    }

    /** A delivery of the logged user to one stop, asked (no provider yet): its id and the stop's. */
    private long[] entrega() throws Exception {
        EntregaApi entrega = backend.area(EntregaApi.class);
        Map<String, Object> rascunho = entrega.novoRascunho(clienteId, 2, "Avenida Paulista", "Rua Vergueiro");
        entrega.novaMercadoria(rascunho, 0, "Geladeira", 50);
        // The request id and the id of the draft's first destination.
        long[] ids = {(Long) rascunho.get("SolicitacaoID"), (Long) ((List<Map<String, Object>>) rascunho.get("lstDestino")).get(0).get("DestinoID")};
        entrega.confirmar(ids[0], 12, 2, 0, 0);
        return ids;
    }

    @Test
    public void whatTheChatChecks() throws Exception {
        // A request the server does not know: the error, with a retry.
        host.start(new Intent(host.application(), ChatActivity.class).putExtra("EXTRA_SOLICITACAO_ID", 999L));
        host.waitUntil(() -> host.visibleTexts().containsAll(List.of("Solicitação não encontrada.", "Tentar novamente")));

        // In vibrate mode a message that arrives vibrates.
        long id = corrida();
        ChatActivity activity = abrir(id);
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        chat.responder(id, 0, false, "Cheguei.", null, null);
        chegou(mcn());
        host.waitUntil(() -> mensagens(activity).contains("Cheguei."));
        // The vibrator ran for some time, meaning a new message vibrates instead of ringing.
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);

        // The ride ends while the chat is open: what is written no more reaches the driver.
        Viagem.finalizar(backend, backend.store.solicitacao(id));
        enviar(activity, "Obrigado!");
        // Sending after the ride ends fails with this toast, and the send button stays visible.
        host.waitUntil(() -> "A solicitação já foi encerrada.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.chat_btn_enviar).isShown());

        // Opened by the push of a finished ride, the ride's chat shows nothing and takes nothing.
        ChatActivity fechada = (ChatActivity) host.start(new Intent(host.application(), ChatActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", id).putExtra("EXTRA_TIPO_SOLICITACAO", 1));
        // Waits until the progress bar exists and is hidden, meaning loading has finished; input
        // must then be disabled and the list empty.
        host.waitUntil(() -> fechada.findViewById(R.id.chat_progress) != null && !fechada.findViewById(R.id.chat_progress).isShown());
        assertFalse(fechada.findViewById(R.id.chat_text_mensagem).isEnabled());
        assertEquals(List.of(), mensagens(fechada));
    }

    /** A ride of the logged user taken by João Motorista; its id. */
    private long corrida() throws Exception {
        return (Long) Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz").get("SolicitacaoID");
    }

    /** The chat of a request, as the map opens it, once loaded. */
    private ChatActivity abrir(long id) {
        ChatActivity activity = (ChatActivity) host.start(new Intent(host.application(), ChatActivity.class).putExtra("EXTRA_SOLICITACAO_ID", id));
        host.waitUntil(() -> activity.findViewById(R.id.chat_text_mensagem) != null && activity.findViewById(R.id.chat_text_mensagem).isEnabled());
        return activity;
    }

    private boolean somTocado(ChatActivity activity) {
        // The chat sound is the raw resource chat_sound, compared as the DataSource its resource
        // URI yields.
        return tocados.contains(DataSource.toDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.chat_sound)));
    }

    private static RecyclerView lista(ChatActivity activity) {
        return activity.findViewById(R.id.chat_recyclerView);
    }

    private static List<String> mensagens(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.chat_recyclerView);
        // Returns an empty list until the list and its adapter exist, so waitUntil can poll it
        // before the chat loads.
        return list == null || list.getAdapter() == null ? new ArrayList<>() : Linhas.todas(list);
    }

    private static String texto(ChatActivity activity) {
        return ((EditText) activity.findViewById(R.id.chat_text_mensagem)).getText().toString();
    }

    private static void enviar(ChatActivity activity, String texto) {
        ((EditText) activity.findViewById(R.id.chat_text_mensagem)).setText(texto);
        activity.findViewById(R.id.chat_btn_enviar).performClick();
    }

    /** On the quick reply screen, types the text and taps OK. */
    private void modelo(String texto, String cabecalho) {
        MensagemChatTemplateActivity tela = host.waitFor(MensagemChatTemplateActivity.class);
        if (cabecalho != null) {
            assertTrue(host.visibleTexts().contains(cabecalho));
        }
        ((EditText) tela.findViewById(R.id.mensagem_chat_template_edit_msg)).setText(texto);
        tela.findViewById(R.id.mensagem_chat_template_btn_ok).performClick();
        // Only a non-blank text leaves this screen, so only then does it wait for the chat to
        // return.
        if (!texto.trim().isEmpty()) {
            host.waitFor(ChatActivity.class);
        }
    }

    private static List<String> itens() {
        // Titles of the latest popup menu, in menu order.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> itens = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            itens.add(menu.getItem(i).getTitle().toString());
        }
        return itens;
    }

    /** Taps the item of the popup menu on screen. */
    private static void escolher(String titulo) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item whose title matches.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(itens().indexOf(titulo)));
    }

    /** The chat message of the backend's last MCN push, read as the push service reads it. */
    private MensagemChat mcn() {
        // reduce keeps the last match, so the newest chat push is used.
        String message = pushes.stream().filter(p -> p.contains("\"MCN\"")).reduce((a, b) -> b).get();
        // Dates arrive as strings; only their digits are kept and read as epoch milliseconds, so
        // "/Date(1234)/" becomes 1234 ms. The message's "Objeto" member is the MensagemChat.
        return new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) ->
                new Date(Long.parseLong(json.getAsString().replaceAll("[^0-9]", "")))).create()
                .fromJson(JsonParser.parseString(message).getAsJsonObject().get("Objeto"), MensagemChat.class);
    }

    /** What the push service does with a chat message while the chat is on screen. */
    private void chegou(MensagemChat m) {
        // This path stands for the chat being on screen, so the chat must be resumed.
        assertTrue(ChatActivity.mResume);
        Intent intent = new Intent("ACTION_CHAT_MENSAGEM").putExtra(MensagemChat.EXTRA_KEY, m);
        // Chat type 0 for a provider's message and 1 for an administrator's; with neither id
        // positive, no type is sent.
        if (m.getPrestadorID() != null && m.getPrestadorID() > 0) {
            intent.putExtra("EXTRA_CHAT_TIPO", 0);
        } else if (m.getAdministradorID() != null && m.getAdministradorID() > 0) {
            intent.putExtra("EXTRA_CHAT_TIPO", 1);
        }
        LocalBroadcastManager.getInstance(host.application()).sendBroadcast(intent);
    }

    /** What the push service does with a chat message when the chat is not on screen: tells the server, opens the chat. */
    private ChatActivity pushAbre(MensagemChat m) {
        // First the receipt service, which tells the server the message arrived, then the chat
        // opened with the push's request, stop and type.
        host.application().startService(new Intent(host.application(), RecebeuMensagemChatService.class).putExtra(MensagemChat.EXTRA_KEY, m));
        Intent intent = new Intent(host.application(), ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_SOLICITACAO_ID", m.getSolicitacaoID()).putExtra("EXTRA_DESTINO_ID", m.getDestinoID())
                .putExtra("EXTRA_TIPO_SOLICITACAO", m.getTipoSolicitacao()).putExtra("EXTRA_TOCAR", true)
                .putExtra("EXTRA_CHAT_TIPO", m.getPrestadorID() != null && m.getPrestadorID() > 0 ? 0 : 1);
        return (ChatActivity) host.start(intent);
    }
}
