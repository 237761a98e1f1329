package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit face detection, an on-device model that can't run here: see FaceDetector.
 */
public class FaceDetection {
    public static FaceDetector getClient() {
        return new FaceDetector();
    }
}
