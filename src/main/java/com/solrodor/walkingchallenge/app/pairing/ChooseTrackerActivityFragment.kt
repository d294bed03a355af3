/*
 * Builds the tracker selection screen, where each option is an icon and label pair sharing one
 * click listener and is hidden according to the current theme's step sources and device
 * availability. Selecting a tracker first clears the existing pairing through DeviceService, then
 * creates the device, stores some devices on ChooseTrackerActivity as pairingDevice, and starts
 * the connection. Every direct connection ends in AfterDeviceConnected, which marks the device
 * active, saves the pairing and syncs it with the server, then replaces this screen with the
 * dashboard. The custom tracker option instead opens CustomTrackerActivity.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.Fitbit
import com.solrodor.devices.Garmin
import com.solrodor.devices.GoogleFitApiStepTracker
import com.solrodor.devices.PhoneStepTracker
import com.solrodor.devices.mock.MockFitbit
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.ImageHelper
import com.solrodor.services.device.DeviceService
import com.solrodor.services.device.StepSource
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

/**
 * Choose tracker fragment
 */
class ChooseTrackerActivityFragment : ThemeableFragment() {


    /**
     * Yields null while the fragment is detached; a host that is not a BluetoothActivity makes the
     * cast throw.
     */
    private val bluetoothActivity: BluetoothActivity?
        get() = activity as BluetoothActivity?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_personal_tracker, container, false)

        // Each option gets its own AfterDeviceConnected instance, and bindListener attaches that
        // one listener to both the icon and the label.
        bindListener(rootView, R.id.phoneIcon, R.id.phoneLabel, phoneClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.fitIcon, R.id.fitLabel, googleFitClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.fitbitIcon, R.id.fitbitLabel, fitbitClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.mockFitbitIcon, R.id.mockFitbitLabel, mockFitbitClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.garminIcon, R.id.garminLabel, garminClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.customTrackerIcon, R.id.customTrackerLabel, customTrackerClickListener())

        determineVisibilities(rootView)
        handleBranding(rootView)

        return rootView
    }

    private fun garminClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "Garmin tracker selected")
                unpair()

                // Garmin is disconnected first and connected again only from the disconnect
                // callback. The device that callback reports becomes pairingDevice, and a null
                // device ends the flow without connecting.
                val garmin = Garmin(activity as Activity)
                garmin.disconnect(object : DeviceConnectionHandler {
                    override fun onComplete(device: ConnectedDevice?) {
                        if (device == null) return

                        (activity as ChooseTrackerActivity).pairingDevice = device
                        garmin.connect(afterDeviceConnected, true)
                    }
                })
            }
        }
    }

    private fun mockFitbitClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "Mock Fitbit tracker selected")
                unpair()
                // forget() runs before connect(). Unlike the Garmin, Google Fit and phone flows,
                // this one never sets pairingDevice, so the activity's onActivityResult does
                // nothing for it.
                val fitbit = MockFitbit(activity as Activity)
                fitbit.forget()
                fitbit.connect(afterDeviceConnected)
            }
        }
    }

    private fun fitbitClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "Fitbit tracker selected")

                unpair()

                // Fitbit pairing waits for the dialog: the connection starts only from OK.
                // Cancelling leaves no device paired, because unpair() has already run.
                val dialog = Dialogs.OkDialog().setMessage("Important",
                        "Please sync your steps to your Fitbit app before pairing your Fitbit data to this Challenge app")

                dialog.delegate = object : Dialogs.DialogDelegate {
                    override fun onOk() {
                        val fitbit = Fitbit(activity as Activity)
                        fitbit.forget()
                        fitbit.connect(afterDeviceConnected)
                    }

                    override fun onCancel() {

                    }
                }

                dialog.show(fragmentManager!!, "WARNING")

            }
        }
    }

    private fun googleFitClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "Google Fit tracker selected")

                unpair()

                Log.v(TAG, "Tracker Unpair Completed")

                // The shared Google Fit instance is stored as pairingDevice before connecting, so
                // the activity can reconnect it when an authentication result comes back through
                // onActivityResult.
                val device = GoogleFitApiStepTracker.getInstance(activity as Activity)
                (activity as ChooseTrackerActivity).pairingDevice = device
                device.connect(afterDeviceConnected)
            }
        }
    }

    private fun phoneClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "Phone tracker selected")
                unpair()
                val phoneTracker = PhoneStepTracker.getInstance(activity as Activity)
                (activity as ChooseTrackerActivity).pairingDevice = phoneTracker
                phoneTracker.connect(afterDeviceConnected)
            }

        }
    }

    private fun customTrackerClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "Custom tracker selected")
                gotoCustomTracker()
            }
        }
    }

    private fun gotoCustomTracker() {
        startActivity(Intent(context, CustomTrackerActivity::class.java))
    }

    private fun determineVisibilities(rootView: View) {

        // With no current theme every option stays visible, the mock Fitbit included, because all
        // hiding happens inside this check.
        val theme = currentTheme
        if (theme != null) {

            val sources = theme.stepSourceSet

            // Example: with sources FITBIT and GARMIN only, the phone, Google Fit and custom
            // options are hidden and Fitbit and Garmin stay. Phone and Google Fit are also hidden
            // when their availability check fails, even if they are listed.
            if (!PhoneStepTracker.isAvailable(context!!) || !sources.contains(StepSource.PHONE)) {
                rootView.findViewById<View>(R.id.phoneIcon).visibility = View.GONE
                rootView.findViewById<View>(R.id.phoneLabel).visibility = View.GONE
            }
            if (!GoogleFitApiStepTracker.isAvailable() || !sources.contains(StepSource.GOOGLEFIT)) {
                rootView.findViewById<View>(R.id.fitIcon).visibility = View.GONE
                rootView.findViewById<View>(R.id.fitLabel).visibility = View.GONE
            }

            rootView.findViewById<View>(R.id.mockFitbitIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.mockFitbitLabel).visibility = View.GONE

            if (!sources.contains(StepSource.GARMIN)) {
                rootView.findViewById<View>(R.id.garminIcon).visibility = View.GONE
                rootView.findViewById<View>(R.id.garminLabel).visibility = View.GONE
            }
            if (!sources.contains(StepSource.FITBIT)) {
                rootView.findViewById<View>(R.id.fitbitIcon).visibility = View.GONE
                rootView.findViewById<View>(R.id.fitbitLabel).visibility = View.GONE
            }
            // The custom option stays visible if either SPARKBAND or FITPOLO is a source.
            if (!sources.contains(StepSource.SPARKBAND) && !sources.contains(StepSource.FITPOLO)) {
                rootView.findViewById<View>(R.id.customTrackerIcon).visibility = View.GONE
                rootView.findViewById<View>(R.id.customTrackerLabel).visibility = View.GONE
            }
        }
    }

    /**
     * Rebrands the custom option: the icon is loaded from the theme's image URL, and the label
     * becomes the theme title plus " Tracker", so a title of Band shows "Band Tracker".
     */
    private fun handleBranding(rootView: View) {

        if (currentTheme.braceletImage != null) {
            val img = rootView.findViewById<View>(R.id.customTrackerIcon) as ImageView?

            if (img != null) {
                ImageHelper.loadImagefromUrl(activity, currentTheme.braceletImageURL, img)
            }
        }

        if (currentTheme.braceletTitle != null) {
            val label = rootView.findViewById<View>(R.id.customTrackerLabel) as TextView
            label.text = currentTheme.braceletTitle + " Tracker"
        }

    }

    /**
     * Both ids must exist in the inflated layout; a missing view makes the setOnClickListener call
     * throw.
     */
    private fun bindListener(rootView: View, iconId: Int, labelId: Int, listener: View.OnClickListener) {
        rootView.findViewById<View>(iconId).setOnClickListener(listener)
        rootView.findViewById<View>(labelId).setOnClickListener(listener)
    }

    /**
     * finish() removes this screen, so pressing back from the dashboard does not return to tracker
     * selection.
     */
    private fun gotoDashboard() {
        startActivity(Intent(context, DashboardActivity::class.java))
        activity!!.finish()
    }

    /**
     * Runs at the start of every device flow except the custom tracker, so the previous pairing is
     * cleared even if the new connection never completes.
     */
    internal fun unpair() {
        DeviceService(activity).unpairDevice()
    }

    // Save the pairing details and sync them with the server
    private fun recordNewPairedDevice(device: ConnectedDevice) {
        // The pairing is saved locally with the device name first, so the following sync sends the
        // record just written.
        val dsvc = DeviceService(activity)
        dsvc.newPairedDevice(device.name, null)
        dsvc.syncPairedDeviceWithServer()
    }

    inner class AfterDeviceConnected : DeviceConnectionHandler {
        /**
         * Completion shared by every direct connection flow. It needs a non-null device and an
         * attached BluetoothActivity host, because both are force-unwrapped. The device is made
         * active before the pairing is recorded and the dashboard opened.
         */
        override fun onComplete(device: ConnectedDevice?) {

            Log.v(TAG, "Device connected: " + device?.name)
            DeviceManager.getInstance(bluetoothActivity!!).setActive(device)
            recordNewPairedDevice(device!!)

            gotoDashboard()

        }

    }

    companion object {

        internal var TAG = ChooseTrackerActivityFragment::class.java.simpleName
    }

}
