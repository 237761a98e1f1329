/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is handed to AtualizarFcmService.
 * A data payload's "message" JSON string is parsed and dispatched on its "Identificador" code,
 * while a notification payload is shown as it is. Each code triggers some mix of queued background
 * work, local broadcasts to open screens, SharedPreferences writes and a system notification
 * posted through NotificationUtil. Messages addressed to a UsuarioID other than 0, -1 or the
 * stored USUARIO_ID are dropped. Static mResume flags on the detail and chat activities, together
 * with MyLifecycleHandler, decide whether an event goes to an open screen as a broadcast or
 * becomes a notification.
 */
package br.com.wellaren.cluberlibrary.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.ConfigSistema;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.service.AtualizarFcmService;
import br.com.wellaren.cluberlibrary.service.RecebeuMensagemChatService;
import br.com.wellaren.cluberlibrary.service.SolicitacaoService;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.VendaDetalheActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        // The token is logged at warning level so it shows up even when debug logging is filtered.
        LogUtil.w(TAG, "Refreshed token: " + token);

        processToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //This is called when a message is received.

        LogUtil.d(TAG, "From: " + message.getFrom());

        //Check if the message contains data.
        if (message.getData().size() > 0) {
            LogUtil.d(TAG, "Message data payload: " + message.getData());

            // Only the "message" key of the data map is read. A payload without that key passes
            // null into handleData.
            handleData(message.getData().get("message"));
        }

        //Check if the message contains a notification.
        if (message.getNotification() != null) {
            LogUtil.d(TAG, "Message Notification Body: " + message.getNotification().getBody());

            // One message can carry both payloads, so the data handling and the notification can
            // both run for the same message, in that order.
            handleNotification(message.getNotification());
        }
    }

    /**
     * Only starts AtualizarFcmService with the token under EXTRA_TOKEN. Any exception from
     * startService, such as the platform's limits on starting services from the background, is
     * printed, and the token is then not forwarded.
     */
    private void processToken(String token) {
        try {
            Intent it = new Intent(this, AtualizarFcmService.class);
            it.putExtra("EXTRA_TOKEN", token);
            startService(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole body sits in one try block. Any JSON or lookup failure stops processing at that
     * point and is only printed, so work already started for that message stays done but no
     * notification follows.
     */
    private void handleData(String message) {
        LogUtil.d(TAG, "Short lived task is done.");

        try {
            // The app name is the default title, and most codes replace it. Text stays null unless
            // a code sets it.
            String contentTitle = getString(R.string.app_name);
            String contentText = null;

            SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

            // Reads 0 when no user id has been stored.
            long USUARIO_ID = prefs.getLong("USUARIO_ID", 0);

            JSONObject json = new JSONObject(message);
            // getString throws when "Identificador" is missing, so such a message is dropped
            // entirely.
            String identificador = json.getString("Identificador");
            json.optInt("Sequencia", 1);
            long UsuarioID = json.optLong("UsuarioID", 0);
            Intent intent2 = null;

            // 0 and -1 mean the message is for any user. Example: with a stored id of 42, a
            // message with UsuarioID 42, 0, -1 or no UsuarioID at all is processed, while one with
            // UsuarioID 7 is ignored.
            if (UsuarioID == 0 || UsuarioID == USUARIO_ID || UsuarioID == -1) {
                GsonBuilder builder = new GsonBuilder();
                // Keeps only the digits of the JSON string and reads them as epoch milliseconds.
                // Example: "/Date(1000)/" becomes 1000 ms. A string without digits makes
                // Long.parseLong throw, which ends the whole message in the outer catch.
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                        String date = json.getAsString().replaceAll("[^0-9]", "");
                        Calendar cFinal = Calendar.getInstance();
                        cFinal.setTimeInMillis(Long.parseLong(date));
                        // Subtracts the device zone's offset at that instant, daylight saving
                        // included. Example: at an offset of -10800000 ms, 1000 becomes 10801000.
                        cFinal.add(Calendar.MILLISECOND, cFinal.getTimeZone().getOffset(cFinal.getTimeInMillis()) * (-1));
                        return cFinal.getTime();
                    }
                });
                // Used only by the codes whose "Objeto" holds a serialized object rather than a
                // number.
                Gson gson = builder.create();

                boolean showNotification = false;

                // Trip-status codes whose "Objeto" is the request id. Every one of these ten codes
                // first queues SolicitacaoService with that id and a flag that is true only for
                // "A", then picks its notification texts. Each branch of this group sets
                // showNotification to true.
                if (identificador.equalsIgnoreCase("A") || identificador.equalsIgnoreCase("AV") || identificador.equalsIgnoreCase("SEI") || identificador.equalsIgnoreCase("SEF")|| identificador.equalsIgnoreCase("37") || identificador.equalsIgnoreCase("C") || identificador.equalsIgnoreCase("AT") || identificador.equalsIgnoreCase("AP") || identificador.equalsIgnoreCase("DC") || identificador.equalsIgnoreCase("VC")) {
                    long solicitacaoID = json.getLong("Objeto");
                    boolean aceitou = identificador.equalsIgnoreCase("A");

                    Intent it = new Intent(getApplicationContext(), SolicitacaoService.class);
                    it.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    it.putExtra("EXTRA_ACEITOU", aceitou);
                    // Queued before any notification is built, so the refresh still happens even
                    // if a later string lookup fails.
                    SolicitacaoService.enqueueWork(getApplicationContext(), it);

                    if (identificador.equalsIgnoreCase("A")) {
                        contentTitle = getString(R.string.msg_notification_viagem_aceita_titulo);
                        contentText = getString(R.string.msg_notification_viagem_aceita_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("AV")) {
                        contentTitle = getString(R.string.msg_notification_viagem_avisar_chegada_titulo);
                        contentText = getString(R.string.msg_notification_viagem_avisar_chegada_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("SEI")) {
                        contentTitle = getString(R.string.msg_notification_viagem_solicitacao_espera_pausa_titulo);
                        contentText = getString(R.string.msg_notification_viagem_solicitacao_espera_pausa_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("SEF")) {
                        contentTitle = getString(R.string.msg_notification_viagem_solicitacao_espera_retoma_titulo);
                        contentText = getString(R.string.msg_notification_viagem_solicitacao_espera_retoma_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("37")) {
                        contentTitle = getString(R.string.msg_notification_viagem_iniciada_titulo);
                        contentText = getString(R.string.msg_notification_viagem_iniciada_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("C")) {
                        contentTitle = getString(R.string.msg_notification_viagem_concluida_titulo);
                        contentText = getString(R.string.msg_notification_viagem_concluida_texto);
                        showNotification = true;

                        // Only "C", "DC" and "VC" attach a tap target, opening the matching detail
                        // screen with Avaliar set. The other codes in this group leave intent2
                        // null, so their notification has no target.
                        intent2 = new Intent(this, SolicitacaoDetalheActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
                        intent2.putExtra("Avaliar", true);
                    } else if (identificador.equalsIgnoreCase("AT")) {
                        contentTitle = getString(R.string.msg_notification_trajeto_alterado_titulo);
                        contentText = getString(R.string.msg_notification_trajeto_alterado_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("AP")) {
                        contentTitle = getString(R.string.msg_notification_prestador_alterado_titulo);
                        contentText = getString(R.string.msg_notification_prestador_alterado_texto);
                        showNotification = true;
                    } else if (identificador.equalsIgnoreCase("DC")) {
                        contentTitle = getString(R.string.msg_notification_devolucao_concluida_titulo);
                        contentText = getString(R.string.msg_notification_devolucao_concluida_texto);
                        showNotification = true;

                        intent2 = new Intent(this, DevolucaoDetalheActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
                        intent2.putExtra("Avaliar", true);
                    } else if (identificador.equalsIgnoreCase("VC")) {
                        contentTitle = getString(R.string.msg_notification_venda_concluida_titulo);
                        contentText = getString(R.string.msg_notification_venda_concluida_texto);
                        showNotification = true;

                        intent2 = new Intent(this, VendaDetalheActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
                        intent2.putExtra("Avaliar", true);
                    }
                } else if (identificador.equalsIgnoreCase("CA")) {
                    // "Objeto" is JSON text here, parsed into a Solicitacao.
                    Solicitacao solicitacao = gson.fromJson(json.getString("Objeto"), Solicitacao.class);

                    showNotification = false;

                    long ATIVO_SOLICITACAO_ID = prefs.getLong("ATIVO_SOLICITACAO_ID", 0);

                    // Only a cancellation of the request stored as active is acted on. Example:
                    // with active id 15, a cancelled request 20 produces no broadcast and no
                    // notification.
                    if (ATIVO_SOLICITACAO_ID == solicitacao.getSolicitacaoID()) {
                        long statusSolicitacaoID = solicitacao.getStatusSolicitacaoID();

                        Intent intent = new Intent("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
                        intent.putExtra("EXTRA_STATUS_SOLICITACAO_ID", statusSolicitacaoID);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        contentTitle = getString(R.string.msg_notification_viagem_cancelada_titulo);
                        // Status 5 selects the prestador wording; any other status selects the adm
                        // wording.
                        if (statusSolicitacaoID == 5)
                            contentText = getString(R.string.msg_notification_viagem_cancelada_texto_prestador);
                        else
                            contentText = getString(R.string.msg_notification_viagem_cancelada_texto_adm);

                        showNotification = true;
                    }
                } else if (identificador.equalsIgnoreCase("FU")) {
                    showNotification = false;

                    FollowUpObjetos followUpObjetos = gson.fromJson(json.getString("Objeto"), FollowUpObjetos.class);
                    // While DevolucaoDetalheActivity is resumed, the follow-up goes to it only as
                    // a broadcast. Otherwise a notification is posted whose tap opens that screen
                    // for the request.
                    if (DevolucaoDetalheActivity.mResume) {
                        Intent intent = new Intent("ACTION_FOLLOW_UP");
                        intent.putExtra(FollowUpObjetos.EXTRA_KEY, followUpObjetos);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else {
                        showNotification = true;
                        contentTitle = getString(R.string.msg_notification_devolucao_follow_up_titulo);
                        contentText = getString(R.string.msg_notification_devolucao_follow_up_texto);

                        intent2 = new Intent(this, DevolucaoDetalheActivity.class);
                        intent2.putExtra("EXTRA_SOLICITACAO_ID", followUpObjetos.getSolicitacaoID());
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                } else if (identificador.equalsIgnoreCase("MCV")) {
                    showNotification = false;

                    MensagemChat mensagemChat = gson.fromJson(json.getString("Objeto"), MensagemChat.class);
                    // Audio messages get fixed text, so the broadcast and the notification always
                    // have something to show.
                    if (!TextUtils.isEmpty(mensagemChat.getAudio()))
                        mensagemChat.setMensagem("Mensagem de audio");

                    Intent intent = new Intent("ACTION_CHAT_MENSAGEM_VENDA");
                    intent.putExtra(MensagemChat.EXTRA_KEY, mensagemChat);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // The broadcast is sent regardless; the notification is suppressed while the
                    // sale screen is resumed.
                    if (!VendaDetalheActivity.mResume) {
                        showNotification = true;
                        contentTitle = getString(R.string.msg_notification_venda_mensagem_chat_titulo);
                        contentText = getString(R.string.msg_notification_venda_mensagem_chat_texto);

                        // This notification is posted with id 3 in the common block below.
                        intent2 = new Intent(this, VendaDetalheActivity.class);
                        intent2.putExtra("EXTRA_SOLICITACAO_ID", mensagemChat.getSolicitacaoID());
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                } else if (identificador.equalsIgnoreCase("DI")) {
                    // "DI" and "VI" always notify. Their tap opens the return or sale detail
                    // screen for the numeric id in "Objeto".
                    showNotification = true;
                    long solicitacaoID = json.getLong("Objeto");
                    contentTitle = getString(R.string.msg_notification_devolucao_iniciada_titulo);
                    contentText = getString(R.string.msg_notification_devolucao_iniciada_texto);

                    intent2 = new Intent(this, DevolucaoDetalheActivity.class);
                    intent2.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (identificador.equalsIgnoreCase("VI")) {
                    showNotification = true;
                    long solicitacaoID = json.getLong("Objeto");
                    contentTitle = getString(R.string.msg_notification_venda_iniciada_titulo);
                    contentText = getString(R.string.msg_notification_venda_iniciada_texto);

                    intent2 = new Intent(this, VendaDetalheActivity.class);
                    intent2.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (identificador.equalsIgnoreCase("MCN")) {
                    showNotification = false;

                    MensagemChat mensagemChat = gson.fromJson(json.getString("Objeto"), MensagemChat.class);
                    long ATIVO_SOLICITACAO_ID = prefs.getLong("ATIVO_SOLICITACAO_ID", 0);
                    // Type 1 messages are accepted only for the active request, and type 4
                    // messages for any request. All other types are dropped silently. Example:
                    // type 1 with active id 15 and message request 16 does nothing.
                    if ((mensagemChat.getTipoSolicitacao() == 1 && ATIVO_SOLICITACAO_ID == mensagemChat.getSolicitacaoID()) || mensagemChat.getTipoSolicitacao() == 4) {
                        // Started for every accepted chat message, before deciding between opening
                        // a screen and sending a broadcast.
                        Intent it = new Intent(this, RecebeuMensagemChatService.class);
                        it.putExtra(MensagemChat.EXTRA_KEY, mensagemChat);
                        startService(it);

                        if (!ChatActivity.mResume) {
                            intent2 = new Intent(this, ChatActivity.class);
                            // NEW_TASK is needed because the activity is started from a Service
                            // context rather than from an activity.
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.putExtra("EXTRA_SOLICITACAO_ID", mensagemChat.getSolicitacaoID());
                            intent2.putExtra("EXTRA_DESTINO_ID", mensagemChat.getDestinoID());
                            intent2.putExtra("EXTRA_TIPO_SOLICITACAO", mensagemChat.getTipoSolicitacao());
                            intent2.putExtra("EXTRA_TOCAR", true);

                            // The prestador id wins when both ids are positive. If neither is
                            // positive, no EXTRA_CHAT_TIPO is added.
                            if (mensagemChat.getPrestadorID() != null && mensagemChat.getPrestadorID() > 0) {
                                intent2.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT);
                            } else if (mensagemChat.getAdministradorID() != null && mensagemChat.getAdministradorID() > 0) {
                                intent2.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT_ADM);
                            }

                            contentTitle = "Chat";
                            contentText = mensagemChat.getMensagem();

                            // This path posts its own notification with id 1, or opens the chat
                            // directly when the app is in the foreground. It leaves
                            // showNotification false, so the common block below does not post a
                            // second one.
                            if (!MyLifecycleHandler.isApplicationOpen())
                                AppUtil.openApplication(this);

                            if (MyLifecycleHandler.isApplicationInForeground())
                                startActivity(intent2);
                            else
                                NotificationUtil.sendNotification(this, 1, R.drawable.ic_notification, contentTitle, contentText, false, intent2);
                        } else {
                            // With the chat screen resumed, the message goes to it as a broadcast
                            // carrying the same chat-type extra that the activity intent would
                            // have had.
                            Intent intent = new Intent("ACTION_CHAT_MENSAGEM");
                            intent.putExtra(MensagemChat.EXTRA_KEY, mensagemChat);

                            if (mensagemChat.getPrestadorID() != null && mensagemChat.getPrestadorID() > 0) {
                                intent.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT);
                            } else if (mensagemChat.getAdministradorID() != null && mensagemChat.getAdministradorID() > 0) {
                                intent.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT_ADM);
                            }

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                } else if (identificador.equalsIgnoreCase("UL")) {
                    // The local logout runs before ACTION_LOGOUT is broadcast. The broadcast
                    // carries the same text the notification shows, and the notification has no
                    // tap target.
                    Cliente.logout(getApplicationContext());

                    Intent it = new Intent("ACTION_LOGOUT");
                    it.putExtra("EXTRA_MESSAGE", getString(R.string.msg_notification_usuario_logout_texto));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                    showNotification = true;
                    contentTitle = getString(R.string.msg_notification_usuario_logout_titulo);
                    contentText = getString(R.string.msg_notification_usuario_logout_texto);
                } else if (identificador.equalsIgnoreCase("FCM")) {
                    showNotification = false;

                    // The test code posts its own notification with id 0 and no tap target
                    // directly, bypassing showNotification.
                    Intent it = new Intent("ACTION_FCM_TESTE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                    contentTitle = getString(R.string.msg_notification_fcm_teste_titulo);
                    contentText = getString(R.string.msg_notification_fcm_teste_texto);
                    NotificationUtil.sendNotification(this, 0, R.drawable.ic_notification, contentTitle, contentText, false, null);
                } else if (identificador.equalsIgnoreCase("AL")) {
                    // Only queues an indicator refresh; no notification is posted for this code.
                    Intent it = new Intent(getApplicationContext(), AlertaNotificacaoIndicadorService.class);
                    it.putExtra("EXTRA_REFRESH", true);
                    AlertaNotificacaoIndicadorService.enqueueWork(getApplicationContext(), it);
                } else if (identificador.equalsIgnoreCase("AS")) {
                    showNotification = false;

                    // optDouble yields NaN when "Objeto" is missing or not numeric, and NaN
                    // survives the cast to float.
                    double saldo = json.optDouble("Objeto");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("SALDO", (float) saldo);
                    // commit writes synchronously, so the new balance is already stored when
                    // ACTION_ATUALIZAR_USUARIO reaches listeners.
                    editor.commit();

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_ATUALIZAR_USUARIO"));
                } else if (identificador.equalsIgnoreCase("CS")) {
                    showNotification = false;

                    // The parsed configuration is saved before ACTION_CONFIG_SISTEMA is broadcast,
                    // so listeners can read the new values.
                    ConfigSistema configSistema = gson.fromJson(json.getString("Objeto"), ConfigSistema.class);
                    configSistema.saveConfig(getApplicationContext(), false);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_CONFIG_SISTEMA"));
                } else if (identificador.equalsIgnoreCase("36")) {
                    showNotification = true;

                    Pix pix = gson.fromJson(json.getString("Objeto"), Pix.class);

                    Intent it = new Intent("ACTION_ATUALIZAR_PIX");
                    it.putExtra(Pix.EXTRA_KEY, pix);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                    // Title and text come from the message itself. optString returns an empty
                    // string for a missing key.
                    contentTitle = json.optString("Titulo");
                    contentText = json.optString("Texto");
                }

                if (showNotification) {
                    // The id is passed to NotificationUtil. "FU" and "MCV" get their own ids, 2
                    // and 3, while every other code that reaches this block uses 0.
                    int id = 0;

                    if (identificador.equalsIgnoreCase("FU"))
                        id = 2;
                    else if (identificador.equalsIgnoreCase("MCV"))
                        id = 3;

                    NotificationUtil.sendNotification(this, id, R.drawable.ic_notification, contentTitle, contentText, false, intent2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNotification(RemoteMessage.Notification notification) {
        // Forwards the title and body unchanged. RemoteMessage.Notification returns null for
        // either one when it was not set.
        NotificationUtil.sendNotificationMessage(this, notification.getTitle(), notification.getBody());
    }
}
