/*
 * Stand-in for ML Kit's InputImage (stubs/, see README): ML Kit's text recognition is a native
 * Android library that cannot run on a JVM. Holds the bitmap handed to the Tesseract-backed
 * TextRecognizer; the rotation is kept but, as the screen is captured upright, not applied.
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
        return new InputImage(bitmap, rotation);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotation;
    }
}
