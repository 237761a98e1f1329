package br.com.wellaren.cluberlibrary.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * The chat's audio files: where they are kept, their bytes (plain or as Base64, as the server
 * takes them) and their length.
 */
public class AudioUtil {
    private static final String TAG = "AudioUtil";

    /**
     * The folder of the chat's audio files in the app's external cache, ending in a separator, so
     * that a file's name is appended to it.
     */
    public static String getDirectoryAudio(Context context) {
        return context.getExternalCacheDir().getAbsolutePath() + File.separator + "Audio" + File.separator;
    }

    /**
     * The file's bytes; none when it cannot be read.
     */
    public static byte[] getBytesFromFile(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            LogUtil.e(TAG, "getBytesFromFile: " + e.getMessage());
            return new byte[0];
        }
    }

    public static String getBase64StringFromFile(String path) {
        return Base64.encodeToString(getBytesFromFile(path), Base64.NO_WRAP);
    }

    /**
     * Writes the audio file's length (mm:ss) in the text view; false when the file cannot be
     * opened as audio.
     */
    public static boolean setTotalTimeFromFile(Context context, TextView textView, String path) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(path)));
        if (mediaPlayer == null) {
            return false;
        }
        long seconds = mediaPlayer.getDuration() / 1000;
        mediaPlayer.release();
        textView.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
        return true;
    }
}
