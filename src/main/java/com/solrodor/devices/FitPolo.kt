/*
 * Presents a band driven through the MokoSupport singleton as a step tracker that also reports
 * battery, syncs its clock and can be made to vibrate. Connecting hands the shared TaskCallback to
 * the library, which later reports success to the stored connection handler. A history request
 * sends a steps order on that same callback; when the order finishes, the callback turns the
 * library's daily records into one-day step entries for the delegate and then chains a battery
 * read. Time sync, vibration and battery reads each send their own order with a one-off callback,
 * and only the battery callback reports a result.
 */
package com.solrodor.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.util.Log
import com.fitpolo.support.MokoSupport
import com.fitpolo.support.callback.MokoConnStateCallback
import com.fitpolo.support.callback.MokoOrderTaskCallback
import com.fitpolo.support.entity.OrderTaskResponse
import com.fitpolo.support.task.BatteryDailyStepsCountTask
import com.fitpolo.support.task.LastestStepsTask
import com.fitpolo.support.task.ShakeBandTask
import com.fitpolo.support.task.SystemTimeTask
import com.solrodor.helpers.ImageHelper
import com.solrodor.model.StepTrackerSteps
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlin.jvm.JvmField

class FitPolo(
    override var name: String,
    bluetoothDevice: BluetoothDevice,
    context: Context
): BLEDevice(name, bluetoothDevice, context), StepTracker, BatteryPowered, TimeSynchronized,
    Buzzable {

    override val updateDescriptorUUID: UUID?
        get() = null
    override var delegate: StepTrackerDelegate? = null

    // Receives both the connection state and the results of the step history orders
    private var taskCallback = TaskCallback()

    /**
     * Starts with the Bluetooth device name (empty when none is cached) and replaces it only when
     * the manufacturer data yields a name.
     */
    constructor(
            scanRecord: ScanRecord,
            bluetoothDevice: BluetoothDevice,
            context: Context) : this(bluetoothDevice.name ?: "", bluetoothDevice, context) {
        extractNameFromScanRecord(scanRecord)?.let {
            name = it
        }
    }

    // Builds the name from the third and fourth bytes of the manufacturer data, e.g. "FP 0A-1B"
    private fun extractNameFromScanRecord(scanRecord: ScanRecord): String? {
        // Takes only the first manufacturer-specific entry, if any, and turns each byte into two
        // uppercase hex digits, so a byte of 0x1B becomes "1B".
        val nameFromScanRecord = scanRecord.manufacturerSpecificData?.takeIf { it.size() > 0 }?.valueAt(0)?.map {
            String.format("%02x", it).uppercase()
        }
        // Missing manufacturer data or fewer than four bytes gives null, and the constructor then
        // keeps the Bluetooth name.
        return if (nameFromScanRecord != null && nameFromScanRecord.size >= 4) {
            "FP " + nameFromScanRecord[2] + "-" + nameFromScanRecord[3]
        } else {
            null
        }
    }

    override fun reset() {
    }

    /**
     * History arrives only as whole-day totals, with no intraday breakdown.
     */
    override fun providesIntradaySteps(): Boolean {
        return false
    }

    override fun connect(handler: DeviceConnectionHandler?) {
        deviceConnectionHandler = handler
        // Automatic reconnection is switched off before every connect attempt.
        MokoSupport.getInstance().setOpenReConnect(false)
        Log.v(TAG, "Connect called")
        // When the link is already up, the handler completes right away; otherwise it is completed
        // later from TaskCallback.onConnectSuccess.
        if (isConnected()) {
            Log.v(TAG, "Already connected")
            handler?.onComplete(this)
        }
        else {
            Log.v(TAG, "Not connected yet, calling fitpolo support connect")
            MokoSupport.getInstance().connDevice(context, bluetoothDevice.address, taskCallback)
        }
    }

    /**
     * Disconnects through the library, then disconnects and closes the GATT object it holds.
     */
    override fun disconnect() {
        MokoSupport.getInstance().disConnectBle();
        MokoSupport.getInstance().mBluetoothGatt?.disconnect();
        MokoSupport.getInstance().mBluetoothGatt?.close();
    }

    override fun isConnected(): Boolean {
        return MokoSupport.getInstance().isConnDevice(context, bluetoothDevice.address)
    }

    /**
     * The order takes a Calendar, so the start date is wrapped in one; results come back through
     * TaskCallback.onOrderFinish, not from this call.
     */
    override fun startReadPedometerHistory(fromDate: Date) {
        Log.v(TAG, "Start Read Pedometer History")
        Calendar.getInstance().let {
            it.time = fromDate
            MokoSupport.getInstance().sendOrder(LastestStepsTask(taskCallback, it))
        }
    }

    override fun stopReadPedometer() {
        // If provides real time steps than do stuff here
    }

    override fun synchronizeTime() {
        Log.v(TAG, "Synchronize Time")
        val orderCallback = object: MokoOrderTaskCallback {
            override fun onOrderTimeout(response: OrderTaskResponse?) {
                Log.v(TAG, "Timeout")
            }

            override fun onOrderFinish() {
                Log.v(TAG, "Sync time finish")
            }

            override fun onOrderResult(response: OrderTaskResponse?) {
                Log.v(TAG, "Sync time")
            }
        }
        // The callback only logs, so the delegate hears nothing about time sync.
        MokoSupport.getInstance().sendOrder(SystemTimeTask(orderCallback))
    }

    override fun buzzer(on: Boolean) {
        // TODO start buzzer. Check if the device starts buzzing and if there is a way to stop it otherwise.
        val orderCallback = object: MokoOrderTaskCallback {
            override fun onOrderTimeout(response: OrderTaskResponse?) {
                Log.v(TAG, "Timeout")
            }

            override fun onOrderFinish() {
                Log.v(TAG, "Buzzer finish")
            }

            override fun onOrderResult(response: OrderTaskResponse?) {
                Log.v(TAG, "Buzzer started")
            }
        }
        MokoSupport.getInstance().sendOrder(ShakeBandTask(orderCallback))
    }

    override fun startReadBatteryStatus() {
        Log.v(TAG, "Start Read Battery Status")
        val orderCallback = object: MokoOrderTaskCallback {
            override fun onOrderTimeout(response: OrderTaskResponse?) {
                Log.v(TAG, "Timeout")
            }

            override fun onOrderResult(response: OrderTaskResponse?) {
            }

            // The level is read from the singleton once the order finishes, not from the response,
            // and it goes to the delegate as the third argument with 0 as the second.
            override fun onOrderFinish() {
                Log.v(TAG, "Battery " + MokoSupport.getInstance().batteryQuantity)
                delegate?.batteryPowerUpdated(
                        this@FitPolo,
                        0,
                        MokoSupport.getInstance().batteryQuantity)
            }
        }
        val batteryDailyStepTask = BatteryDailyStepsCountTask(orderCallback)
        MokoSupport.getInstance().sendOrder(batteryDailyStepTask)
    }

    companion object {

        @JvmField
        val serviceUUID: UUID = UUID.fromString("0000FFC0-0000-1000-8000-00805F9B34FB")
        val ICON: Int = ImageHelper.getResId("fitpolo")
        val TAG = FitPolo::class.java.simpleName
    }

    /**
     * One inner object serves as both the connection-state and the order callback, so it can reach
     * the delegate and the stored connection handler.
     */
    inner class TaskCallback: MokoOrderTaskCallback, MokoConnStateCallback  {
        override fun onOrderResult(response: OrderTaskResponse?) {
        }

        override fun onOrderTimeout(response: OrderTaskResponse?) {
            Log.v(TAG, "Timeout")
        }

        override fun onOrderFinish() {
            // When the library holds no daily steps, nothing reaches the delegate and the method
            // only logs.
            MokoSupport.getInstance().dailySteps?.let { dailySteps ->
                Log.v(TAG, "Steps " + dailySteps)
                // Progress is reported as complete (1) before the records are converted.
                delegate?.historyStepsProgress(this@FitPolo, 1.0, 0)
                // Each record's count is parsed as an Int and its date as yyyy-MM-dd; a count of
                // "1234" becomes 1234 steps spanning 86400 seconds from that day's parsed time,
                // while a non-numeric count or an unparsable date drops the record.
                val steps = dailySteps.map { dailyStep ->
                    val value = dailyStep.count.toIntOrNull()
                    val date = dailyStep.strDate2Calendar(
                            dailyStep.date,
                            "yyyy-MM-dd"
                    )?.time

                    if (value != null && date != null) {
                        StepTrackerSteps(
                                value,
                                86400, /* Seconds in day */
                                date
                        )
                    } else {
                        null
                    }
                }.filterNotNull()
                // The time of extraction is taken as the current time.
                delegate?.historyStepsExtracted(
                    this@FitPolo,
                    steps,
                    Date()
                )
                // TODO Don't know if it supports reading the battery status before reseting the steps
                // Read battery status only if there is more steps
                if (steps.size > 0) {
                    // The battery read is chained after history only when at least one valid day
                    // was extracted.
                    startReadBatteryStatus()
                }
            }
            Log.v(TAG, "Finished")
        }

        // MokoConnStateCallback
        override fun onConnectSuccess() {
            Log.v(TAG, "Connected callback")
            deviceConnectionHandler?.onComplete(this@FitPolo)
            // A successful connection counts as halfway through the history read.
            delegate?.historyStepsProgress(this@FitPolo, 0.5, 0)
        }

        override fun onDisConnected() {
            Log.v(TAG, "Disconnected callback")
            // The GATT object is closed whenever the link drops.
            MokoSupport.getInstance().mBluetoothGatt?.close();
        }

        /**
         * A timeout is only logged, so the connection handler is never told about it.
         */
        override fun onConnTimeout(reConnCount: Int) {
            Log.v(TAG, "Connect timeout callback")
        }
    }
}
