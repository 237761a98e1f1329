/*
 * Crops at once to the starting crop window and answers without showing anything, unlike CanHub's
 * cropper, which shows the image and lets the user move and resize the window before it answers.
 */
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the CanHub cropper's screen (see CropImage): without a source image it asks another
 * app for one (ACTION_GET_CONTENT); then it takes the crop window as it starts (the image less the
 * padding, a centred square when the ratio is fixed), scales it to fit the requested size and
 * answers a JPEG file in the cache. A failure answers CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with
 * the error.
 */
public class CropImageActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
        } else {
            crop(source);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                crop(data.getData());
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void crop(Uri source) {
        Intent result = new Intent();
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("Not an image: " + source);
            }
            float padding = getIntent().getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0);
            int width = Math.max(1, Math.round(image.getWidth() * (1 - 2 * padding)));
            int height = Math.max(1, Math.round(image.getHeight() * (1 - 2 * padding)));
            if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
                width = height = Math.min(width, height);
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            int maxWidth = getIntent().getIntExtra(CropImage.EXTRA_WIDTH, 0);
            int maxHeight = getIntent().getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (maxWidth > 0 && maxHeight > 0) {
                float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }
}
