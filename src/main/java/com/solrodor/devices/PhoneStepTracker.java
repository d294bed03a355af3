/*
 * Uses the phone's own step-counter hardware through StepCounterService, held in one shared
 * instance whose activity is replaced on each init. connect starts the service, starting it in the
 * foreground on API 26 and later, then binds to it and at once reports the tracker as connected.
 * The binding callback later stores the service reference. startReadPedometerHistory pulls the
 * latest steps from that service and passes them to the delegate on the calling thread. disconnect
 * unbinds and stops the service.
 */
package com.solrodor.devices;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.solrodor.helpers.ImageHelper;
import com.solrodor.model.StepTrackerSteps;
import com.solrodor.walkingchallenge.app.StepCounterService;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhoneStepTracker implements StepTracker, ConnectedDevice {
    private static final String TAG = "PhoneStepTracker";

    public static final String NAME = "Phone";
    public static final int ICON = ImageHelper.getResId("phone_icon");

    private Date timeLastSeen = new Date();
    private boolean deviceIsConnected;
    private Activity context;
    /**
     * One connection object is used for both bind and unbind, because unbindService must get the
     * same instance that was bound.
     */
    private ServiceConnection sConnection;
    /**
     * Null until binding completes and after unbinding. Its presence is used as the "bound" test
     * throughout the class.
     */
    private StepCounterService scService;
    private StepTrackerDelegate delegate;

    private static PhoneStepTracker ourInstance;

    /**
     * Only the step-counter feature decides availability; the accelerometer and step-detector
     * checks are just logged.
     */
    public static boolean isAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean hasStepCounter = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        boolean hasAccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean hasStepDetector = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);

        Log.d(TAG, "Phone has stepcounter: " + (hasStepCounter ? "yes" : "no"));
        Log.d(TAG, "Phone has accelerometer: " + (hasAccelerometer ? "yes" : "no"));
        Log.d(TAG, "Phone has steptracker: " + (hasStepDetector ? "yes" : "no"));

        return hasStepCounter;
    }

    public static boolean isPhoneStepTracker(String deviceName) {
        return deviceName != null && deviceName.equals(PhoneStepTracker.NAME);
    }

    public static void launchStepCounterService(Context context) {
        // From API 26 a background start needs startForegroundService, and the platform then
        // expects the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, StepCounterService.class));
        } else {
            context.startService(new Intent(context, StepCounterService.class));
        }
    }


    public static void init(Activity context) {
        if (ourInstance == null) {
            ourInstance = new PhoneStepTracker(context);
        } else {
            ourInstance.setContext(context);
        }
    }

    public static PhoneStepTracker getInstance(Activity context) {
        init(context);
        return ourInstance;
    }

    private PhoneStepTracker(Activity context) {
        this.context = context;

        // Created once per instance and kept for the tracker's lifetime, so a later unbind matches
        // the bind.
        sConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                scService = ((StepCounterService.StepBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                scService = null;
            }
        };
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public String toString() { return getName(); }
    public int hashCode() { return getName().hashCode(); }

    @Override
    public Date getTimeLastSeen() {
        return timeLastSeen;
    }

    @Override
    public void connect(DeviceConnectionHandler handler) {
        // The start must come first: binding with flags 0 does not create the service, so it
        // attaches only to one that is already running.
        startStepCounterService();
        bindStepCounterService();

        // Reported as connected right away, before binding completes; history reads find no steps
        // until onServiceConnected sets scService.
        deviceIsConnected = true;
        // The handler must not be null here, since it is called without a check.
        handler.onComplete(this);
    }

    @Override
    public void disconnect() {
        // Does nothing unless connect has set the flag.
        if (deviceIsConnected) {
            unbindStepCounterService();
            stopStepCounterService();
            deviceIsConnected = false;
        }
    }

    @Override
    public boolean isConnected() {
        return deviceIsConnected;
    }

    @Override
    public void reset() {

    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public void startReadPedometerHistory(final Date startDate) {
        // Before the service is bound the delegate is told that no steps were read.
        if (scService == null) {
            Log.e(TAG, "service not connected");
            // Reports a null list rather than an empty one, along with a null date.
            if (delegate != null) delegate.historyStepsExtracted(PhoneStepTracker.this, null, null);
            return;
        }
        if (delegate != null) {
            Handler handler = new Handler();

            List<StepTrackerSteps> readings = scService.extractLatestSteps();
            // Progress, then results, all delivered synchronously before this method returns.
            delegate.historyStepsProgress(PhoneStepTracker.this, 0.0, 0);
            delegate.historyStepsProgress(PhoneStepTracker.this, 1.0, 0);
            delegate.historyStepsExtracted(PhoneStepTracker.this, readings, null);
        }
        else {
            Log.w(TAG, "delegate is null");
        }
    }

    @Override
    public void stopReadPedometer() {

    }

    @Override
    public void buzzer(boolean on) {
        // The on flag is ignored; each call vibrates for 500 ms.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    @Override
    public int getProximity() {
        return 0;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setDelegate(StepTrackerDelegate delegate) { this.delegate = delegate; }

    @Override
    public boolean providesIntradaySteps() { return true; }

    public void finalize() {
        if (scService != null) {
            unbindStepCounterService();
        }
    }

    public void startStepCounterService() {
        // A bound service is taken as already running, so no new start request is sent.
        if (scService == null) {
            Log.v(TAG, "startStepCounterService");
            launchStepCounterService(context);
        }
        else {
            Log.v(TAG, "startStepCounterService: service already running");
        }
    }

    private void bindStepCounterService() {
        if (scService == null) {
            Log.v(TAG, "bindStepCounterService");
            // Binding goes through the application context, so it does not depend on whichever
            // activity setContext last stored.
            context.getApplicationContext().bindService(new Intent(context, StepCounterService.class), sConnection, 0);
        }
        else {
            Log.v(TAG, "bindStepCounterService: service already bound");
        }
    }

    private void unbindStepCounterService() {
        try
        {
            Log.v(TAG, "unbindStepCounterService");
            if (scService != null) {
                // Unbinds through the same application context used to bind. scService is cleared
                // here because a deliberate unbind does not trigger onServiceDisconnected.
                context.getApplicationContext().unbindService(sConnection);
                scService = null;
            }
        }
        catch(IllegalArgumentException e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    private void stopStepCounterService() {
        Log.v(TAG, "stopStepCounterService");
        // Stops the service even when it was never bound, through the current activity.
        context.stopService(new Intent(context, StepCounterService.class));
    }

    @Nullable
    public StepTrackerDelegate getDelegate() { return delegate; }

}
