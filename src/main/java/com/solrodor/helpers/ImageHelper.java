package com.solrodor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.solrodor.walkingchallenge.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Drawables by name and images loaded from a URL.
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();

    /**
     * The id of the app's drawable with this name, found without a Context so that static
     * initialisers can use it; 0 when there is none.
     */
    public static int getResId(String drawableName) {
        try {
            return R.drawable.class.getField(drawableName).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "No drawable named " + drawableName, e);
            return 0;
        }
    }

    /**
     * Loads the image (http, https or file URL) on a background thread and shows it in the view on
     * the main thread; a null URL or view, or an image that cannot be read, leaves the view as it is.
     */
    public static void loadImagefromUrl(Context context, final URL url, final ImageView imageView) {
        if (context == null || url == null || imageView == null) {
            return;
        }
        final Handler mainThread = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.e(TAG, "Image could not be loaded from " + url, e);
                    return;
                }
                if (bitmap != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }, "image-loader").start();
    }
}
