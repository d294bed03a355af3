/*
 * Runs the dashboard screen, which hosts one main fragment and passes it the graph, daily-steps
 * and history-list fragments as they report ready. Each child fragment is cached, so whether it
 * reports before or after the main fragment attaches, the main fragment still receives it. The
 * websocket is connected on every resume and disconnected on pause, and its state is shown as the
 * action bar icon. The current theme decides which menu items are visible. Menu choices open other
 * screens or web pages, buzz the tracker, or log out by wiping stored data.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import com.solrodor.devices.Buzzable
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceManager
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.ModelManager
import com.solrodor.services.WebsocketService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.history.HistoryListFragment
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity

import java.net.URL

/**
 * Acts as the delegate for all three child fragments, so their callbacks reach the main fragment
 * only through this activity.
 */
class DashboardActivity : BluetoothActivity(),
    HistoryGraphFragment.HistoryGraphFragmentDelegate,
    DailyStepsFragment.DailyStepsDelegate,
    HistoryListFragment.HistoryListFragmentDelegate {
    /**
     * Assigned in onCreate only on a fresh start; after recreation it stays null until
     * onMainFragmentAttach runs, and every use goes through a safe call.
     */
    private var mainFragment: DashboardActivityFragment? = null
    /**
     * The three cached child fragments let onMainFragmentAttach replay any that became ready
     * before the main fragment existed.
     */
    private var historyGraphFragment: HistoryGraphFragment? = null
    private var dailyStepsFragment: DailyStepsFragment? = null
    private var historyListFragment: HistoryListFragment? = null
    private var wsService: WebsocketService? = null
    // indicates whether to show the option to buzz the tracker, default is true
    var showFindMyTrackerMenu = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        val userService = UserService(this)
        val user = userService.currentUser
        // Falls back to a plain title when no user is stored, e.g. nickname "Sam" gives "Sam's
        // Dashboard".
        title = if (user == null)
            "Dashboard"
        else
            user.nickName + "'s Dashboard"

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a duplicate in the container.
        if (savedInstanceState == null) {
            mainFragment = DashboardActivityFragment()
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, mainFragment!!).commit()
        }
    }

    override fun onResume() {
        super.onResume()

        // setup the websocket service
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Starts with the connected icon until the connection handler reports a state.
        supportActionBar?.setIcon(R.drawable.connected)
        wsService = WebsocketService.getInstance(this, supportFragmentManager)
        // The handler is assigned before connect() so that status changes from this connection can
        // reach it.
        wsService?.setConnectionHandler(object : WebsocketService.ConnectionHandler {
            // Changes the icon on the action bar of the context it is given, not necessarily this
            // activity's.
            override fun handler(context: Context?, isConnected: Boolean) {
                (context as AppCompatActivity).supportActionBar?.setIcon(if (isConnected) R.drawable.connected else R.drawable.disconnected)
            }
        })
        wsService?.connect()
    }


    override fun onPause() {
        // Disconnecting on every pause pairs with the connect in onResume, so the socket is only
        // open while the dashboard is in front.
        wsService?.disconnect()
        super.onPause()
    }

    /**
     * Handles the other order of events: if, say, the graph fragment called ready() while
     * mainFragment was null, it was only cached, and here it is finally passed on.
     */
    fun onMainFragmentAttach(fragment: DashboardActivityFragment) {
        mainFragment = fragment
        val graphFragment = historyGraphFragment
        if (graphFragment != null) mainFragment?.setGraphFragment(graphFragment)
        val listFragment = historyListFragment
        if (listFragment != null) mainFragment?.setHistoryListFragment(listFragment)
        val stepsFragment = dailyStepsFragment
        if (stepsFragment != null) mainFragment?.activeTodayFragment = stepsFragment
    }

    /**
     * Runs when the menu is built, so later changes to the theme or to showFindMyTrackerMenu only
     * show after the menu is rebuilt.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_dashboard, menu)
        // to disable the hotel steps menu, called if the current theme disables hotel steps
        if (!currentTheme.showHotelSteps()) {
            menu.findItem(R.id.action_ada_hotelmap).isVisible = false
        }
        // custom menu 1
        // if the custom menu isn't enabled, disable it
        val customMenu1Pair = currentTheme.customMenu1Pair
        val customMenu1Action = menu.findItem(R.id.action_ada_content)
        if (customMenu1Pair != null)
            customMenu1Action.title = customMenu1Pair.first
        else
            customMenu1Action.isVisible = false
        // custom menu 2
        // if the custom menu isn't enabled, disable it
        val customMenu2Pair = currentTheme.customMenu2Pair
        val customMenu2Action = menu.findItem(R.id.action_ada_wellness)
        if (customMenu2Pair != null)
            customMenu2Action.title = customMenu2Pair.first
        else
            customMenu2Action.isVisible = false
        // set the leaderboard as visible, based on the current theme setting
        if (!currentTheme.showLeaderboard) {
            // Hiding the leaderboard also hides the group leaderboard, whatever the group
            // settings.
            menu.findItem(R.id.action_leaderboard).isVisible =
                false
            menu.findItem(R.id.action_group_leaderboard).isVisible =
                false
        }
        // if there isn't a Group Leaderboard Title, or some groups set, hide it
        if (currentTheme.groupTitleLabel == null || currentTheme.userGroupList.isEmpty()) {
            // The group leaderboard also needs a title label and at least one group, so it can be
            // hidden even when leaderboards are on.
            menu.findItem(R.id.action_group_leaderboard).isVisible =
                false
        }
        // set the find my tracker menu item's visibility
        menu.findItem(R.id.action_find_my_tracker).isVisible = showFindMyTrackerMenu
        return true
    }

    /**
     * Each id is tested in its own if, not in an else chain. The method always returns the
     * superclass result, even after handling an item itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId
        // handle the custom menu
        if (id == R.id.action_ada_content) {
            val customMenu1Pair = currentTheme.customMenu1Pair
            if (customMenu1Pair != null)
                // When the pair is present, its URL element must be non-null, because it is
                // force-unwrapped.
                pushUrl(customMenu1Pair.first, customMenu1Pair.second!!)
        }
        // handle the custom menu
        if (id == R.id.action_ada_wellness) {
            val customMenu2Pair = currentTheme.customMenu2Pair
            if (customMenu2Pair != null)
                pushUrl(customMenu2Pair.first, customMenu2Pair.second!!)
        }
        // show the hotel map
        if (id == R.id.action_ada_hotelmap) {
            val intent = Intent(this, HotelMapActivity::class.java)
            startActivity(intent)
        }
        // launch leaderboard
        if (id == R.id.action_leaderboard) {
            val intent = Intent(this, LeaderboardActivity::class.java)
            startActivity(intent)
        }
        // load the url for feedback
        if (id == R.id.action_feedback) {
            Log.d(TAG, "Feedback action")
            val feedbackURL = currentTheme.feedbackURL
            if (feedbackURL != null) pushUrl(
                "Feedback",
                feedbackURL
            )
        }
        // url for FAQ
        if (id == R.id.action_faq) {
            Log.d(TAG, "FAQ Action")
            val faqURL = currentTheme.faqURL
            if (faqURL != null) pushUrl("FAQ", faqURL)
        }
        // allow to get the user's account settings
        if (id == R.id.action_account_settings) {
            Log.d(TAG, "Account Settings action")

            startActivity(Intent(this, AccountSettingsActivity::class.java))
        }
        // Locate the bt device
        if (id == R.id.action_find_my_tracker) {
            Log.d(TAG, "Find My Tracker action")
            val dm = DeviceManager.getInstance(this)
            // connectIfNeeded reports through this callback. Progress messages are ignored, and a
            // connected device is cast to Buzzable so its buzzer can be turned on.
            dm.connectIfNeeded(object : DeviceManager.ConnectCallback {
                override fun connectProgress(device: ConnectedDevice?, message: String) {
                    // ignore
                }

                override fun connectSuccess(device: ConnectedDevice) {

                    val b = device as Buzzable
                    b.buzzer(true)
                }

                override fun connectFail(notpaired: Boolean, message: String) {
                    // Only a not-paired failure gets a response. It is posted to the UI thread so
                    // the main fragment can update its views, and other failures are dropped.
                    if (notpaired) {
                        // handle the case of the tracker not being paired

                        runOnUiThread { mainFragment?.handleNotPaired() }
                    }
                }
            })
        }
        if (id == R.id.action_group_leaderboard) {
            val intent = Intent(this, LeaderboardActivity::class.java)
            // Uses the same leaderboard screen as the plain item; the "IsGroupLeaderboard" extra
            // selects the group view.
            intent.putExtra("IsGroupLeaderboard", true)
            startActivity(intent)
        }
        // we need to log the user out of the app, and return them to the login screen
        if (id == R.id.action_logout) {
            Log.d(TAG, "Logout action")

            // Logout clears stored users, devices and step blocks, then the REST client's cookies,
            // so the next login starts with no saved session.
            val context = this
            val userService = UserService(context)
            val deviceService = DeviceService(context)
            val sbService = StepsBlockService(context)
            userService.deleteAll()
            deviceService.deleteAll()

            sbService.deleteAll()

            // also reset the REST client, i.e. clear cookies
            val manager = ModelManager.getInstance(context)
            val rest = manager.rest
            rest.forgetCookies()

            // transition to LoginActivity, limit backstack
            val i = Intent(context, LoginActivity::class.java)
            // CLEAR_TOP with NEW_TASK, plus finish(), keeps Back from returning to the dashboard
            // after logout.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each ready() passes its fragment on if the main fragment exists, and always caches it for
     * onMainFragmentAttach.
     */
    override fun ready(fragment: HistoryGraphFragment) {
        mainFragment?.setGraphFragment(fragment)
        historyGraphFragment = fragment
    }

    override fun ready(fragment: DailyStepsFragment) {
        mainFragment?.activeTodayFragment = fragment
        dailyStepsFragment = fragment
    }

    override fun ready(fragment: HistoryListFragment) {
        mainFragment?.setHistoryListFragment(fragment)
        historyListFragment = fragment
    }

    override fun onTap(fragment: HistoryGraphFragment) {}
    /**
     * Re-registers the calling fragment as the active one before acting, so the main fragment
     * works on the fragment that raised the request.
     */
    override fun onSynchronizeRequest(fragment: DailyStepsFragment) {
        Log.d(TAG, "onSynchronizeRequest")
        mainFragment?.activeTodayFragment = fragment
        mainFragment?.extractStepHistory()
    }

    /**
     * Moving a day back or forward likewise first makes the calling fragment the active one.
     */
    override fun onPreviousClick(fragment: DailyStepsFragment) {
        mainFragment?.activeTodayFragment = fragment
        mainFragment?.gotoYesterday()
    }

    override fun onNextClick(fragment: DailyStepsFragment) {
        mainFragment?.activeTodayFragment = fragment
        mainFragment?.gotoTomorrow()
    }

    /**
     * WebViewActivity gets the page title and the URL as a string, under the "Title" and
     * "ContentUrl" extras.
     */
    private fun pushUrl(title: String, url: URL) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("Title", title)
        intent.putExtra("ContentUrl", url.toString())
        startActivity(intent)
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = DashboardActivity::class.java.simpleName
    }
}
