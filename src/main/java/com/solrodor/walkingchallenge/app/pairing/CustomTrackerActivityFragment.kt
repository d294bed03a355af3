/*
 * Scans for nearby trackers and collects each sighting into a map keyed by address. The list shows
 * these devices only when a snapshot is taken: either on pull-to-refresh, or once from a delayed
 * runnable that onStart posts after Bluetooth is confirmed enabled. Each snapshot stops the scan,
 * rebuilds the adapter from the map, drops devices unseen for over two minutes, sorts by proximity
 * and restarts the scan. Tapping a row stops scanning, makes that device active and connects to
 * it. On success the pairing is saved and synced, then either the band is reset and reconnected
 * before the dashboard opens, or the dashboard opens directly. Callbacks that may arrive off the
 * UI thread are routed through runOnUiThread on the host activity.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceCentral
import com.solrodor.devices.DeviceCentralDelegate
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.DeviceManager
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.ImageHelper
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.sparkband.StepTrackerService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

import java.util.Date

/**
 * This fragment presents a listview of discovered Bluetooth devices and
 * when selected it pairs/connects/resets them to use in the app..
 */
class CustomTrackerActivityFragment : ThemeableFragment() {

    /**
     * Backs the device list; it stays null if onCreateView finds no BluetoothActivity, yet onStart
     * dereferences it with !!, so the fragment assumes a BluetoothActivity host.
     */
    private var adapter: ArrayAdapter<ConnectedDevice>? = null

    /**
     * The handler is created in onCreateView, so the snapshot runnable runs on that thread's
     * looper; the runnable is rebuilt on every onStart, and stopScan removes it so a pending
     * snapshot does not fire after leaving.
     */
    private var timerHandler: Handler? = null
    private var timer: Runnable? = null
    private var swipeContainer: SwipeRefreshLayout? = null

    /**
     * The scanner; its delegate only writes into discoveredDevices and never touches the adapter
     * directly.
     */
    private var central: DeviceCentral? = null
    /**
     * Dialog for the post-reset wait, kept in a field so the delayed callbacks in waitForReset can
     * dismiss it; the pairing dialog is a separate local.
     */
    private var progress: Dialogs.Progress? = null

    // this keeps track of what was seen lately, by address
    private val discoveredDevices = HashMap<String, ConnectedDevice>()

    // whether the tracker is reset after a successful pairing
    var isResetTrackerOnPair = true

