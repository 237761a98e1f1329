/*
 * Represents one ad and handles both showing it and reacting to a click on it. show() reports the
 * display to AnuncioService only when the app is visible, then reveals the container and shows
 * either the image, loaded with Glide, or the plain text, never both. click() reports the click
 * and opens the hyperlink when there is one.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.service.AnuncioService;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.MyLifecycleHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.Serializable;

public class Anuncio implements Serializable {
    public static final String EXTRA_KEY = Anuncio.class.getName();

    public static final String EXTRA_ANUNCIO_ID = "EXTRA_ANUNCIO_ID";
    public static final String EXTRA_TELA = "EXTRA_TELA";

    private long AnuncioID;
    private String Imagem;
    private String Texto;
    private String Hyperlink;
    private int TempoExibicao;

    public long getAnuncioID() {
        return AnuncioID;
    }

    public String getImagem() {
        return Imagem;
    }

    public String getTexto() {
        return Texto;
    }

    public String getHyperlink() {
        return Hyperlink;
    }

    public int getTempoExibicao() {
        // A zero or negative stored time falls back to 30, so 0 or -5 gives 30, while 15 gives 15.
        return (TempoExibicao <= 0) ? 30 : TempoExibicao;
    }

    public void show(Context context, View view, ImageView viewImage, TextView viewTexto) {
        // An IllegalStateException from queuing the work is printed and swallowed, so the ad is
        // still displayed.
        try {
            // work mode 2: ad shown
            if (MyLifecycleHandler.isApplicationVisible())
                AnuncioService.enqueueWorkMode(context, 2, AnuncioID);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        view.setVisibility(View.VISIBLE);

        // An empty or null image selects text mode; otherwise the text view is hidden and only the
        // image is shown.
        if (TextUtils.isEmpty(Imagem)) {
            viewImage.setVisibility(View.GONE);
            viewTexto.setVisibility(View.VISIBLE);
            viewTexto.setText(Texto);
        } else {
            viewImage.setVisibility(View.VISIBLE);
            viewTexto.setVisibility(View.GONE);
            Glide.with(context)
                .load(Imagem)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(viewImage);
        }
    }

    public void click(Context context) {
        // work mode 3: ad clicked
        AnuncioService.enqueueWorkMode(context, 3, AnuncioID);

        // The click is reported even when there is no link to open, and unlike in show() it does
        // not depend on the app being visible.
        if (!TextUtils.isEmpty(Hyperlink)) {
            AppUtil.openWebPage(context, Hyperlink);
        }
    }
}
