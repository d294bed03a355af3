// Stand-in for Firebase ML Kit vision's barcode detector
// (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector): reads QR codes with ZXing.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetector {
    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    /** Decodes on the calling thread; the listeners get the outcome on the main thread. */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("The image holds no bitmap"));
        }
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        // Only QR codes are looked for, so any other format set in the options finds nothing,
        // whereas ML Kit detects each format set there.
        if (options.detects(FirebaseVisionBarcode.FORMAT_QR_CODE)) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                for (Result result : new QRCodeMultiReader().decodeMultiple(binary)) {
                    barcodes.add(new FirebaseVisionBarcode(result.getText()));
                }
            } catch (NotFoundException e) {
                // no QR code in the picture
            }
        }
        return Tasks.forResult(barcodes);
    }
}
