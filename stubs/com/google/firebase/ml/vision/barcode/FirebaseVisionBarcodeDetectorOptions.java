// Stand-in for Firebase ML Kit vision's barcode detector options
// (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions): the formats to look for.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {
    private final int formats;

    private FirebaseVisionBarcodeDetectorOptions(int formats) {
        this.formats = formats;
    }

    boolean detects(int format) {
        return (formats & format) != 0;
    }

    public static class Builder {
        /**
         * Left unset, 0 matches no format here; in ML Kit, 0 means all formats.
         */
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formats);
        }
    }
}
