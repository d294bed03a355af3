// Stand-in for Firebase ML Kit vision's input picture (com.google.firebase.ml.vision.common.FirebaseVisionImage).
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Only bitmaps can be wrapped here; ML Kit also accepts byte buffers, byte arrays and media
     * images.
     */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
