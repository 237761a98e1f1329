/*
 * Groups the ad lists of five screens and routes a screen's TAG to its list. getAnuncios matches
 * the tag without regard to case. showView hands that list, or null, to an AnuncioView.
 * showViewAndOpenActivity does the same and may then start AnuncioActivity with a copy of the list
 * and the tag. A tag that matches none of the five screens gets no ads.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.app.Activity;
import android.content.Intent;

import br.com.wellaren.cluberlibrary.ui.AnuncioActivity;
import br.com.wellaren.cluberlibrary.ui.AvaliacaoActivity;
import br.com.wellaren.cluberlibrary.ui.FormaPagamentoActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoOkActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitandoActivity;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ads of every screen that shows them, as the server sends them (Gson field names). A screen
 * is named by its TAG.
 */
public class ModelAnuncios implements Serializable {
    public static final String EXTRA_KEY = ModelAnuncios.class.getName();

    private ListaAnuncios AnunciosPrincipal;
    private ListaAnuncios AnunciosFormaPagamento;
    private ListaAnuncios AnunciosSolicitando;
    private ListaAnuncios AnunciosFinalizarViagem;
    private ListaAnuncios AnunciosAvaliacao;

    public ListaAnuncios getAnunciosPrincipal() {
        return AnunciosPrincipal;
    }

    public ListaAnuncios getAnunciosFormaPagamento() {
        return AnunciosFormaPagamento;
    }

    public ListaAnuncios getAnunciosSolicitando() {
        return AnunciosSolicitando;
    }

    public ListaAnuncios getAnunciosFinalizarViagem() {
        return AnunciosFinalizarViagem;
    }

    public ListaAnuncios getAnunciosAvaliacao() {
        return AnunciosAvaliacao;
    }

    /**
     * equalsIgnoreCase returns false for a null tela, so a null or unknown screen falls through
     * every branch to null.
     */
    private ListaAnuncios getAnuncios(String tela) {
        if (NavigationActivity.TAG.equalsIgnoreCase(tela)) {
            return AnunciosPrincipal;
        } else if (FormaPagamentoActivity.TAG.equalsIgnoreCase(tela)) {
            return AnunciosFormaPagamento;
        } else if (SolicitandoActivity.TAG.equalsIgnoreCase(tela)) {
            return AnunciosSolicitando;
        } else if (SolicitacaoOkActivity.TAG.equalsIgnoreCase(tela)) {
            return AnunciosFinalizarViagem;
        } else if (AvaliacaoActivity.TAG.equalsIgnoreCase(tela)) {
            return AnunciosAvaliacao;
        }
        return null;
    }

    /**
     * The screen's ads in its banner; a screen without ads hides it.
     */
    public void showView(AnuncioView anuncioView, String tela) {
        ListaAnuncios listaAnuncios = getAnuncios(tela);
        // A missing section and a section whose list is null both reach the view as null.
        anuncioView.setAnuncios(listaAnuncios == null ? null : listaAnuncios.getListaTela());
    }

    /**
     * The banner, and with openActivity also the ads full screen (AnuncioActivity), when there are
     * any.
     */
    public void showViewAndOpenActivity(Activity activity, AnuncioView anuncioView, String tela, boolean openActivity) {
        showView(anuncioView, tela);

        ListaAnuncios listaAnuncios = getAnuncios(tela);
        // All four checks must pass: the flag is set, the screen is known, the list is non-null,
        // and it holds at least one ad. Otherwise only the banner changes.
        if (openActivity && listaAnuncios != null && listaAnuncios.getListaTela() != null && !listaAnuncios.getListaTela().isEmpty()) {
            Intent intent = new Intent(activity, AnuncioActivity.class);
            // The list is copied into an ArrayList because putExtra takes a Serializable here and
            // the declared List type isn't one.
            intent.putExtra(Anuncio.EXTRA_KEY, new ArrayList<>(listaAnuncios.getListaTela()));
            // The same tela string goes along under EXTRA_TELA, so the ad screen can read which
            // screen it came from.
            intent.putExtra(Anuncio.EXTRA_TELA, tela);
            activity.startActivity(intent);
        }
    }
}
