/*
 * Chains two asynchronous checks behind one callback. checkBluetoothEnabled keeps the caller's
 * delegate in pendingDelegate. It then either checks scan permissions at once or starts the system
 * enable prompt, whose answer returns through onActivityResult. A missing permission leads to the
 * permission dialog, answered in onRequestPermissionsResult. Every path ends in complete, which
 * clears pendingDelegate before calling it, so a delegate is told once. A second check started
 * before the first ends replaces the stored delegate, and only the later one is told.
 */
package com.solrodor.walkingchallenge.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that talk to Bluetooth trackers: it asks the user to turn Bluetooth on, and
 * for the permissions a scan for trackers needs, before telling its caller the outcome.
 */
public class BluetoothActivity extends ThemeableActivity {

    /**
     * Request codes that route the two answers back here; a subclass using the same values for its
     * own requests would be handled as these.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 4711;
    private static final int REQUEST_SCAN_PERMISSIONS = 4712;

    public interface BluetoothActivityDelegate {
        /**
         * enabled is false when the user declines either prompt; the adapter is read afresh at the
         * moment of the call.
         */
        void complete(Boolean enabled, BluetoothAdapter adapter);
    }

    private BluetoothActivityDelegate pendingDelegate;

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    }

    /**
     * Null on a device without Bluetooth, in which case isBluetoothEnabled is false.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Tells the delegate whether Bluetooth is on and a scan allowed, asking the user first when it
     * is not.
     */
    public void checkBluetoothEnabled(BluetoothActivityDelegate delegate) {
        pendingDelegate = delegate;
        if (isBluetoothEnabled()) {
            checkScanPermissions();
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * An LE scan reports nothing without the location permission, and from Android 12 on without
     * the Bluetooth scan and connect permissions.
     */
    private void checkScanPermissions() {
        List<String> missing = new ArrayList<>();
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31 (S), so older systems are
        // asked for location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, the delegate hears true at once, without any dialog.
        if (missing.isEmpty()) {
            complete(true);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_SCAN_PERMISSIONS);
        }
    }

    private void complete(boolean enabled) {
        // Cleared before the call so the delegate can start a new check from inside it.
        BluetoothActivityDelegate delegate = pendingDelegate;
        pendingDelegate = null;
        if (delegate != null) {
            delegate.complete(enabled, getBluetoothAdapter());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass on to super untouched.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                checkScanPermissions();
            } else {
                complete(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SCAN_PERMISSIONS) {
            // An interrupted request delivers empty results, which count as refused. Otherwise
            // every result must be granted, so GRANTED then DENIED gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            complete(granted);
        }
    }
}
