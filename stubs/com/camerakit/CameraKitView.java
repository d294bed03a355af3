// Stand-in for CameraKit's camera view (com.camerakit.CameraKitView), a device: it opens only with the
// CAMERA permission and its captures hand back the picture set with setFrame (none: null bytes).
package com.camerakit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraKitView extends FrameLayout {

    private static volatile byte[] frame;

    private int facing;
    private int focus;
    private int sensorPreset;
    private float imageMegaPixels;
    private CameraListener cameraListener;
    private PreviewListener previewListener;
    private volatile boolean opened;

    public CameraKitView(Context context) {
        super(context);
    }

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The encoded picture (e.g. JPEG or PNG bytes) every later capture returns; null for none. */
    public static void setFrame(byte[] picture) {
        frame = picture;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setSensorPreset(int sensorPreset) {
        this.sensorPreset = sensorPreset;
    }

    public void setImageMegaPixels(float imageMegaPixels) {
        this.imageMegaPixels = imageMegaPixels;
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    /** Opens the camera and starts the preview, if the CAMERA permission is held. */
    public void onStart() {
        if (opened || getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        opened = true;
        if (cameraListener != null) cameraListener.onOpened();
        if (previewListener != null) previewListener.onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Stops the preview and closes the camera. */
    public void onStop() {
        if (!opened) {
            return;
        }
        opened = false;
        if (previewListener != null) previewListener.onStop();
        if (cameraListener != null) cameraListener.onClosed();
    }

    /** The view asks for no permission itself, so there is nothing to handle. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Calls back on the calling thread while the camera is open; a closed camera takes no picture. */
    public void captureImage(ImageCallback callback) {
        if (opened) {
            byte[] picture = frame;
            callback.onImage(this, picture == null ? null : picture.clone());
        }
    }

    public interface CameraListener {
        void onOpened();

        void onClosed();
    }

    public interface PreviewListener {
        void onStart();

        void onStop();
    }

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }
}
