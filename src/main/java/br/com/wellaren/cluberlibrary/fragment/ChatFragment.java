/*
 * Runs the chat screen for one solicitacao and destino: it loads the participants and message
 * history from the web service, shows them in a RecyclerView, and sends text or recorded audio
 * through VolleyController. New messages come from the send callback or from a local broadcast,
 * and both paths go through onMessageAdded, which appends to the adapter or creates one if no
 * history was loaded. A second list holds reusable message templates that the user can pick, add,
 * edit or delete. Audio is recorded with MediaRecorder into a file named in the static fileName
 * and fileNameAll, which survive recreation and are cleared only after a successful send or a
 * delete. Received audio and the user's own recording play through separate MediaPlayers, each
 * with a Timer that moves a waveform and a time label. getTipoEntidade must set paraTipoEntidadeID
 * before any request is built.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ChatAdapter;
import br.com.wellaren.cluberlibrary.adapter.MensagemChatTemplateAdapter;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.classe.UsuariosMensagemChat;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.ui.MensagemChatTemplateActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.AudioUtil;
import br.com.wellaren.cluberlibrary.util.DownloadUtil;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.CustomErrorView;
import br.com.wellaren.cluberlibrary.view.ScrollViewWithMaxHeight;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

import tr.xip.errorview.ErrorView;

public class ChatFragment extends BaseFragment {

    /**
     * Public so the broadcast sender can tag a message's chat type; mChatReceiver reads it back
     * and falls back to ChatActivity.CHAT when it is absent.
     */
    public static final String EXTRA_CHAT_TIPO = "EXTRA_CHAT_TIPO";
    private static final String EXTRA_CHAT_SOLICITACAO = "EXTRA_CHAT_SOLICITACAO";
    private static final String EXTRA_CHAT_DESTINO = "EXTRA_CHAT_DESTINO";
    private static final String EXTRA_CHAT_TIPO_SOLICITACAO = "EXTRA_CHAT_TIPO_SOLICITACAO";

    private static final String LOG_TAG_DEBUG = "LOG_DEBUG";

    private static final int REQUEST_MENSAGEM_CHAT_TEMPLATE = 1001;

    /**
     * Picks the toolbar data in exibirDados, the value of paraTipoEntidadeID, and which broadcasts
     * are accepted.
     */
    private int tipoChat;
    /**
     * Together with destinoId and tipoChat, this is the key a broadcast message must match to be
     * shown; it is also sent on every load and send.
     */
    private long solicitacaoId;
    /**
     * Sent as DestinoID only when greater than 0, but always sent as destinoID when loading the
     * conversation.
     */
    private long destinoId;
    /**
     * Only the value 1 has an effect: with it, exibirDados shows the chat only for status 2 or 3.
     */
    private int tipoSolicitacao;

    /**
     * Read from the USUARIO_ID preference with a default of 0. It is sent as the client on sends
     * and template listing, it decides which templates the user may edit, and it is part of each
     * audio file name.
     */
    private long usuarioId;

    /**
     * 0 means unset and is then left out of every request; getTipoEntidade sets 2 for CHAT and 3
     * for CHAT_ADM.
     */
    private int paraTipoEntidadeID;

    /**
     * Set by casting getActivity() in onCreateView, so the host must be a ChatActivity; it stays
     * null before onCreateView runs.
     */
    private ChatActivity activity;
    /**
     * Null until loadMessages gets a non-null list or onMessageAdded receives the first message.
     */
    private ChatAdapter adapter;
    /**
     * Rebuilt on every successful template listing; removerMensagem and onActivityResult use
     * whichever instance is current.
     */
    private MensagemChatTemplateAdapter adapterMsgChTmp;

    private RecyclerView recyclerView;
    private RecyclerView recyclerViewMsgChTmp;
    private ViewGroup layoutMsgChTmp;
    private ScrollViewWithMaxHeight scrollViewWithMaxHeight;

    // Audio record/player
    private static final String TAG = "ChatFragment";
    /**
     * A new Timer is made for each playback of a received message and cancelled on completion,
     * stop or destroy.
     */
    private Timer timer;
    /**
     * Counterpart of timer for playback of the user's own unsent recording.
     */
    private Timer timerGravacao;
    /**
     * This field, textTempoCorrente, frmErroAudio and btnPlayer point at the views of the message
     * last tapped. They are re-pointed on every tap, so callbacks always update the current
     * message's row.
     */
    private AudioWaveView audioWaveView;
    /**
     * True while the recorder captures and false once paused or stopped; pauseRecording branches
     * on it to decide between pause and resume.
     */
    private boolean isRecording = false;
    /**
     * Whether a received message's audio should be playing. MainTimer only updates while it is
     * true, and a finished download only starts playback if it is still true.
     */
    private boolean isRunning = false;
    /**
     * Flipped by the play button of the own recording; set back to false when that playback
     * completes, fails or is stopped.
     */
    private boolean isRunningGravacao = false;
    /**
     * Set by the delete button so that a later enviarAudio sends nothing; startRecording sets it
     * back to false.
     */
    private boolean isCanceled = false;

    /**
     * The request code onRequestPermissionsResult checks for the record permission.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Bundle key under which onSaveInstanceState keeps the unsent recording's file name.
     */
    private static final String STATE_CHAT_AUDIO = "STATE_CHAT_AUDIO";
    /**
     * Static, so it is shared by every instance in the process and outlives the fragment. Null or
     * empty means no recording is waiting to be sent.
     */
    private static String fileName = null;
    /**
     * Full path of the recording: the audio directory from AudioUtil followed by fileName.
     * MediaRecorder, the preview player and sendMessage all read it.
     */
    private static String fileNameAll = null;
    /**
     * Non-null from startRecording until stopRecording, a failed start, or onDestroy releases it.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer mediaPlayerGravacao = null;
    /**
     * Milliseconds the chronometer had shown at the last pause. 0 means the next chronoStart
     * counts from zero.
     */
    private static long mLastStopTime = 0;

    /**
     * Set only by onRequestPermissionsResult.
     */
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = { Manifest.permission.RECORD_AUDIO };

    /**
     * Player for received messages' audio. A new one is created per playback and the previous one
     * is released first.
     */
    private MediaPlayer mediaPlayer = null;

    // Edit text
    private EditText editMensagem;

    // Progress view
    private ProgressBar progress;
    private ProgressBar progressBtn;
    private ProgressBar progressMsgChTmp;

    /**
     * Source of the USUARIO_ID and UTILIZA_AUDIO_CHAT values read in onCreateView.
     */
    private SharedPreferences sharedPreferences;
    private ImageButton btnEnviar;
    private ImageButton btnLista;
    private ImageButton btnIniciarGravacao;

    // Audio gravar
    private LinearLayout lnlGravarAudio;
    private LinearLayout lnlMensagemTexto;
    private LinearLayout lnlOuvirAudio;
    private LinearLayout frmErroAudio;
    private TextView textCronometroGravacao;
    /**
     * Static, so it holds the view of the last created instance; chronoStart and chronoPause use
     * it to time the recording.
     */
    private static Chronometer chronometer;
    private ImageButton btnDeletarAudio;
    protected AudioWaveView awvAudio;
    private TextView textCronometroAudio;
    private ImageButton btnEnviarAudio;
    private ProgressBar progressBtnAudio;
    private ImageButton btnPauseAudio;
    private ImageButton btnPlayAudio;

    // Audio play
    private ImageButton btnPlayer;
    private TextView textTempoCorrente;

    /**
     * Lottie animation shown while recording and hidden once the recording is loaded for
     * listening.
     */
    private LottieAnimationView lavSoundwaveBar;

    // Error msg view chat
    private CustomErrorView errorViewMsgChTmp;

    // Mensagem sent to recipient
    private boolean isMensagemEnviada;

    // Mensagem cujo audio esta sendo reproduzido
    private long mensagemChatID;

    private VolleyCallback usuariosMensagemChatVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            try {
                // The date pattern has no time zone part, so server timestamps in this format
                // parse as local time.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                JSONObject jObj = result.getJSONObject("UsuariosMensagemChat");
                // Stored in the field before exibirDados reads it.
                objUsuariosMensagemChat = gson.fromJson(jObj.toString(), UsuariosMensagemChat.class);

                exibirDados();
            } catch (Exception e) {
                // Any failure while parsing or displaying is only logged here; no error view is
                // shown.
                LogUtil.d("LOG_1", e.getMessage());
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "usuariosMensagemChatVolleyCallback: onError: " + errorMessage);

            // The spinner is hidden before the full-screen error view replaces it. Its retry runs
            // carregarDados, which hides the error view and repeats the request.
            progress.setVisibility(View.GONE);

            showErrorView(errorMessage, getString(R.string.msg_mensagem_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback enviarMensagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // The saved message is read as a string field and parsed, then added to the list the
            // same way as a broadcast message.
            MensagemChat resultMensagemChat = gson.fromJson(result.getString("MensagemChat"), MensagemChat.class);

            onMessageAdded(resultMensagemChat);

            // Swaps the audio panel back for the text footer and re-enables the delete and pause
            // buttons that enviarAudio disabled.
            lnlGravarAudio.setVisibility(View.GONE);
            lnlMensagemTexto.setVisibility(View.VISIBLE);
            btnDeletarAudio.setImageResource(R.drawable.ic_baseline_delete_forever_24);
            btnDeletarAudio.setEnabled(true);
            btnPauseAudio.setImageResource(R.drawable.ic_twotone_pause_circle_24_gravado);
            btnPauseAudio.setEnabled(true);
            progressBtn.setVisibility(View.INVISIBLE);
            progressBtnAudio.setVisibility(View.INVISIBLE);
            // Clearing the field fires the TextWatcher with an empty text, which brings back the
            // template list button.
            editMensagem.setText(null);
            editMensagem.clearFocus();
            btnEnviarAudio.setVisibility(View.VISIBLE);

            // limpa strings caminho do audio para poder ser gravado outro audio.
            fileNameAll = "";
            fileName = "";
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "enviarMensagemVolleyCallback: onError: " + errorMessage);

            // The server's message is used when there is one; otherwise the default send-error
            // text is shown.
            showErrorToast(activity, errorMessage, getString(R.string.msg_enviar_mensagem_erro_erro_default));

            btnEnviar.setVisibility(View.VISIBLE);
            progressBtn.setVisibility(View.INVISIBLE);
            progressBtnAudio.setVisibility(View.INVISIBLE);

            // Strings caminho do audio não são inicializados para poder carregar o audio após erro.
            if (!TextUtils.isEmpty(fileNameAll)) {
                // Reloads the waveform so the same file can be played, resent or deleted; delete
                // was disabled by enviarAudio and is enabled again.
                CarregarAudioGravado();
                btnDeletarAudio.setImageResource(R.drawable.ic_baseline_delete_forever_24);
                btnDeletarAudio.setEnabled(true);
            }

            btnEnviar.setVisibility(View.VISIBLE);
            btnEnviarAudio.setVisibility(View.VISIBLE);
        }
    };

    /* Chat template mensagem */

    private VolleyCallback listarMensagensVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressMsgChTmp.setVisibility(View.GONE);

            // The array is parsed through a TypeToken for ArrayList of MensagemChatTemplate, so
            // the list holds template objects even though it is declared as List of Object.
            JSONArray mTabelaArray = result.getJSONArray("MensagemChatTemplate");
            Type listTabelaType = new TypeToken<ArrayList<MensagemChatTemplate>>(){}.getType();
            List<Object> listMensagemChatTemplate = new Gson().fromJson(mTabelaArray.toString(), listTabelaType);

            // The adapter is only rebuilt when the activity field is set and the JSON gave a list.
            if (activity != null && listMensagemChatTemplate != null) {
                adapterMsgChTmp = new MensagemChatTemplateAdapter(activity, listMensagemChatTemplate, listMsgChTmpClickListener, listMsgChTmpLongClickListener);
                recyclerViewMsgChTmp.setAdapter(adapterMsgChTmp);
                // The "new" entry is added after the templates, so it is always the last row;
                // listMsgChTmpClickListener recognises it through isButtonAdd.
                adapterMsgChTmp.add(GenericObject.createButtonNew(getString(R.string.chat_mensagem_chat_template_listar_btn_ins)));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "listarMensagensVolleyCallback: onError: " + errorMessage);

            progressMsgChTmp.setVisibility(View.GONE);

            // The server's text when present, otherwise the default listing-error string.
            String message = errorMessage.getMessageOrDefault(getString(R.string.msg_chat_mensagem_chat_template_listar_erro_default));

            // The list is hidden and the inline error view is shown in its place; listarMensagens
            // makes the list visible again and hides this view on retry.
            recyclerViewMsgChTmp.setVisibility(View.GONE);

            errorViewMsgChTmp.setVisibility(View.VISIBLE);
            errorViewMsgChTmp.setSubtitle(message);
            errorViewMsgChTmp.setRetryText(R.string.app_error_view_retry);
            errorViewMsgChTmp.setRetryListener(new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarMensagens();
                }
            });
        }
    };

    private VolleyCallbackParams removerMensagemVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            progressMsgChTmp.setVisibility(View.GONE);

            // The deleted template is found again, since the list may have changed before the
            // response arrived.
            int position = adapterMsgChTmp.getList().indexOf(params.get("item"));
            // -1 means the item is no longer in the list, and then nothing is removed.
            if (position > -1) {
                adapterMsgChTmp.removeItem(position);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "removerMensagemVolleyCallback: onError: " + errorMessage);

            progressMsgChTmp.setVisibility(View.GONE);

            // A failed delete leaves the template in the list.
            showErrorToast(activity, errorMessage, getString(R.string.msg_chat_mensagem_chat_template_excluir_erro_default));
        }
    };

    // BroadcastReceiver used to get the mensagem message
    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());

            // Must be the same action string that onCreateView adds to the IntentFilter.
            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {
                MensagemChat chat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                // A message that has no type extra counts as a CHAT message.
                int tipo = intent.getIntExtra(EXTRA_CHAT_TIPO, ChatActivity.CHAT);

                // All three keys must match. For example, with solicitacao 42, destino 5 and type
                // CHAT, a message for destino 6 or of type CHAT_ADM is ignored.
                if (solicitacaoId == chat.getSolicitacaoID()
                        && destinoId == chat.getDestinoID()
                        && tipoChat == tipo) {
                    onMessageAdded(chat);
                }
            }
        }
    };

    private UsuariosMensagemChat objUsuariosMensagemChat;

    /**
     * The four values go into the fragment arguments so they are restored with the fragment, and
     * onCreate reads them back.
     */
    public static ChatFragment newInstance(int tipo, long solicitacaoId, long destinoId, int tipoSolicitacao) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CHAT_TIPO, tipo);
        args.putLong(EXTRA_CHAT_SOLICITACAO, solicitacaoId);
        args.putLong(EXTRA_CHAT_DESTINO, destinoId);
        args.putInt(EXTRA_CHAT_TIPO_SOLICITACAO, tipoSolicitacao);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every key stays 0.
        if (getArguments() != null) {
            tipoChat = getArguments().getInt(EXTRA_CHAT_TIPO);
            solicitacaoId = getArguments().getLong(EXTRA_CHAT_SOLICITACAO);
            destinoId = getArguments().getLong(EXTRA_CHAT_DESTINO);
            tipoSolicitacao = getArguments().getInt(EXTRA_CHAT_TIPO_SOLICITACAO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        setupErrorView(view, R.id.error_view, R.id.view_data);

        // Get activity
        activity = (ChatActivity) getActivity();

        // Get shared preferences
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        // Progress view
        progress = view.findViewById(R.id.chat_progress);
        progressBtn = view.findViewById(R.id.chat_progress_btn);
        progressMsgChTmp = view.findViewById(R.id.chat_progress_msg_ch_tmp);

        // Edit text
        editMensagem = view.findViewById(R.id.chat_text_mensagem);

        // Button
        btnEnviar = view.findViewById(R.id.chat_btn_enviar);
        btnLista = view.findViewById(R.id.chat_btn_lista);

        // Recycler view
        recyclerView = view.findViewById(R.id.chat_recyclerView);
        recyclerViewMsgChTmp = view.findViewById(R.id.chat_recyclerView_msg_ch_tmp);
        layoutMsgChTmp = view.findViewById(R.id.chat_layout_msg_ch_tmp);
        errorViewMsgChTmp = view.findViewById(R.id.chat_error_view_msg_ch_tmp);
        scrollViewWithMaxHeight = view.findViewById(R.id.chat_scrollview_msg_ch_tmp);

        // Audio
        progressBtnAudio = view.findViewById(R.id.chat_progress_btn_audio);
        btnIniciarGravacao = view.findViewById(R.id.chat_btn_gravar_audio);
        lnlGravarAudio = view.findViewById(R.id.chat_layout_gravar_audio);
        lnlMensagemTexto = view.findViewById(R.id.chat_layout_footer);
        lnlOuvirAudio = view.findViewById(R.id.chat_layout_audio_bar);
        textCronometroGravacao = view.findViewById(R.id.chat_text_cronometro_gravacao);
        chronometer = view.findViewById(R.id.chat_chronometer);
        lavSoundwaveBar = view.findViewById(R.id.chat_soundwave_bar);
        btnPlayAudio = view.findViewById(R.id.chat_btn_play_audio);
        awvAudio = view.findViewById(R.id.chat_audiowave);
        textCronometroAudio = view.findViewById(R.id.chat_cronometro_audio);
        btnDeletarAudio = view.findViewById(R.id.chat_btn_deletar_audio);
        btnPauseAudio = view.findViewById(R.id.chat_btn_pausar_gravacao_audio);
        btnEnviarAudio = view.findViewById(R.id.chat_btn_enviar_audio);

        // Layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        // Orientation (min layout)
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size lets the RecyclerView skip re-measuring itself when items are added.
        recyclerView.setHasFixedSize(true);

        // Chat template mensagem
        LinearLayoutManager layoutMsgChTmpManager = new LinearLayoutManager(activity);
        layoutMsgChTmpManager.setOrientation(RecyclerView.VERTICAL);
        recyclerViewMsgChTmp.setLayoutManager(layoutMsgChTmpManager);
        // The template list grows and shrinks with its content, up to the height set on
        // scrollViewWithMaxHeight.
        recyclerViewMsgChTmp.setHasFixedSize(false);
        recyclerViewMsgChTmp.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, RecyclerView.VERTICAL, 8, 8));

        // Set send message event enabled
        editMensagem.setOnFocusChangeListener(editMensagemFocusChangeListener);
        editMensagem.addTextChangedListener(editMensagemTextWatcher);

        // Set on click listener
        editMensagem.setOnClickListener(editMensagemClickListener);
        // Each button has its own listener; the audio ones drive the record, preview, pause,
        // delete and send steps.
        btnEnviar.setOnClickListener(btnEnviarClickListener);
        btnLista.setOnClickListener(btnListaClickListener);
        btnIniciarGravacao.setOnClickListener(btnAudioClickListener);
        btnDeletarAudio.setOnClickListener(btnDeletarAudioClickListener);
        btnPlayAudio.setOnClickListener(btnPlayAudioClickListener);
        btnEnviarAudio.setOnClickListener(btnEnviarAudioClickListener);
        btnPauseAudio.setOnClickListener(btnPauseAudioClickListener);

        // Abaixo do SDK 24 não há pausa na gravação: muda o icone do botão pausar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Without recorder pause this button stops the recording instead, so it gets a stop
            // icon.
            btnPauseAudio.setImageResource(R.drawable.ic_baseline_stop_circle_24);
        }

        // Se existe a preferencia de ativar o audio entao habilita o botao
        btnIniciarGravacao.setVisibility(sharedPreferences.getBoolean("UTILIZA_AUDIO_CHAT", false) ? View.VISIBLE : View.GONE);

        // ************************
        // getting the intent filter to receive messages from chat
        IntentFilter i = new IntentFilter();
        // Registered on the application context's LocalBroadcastManager; onDestroy unregisters on
        // the same instance.
        i.addAction("ACTION_CHAT_MENSAGEM");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, i);
        // ************************

        // Get user id
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Limita a altura da lista de mensagens template
        scrollViewWithMaxHeight.setMaxHeight((int) (AppUtil.getScreenHeight() * 0.4));

        // Must run before listarMensagens and carregarDados, because both read paraTipoEntidadeID
        // while building their requests.
        getTipoEntidade();

        // The template list and the conversation load in parallel; each has its own spinner and
        // error view.
        listarMensagens();
        carregarDados();

        // Inicia o diretório do audio
        File outFile = new File(activity.getExternalCacheDir().getAbsolutePath(), "Audio");
        // The Audio folder under the external cache is created if missing; the result of mkdir is
        // not checked.
        if (!outFile.exists()) {
            outFile.mkdir();
        }

        // Restaura o audio gravado do estado salvo
        if (savedInstanceState != null) {
            // Restores the unsent recording's name. The full path is rebuilt only for a non-empty
            // name; onResume then decides whether the file still exists.
            fileName = savedInstanceState.getString(STATE_CHAT_AUDIO);

            if (!TextUtils.isEmpty(fileName)) {
                fileNameAll = AudioUtil.getDirectoryAudio(activity) + fileName;
            }
        }

        return view;
    }

    // Salva o nome do audio gravado e ainda não enviado
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stopping first finishes any recording in progress, so the file named in the bundle is
        // complete; when nothing is recording, stopRecording only logs.
        stopRecording();
        outState.putString(STATE_CHAT_AUDIO, fileName);
        super.onSaveInstanceState(outState);
    }

    // Se tiver audio para enviar ao carregar a activity, então exibi o tempo e deixa em play
    @Override
    public void onResume() {
        // Both a non-empty path and an existing file are needed. The recorder no longer exists
        // here, so the pause button is disabled and shows the mic-off icon, and the recording can
        // only be played, sent or deleted.
        if (!TextUtils.isEmpty(fileNameAll) && new File(fileNameAll).exists()) {
            lnlGravarAudio.setVisibility(View.VISIBLE);
            lnlMensagemTexto.setVisibility(View.GONE);

            CarregarAudioGravado();

            btnPauseAudio.setEnabled(false);
            btnPauseAudio.setImageResource(R.drawable.ic_baseline_mic_off_24);
        }

        super.onResume();
    }

    /**
     * Worked cases: focus with text shows send and hides the list button; focus with an empty
     * field, or no focus, shows the list button. Focus also closes the template panel.
     */
    private void showButtons(boolean focus) {
        if (focus) {
            layoutMsgChTmp.setVisibility(View.GONE);
        }

        if (focus && !TextUtils.isEmpty(editMensagem.getText())) {
            btnLista.setVisibility(View.INVISIBLE);
            btnEnviar.setVisibility(View.VISIBLE);
        } else {
            btnLista.setVisibility(View.VISIBLE);
            btnEnviar.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener btnEnviarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty text is ignored; any other text is sent with an empty audio name, so
            // sendMessage adds no file.
            String mensagem = editMensagem.getText().toString();

            if (!TextUtils.isEmpty(mensagem)) {
                sendMessage(mensagem, "");
            }
        }
    };

    private View.OnClickListener btnListaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing focus fires the focus listener, which calls showButtons(false) before the
            // panel is toggled.
            editMensagem.clearFocus();

            // Toggles the template panel. The keyboard is hidden only when the panel opens, so it
            // does not cover the list.
            if (layoutMsgChTmp.getVisibility() == View.VISIBLE) {
                layoutMsgChTmp.setVisibility(View.GONE);
            } else {
                KeyboardUtils.hideKeyboard(activity);
                layoutMsgChTmp.setVisibility(View.VISIBLE);
            }
        }
    };

    private RecyclerViewListenerHack.OnClickListener listMsgChTmpClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {
            // Picking a template puts its text in the field, and the TextWatcher then shows the
            // send button. The trailing "new" entry opens the editor instead.
            if (object instanceof MensagemChatTemplate) {
                editMensagem.setText(((MensagemChatTemplate) object).getMensagem());
            } else if (object instanceof GenericObject && ((GenericObject) object).isButtonAdd()) {
                inserirMensagem();
            }
        }
    };

    private RecyclerViewListenerHack.OnLongClickListener listMsgChTmpLongClickListener = new RecyclerViewListenerHack.OnLongClickListener() {
        @Override
        public void onLongPressClickListener(View view, int position, Object object) {
            if (object instanceof MensagemChatTemplate) {
                final MensagemChatTemplate objMensagemChatTemplate = (MensagemChatTemplate) object;

                // Only templates whose ClienteID equals the current user get the edit/delete menu;
                // the others react to nothing on long press.
                if (objMensagemChatTemplate.getClienteID() == usuarioId) {
                    PopupMenu popupMenu = new PopupMenu(activity, view);
                    popupMenu.inflate(R.menu.popup_mensagem_chat_template);
                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.menu_mensagem_chat_template_alterar) {
                                // The position captured at long-press time goes to the editor and
                                // comes back in EXTRA_POSITION, so the edited template replaces
                                // that row.
                                alterarMensagem(objMensagemChatTemplate, position);
                            } else if (itemId == R.id.menu_mensagem_chat_template_excluir) {
                                // The position is used only to fetch the item object; removal then
                                // finds the item again by equality.
                                removerMensagem(objMensagemChatTemplate.getMensagemChatTemplateID(), position);
                            } else {
                                return false;
                            }

                            return true;
                        }
                    });
                }
            }
        }
    };

    private TextWatcher editMensagemTextWatcher = new TextWatcher() {

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Send shows while the field has text; an emptied field shows the list button.
            if (s.length() > 0) {
                btnLista.setVisibility(View.INVISIBLE);
                btnEnviar.setVisibility(View.VISIBLE);
            } else {
                btnLista.setVisibility(View.VISIBLE);
                btnEnviar.setVisibility(View.INVISIBLE);
            }
        }

        @Override public void afterTextChanged(Editable s) { }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    };

    private View.OnClickListener editMensagemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap counts as focus even when the field already had it, so the template panel
            // closes.
            showButtons(true);
        }
    };

    private View.OnFocusChangeListener editMensagemFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focus) {
            // Losing focus always shows the list button, whatever the field holds.
            showButtons(focus);
        }
    };

    /**
     * Input stays disabled from here until loadMessages enables it after a successful load.
     */
    private void carregarDados() {
        hideErrorView();

        // Desabilita buttons
        showButtons(false);

        // Then, disable message sending
        setMessageInputEnabled(false);

        consultarSolicitacao(solicitacaoId);
    }

    private void consultarSolicitacao(long solicitacaoId) {
        // The spinner is hidden by exibirDados, loadMessages or the error callback.
        progress.setVisibility(View.VISIBLE);

        String requestUrl = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChat/MensagemChatBySolicitacaoID";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("destinoID", String.valueOf(destinoId));
        // The sender entity type is always 1; the destination type is added only when it is known.
        params.put("deTipoEntidadeID", String.valueOf(1));

        // Tipo de entidade do destino, se definido
        if (paraTipoEntidadeID > 0) {
            params.put("paraTipoEntidadeID", String.valueOf(paraTipoEntidadeID));
        }

        // The tag pair identifies this request so onPause_onDestroy can cancel it.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, requestUrl, params, usuariosMensagemChatVolleyCallback, TAG, "USUARIOS_MENSAGEM_CHAT_CONSULTAR");
    }

    /* Chat template mensagem */

    private void listarMensagens() {
        // The list is shown and the error view hidden before the request, so a retry after an
        // error starts from a clean state.
        recyclerViewMsgChTmp.setVisibility(View.VISIBLE);
        progressMsgChTmp.setVisibility(View.VISIBLE);
        errorViewMsgChTmp.setVisibility(View.GONE);

        String requestUrl = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChatTemplate/MensagensCliente";

        Map<String, String> params = new HashMap<>();

        // Templates are listed for the current user and, when known, for the destination entity
        // type.
        params.put("clienteID", String.valueOf(usuarioId));

        // Tipo de entidade do destino, se definido
        if (paraTipoEntidadeID > 0) {
            params.put("paraTipoEntidadeID", String.valueOf(paraTipoEntidadeID));
        }

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, requestUrl, params, listarMensagensVolleyCallback, TAG, "MENSAGEM_CHAT_TEMPLATE_LISTAR");
    }

    private void inserirMensagem() {
        // No position is passed, so onActivityResult gets -1 for EXTRA_POSITION and appends the
        // returned template.
        Intent intent = new Intent(activity, MensagemChatTemplateActivity.class);
        intent.putExtra("EXTRA_PARA_TIPO_ENTIDADE_ID", paraTipoEntidadeID);
        startActivityForResult(intent, REQUEST_MENSAGEM_CHAT_TEMPLATE);
    }

    private void alterarMensagem(MensagemChatTemplate objMensagemChatTemplate, int position) {
        Intent intent = new Intent(activity, MensagemChatTemplateActivity.class);
        // The template and its row position both go to the editor so the result can replace that
        // row.
        intent.putExtra(MensagemChatTemplate.EXTRA_KEY, objMensagemChatTemplate);
        intent.putExtra("EXTRA_POSITION", position);
        startActivityForResult(intent, REQUEST_MENSAGEM_CHAT_TEMPLATE);
    }

    private void removerMensagem(long mensagemChatTemplateID, int position) {
        progressMsgChTmp.setVisibility(View.VISIBLE);

        // The template id is part of the path; the request body params stay empty.
        String requestUrl = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChatTemplate/" + mensagemChatTemplateID;

        HashMap<String, String> params = new HashMap<>();
        Map<String, Object> paramsCallback = new HashMap<>();
        // The item itself is stored rather than its position, so the success callback can find it
        // even if rows have moved.
        paramsCallback.put("item", adapterMsgChTmp.getList().get(position));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.DELETE, requestUrl, params, removerMensagemVolleyCallback, paramsCallback, TAG, "MENSAGEM_CHAT_TEMPLATE_EXCLUIR");
    }
    /* Chat template mensagem */

    private void exibirDados() {
        // Para tipoSolicitacao 1, só exibe com status 2 ou 3
        if (tipoSolicitacao == 1 &&
                ((objUsuariosMensagemChat.getStatusSolicitacaoID() != 2L)
                        && objUsuariosMensagemChat.getStatusSolicitacaoID() != 3L)) {
            // The spinner is hidden, but the input disabled by carregarDados stays disabled and no
            // messages are loaded. For example, status 1 shows an empty, disabled chat.
            progress.setVisibility(View.GONE);
            return;
        }

        // set toolbar data
        if (tipoChat == ChatActivity.CHAT) {
            // CHAT shows the provider's photo and name in the toolbar, CHAT_ADM the
            // administrator's; any other type leaves the toolbar unchanged.
            activity.setToolbarData(
                    objUsuariosMensagemChat.getPrestadorFoto(),
                    objUsuariosMensagemChat.getPrestadorNome(),
                    getString(R.string.tab_item_chat_clienteprestador));
        } else if (tipoChat == ChatActivity.CHAT_ADM) {
            activity.setToolbarData(
                    objUsuariosMensagemChat.getAdministradorFoto(),
                    objUsuariosMensagemChat.getAdministradorNome(),
                    getString(R.string.tab_item_chat_admin));
        }

        // Update message list
        loadMessages(objUsuariosMensagemChat.getLstMensagemChat());
    }

    private void loadMessages(List<MensagemChat> messages) {
        // A null list creates no adapter, but input is still enabled below, and onMessageAdded
        // creates the adapter on the first message.
        if (messages != null) {
            // set the adapter
            adapter = new ChatAdapter(activity, messages, listMsgClickListener, null);
            recyclerView.setAdapter(adapter);

            // Waits for the first layout so the item count is final, then jumps to the newest
            // message. The listener removes itself, so this runs once, and it returns true so the
            // frame is still drawn.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    } catch (Exception ex) {
                        // Ignore
                    }

                    return true;
                }
            });
        }

        // After loading, enable message sending
        setMessageInputEnabled(true);
        // The spinner shown by consultarSolicitacao is hidden once the list is in place.
        progress.setVisibility(View.GONE);
    }

    private void sendMessage(String mensagem, String audio) {

        // Text and audio sends share one callback, so both send buttons are hidden and both
        // spinners shown regardless of which was used; the callbacks restore them.
        btnEnviar.setVisibility(View.INVISIBLE);
        progressBtn.setVisibility(View.VISIBLE);
        btnEnviarAudio.setVisibility(View.INVISIBLE);
        progressBtnAudio.setVisibility(View.VISIBLE);

        String requestUrlSend = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChat/EnviarMensagemAudio";
        // The entity types go in the query string and the rest in the POST body. For example, with
        // paraTipoEntidadeID 2 the URL ends
        // "EnviarMensagemAudio?deTipoEntidadeID=1&paraTipoEntidadeID=2".
        String urlSendMessageWithSender = requestUrlSend + "?deTipoEntidadeID=" + String.valueOf(1);

        // Tipo de entidade do destino da mensagem
        if (paraTipoEntidadeID > 0) {
            urlSendMessageWithSender += "&paraTipoEntidadeID=" + String.valueOf(paraTipoEntidadeID);
        }

        Map<String, String> paramsSend = new HashMap<>();
        paramsSend.put("ClienteID", String.valueOf(usuarioId));
        paramsSend.put("SolicitacaoID", String.valueOf(solicitacaoId));
        paramsSend.put("Mensagem", mensagem);

        // A destination of 0 or less is left out of the body.
        if (destinoId > 0) {
            paramsSend.put("DestinoID", String.valueOf(destinoId));
        }

        //adiciona audio
        if (!audio.isEmpty()) {
            // Audio carries the file name and Arquivo carries the file contents as Base64, read
            // from fileNameAll when the message is sent.
            paramsSend.put("Audio", audio);
            paramsSend.put("Arquivo", AudioUtil.getBase64StringFromFile(fileNameAll));
        }

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, urlSendMessageWithSender, paramsSend, enviarMensagemVolleyCallback, TAG, "ENVIAR_MENSAGEM_CHAT");
    }

    private void setMessageInputEnabled(final boolean enabled) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so this is callable from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnLista.setEnabled(enabled);
                btnEnviar.setEnabled(enabled);
                editMensagem.setEnabled(enabled);
            }
        });
    }

    private void getTipoEntidade() {
        // Any other chat type leaves the value unchanged, which is 0 for a new fragment, and
        // requests then omit paraTipoEntidadeID.
        if (tipoChat == ChatActivity.CHAT) {
            paraTipoEntidadeID = 2;
        } else if (tipoChat == ChatActivity.CHAT_ADM) {
            paraTipoEntidadeID = 3;
        }
    }

    public int getTipoChat() {
        return tipoChat;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreateView; activity must still be set at this point.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);

        // Chat
        if (editMensagem != null) {
            editMensagem.removeTextChangedListener(editMensagemTextWatcher);
        }

        // Player
        if (mediaPlayer != null) {
            // Each player and the recorder is released and set to null so no later callback uses a
            // freed instance.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Player do audio gravado
        if (mediaPlayerGravacao != null) {
            mediaPlayerGravacao.release();
            mediaPlayerGravacao = null;
        }

        // Recorder
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        // Interrompe o Timer se tiver executando
        if (timer != null) {
            // Cancelling stops further MainTimer runs; updates already posted to the UI thread
            // still check mediaPlayer for null.
            timer.purge();
            timer.cancel();
        }

        // E o do audio gravado
        if (timerGravacao != null) {
            timerGravacao.cancel();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels each request by the same tag pair used when it was made, so late responses do
        // not reach the callbacks.
        VolleyController.getInstance(activity)
                .cancelRequest(TAG, "USUARIOS_MENSAGEM_CHAT_CONSULTAR", "MENSAGEM_CHAT_TEMPLATE_LISTAR", "MENSAGEM_CHAT_TEMPLATE_EXCLUIR", "ENVIAR_MENSAGEM_CHAT");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_MENSAGEM_CHAT_TEMPLATE) {
            if (resultCode == Activity.RESULT_OK) {
                // -1 when the editor returned no position, which is the case for a new template.
                int position = data.getIntExtra("EXTRA_POSITION", -1);
                MensagemChatTemplate objMensagemChatTemplate = (MensagemChatTemplate) data.getSerializableExtra(MensagemChatTemplate.EXTRA_KEY);

                if (position > -1) {
                    // An edit replaces the template at the row it came from; a new template is
                    // added and the list scrolls to the last row.
                    adapterMsgChTmp.changeItem(position, objMensagemChatTemplate);
                } else {
                    adapterMsgChTmp.addMensagem(objMensagemChatTemplate);

                    recyclerViewMsgChTmp.scrollToPosition(adapterMsgChTmp.getItemCount() - 1);
                }
            }
        }
    }

    public void onMessageAdded(MensagemChat message) {
        // get instance of adapter
        if (adapter == null) {
            // With no adapter yet, a one-item list is created through the two-argument ChatAdapter
            // constructor rather than the one given listMsgClickListener, and the list scrolls
            // after the first layout.
            List<MensagemChat> messages = new ArrayList<>();
            messages.add(message);

            adapter = new ChatAdapter(activity, messages);
            recyclerView.setAdapter(adapter);

            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    } catch (Exception ex) {
                        // Ignore
                    }

                    return true;
                }
            });
        } else {
            // Otherwise the message is appended and the list scrolls smoothly to the new last
            // index.
            adapter.add(message);

            // scroll recycler view to the last message
            recyclerView.smoothScrollToPosition(adapter.getList().size() - 1);
        }
    }

    private RecyclerViewListenerHack.OnClickListener listMsgClickListener = new RecyclerViewListenerHack.OnClickListener<MensagemChat>() {
        @Override
        public void onClickListener(View view, int position, MensagemChat object) {
            int viewId = view.getId();
            // The play button of an audio message: it switches playback between messages and
            // toggles it on the same message.
            if (viewId == R.id.text_mensagem_button_play) {

                // If a different message is playing, it is stopped first. btnPlayer still points
                // at that message's button here, so its icon is reset. For example, while A plays,
                // a tap on B stops A, resets A's icon, and isRunning becomes false, then true
                // below, so B starts.
                if(isRunning && mensagemChatID > 0 && mensagemChatID != object.getMensagemChatID()){
                    mensagemChatID = 0;
                    onPlay(false, null, null);
                    isRunning = false;

                    if (isMensagemEnviada) {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_play_circle_24_enviado);
                    } else {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_play_circle_24_recebido);
                    }
                }

                // Capturar se a mensagem foi enviada ou recebida
                mensagemChatID = object.getMensagemChatID();
                // The sent/received flag picks the matching icon set for this message's button.
                isMensagemEnviada = object.isMensagemEnviada();

                // On the same message a second tap turns isRunning false, so onPlay below stops
                // it.
                isRunning = !isRunning;

                // Preenche a variavel com o button clicado
                btnPlayer = (ImageButton) view;

                // The icon shows what the next tap will do: pause while playing, play while
                // stopped.
                if (isRunning) {

                    if (isMensagemEnviada) {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_pause_circle_24_enviado);
                    } else {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_pause_circle_24_recebido);
                    }

                } else {

                    if (isMensagemEnviada) {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_play_circle_24_enviado);
                    } else {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_play_circle_24_recebido);
                    }

                }

                // Setar os dados onde será executado o proprio audio e tempo
                audioWaveView = object.getAudioWaveView();
                // The timers and completion listener update these views, so they must point at the
                // tapped message before onPlay.
                textTempoCorrente = object.getCronometro();
                frmErroAudio = object.getFrmErroAudio();

                // Starts or stops according to the new isRunning.
                onPlay(isRunning, object.getAudio(), object.getAudioDownload());

            } else if (viewId == R.id.text_mensagem_button_refresh) {

                // The refresh button of a failed download: any partly saved file is deleted so the
                // download starts fresh.
                File myFile = new File(AudioUtil.getDirectoryAudio(activity) + object.getAudio());

                if (myFile.exists()) {
                    try {
                        myFile.delete();
                    } catch (Exception e) {
                        // Não faz nada
                    }
                }

                // The attempt count is kept on the message object, so it lasts as long as that
                // object.
                object.setTentativasDownload(object.getTentativasDownload() + 1);
                audioWaveView = object.getAudioWaveView();
                textTempoCorrente = object.getCronometro();
                btnPlayer = object.getBtnPlayAudio();
                frmErroAudio = object.getFrmErroAudio();

                // The error frame is hidden while the new download runs; DownloadUtil receives it
                // and the other views of this message.
                frmErroAudio.setVisibility(View.GONE);

                // Download audio, off the UI thread
                new DownloadUtil(activity, audioWaveView, textTempoCorrente, btnPlayer, frmErroAudio).execute(object.getAudioDownload(), object.getAudio());

                // On the third tap the count reaches 3: the download still starts, but the refresh
                // button is hidden and the error text is set, so no more retries are offered.
                if (object.getTentativasDownload() >= 3) {
                    object.getTextErroAudio().setText(R.string.msg_mensagem_erro_download_audio);
                    view.setVisibility(View.GONE);
                }

            }
        }
    };

    /**
     * Routes the toggled state to starting or stopping received-message playback.
     */
    private void onPlay(boolean start, String audio, String downloadUrl) {
        if (start) {
            startPlaying(audio, downloadUrl);
        } else {
            stopPlaying();
        }
    }

    /**
     * Plays a received message's audio from the local audio folder. A missing file is downloaded
     * first and playback resumes when the download finishes.
     */
    private void startPlaying(String audio, String audioDownload) {
        // A player left by an earlier playback (finished, or failed to download or prepare) is
        // released before the next one.
        if (mediaPlayer != null) {
            // Releases the player of an earlier playback, whether it finished or failed, before
            // creating the next one.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            // verifica se audio existe no diretorio de audio
            File myFile = new File(AudioUtil.getDirectoryAudio(activity) + audio);
            // The local copy is looked up by the message's audio name inside the audio folder.
            boolean exists = myFile.exists();

            if (!exists) {
                // Download audio off the UI thread into the message's views. Once saved it plays,
                // unless the user stopped it, tapped another message or left the chat meanwhile.
                final long id = mensagemChatID;
                // The download writes into the current message's views. onPostExecute replays
                // startPlaying, which then finds the file and plays it.
                new DownloadUtil(activity, audioWaveView, textTempoCorrente, btnPlayer, frmErroAudio) {
                    @Override
                    protected void onPostExecute(String path) {
                        super.onPostExecute(path);
                        // Playback resumes only if the download gave a path, the fragment is still
                        // attached, playback was not stopped, and the same message is still
                        // selected, checked against the id captured before the download.
                        if (path != null && isAdded() && isRunning && mensagemChatID == id) {
                            startPlaying(audio, audioDownload);
                        }
                    }
                }.execute(audioDownload, audio);
                // Returns before the timer starts, so no progress updates run during the download.
                return;
            }

            // Set data source and player
            mediaPlayer.setDataSource(AudioUtil.getDirectoryAudio(activity) + audio);
            // prepare() is synchronous and blocks the UI thread until the local file is ready.
            mediaPlayer.prepare();

            // Inicia o Timer
            timer = new Timer();
            // Runs every 1 ms from the start; each run posts its work to the UI thread.
            timer.schedule(new MainTimer(), 0, 1);

            // Seta a duração do audio do audiowave para expansão
            mediaPlayer.setOnPreparedListener(mp -> {
                audioWaveView.setExpansionDuration(mp.getDuration());
                audioWaveView.setOnProgressListener(new OnProgressListener() {
                    @Override public void onProgressChanged(float progress, boolean byUser) { }

                    @Override public void onStartTracking(float progress) { }

                    @Override public void onStopTracking(float progress) { }
                });
                mp.getAudioSessionId();
            });
            // After start, the completion listener below resets the button, the flag, the timer
            // and the waveform.
            mediaPlayer.start();

            //Executa a finalização do audio
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //reatualiza o botao para ficar como play
                    if (isMensagemEnviada) {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_play_circle_24_enviado);
                    } else {
                        btnPlayer.setImageResource(R.drawable.ic_twotone_play_circle_24_recebido);
                    }

                    // informação que o audio foi interrompido
                    isRunning = false;

                    //encerra o timer do player
                    timer.cancel();

                    // The waveform goes back to the beginning for the next play.
                    audioWaveView.setProgress(0);
                }
            });

        } catch (IOException e) {
            // A failed data source or prepare is only logged.
            LogUtil.e(LOG_TAG_DEBUG, "startPlaying() failed");
        }
    }

    /**
     * Turns milliseconds into mm:ss. For example, 125000 ms is 125 s, which gives 2 minutes and 5
     * seconds, shown as "02:05"; 100 minutes or more shows three minute digits.
     */
    private String formatDuration(long duration) {
        long seconds = (duration / 1000);
        int minutes = (int) (seconds / 60);
        seconds = seconds % 60;

        String minFormat = String.format(Locale.ENGLISH, "%02d", minutes);
        String secFormat = String.format(Locale.ENGLISH, "%02d", seconds);

        return minFormat + ":" + secFormat;
    }

    // Realiza o stop no processo do player
    private void stopPlaying() {
        try {
            // The timer is cancelled first so no queued tick reads the player after release.
            if (timer != null) {
                timer.cancel();
            }

            if (mediaPlayer != null) {
                // The label goes back to the total length of the audio before the player is
                // released; afterwards the field is null and onPlay can start a new one.
                textTempoCorrente.setText(formatDuration(mediaPlayer.getDuration()));
                mediaPlayer.release();
                mediaPlayer = null;
                audioWaveView.setProgress(0);
            }
        } catch (Exception e) {
            // A failure while stopping is only logged.
            LogUtil.d(LOG_TAG_DEBUG, e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // Only the first grant result of this request code is read.
                permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }

        // The hosting activity is finished whenever the flag is still false afterwards.
        if (!permissionToRecordAccepted) {
            activity.finish();
        }
    }

    private View.OnClickListener btnAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Marca isRecording para iniciar a gravação
            isRecording = true;
            // Resetting the stored pause time makes chronoStart count from zero. isRecording is
            // set true beforehand, so the first pause press pauses rather than resumes.
            mLastStopTime = 0;
            btnPauseAudio.setEnabled(true);

            // Without the permission, the system prompt is shown and nothing records on this tap;
            // once granted, a new tap starts recording.
            if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, 10);
            } else {
                // Inicia a gravação automaticamente
                startRecording();
            }
        }
    };

    private View.OnClickListener btnDeletarAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isCanceled keeps enviarAudio from sending the discarded recording until the next
            // startRecording.
            isRecording = false;
            isCanceled = true;

            // Preview playback stops before the recorder is stopped and the file deleted, so
            // neither still holds the file.
            stopPlayingGravacao();
            stopRecording();

            lnlGravarAudio.setVisibility(View.GONE);
            lnlMensagemTexto.setVisibility(View.VISIBLE);

            // The file is deleted only if it exists; the outcome is just logged.
            File myFile = new File(fileNameAll);
            if(myFile.exists()) {
                if(myFile.delete()){
                    LogUtil.d(LOG_TAG_DEBUG,"Audio deletado :"+ fileNameAll);
                } else {
                    LogUtil.d(LOG_TAG_DEBUG,"Audio não encontrado :"+ fileNameAll);
                }
            }

            // limpa o arquivo audio para não ser carregado novamente após limpar o campo
            fileNameAll = "";
            // With both names empty, onResume and the send callbacks see no pending recording.
            fileName = "";
        }
    };

    private View.OnClickListener btnEnviarAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Any exception from the stop-and-send steps is logged and does not propagate.
                enviarAudio();
            } catch (Exception e){
                LogUtil.e(LOG_TAG_DEBUG, "enviarAudio() failed - " + e.getMessage());
            }

        }
    };

    private View.OnClickListener btnPauseAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Any exception while pausing or resuming is logged and does not propagate.
                pauseRecording();
            } catch (Exception e){
                LogUtil.e(LOG_TAG_DEBUG, "pauseRecording() failed - " + e.getMessage());
            }

        }
    };

    private View.OnClickListener btnPlayAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Seta o estado para o click
            isRunningGravacao = !isRunningGravacao;

            // faz a verificação do var estado
            if (isRunningGravacao) {
                // Playing swaps the icon to pause; a second tap stops playback and restores the
                // play icon.
                btnPlayAudio.setImageResource(R.drawable.ic_twotone_pause_circle_24_gravado);
                startPlayingGravacao();
            } else {
                btnPlayAudio.setImageResource(R.drawable.ic_twotone_play_circle_24_gravado);
                stopPlayingGravacao();
            }
        }
    };

    /**
     * Progress updater for received audio. It runs on the Timer thread and posts each update to
     * the UI thread, where it only acts while a player exists and isRunning is true.
     */
    private class MainTimer extends TimerTask {
        public void run() {
            Objects.requireNonNull(activity).runOnUiThread(() -> {
                // The percentage is 100 divided by the duration, times the position. For example,
                // 5000 ms into a 20000 ms clip gives 0.005 × 5000, which is 25.
                if (mediaPlayer != null && isRunning) {
                    // Calculation percentage positing
                    float poss = (100f / mediaPlayer.getDuration()) * mediaPlayer.getCurrentPosition();

                    audioWaveView.setProgress(poss);

                    // Set tempo decorrido do audio
                    textTempoCorrente.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                }
            });
        }
    }

    /**
     * Plays back the user's own recording from fileNameAll, with its own player and timer.
     */
    private void startPlayingGravacao() {
        try {
            // The player of a playback that finished on its own is released before the next one.
            if (mediaPlayerGravacao != null) {
                // Releases the player of a playback that finished on its own before making a new
                // one.
                mediaPlayerGravacao.release();
            }
            mediaPlayerGravacao = new MediaPlayer();

            // Stopping the recorder first finishes the file so it can be read; afterwards the
            // recording cannot be resumed.
            stopRecording();

            // Faz o desabilitar o botao pausar gravação
            btnPauseAudio.setEnabled(false);
            // With the recorder gone, the pause button is disabled and shows the mic-off icon.
            btnPauseAudio.setImageResource(R.drawable.ic_baseline_mic_off_24);

            mediaPlayerGravacao.setDataSource(fileNameAll);
            // Synchronous prepare of the local file on the UI thread.
            mediaPlayerGravacao.prepare();

            // Iniciando o timer
            timerGravacao = new Timer();
            // Ticks every 1 ms, like the timer for received audio.
            timerGravacao.schedule(new MainTimerGravacao(), 0,1);

            // Seta a duração do audio do audiowave para expansão
            mediaPlayerGravacao.setOnPreparedListener(mp -> awvAudio.setExpansionDuration(mp.getDuration()));

            // The completion listener below resets the button icon, isRunningGravacao, the timer
            // and the waveform.
            mediaPlayerGravacao.start();

            //Executa a finalização do audio
            mediaPlayerGravacao.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //reatualiza o botao para ficar como play
                    btnPlayAudio.setImageResource(R.drawable.ic_twotone_play_circle_24_gravado);

                    // informação que o audio foi interrompido
                    isRunningGravacao = false;

                    //encerra o timer do player
                    timerGravacao.cancel();

                    // The waveform goes back to the start for the next preview.
                    awvAudio.setProgress(0);
                }
            });

        } catch (Exception e) {
            // On failure, the button and the flag go back to the stopped state so the next tap
            // tries again.
            LogUtil.e(LOG_TAG_DEBUG, "startPlayingGravacao() failed: " + e.getMessage());
            btnPlayAudio.setImageResource(R.drawable.ic_twotone_play_circle_24_gravado);
            isRunningGravacao = false;
        }
    }

    private void stopPlayingGravacao() {
        try {
            // The flag and the icon are reset even when no playback is running.
            isRunningGravacao = false;
            btnPlayAudio.setImageResource(R.drawable.ic_twotone_play_circle_24_gravado);

            if (timerGravacao != null) {
                timerGravacao.cancel();
            }

            if (mediaPlayerGravacao != null) {
                // Shows the recording's total length before the player is released.
                textCronometroAudio.setText(formatDuration(mediaPlayerGravacao.getDuration()));
                mediaPlayerGravacao.release();
                mediaPlayerGravacao = null;
                awvAudio.setProgress(0);
            }
        } catch (Exception e) {
            LogUtil.d(LOG_TAG_DEBUG, e.getMessage());
        }
    }

    /**
     * Progress updater for the own-recording preview; the same percentage formula as MainTimer
     * drives awvAudio and textCronometroAudio.
     */
    private class MainTimerGravacao extends TimerTask {
        public void run() {
            Objects.requireNonNull(activity).runOnUiThread(() -> {
                try {
                    // Only acts while a preview player exists and the preview flag is set; errors
                    // are logged so the timer keeps running.
                    if (mediaPlayerGravacao != null && isRunningGravacao) {
                        // Calculation percentage positing
                        float poss = (100f / mediaPlayerGravacao.getDuration()) * mediaPlayerGravacao.getCurrentPosition();
                        awvAudio.setProgress(poss);

                        // Set tempo decorrido do audio
                        textCronometroAudio.setText(formatDuration(mediaPlayerGravacao.getCurrentPosition()));
                    }
                } catch (Exception e) {
                    LogUtil.d(LOG_TAG_DEBUG, e.getMessage());
                }
            });
        }
    }

    /**
     * Starts a new recording: hides the keyboard, switches to the recording panel, builds a new
     * file name, starts MediaRecorder and starts the chronometer.
     */
    private void startRecording() {
        try {
            //Força o fechamento do teclado
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only if some view has focus.
            View v = activity.getCurrentFocus();

            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            // Frm responsavel pela gravação
            lnlGravarAudio.setVisibility(View.VISIBLE);
            // The text footer and the listen bar are hidden while recording.
            lnlMensagemTexto.setVisibility(View.GONE);
            lnlOuvirAudio.setVisibility(View.GONE);

            // Setar os butons com seus ícones
            btnPauseAudio.setImageResource(R.drawable.ic_baseline_pause_circle_24);
            btnDeletarAudio.setImageResource(R.drawable.ic_baseline_delete_forever_24);

            // The recorded-length label is reset for the new recording.
            textCronometroAudio.setText("00:00");

            // micro animation
            lavSoundwaveBar.setVisibility(View.VISIBLE);
            lavSoundwaveBar.playAnimation();

            textCronometroGravacao.setText(getString(R.string.msg_enviar_audio_gravando));

            // A new recording clears any earlier delete, so it can be sent.
            isCanceled = false;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());
            // The name is the solicitacao id, "_C", the user id, "_", a 14-digit timestamp and
            // ".aac"; for example, solicitacao 42 and user 7 give "42_C7_" plus the timestamp. The
            // timestamp has second precision, so two recordings started in the same second share a
            // name.
            fileName = String.valueOf(solicitacaoId) + "_C" + String.valueOf(usuarioId) + "_" + currentDate + ".aac";
            fileNameAll = AudioUtil.getDirectoryAudio(activity) + fileName;

            // MediaRecorder needs source, output format, output file and encoder set before
            // prepare, then start; AAC_ADTS with the AAC encoder writes a stream the .aac name
            // matches.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setOutputFile(fileNameAll);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            recorder.prepare();
            recorder.start();

            // The chronometer and the "recording" text appear only after the recorder started.
            chronometer.setVisibility(View.VISIBLE);

            textCronometroGravacao.setVisibility(View.VISIBLE);
            textCronometroGravacao.setGravity(Gravity.CENTER_VERTICAL);
            textCronometroGravacao.setText(getString(R.string.msg_enviar_audio_gravando));

            // Counts from zero, since the record button reset mLastStopTime.
            chronoStart();

        } catch (IOException e) {
            // On an IOException the recorder is released and the text footer returns. Other
            // exceptions are not caught here.
            LogUtil.e(LOG_TAG_DEBUG, "startRecording() failed");
            recorder.release();
            recorder = null;
            lnlGravarAudio.setVisibility(View.GONE);
            lnlMensagemTexto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from several places, including when nothing is recording (onSaveInstanceState,
     * startPlayingGravacao, enviarAudio). If recorder is null or stop() throws, the exception is caught
     * and only logged, and the rest of the method is skipped.
     */
    private void stopRecording() {
        try {
            isRecording = false;
            recorder.stop();
            recorder.release();
            recorder = null;

            // layouts gravação acabou
            textCronometroGravacao.setVisibility(View.GONE);
            chronometer.setVisibility(View.GONE);

            // Shows the total length of the finished file in the listen bar's time label.
            AudioUtil.setTotalTimeFromFile(activity, textCronometroAudio, fileNameAll);

        } catch (Exception e) {
            LogUtil.e(LOG_TAG_DEBUG, "stopRecording() failed - " + e.getMessage());
        }
    }

    /**
     * Toggles pause and resume on API 24 and above; below that it ends the recording. In both
     * cases a paused recording is loaded for listening.
     */
    private void pauseRecording() {
        try {
            // MediaRecorder.pause and resume exist from API 24 (N).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (recorder != null) {
                    // The first press after start pauses, because isRecording was true; the next
                    // press resumes.
                    if (isRecording) {
                        isRecording = false;
                        recorder.pause();

                        // layouts gravação acabou
                        textCronometroGravacao.setVisibility(View.GONE);
                        chronometer.setVisibility(View.GONE);

                        btnPauseAudio.setImageResource(R.drawable.ic_baseline_mic_24_red);

                        chronoPause();

                        // Loads the part recorded so far into the waveform and shows the listen
                        // bar.
                        CarregarAudioGravado();
                    } else {
                        isRecording = true;

                        // layouts gravação retomada
                        textCronometroGravacao.setVisibility(View.VISIBLE);
                        textCronometroGravacao.setGravity(Gravity.CENTER_VERTICAL);
                        chronometer.setVisibility(View.VISIBLE);

                        // Recording continues into the same file, and the chronometer continues
                        // from the stored pause time.
                        recorder.resume();

                        btnPauseAudio.setImageResource(R.drawable.ic_baseline_pause_circle_24);

                        chronoStart();

                        lavSoundwaveBar.setVisibility(View.VISIBLE);
                        // The listen bar shown on pause is hidden again while recording.
                        lnlOuvirAudio.setVisibility(View.GONE);
                    }
                } else {
                    LogUtil.e(LOG_TAG_DEBUG, "recorder == null() - Não foi possível retornar a gravação");
                }
            } else {
                // Older devices cannot pause, so the recording is finished here and only
                // listening, sending or deleting remain.
                isRecording = false;
                stopRecording();
                chronoPause();

                CarregarAudioGravado();
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG_DEBUG, "pauseRecording() failed - " + e.getMessage());
        }

    }

    /**
     * A stored pause time puts the base that far back. For example, paused at 5000 ms and resumed
     * when elapsedRealtime is 100000, the base is 95000, so the display resumes at 00:05.
     */
    private void chronoStart() {
        if (mLastStopTime == 0) {
            chronometer.setBase(SystemClock.elapsedRealtime());
        } else {
            long intervalOnPause = (SystemClock.elapsedRealtime() - mLastStopTime);
            chronometer.setBase(intervalOnPause);
        }
        chronometer.start();
    }

    private void chronoPause() {
        // Saves the milliseconds shown so far, the time since the base, for chronoStart to resume
        // from.
        mLastStopTime = SystemClock.elapsedRealtime() - chronometer.getBase();
        chronometer.stop();
    }

    /**
     * Loads the recording's bytes into the waveform and swaps the recording indicators for the
     * listen bar; errors are only logged.
     */
    private void CarregarAudioGravado() {
        try {
            awvAudio.setRawData(AudioUtil.getBytesFromFile(fileNameAll));

            textCronometroGravacao.setVisibility(View.GONE);
            chronometer.setVisibility(View.GONE);
            lavSoundwaveBar.setVisibility(View.GONE);
            lnlOuvirAudio.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            LogUtil.e(LOG_TAG_DEBUG, "CarregarAudioGravado(): " + e.getMessage());
        }
    }

    /**
     * Sends the recording: stops recording and both players, shows the "sending" state, and calls
     * sendMessage with an empty text and the file name.
     */
    private void enviarAudio() {
        // Recording, preview playback and received-message playback are all stopped so the file is
        // complete and no player uses it during the send.
        stopRecording();

        stopPlayingGravacao();

        stopPlaying();

        lavSoundwaveBar.pauseAnimation();

        textCronometroGravacao.setVisibility(View.VISIBLE);
        textCronometroGravacao.setGravity(Gravity.CENTER);
        textCronometroGravacao.setText(getString(R.string.msg_enviar_audio_enviando));
        chronometer.setVisibility(View.GONE);

        // Delete and pause are disabled until a send callback returns; the success path re-enables
        // them, and the error path re-enables delete.
        btnDeletarAudio.setImageResource(R.drawable.ic_baseline_delete_forever_24_disabled);
        btnDeletarAudio.setEnabled(false);
        btnPauseAudio.setImageResource(R.drawable.ic_baseline_mic_off_24);
        btnPauseAudio.setEnabled(false);

        // Closes the template panel and sets the footer buttons as if the text field had focus.
        showButtons(true);

        // Nothing is sent after a delete, or when no file name is set.
        if (!isCanceled && fileName != null && fileName != "") {
            sendMessage("", fileName);
        }
    }
}
