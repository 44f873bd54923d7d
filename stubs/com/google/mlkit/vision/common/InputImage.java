// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, off the class path: it needs
// the ML Kit context that can't start here): the bitmap given to the text recognizer stand-in.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image of the bitmap; a rotation other than 0 is not taken (the app gives 0). */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
