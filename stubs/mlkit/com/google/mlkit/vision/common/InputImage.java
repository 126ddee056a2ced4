/*
 * Stand-in for ML Kit's InputImage (on-device text recognition can't run on the JVM): it only
 * carries the bitmap and its rotation to the stand-in recognizer. See README, "Stand-ins".
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() { return bitmap; }

    public int getRotationDegrees() { return rotationDegrees; }
}
