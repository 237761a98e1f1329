package host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Plays the microphone and encoder behind Android's media recorder, which Robolectric's recorder
 * leaves out (it writes nothing): starting a recording writes a second of a tone to the output
 * file. Registered in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorderMic extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        byte[] tone = new byte[8000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) (100 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(tone);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
