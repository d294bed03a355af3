/*
 * Runs as a sticky foreground service that listens to the cumulative step counter sensor, turns
 * successive readings into step deltas and groups those deltas into periods of about one minute.
 * Each period lives in a staging record until a reading arrives more than a minute after the
 * period's start; it is then moved into a date-ordered set. Bound clients get this instance
 * through StepBinder and drain the set with extractLatestSteps, which shares a lock with addSteps.
 */
package com.solrodor.walkingchallenge.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solrodor.model.StepTrackerSteps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class StepCounterService extends Service
{
    protected static String TAG = StepCounterService.class.getSimpleName();
    private static int NOTIFICATION_ID = 5729;

    public class StepBinder extends Binder {
        public StepCounterService getService() {
            return StepCounterService.this;
        }
    }

    private final IBinder binder = new StepBinder();

    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener listener;
    /**
     * Ordered by date only, so two periods with the same start date count as one and the later add
     * is dropped.
     */
    private SortedSet<StepTrackerSteps> receivedSteps;

    /**
     * The open period: its date is the start, count the steps so far, and duration stays 0 until
     * it is flushed.
     */
    private StepTrackerSteps staging;
    /**
     * Last nonzero sensor total and when it arrived; 0 means no baseline yet.
     */
    private int previousCount;
    private Date previousDate;

    /**
     * One minute, 60,000 ms: the longest span from a period's start before the next reading closes
     * it.
     */
    private static long MAX_MS_PER_PERIOD = 1 * 60 * 1000;

    public StepCounterService() {
        receivedSteps = new TreeSet<StepTrackerSteps>(new Comparator<StepTrackerSteps>() {
            @Override
            public int compare(StepTrackerSteps o1, StepTrackerSteps o2) {
                return o1.date.compareTo(o2.date);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        newStaging(new Date(), 0);

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        sensorManager.registerListener(listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The sensor reports the total since boot, so only the difference between two
                // readings is a step count.
                int count = (int)event.values[0];
                Date now = new Date();
                Log.i(TAG, "stepcount event, current: "+count+", timestamp: "+(new Date(getEventTimestampInMills(event))));
                if (count == 0) {
                    // ignore events with a zero count
                    return;
                }
                // The first nonzero reading only sets the baseline; for example readings 100 then
                // 120 add 20 steps.
                if (previousCount != 0 && previousDate != null) {
                    addSteps(now, count - previousCount);
                }
                previousCount = count;
                previousDate = now;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        }, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Returns closed periods oldest first and empties the set; the open staging period is not
     * included.
     */
    public synchronized List<StepTrackerSteps> extractLatestSteps() {
        List<StepTrackerSteps> result = new ArrayList<StepTrackerSteps>(receivedSteps);
        receivedSteps.clear();
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart");
        // Starting the service again replaces the staging period, discarding any steps staged
        // since the last flush.
        newStaging(new Date(), 0);
        // run in the foreground with an ongoing notification
        startForeground(NOTIFICATION_ID, getCompatNotification());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        sensorManager.unregisterListener(listener);
    }

    /**
     * Converts a sensor timestamp in nanoseconds to milliseconds; it is used only in the log line
     * of the sensor listener.
     */
    protected long getEventTimestampInMills(SensorEvent event) {
        long ms = ((event.timestamp / 1000) / 1000);
        // timestamps before 2010 are taken as nanoseconds since boot
        if (event.timestamp < 1262304000000000000L) {
            // Shifts a boot-relative time to wall-clock time by adding its offset from
            // System.nanoTime() to the current time.
            ms = System.currentTimeMillis() + ((event.timestamp - System.nanoTime()) / 1000000);
        }
        return ms;
    }

    private Notification getCompatNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setColor(getResources().getColor(R.color.heka_primary_color)).
                setSmallIcon(R.drawable.steps_icon).
                setContentTitle("Heka Walk Step Counter").
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setOngoing(true).
                setTicker("Counting Steps").
                setWhen(System.currentTimeMillis());
        return builder.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager){
        String channelId = "heka_step_counter";
        String channelName = "Heka Step Counter Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    private synchronized void addSteps(Date end, int count) {
        Log.v(TAG, "addSteps, date = " + end + ", count = " + count);
        // Example: a period starts at t=0 and readings came at 30 s and 50 s; a reading at 90 s is
        // over 60 s later, so the period closes with duration 50 s, measured to the previous
        // reading since previousDate is updated only after this call, and a new period starts at
        // 90 s holding that reading's delta.
        if ((end.getTime() - staging.date.getTime()) > MAX_MS_PER_PERIOD) {
            // flush
            staging.duration = (int)(previousDate.getTime() - staging.date.getTime()) / 1000;
            Log.v(TAG, "flushing staging area, count = " + staging.count + ", duration = " + staging.duration);
            receivedSteps.add(staging);
            newStaging(end, count);

        } else {
            staging.count += count;
        }
    }

    private void newStaging(Date start, int count) {
        staging = new StepTrackerSteps();
        staging.date = start;
        staging.count = count;
        staging.duration = 0;
    }
}
