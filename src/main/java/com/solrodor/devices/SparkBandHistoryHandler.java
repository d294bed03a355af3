/*
 * Builds the band's step history, spread over a series of HISTORY replies, into StepTrackerSteps
 * records for the delegate. A start frame (0x81) sets the block count, the first block's time and
 * a new list. Data frames (0x82, or 0x84 with its own time and duration) add records and report
 * progress. The end frame (0x83) hands the list to the delegate and, depending on its answer,
 * commits or rolls back the history on the band. Id 0x80 reports an empty history at once. The run
 * is held in fields between calls, so frames must arrive in this order.
 */
package com.solrodor.devices;

import android.util.Log;

import com.solrodor.helpers.ByteHelpers;
import com.solrodor.model.StepTrackerSteps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SparkBandHistoryHandler implements SparkBandHandler {

    protected static String TAG = SparkBandHistoryHandler.class.getSimpleName();

    /**
     * handle sets this on every call, and getSparkBandDelegate depends on it, so it must be set
     * before any frame method runs.
     */
    private SparkBand band = null;
    /**
     * Holds the time of the next 0x82 block and moves forward one block per frame.
     */
    private Date timestamp = null;
    /**
     * Zero means no history run is open, and data frames are refused. This value is also the
     * divisor for progress.
     */
    private int totalBlocks = 0;
    private int cumulativeSteps = 0;
    /**
     * Stays null until the first start frame. The end frame passes it to the delegate as it is.
     */
    private List<StepTrackerSteps> stepsArray = null;

    @Override
    public void handle(SparkBand device, byte idCode, byte[] payload) {
        band = device;
        switch (idCode) {
            case (byte) 0x80: { // HISTORY_START_EMPTY
                emptyHistory();
                break;
            }
            case (byte) 0x81: { // HISTORY_START_FRAME
                historyStartFrame(payload);
                break;
            }
            case (byte) 0x82: { // HISTORY_DATA_FRAME
                historyDataFrame(payload);
                break;
            }
            case (byte) 0x83: { // HISTORY_END_FRAME
                historyEndFrame();
                break;
            }
            case (byte) 0x84: {
                historyNewDataFrame(payload);
                break;
            }
            default: {
                Log.i(TAG, "Unrecognized id in history response " + ByteHelpers.stringByte(idCode));
                break;
            }
        }
    }

    /*
     * Handle responses in response to HISTORY command
     */

    private void emptyHistory() {
        StepTrackerDelegate delegate = getSparkBandDelegate();
        if (delegate != null) {
            // Progress is reported as 0 and then 1, so a listener sees a full run before the empty
            // list and null last date arrive.
            delegate.historyStepsProgress(band, 0, 0);
            delegate.historyStepsProgress(band, 1, 0);
            delegate.historyStepsExtracted(band, new ArrayList<StepTrackerSteps>(), null);
        }
        Log.i(TAG, "Empty step history");
    }

    private void historyStartFrame(byte[] payload) {
        Log.v(TAG, "historyStartFrame");
        if (payload.length > 8) {
            int size = ByteHelpers.makeInt(payload[0], payload[1]);
            int count = ByteHelpers.makeInt(payload[7], payload[8]); // Number of blocks
            int year = ByteHelpers.makeInt(payload[2]);
            int month = ByteHelpers.makeInt(payload[3]);
            int day = ByteHelpers.makeInt(payload[4]);
            int hour = ByteHelpers.makeInt(payload[5]);
            int minute = ByteHelpers.makeInt(payload[6]);

            // The date bytes are not used; the start time is derived from the block count
            Calendar calendar = Calendar.getInstance();
            // The first block is stamped count × 300 seconds before the start frame arrives. For
            // example, 12 blocks put it 3600 seconds, one hour, earlier.
            calendar.add(Calendar.SECOND, -(count * SparkProtocol.STEP_BLOCK_DURATION));
            timestamp = calendar.getTime();

            totalBlocks = count;
            // The capacity is only a sizing hint; the list still grows as frames arrive.
            stepsArray = new ArrayList<>(count);
            cumulativeSteps = 0;

            StepTrackerDelegate delegate = getSparkBandDelegate();
            if (delegate != null) {
                delegate.historyStepsProgress(band, 0, 0);
            }
            Log.i(TAG, "Start of step history " + timestamp + ", block count " + totalBlocks);
        } else Log.e(TAG, "Malformed historyStartFrame received");
    }

    private void historyDataFrame(byte[] payload) {
        Log.v(TAG, "historyDataFrame");
        // Data frames that come before a start frame, or after an end frame, are dropped.
        if (totalBlocks == 0) {
            Log.e(TAG, "Received history data frame before history start frame");
            return;
        }
        if (payload.length >= 10) {
            int counter = ByteHelpers.makeInt(payload[0], payload[1]);
            int steps = ByteHelpers.makeInt(payload[2], payload[3]);
            int low = ByteHelpers.makeInt(payload[4], payload[5]);
            int mid = ByteHelpers.makeInt(payload[6], payload[7]);
            int high = ByteHelpers.makeInt(payload[8], payload[9]);

            if (timestamp != null) {
                StepTrackerSteps stepObject = new StepTrackerSteps();
                stepObject.date = timestamp;
                stepObject.count = steps;
                stepObject.duration = SparkProtocol.STEP_BLOCK_DURATION;
                stepsArray.add(stepObject);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(timestamp);
                // Adds 300 / 60 = 5 minutes. The integer division needs STEP_BLOCK_DURATION to be
                // a whole number of minutes.
                calendar.add(Calendar.MINUTE, SparkProtocol.STEP_BLOCK_DURATION / 60);
                timestamp = calendar.getTime();
            }

            cumulativeSteps += steps;
            StepTrackerDelegate delegate = getSparkBandDelegate();
            if (delegate != null) {
                // Progress is the band's block counter over the total; block 3 of 12 reports 0.25.
                delegate.historyStepsProgress(band,(double) counter / (double) totalBlocks, cumulativeSteps);
            }
            Log.i(TAG, "Step history data " + timestamp + ", step count " + steps + ", block " + counter + "/" + totalBlocks + ", cumulative " + cumulativeSteps);
        } else Log.e(TAG, "Malformed historyDataFrame received");
    }

    private void historyEndFrame() {
        Log.v(TAG, "historyEndFrame");
        StepTrackerDelegate delegate = getSparkBandDelegate();
        if (delegate != null) {
            // With no delegate, neither commit nor rollback is sent.
            if (delegate.historyStepsExtracted(band, stepsArray, null)) {
                band.commitReadPedometerHistory();
            } else {
                band.rollbackReadPedometerHistory();
            }
        }
        // Later data frames are refused until the next start frame. stepsArray and timestamp keep
        // their values.
        totalBlocks = 0;
        cumulativeSteps = 0;
    }

    /*
     * History data frame that carries its own timestamp and duration for each block
     */

    private void historyNewDataFrame(byte[] payload) {
        Log.v(TAG, "historyNewDataFrame");
        if (totalBlocks == 0) {
            Log.e(TAG, "Received history new data frame before history start frame");
            return;
        }
        // The 16-byte layout read here is: counter at bytes 0-1, a 32-bit epoch in seconds at 2-5,
        // steps at 6-7, and duration at 14-15. Bytes 8-13 are not read.
        if (payload.length >= 16) {
            int counter = ByteHelpers.makeInt(payload[0], payload[1]);
            long epoch = ByteHelpers.makeInt(payload[2], payload[3], payload[4], payload[5]);

            // This is the local zone's offset at the current moment, negated. In UTC+2 it is
            // -7,200,000 ms, so with the 8-hour term the net shift is +21,600,000 ms, or 6 hours.
            long offset = -TimeZone.getDefault().getOffset(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            // Fixed 8-hour adjustment of the band's clock
            long byteTimestamp = (epoch * 1000) + offset + 28800000L;
            calendar.setTimeInMillis(byteTimestamp);
            // This local variable shadows the field, so these frames do not advance the field's
            // timestamp.
            Date timestamp = calendar.getTime();
            Log.v(TAG, "epoch: " + epoch + ", offset: " + offset + ", adjusted:" + byteTimestamp + ", timestamp: " + timestamp);

            int steps = ByteHelpers.makeInt(payload[6], payload[7]);
            // Unlike 0x82 frames, the record's duration comes from the frame rather than from
            // STEP_BLOCK_DURATION.
            int duration = ByteHelpers.makeInt(payload[14], payload[15]);

            StepTrackerSteps stepObject = new StepTrackerSteps();
            stepObject.date = timestamp;
            stepObject.count = steps;
            stepObject.duration = duration;
            stepsArray.add(stepObject);

            cumulativeSteps += steps;
            StepTrackerDelegate delegate = getSparkBandDelegate();
            if (delegate != null) {
                delegate.historyStepsProgress(band,(double) counter / (double) totalBlocks, cumulativeSteps);
            }

            Log.i(TAG, "Step history new data " + timestamp + ", step count " + steps + ", block " + counter + "/" + totalBlocks + ", cumulative " + cumulativeSteps);
        } else Log.e(TAG, "Malformed historyNewDataFrame received");
    }


    private StepTrackerDelegate getSparkBandDelegate() { return band.getDelegate(); }

}
