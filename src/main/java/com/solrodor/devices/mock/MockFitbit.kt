package com.solrodor.devices.mock

import android.app.Activity
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.Fitbit
import com.solrodor.helpers.DateHelpers
import com.solrodor.model.StepTrackerSteps
import java.util.Date

/**
 * A Fitbit for trying the app without an account or network: it connects at once, and its wearer
 * walks STEPS_PER_MINUTE steps every minute of every day, so the day totals it reports follow
 * from the time asked.
 */
class MockFitbit(context: Activity) : Fitbit(context) {

    private var connected = false

    override val name: String
        get() = NAME

    override fun connect(handler: DeviceConnectionHandler?) {
        connected = true
        handler?.onComplete(this)
    }

    override fun disconnect() {
        connected = false
    }

    override fun isConnected(): Boolean {
        return connected
    }

    /**
     * One total for each day from the day of fromDate up to today, counted up to now.
     */
    override fun startReadPedometerHistory(fromDate: Date) {
        delegate?.historyStepsProgress(this, 0.0, 0)
        val now = Date()
        val days = ArrayList<StepTrackerSteps>()
        var day = DateHelpers.startOfDay(fromDate, 0)
        while (day.before(now)) {
            val end = minOf(DateHelpers.endOfDay(day), now)
            val minutes = ((end.time - day.time) / 60000).toInt()
            days.add(StepTrackerSteps(minutes * STEPS_PER_MINUTE, SECONDS_IN_DAY, day))
            day = DateHelpers.startOfDay(day, 1)
        }
        delegate?.historyStepsProgress(this, 1.0, days.sumOf { it.count })
        delegate?.historyStepsExtracted(this, days, now)
    }

    companion object {
        const val NAME = "MockFitbit"
        const val STEPS_PER_MINUTE = 7
        private const val SECONDS_IN_DAY = 86400
    }
}