    /**
     * Null when the host is not a BluetoothActivity, in which case onCreateView returns the bare
     * layout with no adapter, listener or scanner.
     */
    val bluetoothActivity: BluetoothActivity?
        get() = activity as? BluetoothActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_pair, container, false)

        val bluetoothActivity = this.bluetoothActivity ?: return rootView

        // Any device already active is disconnected before the list is built, so pairing begins
        // without a live connection.
        DeviceManager.getInstance(bluetoothActivity).getActive()?.disconnect()

        adapter = ArrayAdapter(bluetoothActivity,
                android.R.layout.simple_list_item_1)

        val listView = rootView.findViewById(R.id.deviceList) as ListView
        listView.adapter = adapter

        // listen for connect singal
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->

            val device = adapter!!.getItem(position)

            Log.i(TAG, "Selected device " + device!!)

            // stopScan also cancels the pending snapshot, so the list is not cleared and re-sorted
            // while pairing is under way.
            stopScan()

            // disconnect in case we're currently connected
            device.disconnect()

            DeviceManager.getInstance(bluetoothActivity).setActive(device)

            // This local dialog is captured by every callback below, and each outcome dismisses
            // it.
            val progress = Dialogs.Progress().setProgressTitle(
                    "Pairing with Tracker " + device.name)
            progress.show(this@CustomTrackerActivityFragment.fragmentManager!!, "PAIR_PROGRESS")

            DeviceManager.getInstance(bluetoothActivity).connectIfNeeded(object : DeviceManager.ConnectCallback {

                // this is called on a background thread
                override fun connectSuccess(d: ConnectedDevice) {

                    // When the fragment is detached, nothing is saved, no reset runs and the
                    // pairing dialog is left as is.
                    if (activity == null) return

                    // save the paired device for connect and syncing with server
                    val deviceService = DeviceService(this@CustomTrackerActivityFragment.activity)
                    // The tapped row's name and address are stored, not those of the d passed to
                    // the callback.
                    deviceService.newPairedDevice(device.name, device.address)
                    deviceService.syncPairedDeviceWithServer()


                    Log.v(TAG, "connection after pair is successful")

                    // if we're supposed to reset on pairing, then do the reset
                    if (isResetTrackerOnPair) {
                        // if we successfully pair, then reset the band!

                        Log.v(TAG, "band reset requested")

                        //   Use of Band Service Reset
                        val trackerService = StepTrackerService(this@CustomTrackerActivityFragment.bluetoothActivity)
                        // On finish, the pairing dialog closes and waitForReset reconnects the
                        // connected d; on failure, the device is disconnected and the user stays
                        // on the list with scanning still stopped.
                        trackerService.setServiceDelegate(object : ServiceDelegate {
                            override fun serviceProgress(service: AbstractService, prog: Int) {}

                            override fun serviceFinished(service: AbstractService) {
                                this@CustomTrackerActivityFragment.activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        progress.dismiss()
                                        waitForReset(d)
                                    }
                                })
                            }

                            override fun serviceFailed(service: AbstractService, message: String) {
                                this@CustomTrackerActivityFragment.activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        device.disconnect()
                                        progress.dismiss()
                                    }
                                })
                            }
                        })

                        Log.d(TAG, "performing band reset")
                        // The delegate is set before resetBand is called, so its finish or failure
                        // reaches the callbacks above.
                        trackerService.resetBand()

                    } else {

                        Log.v(TAG, "band reset not needed")

                        // goto dashboard because we don't need to wait for a tracker reset
                        this@CustomTrackerActivityFragment.activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                progress.dismiss()
                                gotoDashboard()
                            }
                        })
                    }
                }

                // Each progress message replaces the dialog title, so only the latest step is
                // shown.
                override fun connectProgress(d: ConnectedDevice?, message: String) {
                    this@CustomTrackerActivityFragment.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            progress.setProgressTitle(message)
                        }
                    })
                }

                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state. Scanning restarts, but the snapshot timer does not, so the list
                // refreshes only on pull.
                override fun connectFail(notpaired: Boolean, message: String) {
                    this@CustomTrackerActivityFragment.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            progress.dismissAllowingStateLoss()
                            central!!.startScan(false)
                        }
                    })
                }
            })
        }

        // The layout may lack the swipe container, so pull-to-refresh is optional.
        swipeContainer = rootView.findViewById(R.id.swipeContainer) as SwipeRefreshLayout?
        if (swipeContainer != null) {
            // Setup refresh listener which triggers new data loading
            swipeContainer!!.setOnRefreshListener {
                Log.v(TAG, "pull to refresh activated")
                // The snapshot is synchronous, so the spinner can be cleared right after it.
                takeDiscoveredSnapshot()
                swipeContainer!!.isRefreshing = false
            }

            // Configure the refreshing colors
            swipeContainer!!.setColorSchemeResources(R.color.heka_secondary_color,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light)
        }

        // create the scanner
        central = DeviceCentral(bluetoothActivity,
                null, ThemeService(bluetoothActivity).currentTheme.stepSourceSet)
        // A repeat sighting of the same address overwrites the earlier entry, so the map holds one
        // entry per address with the latest object; scan failures are ignored.
        central!!.delegate = object : DeviceCentralDelegate {

            override fun deviceFound(central: DeviceCentral, device: ConnectedDevice) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        Log.i(TAG, "Adding device with name " + device.name)
                        // should only be adding, not handling the distance (handled by pull-to-refresh)
                        discoveredDevices[device.address] = device
                    }
                })
            }

            override fun deviceScanFailed(central: DeviceCentral, message: String) {

            }
        }

        this.timerHandler = Handler()

        handleBranding(rootView)
        return rootView
    }

    // used to swap in the current snapshot from the discovered devices
    // based on the devices pulled to refresh
    private fun takeDiscoveredSnapshot() {
        // The scan is paused while the adapter is rebuilt, then restarted at the end.
        if (central != null) {
            central!!.stopScan()
        }
        // Order matters: refill from the map, then drop stale entries, then sort, so stale devices
        // never affect the order shown.
        adapter?.let { adapter ->
            adapter.clear()
            adapter.addAll(discoveredDevices.values)
            removeStaleDevices(adapter)
            sortByProximity(adapter)
        }
        central?.startScan(false)
    }

    private fun handleBranding(rootView: View) {
        // The footer is hidden when the theme gives no image URL.
        if (currentTheme.brandingFooterImageURL == null) {
            rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
        }

        if (currentTheme.braceletImage != null) {
            ImageHelper.loadImagefromUrl(activity, currentTheme.braceletImageURL,
                    rootView.findViewById(R.id.braceletView) as ImageView?)
        }

        val braceletTitle = currentTheme.braceletTitle
        // A theme title of X is shown as "X Tracker"; with no title the layout's own text remains.
        if (braceletTitle != null) {
            (rootView.findViewById(R.id.braceletTitle) as TextView).text = braceletTitle + " Tracker"
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "Pair Activity On Start")
        // The list starts empty on every start, although discoveredDevices keeps older sightings
        // that the first snapshot brings back unless they are stale.
        adapter!!.clear()
        timer = object : Runnable {
            override fun run() {
                takeDiscoveredSnapshot()
            }
        }

        bluetoothActivity?.run {
            checkBluetoothEnabled(object : BluetoothActivity.BluetoothActivityDelegate {
                override fun complete(isEnabled: Boolean?, adapter: BluetoothAdapter?) {
                    // The delegate must pass a non-null flag. When Bluetooth is enabled, scanning
                    // starts and one snapshot is scheduled 5000 ms later; the runnable does not
                    // re-post itself.
                    if (isEnabled!!) {
                        central!!.startScan(false)
                        timerHandler!!.postDelayed(timer, REFRESH_TIME_MS.toLong())
                    }
                }
            })
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen stops scanning and cancels the pending snapshot; onStart starts both
        // again.
        stopScan()
    }

    /**
     * Null checks let this run even if onCreateView returned early.
     */
    internal fun stopScan() {
        if (central != null) {
            central!!.stopScan()
        }
        if (timerHandler != null) {
            timerHandler!!.removeCallbacks(timer)
        }
    }

    /**
     * Scanning is stopped before the dashboard opens, and finishing the host removes this screen
     * from the back stack.
     */
    internal fun gotoDashboard() {

        if (activity == null) return

        if (central != null) {
            central!!.stopScan()
        }

        this@CustomTrackerActivityFragment.startActivity(Intent(activity, DashboardActivity::class.java))
        activity?.finish()

    }

    // wait for the device to reset and come back online, then go to dashboard
    internal fun waitForReset(band: ConnectedDevice) {

        Log.v(TAG, "waiting for band to reset")

        // No dialog is shown and no reconnect is attempted once the fragment is detached.
        if (activity == null) return

        this.progress = Dialogs.Progress().setProgressTitle("Initializing tracker " + band.name)
        this.progress?.show(this@CustomTrackerActivityFragment.fragmentManager!!, "RESET_PROGRESS")

        // Two timers run from the reset. At 10 s a reconnect is attempted on an unnamed handler;
        // at 60 s the named handler gives up. Success clears only the named handler, which cancels
        // the timeout. For example, a reconnect that completes at 15 s opens the dashboard, while
        // one with no completion by 60 s leads to a dismissed dialog and a disconnect.
        activity?.runOnUiThread {
            val handler = Handler()
            // wait approximately 1 minute for the reset to take effect

            // wait 10 seconds for the device to reset
            Handler().postDelayed({
                Log.v(TAG, "trying connect with band after reset")
                band.disconnect()
                band.connect(object : DeviceConnectionHandler {
                    override fun onComplete(device: ConnectedDevice) {
                        // stop waiting and complete the process
                        Log.v(TAG, "band reset success")
                        // A failing dismiss is logged so it cannot block the navigation that
                        // follows.
                        try {
                            if (progress != null)
                                progress!!.dismiss()
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }

                        handler.removeCallbacksAndMessages(null)
                        gotoDashboard()
                    }
                })
            }, 10000)

            // keep waiting for another 50 seconds 
            handler.postDelayed({
                // On timeout the user stays on this screen with scanning stopped.
                Log.v(TAG, "band reset failed")
                try {
                    if (progress != null)
                        progress!!.dismiss()
                    band.disconnect()
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                }
            }, 60000)
        }
    }

    /**
     * Sort by proximity, descending.
     */
    private fun sortByProximity(adapter: ArrayAdapter<ConnectedDevice>) {
        // Comparing d2 to d1 reverses the natural order: proximities 5, 9, 2 become 9, 5, 2.
        adapter.sort { d1, d2 -> d2.proximity.compareTo(d1.proximity) }
    }

    private fun removeStaleDevices(adapter: ArrayAdapter<ConnectedDevice>) {
        val nowMs = Date().time
        val staleDevices = ArrayList<ConnectedDevice>()
        // Stale devices are collected first and removed afterwards, because removing while
        // indexing would shift later positions. Example: 150000 ms since last seen exceeds 120000
        // and is removed; 90000 ms is kept.
        for (i in 0..adapter.count - 1) {
            val device = adapter.getItem(i)!!
            val msSinceDeviceActive = (nowMs - device.timeLastSeen.time)
            if (msSinceDeviceActive > STALE_TIME_MS) {
                staleDevices.add(device)
            }
        }
        for (device in staleDevices) {
            adapter.remove(device)
        }
    }

    companion object {
        /**
         * 2 × 60 × 1000 = 120000 ms; a device last seen longer ago than this is left out of a
         * snapshot.
         */
        private val STALE_TIME_MS = 2 * 60 * 1000L
        /**
         * Delay in ms between onStart finding Bluetooth enabled and the single automatic snapshot.
         */
        private val REFRESH_TIME_MS = 5000
        var TAG = CustomTrackerActivityFragment::class.java.simpleName
    }
}
