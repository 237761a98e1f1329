package br.com.wellaren.cluberlibrary.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * Glide target that plays a GIF a given number of times (or as the GIF itself says, without a
 * count).
 */
public class GifDrawableImageViewTarget extends DrawableImageViewTarget {
    private int mLoopCount = GifDrawable.LOOP_INTRINSIC;

    public GifDrawableImageViewTarget(ImageView view) {
        super(view);
    }

    public GifDrawableImageViewTarget(ImageView view, int loopCount) {
        super(view);
        mLoopCount = loopCount;
    }

    @Override
    protected void setResource(@Nullable Drawable resource) {
        if (resource instanceof GifDrawable) {
            ((GifDrawable) resource).setLoopCount(mLoopCount);
        }
        super.setResource(resource);
    }
}
