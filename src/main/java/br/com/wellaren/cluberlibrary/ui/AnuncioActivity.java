package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Anuncio;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AnuncioActivity extends BaseActivity {

    /*
     * Constantes
     */
    private static final String TAG = "AnuncioActivity";

    /*
     * Variaveis
     */
    private Activity activity;

    private List<Anuncio> mListAnuncio;
    private Anuncio mAnuncio;

    /**
     * mIndex points to the next ad; show wraps it back to 0 once it passes the list end.
     */
    private int mIndex; // Importante para exibir o proximo anuncio
    private String mTela;

    private Handler mHandler;

    /*
     * Views
     */
    private ViewGroup viewAnuncio;
    private TextView textView;
    private ImageView imageView;
    private ViewGroup btnFechar;

    /*
     * Eventos
     */
    private View.OnClickListener viewAnuncioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAnuncio != null){
                mAnuncio.click(activity);
            }
        }
    };

    private View.OnClickListener btnFecharClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish(); // Fechar Activity
        }
    };

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            // A new ad model only replaces the list for later rounds; the ad on screen stays until
            // its timer ends.
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")){
                // Recuperar objeto anexado (Model)
                ModelAnuncios modelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);

                // Obter lista de anúncios pretendido
                ListaAnuncios listaAnuncios = null;
                // An unknown or null screen name sets the list to null, and the next show then
                // closes the activity.
                if (mTela != null){
                    if (mTela.equalsIgnoreCase(NavigationActivity.TAG)){
                        listaAnuncios = modelAnuncios.getAnunciosPrincipal();
                    } else if(mTela.equalsIgnoreCase(FormaPagamentoActivity.TAG)){
                        listaAnuncios = modelAnuncios.getAnunciosFormaPagamento();
                    } else if(mTela.equalsIgnoreCase(SolicitandoActivity.TAG)){
                        listaAnuncios = modelAnuncios.getAnunciosSolicitando();
                    } else if(mTela.equalsIgnoreCase(SolicitacaoOkActivity.TAG)){
                        listaAnuncios = modelAnuncios.getAnunciosFinalizarViagem();
                    } else if(mTela.equalsIgnoreCase(AvaliacaoActivity.TAG)){
                        listaAnuncios = modelAnuncios.getAnunciosAvaliacao();
                    }
                }

                // Configurar nova lista (Será utilizada somente nas proximas exibições deste Activity)
                mListAnuncio = (listaAnuncios != null) ? listaAnuncios.getListaTela() : null;
            }
        }
    };

    private Runnable runnableRefresh = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anuncio);
        setDisplayHomeAsUpEnabled(true, true);

        // Obter activity
        activity = this;
        // With no list extra, the first show call closes the activity at once.
        mListAnuncio = (List<Anuncio>) getIntent().getSerializableExtra(Anuncio.EXTRA_KEY);
        mTela = getIntent().getStringExtra("EXTRA_TELA");

        // Obter views
        this.viewAnuncio = (ViewGroup) findViewById(R.id.anuncio_layout);
        this.textView = (TextView) findViewById(R.id.anuncio_text);
        this.imageView = (ImageView) findViewById(R.id.anuncio_img);
        this.btnFechar = (ViewGroup) findViewById(R.id.anuncio_btn);

        // Adicionar listeners
        this.viewAnuncio.setOnClickListener(this.viewAnuncioClickListener);
        this.btnFechar.setOnClickListener(this.btnFecharClickListener);

        // Configurar o receiver (Anuncio)
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, filter);

        iniciar();
    }

    /**
     * Verificar se AnuncioActivity deve ser aberto e por fim abre
     * @param context Context
     * @param list Lista de anúncios
     * @param tela Nome da tela que disparou o anuncio
     */
    public static void shouldAndOpenActivity(Context context, List<Anuncio> list, String tela){
        // Nothing is opened for a null or empty list, so show never meets an empty list at launch.
        if (list != null && list.size() > 0){
            Intent intent = new Intent(context, AnuncioActivity.class);
            // The cast needs an ArrayList, as required for a Serializable extra; other List types
            // throw ClassCastException.
            intent.putExtra(Anuncio.EXTRA_KEY, (ArrayList<Anuncio>) list);
            intent.putExtra("EXTRA_TELA", tela);
            context.startActivity(intent);
        }
    }

    /**
     * Iniciar
     */
    private void iniciar(){
        // Importante: Inicia o Handler, exibindo o anuncio pela primeira vez.
        // As proximas exibições são agendadas pelo próprio handler.
        mHandler = new Handler();
        show();
    }

    /**
     * Exibir anuncio
     */
    private void show(){
        // A null list, from a missing extra or an unknown screen in the broadcast, or an empty list
        // from the broadcast, closes the screen.
        if (mListAnuncio == null || mListAnuncio.isEmpty()){
            finish();
            return;
        }

        // Obter próximo
        mIndex = (mIndex >= mListAnuncio.size()) ? 0 : mIndex;
        Anuncio anuncio = mListAnuncio.get(mIndex);

        // Exibir caso "novo"
        if (mAnuncio == null || mAnuncio.getAnuncioID() != anuncio.getAnuncioID() || mListAnuncio.size() > 1){
            mAnuncio = anuncio;
            mAnuncio.show(activity, viewAnuncio, imageView, textView);
            mIndex++;
        }

        // Configurar handler
        mHandler.postDelayed(runnableRefresh, mAnuncio.getTempoExibicao() * 1000);
    }

    /**
     * Parar o handler (Exibição dos anúncios)
     */
    private void releaseHandler(){
        // Setting the handler to null after removing the callback keeps a second release from
        // doing anything.
        if (mHandler != null){
            // Parar a atualização
            mHandler.removeCallbacks(runnableRefresh);
            mHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the handler here stops the timed refresh from calling show after the activity
        // is destroyed.
        super.onDestroy();
        // Garantir a parada da exibição dos anúncios
        releaseHandler();
        // Remover o broadcast receiver
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
    }
}
