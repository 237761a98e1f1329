package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's detected face (see FaceDetector): the app only counts them.
 */
public class Face {
}
