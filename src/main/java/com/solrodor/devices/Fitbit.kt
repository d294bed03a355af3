/*
 * Presents a Fitbit account as a step tracker by delegating everything to the FitbitManager
 * singleton obtained with the Activity. Connecting starts authentication, and the device counts as
 * connected while that runs or once a credential exists. A history read collects steps from a date
 * and passes them to the delegate.
 */
package com.solrodor.devices

import android.app.Activity
import com.solrodor.helpers.ImageHelper
import com.solrodor.model.StepTrackerSteps
import java.util.Date

open class Fitbit(private val context: Activity) : StepTracker, ConnectedDevice {

    override fun disconnect() {}

    private var connecting: Boolean = false
    /**
     * Reports true while authentication is still running, even before any credential exists.
     */
    override fun isConnected(): Boolean {
        return if (connecting) {
            true
        } else {
            FitbitManager.getInstance(context)!!.credential != null
        }
    }

    override var delegate: StepTrackerDelegate? = null
    override val timeLastSeen: Date
        get() = Date()

    override val name: String
        get() = NAME

    override val address: String
        get() = ""


    override val proximity: Int
        get() = 0


    override fun connect(handler: DeviceConnectionHandler?) {
        // The flag is set before authenticating and cleared on completion whatever the outcome,
        // but the handler is called only on success.
        connecting = true
        FitbitManager.getInstance(context)!!.authenticate(object : FitbitDelegate {
            override fun complete(success: Boolean, steps: List<StepTrackerSteps>?) {
                if (success) {
                    handler!!.onComplete(this@Fitbit)
                }
                connecting = false
            }
        })
    }

    fun forget() {
        FitbitManager.getInstance(context)!!.forget()
    }

    override fun reset() {

    }

    override fun startReadPedometerHistory(fromDate: Date) {
        // Progress is reported as 0 and then 1 before collection starts.
        delegate!!.historyStepsProgress(this, 0.0, 0)
        delegate!!.historyStepsProgress(this, 1.0, 0)
        FitbitManager.getInstance(context)!!.collectSteps(fromDate, object : FitbitDelegate {
            override fun complete(success: Boolean, steps: List<StepTrackerSteps>?) {
                if (success) {
                    if (delegate != null) {
                        // No extraction time is passed, unlike the band's callback.
                        delegate!!.historyStepsExtracted(this@Fitbit, steps, null)
                    }
                } else {
                    // A failed read ends the sync with no steps
                    delegate?.historyStepsExtracted(this@Fitbit, null, null)
                }
            }
        })
    }

    override fun stopReadPedometer() {}

    override fun providesIntradaySteps(): Boolean {
        return false
    }

    override fun buzzer(on: Boolean) {
    }

    companion object {
        /**
         * The name can be changed only from inside the class.
         */
        var NAME = "Fitbit"
            private set
        val ICON = ImageHelper.getResId("fitbit_logo")

    }

}
