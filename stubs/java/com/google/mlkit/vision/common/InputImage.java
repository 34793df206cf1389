/*
 * Stand-in for ML Kit's InputImage (stubs/, see README): ML Kit's text recognition is a native
 * Android library that cannot run on a JVM. Holds the bitmap handed to the Tesseract-backed
 * TextRecognizer; the rotation (0, 90, 180 or 270 degrees, as ML Kit takes) is kept but, as the
 * screen is captured upright, not applied.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    private final Bitmap bitmap;
    private final int rotation;

    private InputImage(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Rotation must be 0, 90, 180 or 270 degrees: " + rotation);
        }
        return new InputImage(bitmap, rotation);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotation;
    }
}
