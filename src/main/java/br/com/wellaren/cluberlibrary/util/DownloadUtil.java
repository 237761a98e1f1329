package br.com.wellaren.cluberlibrary.util;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rm.com.audiowave.AudioWaveView;

/**
 * Downloads a chat audio (params: its URL and its file name) into the audio folder, off the main
 * thread, and gives the file's path (null when it failed). Then it shows the audio on the
 * message's views: its wave and length, and the play button; on failure, the error frame, with
 * the play button off. The views are left alone when the wave view's tag has changed since the
 * start: a list row recycled to another message.
 */
public class DownloadUtil extends AsyncTask<String, Void, String> {
    private static final String TAG = "DownloadUtil";

    private final Context context;
    private final AudioWaveView audioWaveView;
    private final TextView textCronometro;
    private final ImageButton btnPlayAudio;
    private final LinearLayout frmErroAudio;
    private final Object tag;

    public DownloadUtil(Context context, AudioWaveView audioWaveView, TextView textCronometro, ImageButton btnPlayAudio, LinearLayout frmErroAudio) {
        this.context = context.getApplicationContext();
        this.audioWaveView = audioWaveView;
        this.textCronometro = textCronometro;
        this.btnPlayAudio = btnPlayAudio;
        this.frmErroAudio = frmErroAudio;
        this.tag = audioWaveView.getTag();
    }

    @Override
    protected String doInBackground(String... params) {
        File file = new File(AudioUtil.getDirectoryAudio(context) + params[1]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(TAG, "doInBackground: " + params[0] + ": " + e.getMessage());
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (audioWaveView.getTag() != tag) {
            return;
        }
        boolean ok = path != null;
        if (ok) {
            audioWaveView.setRawData(AudioUtil.getBytesFromFile(path));
            ok = AudioUtil.setTotalTimeFromFile(context, textCronometro, path);
        }
        frmErroAudio.setVisibility(ok ? View.GONE : View.VISIBLE);
        btnPlayAudio.setEnabled(ok);
    }
}
