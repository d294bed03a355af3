/*
 * Hosts the tracker selection screen and resumes pairing flows that leave for another activity and
 * return with a result. The fragment stores the device being paired in pairingDevice before
 * connecting it. onActivityResult reads that field to decide what to resume, so it must be set
 * before the other activity returns. The options menu also offers a skip action that opens the
 * dashboard.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.GoogleFitApiStepTracker
import com.solrodor.devices.ServerConnectedTracker
import com.solrodor.helpers.Dialogs
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

class ChooseTrackerActivity : BluetoothActivity() {

    /**
     * Device currently being paired, written by the fragment's click handlers and read only in
     * onActivityResult; while it is null, both result branches do nothing.
     */
    var pairingDevice: ConnectedDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_tracker)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.d(TAG, "Called onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode)
        // For ServerConnectedTracker's request code, the pending connection is resumed only for a
        // server-connected tracker with RESULT_OK; cancelled results and other device types are
        // ignored.
        if (requestCode == ServerConnectedTracker.REQUEST_CODE) {
            if (pairingDevice != null
                    && pairingDevice is ServerConnectedTracker
                    && resultCode == Activity.RESULT_OK) {

                Log.v(TAG, "Calling callPendingConnectHandler() device: " + pairingDevice!!.name)
                (pairingDevice as ServerConnectedTracker).callPendingConnectionHandler()
            }
        } else if (requestCode == GoogleFitApiStepTracker.REQUEST_CODE) {

            // For GoogleFitApiStepTracker's request code, the is check also excludes null, so only a
            // Google Fit device reconnects on RESULT_OK; any other result shows a sign-in failure
            // dialog.
            if (pairingDevice is GoogleFitApiStepTracker) {
                Log.v(TAG, "Restarting connect after Google Fit authentication")
                if (resultCode == Activity.RESULT_OK) {
                    (pairingDevice as GoogleFitApiStepTracker).connect(null)
                } else {
                    val dialog = Dialogs.OkDialog()
                    dialog.setMessage("Google Fit Connection Issue", "Sign In Failed")
                    dialog.show(supportFragmentManager, "SIGN_IN_FAILED")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_pair, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        if (id == R.id.action_skip) {
            Log.d(TAG, "Skip action")
            startActivity(Intent(this, DashboardActivity::class.java))
        } else {
            Log.wtf(TAG, "Unanticipated menu action")
        }
        // Both branches, skip included, return the superclass's result rather than true.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        protected var TAG = ChooseTrackerActivity::class.java.simpleName
    }
}
