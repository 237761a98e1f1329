package rm.com.audiowave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands for the AudioWaveView of the audiowave-progressbar library (served by no registry here):
 * a view that draws an audio file's bytes as a wave of bars, growing in over the expansion
 * duration when the bytes are set, with the part played (progress, 0 to 100) in another colour,
 * and tells its listener when the progress changes.
 */
public class AudioWaveView extends View {

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float chunkWidth;
    private final float chunkSpacing;
    private byte[] rawData = new byte[0];
    private float progress;
    private float expansion = 1f;
    private long expansionDuration = 400;
    private OnProgressListener onProgressListener;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        chunkWidth = 2 * density;
        chunkSpacing = density;
        wavePaint.setColor(0xFF90A4AE);
        progressPaint.setColor(0xFF1565C0);
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData == null ? new byte[0] : rawData;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(expansionDuration);
        animator.addUpdateListener(animation -> {
            expansion = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(this.progress, false);
        }
    }

    public void setExpansionDuration(long expansionDuration) {
        this.expansionDuration = expansionDuration;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /** One bar per chunk of bytes, as high as the chunk's loudest byte. */
    @Override
    protected void onDraw(Canvas canvas) {
        int chunks = (int) (getWidth() / (chunkWidth + chunkSpacing));
        if (chunks == 0 || rawData.length == 0) {
            return;
        }
        int perChunk = Math.max(1, rawData.length / chunks);
        float middle = getHeight() / 2f;
        for (int i = 0; i < chunks && i * perChunk < rawData.length; i++) {
            int peak = 0;
            for (int j = i * perChunk; j < Math.min(rawData.length, (i + 1) * perChunk); j++) {
                peak = Math.max(peak, Math.abs(rawData[j]));
            }
            float height = Math.max(chunkWidth, getHeight() * expansion * peak / 128f);
            float left = i * (chunkWidth + chunkSpacing);
            canvas.drawRect(left, middle - height / 2, left + chunkWidth, middle + height / 2,
                    i < chunks * progress / 100f ? progressPaint : wavePaint);
        }
    }
}
