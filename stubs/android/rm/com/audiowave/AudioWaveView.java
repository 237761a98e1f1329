package rm.com.audiowave;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands for the AudioWaveView of the audiowave-progressbar library (served by no registry here):
 * the view that draws an audio message's wave. Only its type is used so far (a chat message keeps
 * the view it is bound to); the chat screens add the members they call.
 */
public class AudioWaveView extends View {

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
