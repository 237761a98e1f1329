/*
 * The view builds its own image and text children, which each Anuncio fills in show, and a tap
 * goes to the ad held in mAnuncio. Rotation is a self-posting Runnable: show displays the ad at
 * mIndex, advances it and, with more than one ad, schedules itself after that ad's display time.
 */
package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.classe.Anuncio;

import java.util.List;

/**
 * A banner of ads inside a screen: shows its ads in turn, each for its display time, as
 * AnuncioActivity does full screen; a tap reports the click and opens the ad's link.
 */
public class AnuncioView extends FrameLayout {

    private final ImageView imageView;
    private final TextView textView;

    private List<Anuncio> mListAnuncio;
    private Anuncio mAnuncio;
    /**
     * Index of the next ad to show, not of the one on screen; show wraps it back to 0.
     */
    private int mIndex;

    private final Runnable runnableRefresh = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    public AnuncioView(Context context, AttributeSet attrs) {
        super(context, attrs);

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnuncio != null) {
                    mAnuncio.click(getContext());
                }
            }
        });
    }

    /**
     * Shows the ads from the first; none hides the banner.
     */
    public void setAnuncios(List<Anuncio> list) {
        // Cancels the rotation of the previous list first, or two chains of show would run at
        // once.
        removeCallbacks(runnableRefresh);
        mListAnuncio = list;
        mAnuncio = null;
        mIndex = 0;

        if (list == null || list.isEmpty()) {
            setVisibility(GONE);
        } else {
            show();
        }
    }

    private void show() {
        // With 3 ads, after index 2 is shown mIndex is 3, so this call resets it to 0.
        mIndex = (mIndex >= mListAnuncio.size()) ? 0 : mIndex;
        mAnuncio = mListAnuncio.get(mIndex++);
        mAnuncio.show(getContext(), this, imageView, textView);

        if (mListAnuncio.size() > 1) {
            // Display time is in seconds: a value of 5 posts the next show after 5000 ms,
            // multiplied as a long.
            postDelayed(runnableRefresh, mAnuncio.getTempoExibicao() * 1000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the rotation once the view leaves the window, so no show runs on a detached view.
        removeCallbacks(runnableRefresh);
    }
}
