/*
 * Base for trackers whose link is set up on the backend through a web page. connect saves the
 * caller's handler and opens WebViewActivity for a result. That activity gets the backend REST URL
 * joined with the subclass's connection and success paths. Once the page flow ends,
 * callPendingConnectionHandler must be called to set the in-memory connected flag and notify the
 * saved handler. Step reading, buzzing and time tracking do nothing here.
 */
package com.solrodor.devices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.HekaBackend;

import java.util.Date;

public abstract class ServerConnectedTracker implements ConnectedDevice, StepTracker {

    public static final String TAG = "ServerConnectedTracker";
    /**
     * Request code for the web-view activity, so the host activity can recognize the result of the
     * connect page.
     */
    public static final int REQUEST_CODE = 5729;

    private Activity context;
    /**
     * Saved by connect and used later by callPendingConnectionHandler.
     */
    private DeviceConnectionHandler pendingConnectionHandler;
    private StepTrackerDelegate delegate;

    private boolean connected = false;

    public Activity getContext() {
        return context;
    }
    public void setContext(Activity context) {
        this.context = context;
    }

    @Override
    public void connect(DeviceConnectionHandler handler) {
        Log.v(TAG, "Connecting");
        pendingConnectionHandler = handler;

        final String url = HekaBackend.DEFAULT.restUrl();
        // The paths are appended to the REST URL by plain string joining, so any separator must
        // come from one side or the other.
        pushUrl("Connect " + getName(), url + getConnectionPath(), url + getSuccessPath());
    }

    /**
     * Must follow connect, since it calls the handler saved there.
     */
    public void callPendingConnectionHandler() {
        Log.v(TAG, "calling pending connection handler");
        setConnected(true);
        pendingConnectionHandler.onComplete(this);
    }

    @Override
    public void disconnect() {
        // Clears only the local flag; nothing is sent to the backend.
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public StepTrackerDelegate getDelegate() { return delegate; }

    @Override
    public void setDelegate(StepTrackerDelegate delegate) {
        this.delegate = delegate;
    }

    // lifecycle
    @Override
    public void stopReadPedometer() { }

    @Override
    public void startReadPedometerHistory(Date startDate) { }

    // identity
    @Override
    public abstract String getName();

    @Override
    public String getAddress() {
        return null;
    }

    // UI
    @Override
    public void buzzer(boolean on) { }

    @Override
    public int getProximity() { return 0; }

    @Override
    public boolean providesIntradaySteps() { return true; }

    // state
    @Override
    public Date getTimeLastSeen() { return null; }

    @Override
    public void reset() { }

    // URL push
    private void pushUrl(final String title, final String urlContent, final String urlSuccess) {
        Log.v(TAG, "pushURL " + urlContent + " success " + urlSuccess);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("ContentUrl", urlContent);
        intent.putExtra("SuccessUrl", urlSuccess);
        // The outcome goes to the activity's result callback under REQUEST_CODE, not to this
        // class.
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    public abstract String getConnectionPath();
    public abstract String getSuccessPath();
}
