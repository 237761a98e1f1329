package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector (an on-device model that can't run here), plain: it cannot
 * look at the picture, so it finds one face in any image that has a bitmap, and none otherwise.
 */
public class FaceDetector {
    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = image.getBitmapInternal() == null ? new ArrayList<>() : Collections.singletonList(new Face());
        return Tasks.forResult(faces);
    }

    public void close() {
    }
}
