/*
 * Drives the active step tracker and stores what it reports. Request methods register this service
 * as the tracker's delegate and start an operation, and the tracker answers through the
 * StepTrackerDelegate callbacks. Results are passed on to this service's own delegate as finished,
 * failed or progress events. Step history is saved as step blocks inside one SQLite transaction.
 * After that, the paired device's lastSync is stored locally and sent to the server, and it
 * becomes the start date of the next history read. How history turns into blocks depends on
 * whether the tracker gives intraday blocks and whether it was synced before.
 */
package com.solrodor.services.sparkband;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.devices.BatteryPowered;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.StepTracker;
import com.solrodor.devices.StepTrackerDelegate;
import com.solrodor.devices.TimeSynchronized;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.StepTrackerSteps;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class StepTrackerService extends AbstractService implements StepTrackerDelegate {

    private static final String TAG = StepTrackerService.class.getSimpleName();

    /**
     * Kept as the activity type so it can be passed to the device manager and used to create a
     * UserService during delta sync.
     */
    private BluetoothActivity context;
    private StepsBlockService stepService;
    private DeviceService deviceService;

    public StepTrackerService(BluetoothActivity context) {
        super(context);
        this.context = context;
        stepService = new StepsBlockService(context);
        deviceService = new DeviceService(context);
    }

    public StepTracker getActiveBand() {
        // The cast throws ClassCastException if the active device is not a StepTracker; a null
        // active device gives null.
        return (StepTracker) DeviceManager.Companion.getInstance(context).getActive();
    }

    public void extractStepHistory() {
        Log.v(TAG, "extractStepHistory");

        final StepTracker band = getActiveBand();
        Device device = deviceService.getPairedDevice();

        // Both a connected tracker and a paired device record are needed, because the read starts
        // from the device's lastSync.
        if (band != null && device != null) {
            band.setDelegate(this);

            Date fromDate;
            if (device.getLastSync() == null) {
                // No last sync so just give me today's data
                fromDate = new Date();
            }
            else {
                fromDate = device.getLastSync();
            }

            Log.d(TAG, "startReadPedometerHistory, fromDate = " + fromDate);
            // The tracker answers later through historyStepsProgress and historyStepsExtracted,
            // which reach this service because it was set as delegate above.
            band.startReadPedometerHistory(fromDate);
        }
        else {
            noband();
        }
    }

    public void extractBatteryStatus() {
        Log.v(TAG, "extract battery status");

        StepTracker band = getActiveBand();
        // A connected tracker that is not BatteryPowered is reported through noband, the same as
        // no tracker. The instanceof test is also false for null.
        if (band != null && band instanceof BatteryPowered) {
            band.setDelegate(this);
            ((BatteryPowered) band).startReadBatteryStatus();
        }
        else {
            noband();
        }
    }

    public void synchronizeTime() {
        Log.v(TAG, "synchronize time");

        StepTracker band = getActiveBand();
        if (band != null) {
            band.setDelegate(this);

            // A tracker without time sync gets no request, and no delegate callback follows.
            if (band instanceof TimeSynchronized) {
                ((TimeSynchronized) band).synchronizeTime();
            }

        }
        else {
            noband();
        }
    }

    public void stopRealtimePedometer() {
        Log.v(TAG, "stop realtime pedometer");
        StepTracker band = getActiveBand();
        if (band != null) {
            band.setDelegate(this);
            band.stopReadPedometer();
        }
        else {
            noband();
        }
    }

    public void resetBand() {
        Log.v(TAG, "reset band");

        StepTracker band = getActiveBand();
        if (band != null) {
            band.setDelegate(this);
            band.reset();
            // Finished is reported right after reset is called, without waiting for any callback
            // from the tracker.
            success();
        }
        else {
            noband();
        }
    }



    /**
     * The delegate is optional, and every report to it is skipped when it is null.
     */
    private void success() {
        if (delegate != null) {
            delegate.serviceFinished(this);
        }
    }

    private void noband() {
        Log.e(TAG, "no band connected");
        if (delegate != null) {
            delegate.serviceFailed(this, "No tracker connected");
        }
    }

    /**
     * Implement StepTrackerDelegate methods
     */
    public void batteryPowerUpdated(StepTracker sender, int powerStatus, int batteryPercent) {
        Log.v(TAG, "battery power updated");

        // The percent and timestamp are saved locally first. The delegate is told the service
        // finished before the server update, which runs asynchronously.
        Device paired = deviceService.getPairedDevice();

        if (paired != null) {
            paired.setBatteryPercent(batteryPercent);
            paired.setLastBatteryUpdate(new Date());

            try {
                getModel().getDeviceDao().update(paired);
                if (delegate != null) {
                    delegate.serviceFinished(this);
                }
                Log.v(TAG, "battery power updated in db");
                deviceService.updateDeviceOnServer(paired);
            }
            catch (SQLException e) {
                Log.e(TAG, "unable to update paired device in db", e);
                if (delegate != null) {
                    delegate.serviceFailed(this, "Battery level could not be saved");
                }
            }
        }
        else {
            Log.wtf(TAG, "battery power update received but no device paired");
        }
    }

    /**
     * Real-time counts are only logged, not stored.
     */
    public void realTimeStepsUpdated(StepTracker sender, int stepCount, int sequenceNum, int validTime) {
        Log.v(TAG, "real time steps updated");
    }

    public void historyStepsProgress(StepTracker sender, double progress, int validTime){
        Log.v(TAG, "history steps progress");
        if (delegate != null) {
            // Progress arrives as a fraction and is truncated to a whole percent, e.g. 0.456 gives
            // 45.
            delegate.serviceProgress(this, (int) (progress * 100));
        }
    }

    /**
     * Saves history in one of three ways and always reports finished to the delegate at the end,
     * even when saving failed; the return value carries the outcome. With no paired device or no
     * blocks, it returns true without opening a transaction.
     */
    public boolean historyStepsExtracted(StepTracker sender, List<StepTrackerSteps> stepsList, Date validTime) {
        Log.v(TAG, "history steps extracted");
        final Device device = deviceService.getPairedDevice();

        if (device == null) {
            /**
             * As there was no device, just bomb out with no data but a good status.
             * Client to display status.
             */
            Log.wtf(TAG, "no device paired");
            if (delegate != null) {
                delegate.serviceFinished(this);
            }
            return true;
        }

        if (stepsList == null || stepsList.size() == 0) {
            /**
             * Tracker has no history at this time.  Update lastSync and bomb out with a good
             * status.  Client has to display appropriately.
             */
            Log.v(TAG, "history steps extracted 0 steps");
            // When the tracker gives no time, lastSync falls back to now only if it was never set;
            // an existing value is left as it is.
            if (device.getLastSync() == null) {
                device.setLastSync(validTime == null ? new Date() : validTime);
            }
            else {
                if (validTime != null) {
                    device.setLastSync(validTime);
                }
            }

            try {
                getModel().getDeviceDao().update(device);
                deviceService.updateDeviceOnServer(device);
            }
            catch (SQLException e) {
                Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
            }

            if (delegate != null) {
                delegate.serviceFinished(this);
            }
            return true;
        }

        // ready to save the data, wrap in a transaction
        Date lastSync = null;
        HekaModel model = getModel();
        SQLiteDatabase db = model.getWritableDatabase();
        // Every block save below and the final device update are committed or rolled back
        // together.
        db.beginTransaction();

        boolean persistSuccess = true;
        // Intraday trackers send ready-made blocks that are saved as they are. The other two paths
        // compare daily totals with what is already stored.
        if (sender.providesIntradaySteps()) {
            StepTrackerSteps lastStb = null;
            for (StepTrackerSteps stb : stepsList) {
                try {
                    stepService.persistStepsBlock(stb.date, stb.count, stb.duration, false, 0);
                    lastStb = stb;
                } catch (SQLException e) {
                    Log.wtf(TAG, "stepsblock could not be saved", e);
                    persistSuccess = false;
                    break;
                }
            }

            // lastSync is the end of the last saved block, with duration in seconds: a block
            // starting at 10:00 with duration 900 gives 10:15. After a failed save persistSuccess
            // is false, so lastSync is not moved.
            if (persistSuccess && lastStb != null) {
                // store lastSync on the paired device record
                lastSync = new Date(lastStb.date.getTime() + lastStb.duration * 1000);

                // set last sync
                device.setLastSync(lastSync);
                try {
                    model.getDeviceDao().update(device);
                    deviceService.updateDeviceOnServer(device);
                } catch (SQLException e) {
                    Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
                    persistSuccess = false;
                }
            }

        } else {
            // calculate the delta
            if (device.getLastSync() != null) {
                Log.v(TAG, "tracker has been synced before, calculating the delta");
                // Each block's count is treated as the tracker's total for its day up to
                // endOfBlockPeriod, and only the part not yet stored is added.
                for (StepTrackerSteps stb : stepsList) {
                    Log.v(TAG, "block, date = " + stb.date + ", count = " + stb.count + ", duration = " + stb.duration);
                    Date endOfBlockPeriod;
                    if (DateHelpers.isToday(stb.date)) {
                        Log.v(TAG, "block was for today");
                        //
                        // Steps are for today.
                        // We can take a reading NOW as ok, if the store already has too much, oh well
                        // it will catch up on the next sync.
                        endOfBlockPeriod = new Date();
                    } else {
                        Log.v(TAG, "block was for previous day, date = " + stb.date);
                        // Steps are for days earlier than today, so the period ends at the end of that day.
                        endOfBlockPeriod = DateHelpers.endOfDay(stb.date);
                    }

                    try {
                        // Example: the tracker reports 5000 for the day and 4200 are stored up to
                        // the period end, so delta is 800 and one block of 800 is added. A delta
                        // of 0 or less adds nothing and does not move lastSync.
                        int countTodayUpToVTime = stepService.countStepsForDayUpTo(endOfBlockPeriod, true);
                        // calculate delta
                        int delta = stb.count - countTodayUpToVTime;
                        Log.v(TAG, "calulated delta = " + delta + ", start = " + stb.date + ", count = " + stb.count);

                        if (delta > 0) {

                            // calculate duration
                            int duration = 0;
                            // Duration runs in seconds from the start of the day's most recent
                            // stored block to the period end. With no stored block it stays 0.
                            StepsBlock mostRecent = stepService.findMostRecentStepsBlockFor(stb.date);
                            if (mostRecent != null) {
                                duration = (int) ((endOfBlockPeriod.getTime() - mostRecent.getStart().getTime()) / 1000);
                            }

                            // The new block is tied to the user's active attendance. Without a
                            // current user the delta is dropped and lastSync is not moved.
                            User currentUser = new UserService(context).getCurrentUser();
                            if (currentUser != null) {
                                Log.v(TAG, "calculated duration = " + duration);
                                stepService.persistStepsBlockFairly(endOfBlockPeriod, delta, Math.abs(duration), false, currentUser.getActiveAttendance());
                                // store lastSync on paired device
                                // it gets flushed in the db futher below if everything is ok
                                lastSync = endOfBlockPeriod;
                            }
                        }

                    }
                    catch (SQLException e) {
                        Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
                        persistSuccess = false;
                        break;
                    }
                }

            } else {
                // no previous sync and the data needs true up...
                // push 0's in for blocks today and take the daily total as the step count for today (if blocks exist)
                Log.v(TAG, "tracker was never synced, initializing with true-up data");

                for (StepTrackerSteps stb : stepsList) {
                    // Blocks for other days are skipped on a first sync, so only today's total is
                    // imported.
                    if (DateHelpers.isToday(stb.date)) {
                        // this is a block for today, so zero existing blocks if any exist.
                        // then add a newer block for the total.
                        try {
                            Date zeroDate = DateHelpers.startOfDay(stb.date, 0);
                            stepService.persistStepsBlock(zeroDate, 0, 0, true, 0);

                            // steps for today.  save twice, once to zero all blocks, and once to save the total count.
                            // add the total and remove any zeroed blocks
                            Date now = new Date();
                            // The count is taken after the zeroing save, so delta is the gap that
                            // remains between stored and tracker totals. For example, if nothing
                            // remains after zeroing and the tracker reports 3000, a block of 3000
                            // is saved at the start of the day.
                            int countToNow = stepService.countStepsForDayUpTo(now, false);

                            Log.v(TAG, "steps already present = " + countToNow + ", steps from tracker = " + stb.count);
                            int delta = stb.count - countToNow;
                            stepService.persistStepsBlock(zeroDate, delta, 0, false, 0);

                            // store lastSync on paired device
                            lastSync = now;
                        } catch (SQLException e) {
                            Log.wtf(TAG, "true-up stepsblock could not be saved", e);
                            persistSuccess = false;
                            break;
                        }
                    }
                }
            }
        }

        // lastSync is written only when every block save succeeded. A failed device update here
        // also rolls back the saved blocks, and no server update is sent.
        if (persistSuccess) {
            if (lastSync != null) {
                // write the last sync time to the paired device
                device.setLastSync(lastSync);
                try {
                    model.getDeviceDao().update(device);
                    deviceService.updateDeviceOnServer(device);
                }
                catch (SQLException e) {
                    Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
                    persistSuccess = false;
                }
            }

            if (persistSuccess) {
                db.setTransactionSuccessful();
            }
        }
        // Runs in every case. Without setTransactionSuccessful, both the step blocks and the
        // device change are discarded.
        db.endTransaction();

        if (delegate != null) {
            delegate.serviceFinished(this);
        }

        return persistSuccess;
    }

    /**
     * Required by StepTrackerDelegate; it only logs.
     */
    public void writeCompleted() {
        Log.v(TAG, "write completed");
    }
}
