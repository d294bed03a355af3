/*
 * Callbacks through which a step tracker reports history progress and results, live step counts,
 * battery state and finished writes. SparkBandHistoryHandler commits the band's history if
 * historyStepsExtracted returns true and rolls it back if it returns false.
 */
package com.solrodor.devices;

import com.solrodor.model.StepTrackerSteps;

import java.util.Date;
import java.util.List;

public interface StepTrackerDelegate {

    void historyStepsProgress(StepTracker stepTracker, double progress, int cumulativeSteps);
    boolean historyStepsExtracted(StepTracker stepTracker, List<StepTrackerSteps> steps, Date lastDate);

    void realTimeStepsUpdated(StepTracker stepTracker, int steps, int calories, int distance);

    void batteryPowerUpdated(StepTracker stepTracker, int status, int percentcharge);

    void writeCompleted();
}
