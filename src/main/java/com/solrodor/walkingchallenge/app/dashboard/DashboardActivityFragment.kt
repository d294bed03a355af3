/*
 * Runs a dashboard screen for a step tracker. It builds the views, connects to the paired device
 * through DeviceManager, has a StepTrackerService pull step history, and then reloads per-day step
 * sums from local storage into a day pager, a graph and a list. Device and service callbacks
 * switch to the UI thread with runOnUiThread before they touch any view. The shared field
 * currentSums decides whether the screen is rebuilt: presentStepHistory compares freshly read sums
 * against it and redraws only when they differ. onStart shows history, starts a repeating battery
 * refresh and starts a sync one second later; onStop cancels the battery refresh.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView
import com.solrodor.devices.BatteryPowered
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.DeviceRegistry
import com.solrodor.devices.SparkBand
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.Formatters
import com.solrodor.helpers.ImageHelper
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.sparkband.StepTrackerService
import com.solrodor.services.stepsblock.StepSums
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.history.HistoryListFragment
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity
import java.util.Date

class DashboardActivityFragment : ThemeableFragment() {
 
    /**
     * Both fragments are handed in from outside through the setters below and stay null until
     * then, so every use goes through a safe call.
     */
    private var graphFragment: HistoryGraphFragment? = null
    private var historyListFragment: HistoryListFragment? = null

    /**
     * Reposts itself every BATTERY_STATUS_REFRESH_MS while the fragment is started; onStop removes
     * it, which ends the chain.
     */
    private var timer: Runnable? = null
    private var timerHandler: Handler? = null

    /**
     * Created in onCreateView; its delegate turns extraction progress, completion and failure into
     * changes to the sync bar and screen.
     */
    private var bandService: StepTrackerService? = null

    private var topPanel: View? = null

    private var syncProgress: ProgressBar? = null
    private var syncMessage: TextView? = null
    private var batteryvalue: ProgressBar? = null
    private var batterylabel: TextView? = null
    private var trackerImage: ImageView? = null

    private var stepBoosterButton: ImageButton? = null

    private var tabHost: TabHost? = null

    private var pageAdapter: DailyStepsPageAdapter? = null
    private var viewPager: ViewPager? = null

    private var progressAnimator: ObjectAnimator? = null

    private var activeTodayFragmentBacking: DailyStepsFragment? = null
    /**
     * Setting a new active daily page also rewrites the last-sync message, so the text shown
     * matches the page that now owns the sync status.
     */
    var activeTodayFragment: DailyStepsFragment?
        get() = activeTodayFragmentBacking
        set(value) {
            activeTodayFragmentBacking = value
            presentLastSync()
        }

    /**
     * The sums last put on screen; presentStepHistory rebuilds the pager, graph and list only when
     * freshly read sums are not equal to these.
     */
    private var currentSums : StepSums = StepSums()

    private val bluetoothActivity: BluetoothActivity?
        get() {
            return activity as? BluetoothActivity
        }

    fun setHistoryListFragment(historyListFragment: HistoryListFragment) {
        this.historyListFragment = historyListFragment
    }

    /**
     * Pushes the sums already loaded into the graph at once, so a graph attached after history was
     * shown does not stay empty.
     */
    internal fun setGraphFragment(graphFragment: HistoryGraphFragment) {
        this.graphFragment = graphFragment
        graphFragment.setStepSums(currentSums)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // Views and listeners are wired only while attached to an activity; otherwise the bare
        // inflated view is returned and every view field stays null.
        if (activity != null) {

            trackerImage = rootView.findViewById(R.id.trackerImage)
            updateTrackerIcon()

            topPanel = rootView.findViewById(R.id.topPanel)

            syncMessage = rootView.findViewById(R.id.syncMessage)
            syncProgress = rootView.findViewById(R.id.syncProgress)
            themeWidget(syncProgress)

            // bluetoothActivity is a safe cast, so it is null when the host is not a
            // BluetoothActivity.
            bandService = StepTrackerService(bluetoothActivity)
            bandService!!.setServiceDelegate(object : ServiceDelegate {
                override fun serviceProgress(service: AbstractService, progress: Int) {
                    Log.v(TAG, "serviceProgress")

                    activity?.let {
                        it.runOnUiThread {
                            animateSyncProgress(progress)
                        }
                    }
                }

                override fun serviceFinished(service: AbstractService) {
                    Log.v(TAG, "serviceFinished")

                    activity?.let {
                        it.runOnUiThread {
                            // Waits 2000 ms on the main looper before reading stored history, then
                            // resets the bar to 0 without animation.
                            Handler(Looper.getMainLooper()).postDelayed({
                                presentStepHistory()

                                // Battery is shown only when the active device implements
                                // BatteryPowered.
                                if (probeBatteryPoweredTracker() != null) {
                                    presentBatteryPower()
                                }
                                syncProgress?.progress = 0
                            }, 2000)
                        }
                    }
                }

                override fun serviceFailed(service: AbstractService, message: String) {
                    activity?.let { activity ->
                        activity.runOnUiThread {
                            // The active daily page is told that syncing stopped, so its own sync
                            // indicator clears.
                            activeTodayFragment?.showSyncStatus(false)
                            syncProgress?.progress = 0
                        }
                    }
                }
            })

            viewPager = rootView.findViewById(R.id.pager)
            // A kept instance gets a new pager without pages here, so the shown sums are cleared
            // for the next presentStepHistory to fill it.
            currentSums = StepSums()
            viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Pager index and day index in the sums are the same, so the graph highlights the
                // day of the selected page.
                override fun onPageSelected(position: Int) {
                    activity?.let {
                        it.runOnUiThread {
                            graphFragment?.highlightAndShow(position)
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            batterylabel = rootView.findViewById(R.id.batteryLabel)
            batteryvalue = rootView.findViewById(R.id.batteryValue)
            themeWidget(batteryvalue)

            // Handler() with no looper binds to the calling thread's looper; created here in
            // onCreateView, so the battery timer runs on that thread.
            timerHandler = Handler()

            tabHost = rootView.findViewById(R.id.tabHost)
            tabHost!!.setup()

            var spec = tabHost!!.newTabSpec("Tab One")
            spec.setContent(R.id.tab1)
            spec.setIndicator("Trend")
            tabHost!!.addTab(spec)

            spec = tabHost!!.newTabSpec("Tab Two")
            spec.setContent(R.id.tab2)
            spec.setIndicator("List")
            tabHost!!.addTab(spec)

            themeWidget(rootView.findViewById(R.id.tabHost))

            // Tapping the top panel starts a manual sync through the same path as the automatic
            // one.
            topPanel!!.setOnClickListener { extractStepHistory() }

            stepBoosterButton = rootView.findViewById<ImageButton>(R.id.tevaStepBooster)
            stepBoosterButton!!.setOnClickListener {
                val activity = activity
                activity?.let {
                    // Aborts any device manager work in progress before leaving for the QR
                    // scanner.
                    stopScan()
                    activity.startActivity(Intent(activity, ScanQRActivity::class.java))
                }
            }

            handleBranding(rootView)

            // The fragment instance is kept across configuration changes, so fields such as
            // bandService survive rotation.
            retainInstance = true
        }
        return rootView
    }

    /**
     * Does nothing when the host is not a BluetoothActivity.
     */
    private fun stopScan() {
        bluetoothActivity?.let {bluetoothActivity ->
            val client = DeviceManager.getInstance(bluetoothActivity)
            client.abort()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A non-null bundle means the view was recreated, so stored history is drawn again;
        // onStart also calls presentStepHistory, and the sums check makes the second call skip the
        // rebuild when nothing changed.
        if (savedInstanceState != null) {
            presentStepHistory()
        }
    }

    private fun handleBranding(rootView: View) {
        activity?.let { activity ->
            val wM = activity.windowManager
            val d = wM.defaultDisplay
            val dm = DisplayMetrics()
            d.getMetrics(dm)

            val height = dm.heightPixels

            // The header hides when the theme turns it off or the display is under 500 pixels
            // high; for example, a 480-pixel-high display hides it even when the theme allows it.
            // currentTheme!! throws when no theme is set.
            if (!currentTheme!!.showBrandingHeaderOnDashboard || height < 500) {
                var v = rootView.findViewById<View>(R.id.branding)
                v.visibility = View.GONE
                v = rootView.findViewById(R.id.brandingBorder)
                v.visibility = View.GONE
            }

            if (currentTheme?.brandingFooterImage == null) {
                val v = rootView.findViewById<View>(R.id.brandingFooter)
                v.visibility = View.GONE
            }

            // With no scan button image in the theme the booster button is hidden; otherwise its
            // picture is loaded from the theme's scan button URL.
            if (currentTheme?.scanButtonImage == null) {
                stepBoosterButton!!.visibility = View.GONE
            } else {
                ImageHelper.loadImagefromUrl(
                        activity,
                        currentTheme!!.scanButtonImageURL!!,
                        stepBoosterButton as ImageView)
            }
        }
    }

    /**
     * Animates from the bar's present value to the target over 1000 ms; for example, at 10 with a
     * target of 20 it runs 10 to 20. The progressAnimator field is overwritten with each new
     * animator.
     */
    fun animateSyncProgress(progress: Int) {
        activity?.let {
            it.runOnUiThread {
                syncProgress?.let { p ->
                    val oldValue = p.progress
                    progressAnimator = ObjectAnimator.ofInt(p, "progress", oldValue, progress)
                    progressAnimator?.setDuration(1000)
                    progressAnimator?.start()
                }
            }
        }
    }

    override fun onStart() {
        Log.v(TAG, "onStart")
        super.onStart()

        presentStepHistory()

        // The battery runnable runs once at once and then every 60000 ms until onStop.
        if (this.probeBatteryPoweredTracker() != null) {
            batterylabel?.visibility = View.VISIBLE
            batteryvalue?.visibility = View.VISIBLE
            timer = Runnable {
                presentBatteryPower()
                timerHandler?.postDelayed(timer, BATTERY_STATUS_REFRESH_MS.toLong())
            }
            timer?.run()
        } else {
            batterylabel?.visibility = View.GONE
            batteryvalue?.visibility = View.GONE
        }

        // Highlights the newest day after 100 ms; with 7 days of sums that is index 6.
        Handler().postDelayed({ graphFragment?.highlightAndShow(currentSums.size - 1) }, 100)

        updateTrackerIcon()

        uploadTickets()

        // Each start triggers a sync after 1000 ms, following the stored data already shown above.
        Handler().postDelayed({ extractStepHistory() }, 1000)
    }

    override fun onStop() {
        super.onStop()

        timerHandler?.removeCallbacks(timer)
    }

    /**
     * Registers with the host only when it is a DashboardActivity; the safe cast means other hosts
     * are skipped.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        try {
            Log.d(TAG, "Attaching fragment")
            (activity as? DashboardActivity)?.onMainFragmentAttach(this)
        } catch (e: ClassCastException) {
            throw ClassCastException(activity?.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    /**
     * Steps the bar to 10 and connects if needed; on success it goes to 20, time sync is requested
     * at once and step extraction 2500 ms later. Later progress and the final reload come from the
     * bandService delegate set in onCreateView.
     */
    fun extractStepHistory() {
        Log.v(TAG, "extract step history")

        syncMessage?.text = "Syncing..."
        animateSyncProgress(10)

        bluetoothActivity?.let { bluetoothActivity ->
            val client = DeviceManager.getInstance(bluetoothActivity)

            client.connectIfNeeded(object : DeviceManager.ConnectCallback {
                override fun connectSuccess(device: ConnectedDevice) {
                    Log.v(TAG, "connectSuccess")

                    activity?.let {
                        it.runOnUiThread {
                            animateSyncProgress(20)
                            Handler().postDelayed({
                                bandService?.extractStepHistory()
                            }, 2500)

                        }
                    }

                    // Runs on the callback's own thread right away, so time sync is requested
                    // before the delayed extraction.
                    bandService?.synchronizeTime()
                }

                override fun connectProgress(device: ConnectedDevice?, message: String) {
                    activity?.let {
                        it.runOnUiThread {
                            syncMessage?.text = message
                        }
                    }
                }

                // When no tracker is paired, a pairing dialog is offered as well; in every failure
                // the bar animates to 0 and the failure message replaces the sync text.
                override fun connectFail(notpaired: Boolean, message: String) {
                    Log.v(TAG, "connectFail")

                    activity?.let {
                        it.runOnUiThread {
                            if (notpaired) {
                                handleNotPaired()
                            }
                            animateSyncProgress(0)

                            syncMessage?.text = message
                        }

                    }
                }
            })
        }

    }

    /**
     * Reads battery only when an active daily page exists and it reports no sync in progress;
     * connection failure and progress are only logged, and the reading itself is requested from
     * bandService.
     */
    private fun extractBatteryStatus() {
        Log.v(TAG, "extract battery status")

        if (activeTodayFragment != null && !activeTodayFragment!!.isSyncing()) {
            bluetoothActivity?.let { bluetoothActivity ->

                val client = DeviceManager.getInstance(bluetoothActivity)
                client.connectIfNeeded(object : DeviceManager.ConnectCallback {
                    override fun connectSuccess(device: ConnectedDevice) {
                        Log.v(TAG, "connect success")

                        bandService?.extractBatteryStatus()
                    }

                    override fun connectProgress(device: ConnectedDevice?, message: String) {
                        Log.v(TAG, "connect progress " + message)
                    }

                    override fun connectFail(notpaired: Boolean, message: String) {
                        Log.v(TAG, "connect fail")
                    }
                })
            }

        } else {
            Log.v(TAG, "Sync in progress, skipping battery status extract")
        }
    }

    /**
     * Shows an error dialog whose OK opens ChooseTrackerActivity; cancel does nothing.
     */
    internal fun handleNotPaired() {

        activity?.let { activity ->

            val errorDialog = Dialogs.ErrorDialog().setErrorMessage("There is no tracker paired", "Pair Tracker ?", true)
            errorDialog.delegate = object : Dialogs.DialogDelegate {
                override fun onOk() {
                    this@DashboardActivityFragment.activity?.let { currentActivity ->

                        val i = Intent(currentActivity, ChooseTrackerActivity::class.java)
                        // Starts from the activity captured when the dialog was built, once the
                        // fragment is confirmed to still have an activity.
                        activity.startActivity(i)
                    }
                }

                override fun onCancel() {

                }
            }
            errorDialog.show(activity.supportFragmentManager, "PAIR_DEVICE")
        }

    }

    /**
     * Reads per-day sums from storage and normalizes them; getStepSumsByDay()!! throws when it
     * returns null.
     */
    internal fun presentStepHistory() {
        Log.v(TAG, "presentStepHistory")

        activity?.let { activity ->

            val newSums = StepsBlockService(activity).getStepSumsByDay()!!.normalize()

            if (currentSums != newSums) {

                // Returning here leaves currentSums unchanged, so a later call with a pager
                // retries; it also skips the last-sync and battery updates below.
                if (viewPager == null) return

                Log.d(TAG, "Step sums changed, refreshing UI")

                currentSums = newSums

                try {
                    // The rebuild is posted to run after the current message. Each change gets a
                    // new adapter, and the pager opens on the last page, the newest day: 7 days
                    // give index 6.
                    Handler().post {
                        pageAdapter = DailyStepsPageAdapter(bluetoothActivity?.supportFragmentManager)
                        viewPager?.adapter = pageAdapter
                        viewPager?.removeAllViews()
                        pageAdapter?.setStepSums(newSums)
                        viewPager?.currentItem = pageAdapter!!.count - 1

                        graphFragment?.setStepSums(newSums)
                        graphFragment?.highlightAndShow(currentSums.size - 1)

                        historyListFragment?.refresh()

                    }

                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Illegal State detected", e)
                }

                // Pending step blocks are uploaded only when the sums changed.
                uploadStepHistory()
            } else {
                Log.d(TAG, "No change in step sums detected, no UI refresh needed")
            }

            presentLastSync()

            if (probeBatteryPoweredTracker() != null) {
                presentBatteryPower()
            }
        }
    }

    private fun uploadStepHistory() {
        Log.v(TAG, "uploadStepHistory")

        activity?.let { activity ->

            StepsBlockService(activity).syncUnsynchronizedStepsBlocks()
        }
    }

    private fun uploadTickets() {
        Log.v(TAG, "uploadTickets")
        activity?.let {activity ->
            val ticketService = TicketService(activity)
            ticketService.syncUnsynchronizedTickets()
        }
    }

    /**
     * Shows the paired device's last sync date and time, or a "none yet" message when there is no
     * paired device or no sync time.
     */
    private fun presentLastSync() {
        activity?.let { activity ->
            Log.v(TAG, "presentLastSync")

            val currentDevice = DeviceService(activity).pairedDevice
            if (currentDevice?.lastSync != null) {

                syncMessage?.text = "Last steps synced " +
                        Formatters.dateFormatter().format(currentDevice.lastSync) + " " +
                        Formatters.timeFormatter().format(currentDevice.lastSync)

            } else {
                Log.v(TAG, "presentLastSync nothing paired")
                syncMessage?.text = "No steps synced yet"
            }
        }
    }

    /**
     * Shows both battery views. With no battery update ever recorded it shows "?%" and asks a new
     * StepTrackerService for a reading; otherwise it shows the stored percent and refreshes when
     * the reading is over five minutes old. For example, a reading 6 minutes old gives 360000 >
     * 300000 and triggers extractBatteryStatus. Math.abs also catches readings stamped in the
     * future.
     */
    internal fun presentBatteryPower() {
        Log.v(TAG, "presentBatteryPower")

        activity?.let {activity ->
            this.batterylabel?.visibility = View.VISIBLE
            this.batteryvalue?.visibility = View.VISIBLE

            val currentDevice = DeviceService(activity).pairedDevice

            currentDevice?.let {
                val percent = currentDevice.batteryPercent
                if (currentDevice.lastBatteryUpdate == null) {
                    batterylabel?.text = "?%"
                    StepTrackerService(bluetoothActivity).extractBatteryStatus()
                } else {
                    batterylabel!!.text = "$percent%"

                    val d = Date()
                    val diff = d.time - currentDevice.lastBatteryUpdate!!.time

                    if (Math.abs(diff) > BATTERY_CHECK_TIMEOUT_MS) {
                        Log.v(TAG, "Battery status deemed too old, refreshing battery status")
                        extractBatteryStatus()
                    }
                }

                // The bar takes the stored percent in both branches, even when the label shows
                // "?%".
                batteryvalue?.progress = percent
            }
        }
    }

    /**
     * Returns the active device only when it is BatteryPowered; null when the host is not a
     * BluetoothActivity, nothing is active, or the device has no battery.
     */
    internal fun probeBatteryPoweredTracker(): BatteryPowered? {
        bluetoothActivity?.let { bluetoothActivity ->
            val client = DeviceManager.getInstance(bluetoothActivity)
            val active = client.getActive() ?: return null

            Log.v(TAG, "Active device = $active")

            if (active is BatteryPowered) {
                Log.v(TAG, "Active device is battery powered")

                return active
            } else {
                Log.v(TAG, "Active device is not battery powered")
            }
        }
        return null
    }

    /**
     * Starts from the phone icon and width, switches to the registry entry matching the paired
     * device's name and sets the find-my-tracker menu flag from it. name!! throws on a nameless
     * device, and the cast throws when the host is not a DashboardActivity.
     */
    private fun updateTrackerIcon() {
        activity?.let { origActivity ->
            val deviceService = DeviceService(origActivity)
            val currentDevice = deviceService.pairedDevice

            var resource = DeviceRegistry.PHONE.icon
            var resourceWidth = DeviceRegistry.PHONE.iconWidth

            currentDevice?.let { currentDevice ->
                DeviceRegistry.findByName(currentDevice.name!!)?.let { deviceRegistry ->

                    resource = deviceRegistry.icon
                    resourceWidth = deviceRegistry.iconWidth

                    (origActivity as DashboardActivity).showFindMyTrackerMenu = deviceRegistry.isBuzzable()
                }
            }

            // For the SparkBand icon a theme bracelet URL takes precedence; the early return then
            // leaves the image width unchanged.
            if (resource == SparkBand.ICON) {
                val braceletImageURL = ThemeService(origActivity).currentTheme.braceletImageURL
                if (braceletImageURL != null) {
                    ImageHelper.loadImagefromUrl(
                            origActivity,
                            braceletImageURL,
                            trackerImage)
                    return
                }
            }

            trackerImage?.setImageResource(resource)
            trackerImage?.layoutParams?.width = resourceWidth
            trackerImage?.invalidate()
        }
    }

    /**
     * Moves one page forward unless already on the newest day; with 7 days, position 6 stays put.
     * The bound uses currentSums, which holds one entry per page after a rebuild.
     */
    fun gotoTomorrow() {
        if (viewPager == null) return

        val pos = viewPager!!.currentItem
        Log.v(TAG, "gotoTomorrow from $pos")
        if (pos < currentSums.size - 1) {
            viewPager!!.setCurrentItem(pos + 1, true)
        }
    }

    /**
     * Moves one page back unless already on the oldest day at index 0.
     */
    fun gotoYesterday() {
        if (viewPager == null) return

        val pos = viewPager!!.currentItem
        Log.v(TAG, "gotoYesterday from $pos")
        if (pos > 0) {
            viewPager!!.setCurrentItem(pos - 1, true)
        }
    }

    companion object {
        private val TAG = DashboardActivityFragment::class.java.simpleName
        /**
         * 300000 ms, five minutes: a battery reading older than this is refreshed.
         */
        private val BATTERY_CHECK_TIMEOUT_MS = 1000 * 60 * 5
        /**
         * 60000 ms, one minute, between battery display refreshes while started.
         */
        private val BATTERY_STATUS_REFRESH_MS = 1000 * 60
    }
}
