/*
 * Links the app to Google Fit as a step source, held in one shared instance whose activity is
 * replaced on each init. connect builds a fresh GoogleApiClient and returns at once. The result
 * comes back through onConnected, which subscribes to step recording, sets the connected flag and
 * notifies the saved handler, or through onConnectionFailed, which starts the platform's
 * resolution or shows a retry dialog. startReadPedometerHistory then queries step-count deltas
 * from a start date up to now over that client and hands the converted list to the delegate, so
 * connect and setDelegate must come before it.
 */
package com.solrodor.devices;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.solrodor.helpers.Dialogs;
import com.solrodor.helpers.ImageHelper;
import com.solrodor.model.StepTrackerSteps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class GoogleFitApiStepTracker implements StepTracker, ConnectedDevice,
        GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	/**
	 * Passed to startResolutionForResult; the activity receives the resolution's outcome under
	 * this code, not this class.
	 */
	public static final int REQUEST_CODE = 9256;

	/**
	 * Serves as the device name, so is, toString and hashCode all depend on it.
	 */
	public static final String NAME = "Google Fit";
	/**
	 * Set once when the instance is created and returned unchanged by getTimeLastSeen.
	 */
	private Date timeLastSeen = new Date();

    private static GoogleFitApiStepTracker ourInstance;
    private static final String TAG = "GoogleFitApiStepTracker";
	public static final int ICON = ImageHelper.getResId("google_fit_logo");

	public static GoogleFitApiStepTracker getInstance(Activity context) {
        init(context);
        return ourInstance;
    }

    /**
     * The first call creates the instance; later calls only swap the activity and keep the client,
     * handler, delegate and connected flag.
     */
    public static void init(Activity context) {
        if (ourInstance == null) {
            ourInstance = new GoogleFitApiStepTracker(context);
        } else {
            ourInstance.setContext(context);
        }
    }

	/**
	 * Calling equals on the constant makes a null name give false instead of throwing.
	 */
	public static boolean is(String deviceName) {
		return NAME.equals(deviceName);
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	private Activity context;

	private GoogleFitApiStepTracker(Activity context) {
		this.context = context;
	}

	public String toString() { return getName(); }
	public int hashCode() { return getName().hashCode(); }

	@Override
	public Date getTimeLastSeen() {
		return timeLastSeen;
	}

	private DeviceConnectionHandler connectionHandler;
	private GoogleApiClient apiClient;
	private boolean deviceIsConnected;

	@Override
	public void connect(DeviceConnectionHandler handler) {

		Log.v(TAG, "Connect");
		// A null handler keeps the earlier one, so a reconnect still reports to the first caller.
		if (handler != null) connectionHandler = handler;
		// Cleared until onConnected runs for the new client.
		deviceIsConnected = false;

		Log.v(TAG, "Creating new API client");
		// A fresh client is built on every connect and replaces the old one, which is disconnected
		// first; the result arrives later in onConnected or onConnectionFailed.
		if (apiClient != null) apiClient.disconnect();
		// The Recording API backs the subscribe call in onConnected, and the History API backs the
		// reads in startReadPedometerHistory.
		apiClient = new GoogleApiClient.Builder(context)
				.addApi(Fitness.RECORDING_API)
				.addApi(Fitness.HISTORY_API)
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		Log.v(TAG, "Calling API client connect");
		apiClient.connect();
		// result should come to ConnectionCallbacks.onConnected
	}

	public static boolean isAvailable() { return true; }

	@Override
	public void disconnect() {
		Log.v(TAG, "Disconnect");
		// Acts only after onConnected has set the flag; otherwise the call does nothing.
		if (deviceIsConnected) {
			apiClient.disconnect();
			deviceIsConnected = false;
		}
	}

	@Override
	public boolean isConnected() {
		Log.v(TAG, "IsConnected = "+deviceIsConnected);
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

		long startTime;

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// End of the range is the current moment in epoch milliseconds.
		long endTime = cal.getTimeInMillis();
		cal.setTime(startDate);
		startTime = cal.getTimeInMillis();

		Log.v(TAG, "Start Time " + startTime);
		Log.v(TAG, "End Time " + endTime);

		// An empty or reversed range skips the query. For example, a start one minute in the
		// future gives startTime > endTime, and the delegate at once gets an empty list and a null
		// date.
		if (startTime >= endTime) {
			Log.d(TAG, "Zero interval detected");
			delegate.historyStepsExtracted(this, new ArrayList<StepTrackerSteps>(), null);
			return;
		}
		// Progress jumps from 0 to 1 before the query is sent, so it does not follow the read.
		delegate.historyStepsProgress(this, 0.0, 0);
		delegate.historyStepsProgress(this, 1.0, 0);

		// Asks for raw step-count delta points with no bucketing, across the whole start-to-now
		// range.
		DataReadRequest readRequest = new DataReadRequest.Builder()
				.read(DataType.TYPE_STEP_COUNT_DELTA)
				.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
				.build();

		PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(apiClient, readRequest);
			// The callback is registered with a 30-second wait limit on the pending result.
			pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
			@Override
			public void onResult(@NonNull DataReadResult dataReadResult) {
				if (dataReadResult.getStatus().isSuccess()) {
					DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
					List<StepTrackerSteps> steps = new ArrayList<>();
					// With no data points the reported date stays at startDate. Otherwise it
					// becomes the end time of the last point in iteration order.
					Date maxDate = startDate;
					for (DataPoint point : dataSet.getDataPoints()) {
						StepTrackerSteps step = new StepTrackerSteps();
						step.date = new Date(point.getStartTime(TimeUnit.MILLISECONDS));
						step.count = point.getValue(Field.FIELD_STEPS).asInt();
						// Duration in whole seconds. For example, a point from 10:00:00 to
						// 10:01:30 gives 90.
						step.duration = (int) (point.getEndTime(TimeUnit.SECONDS) - point.getStartTime(TimeUnit.SECONDS));
						steps.add(step);
						maxDate = new Date(point.getEndTime(TimeUnit.MILLISECONDS));
					}
					Log.d(TAG, "Received " + dataSet.getDataPoints().size() + " data points from google fit history");
					delegate.historyStepsExtracted(GoogleFitApiStepTracker.this, steps, maxDate);
				} else {
					Log.d(TAG, "Google fit history query failed with status: " + dataReadResult.getStatus());
					// A failed status reports the same result as an empty range: an empty list and
					// a null date.
					delegate.historyStepsExtracted(GoogleFitApiStepTracker.this, new ArrayList<StepTrackerSteps>(), null);
				}
			}
		}, 30, TimeUnit.SECONDS);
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

	private StepTrackerDelegate delegate;

	@Override
	public void setDelegate(StepTrackerDelegate delegate) { this.delegate = delegate; }

	@Override
	public boolean providesIntradaySteps() { return true; }

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "Connection success callback");
		// Keeps Fit recording step deltas for this app so later history reads have data; the
		// subscribe result is not checked.
		Fitness.RecordingApi.subscribe(apiClient, DataType.TYPE_STEP_COUNT_DELTA);
		deviceIsConnected = true;
		// The handler hears only of success; failures go to the dialogs in onConnectionFailed
		// instead.
		if (connectionHandler != null) connectionHandler.onComplete(this);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "Connection suspended callback");
		try {
			// The cast requires the current context to be an AppCompatActivity. Only an
			// IllegalStateException, as thrown when a fragment is shown after the activity saved
			// its state, is caught.
			android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) context;
			Dialogs.OkDialog dialog = new Dialogs.OkDialog();
			String cause = "Service Disconnected";
			// Any cause other than network loss is shown as a service disconnect.
			if (i == CAUSE_NETWORK_LOST) {
				cause = "Network Lost";
			}
			dialog.setMessage("Google Fit Connection Issue", cause);
			dialog.show(activity.getSupportFragmentManager(), "CONNECTION_SUSPENDED");
		} catch (IllegalStateException exception) {
			Log.w(TAG, "Could not show dialog", exception);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "Connection failed callback: " + result.getErrorCode() + "  " + result);
		// A resolvable error launches the platform's fix-up screen through the activity. This
		// class does not reconnect by itself afterwards.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(context, REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) context;
				Dialogs.OkDialog dialog = new Dialogs.OkDialog();
				dialog.setMessage("Google Fit Connection Issue", e.getMessage());
				dialog.delegate = new Dialogs.DialogDelegate() {
					@Override
					public void onOk() {
						// Retries on the same client object, which keeps the callbacks registered
						// in connect.
						apiClient.connect();
					}
					@Override
					public void onCancel() { }
				};
				dialog.show(activity.getSupportFragmentManager(), "CONNECTION_ISSUE");
			}
		} else {
			// With no resolution, the error message is shown and OK retries the connection.
			android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) context;
			Dialogs.OkDialog dialog = new Dialogs.OkDialog();
			dialog.setMessage("Google Fit Connection Issue", result.getErrorMessage());
			dialog.delegate = new Dialogs.DialogDelegate() {
				@Override
				public void onOk() {
					apiClient.connect();
				}
				@Override
				public void onCancel() { }
			};
			dialog.show(activity.getSupportFragmentManager(), "NO_RESOLUTION");
		}

	}

	/**
	 * Null until setDelegate has been called.
	 */
	@Nullable
	public StepTrackerDelegate getDelegate() { return delegate; }

	public void finalize() {

	}

}
