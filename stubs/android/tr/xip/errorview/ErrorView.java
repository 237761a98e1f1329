/*
 * Lays out a centred subtitle above a retry button, whose clicks call the retry listener when one
 * is set; a null subtitle hides the text.
 */
package tr.xip.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ErrorView library (tr.xip.errorview), which no registry here serves: a small
 * working view with the members the app calls, a message and a retry button.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final TextView subtitle;
    private final Button retry;
    private RetryListener retryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        retry = new Button(context);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        addView(subtitle);
        addView(retry);
    }

    public void setSubtitle(int resId) {
        setSubtitle(getContext().getString(resId));
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
        subtitle.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setRetryText(int resId) {
        setRetryText(getContext().getString(resId));
    }

    public void setRetryText(String text) {
        retry.setText(text);
    }

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }

    public void setRetryVisible(boolean visible) {
        retry.setVisibility(visible ? VISIBLE : GONE);
    }
}
