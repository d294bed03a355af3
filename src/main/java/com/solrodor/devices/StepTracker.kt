package com.solrodor.devices

import java.util.Date

interface StepTracker {

    /**
     * Receives the step results from startReadPedometerHistory.
     */
    var delegate: StepTrackerDelegate?

    fun providesIntradaySteps(): Boolean

    /**
     * Give a notification to help device locate profile.
     */
    fun buzzer(on: Boolean)

    /**
     * Start continuous step reading of in memory pedometer steps. Step results are returned via the delegate.
     */
    fun startReadPedometerHistory(fromDate: Date)

    /**
     * Stop continuous pedometer step reading
     */
    fun stopReadPedometer()

    /**
     * Factory reset device
     */
    fun reset()
}
