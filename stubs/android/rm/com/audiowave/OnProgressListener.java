package rm.com.audiowave;

/**
 * Stands for the audiowave-progressbar library's listener (served by no registry here): told when
 * the progress of an AudioWaveView changes (byUser: moved by a touch) and when tracking starts
 * and stops.
 */
public interface OnProgressListener {
    void onProgressChanged(float progress, boolean byUser);

    void onStartTracking(float progress);

    void onStopTracking(float progress);
}
