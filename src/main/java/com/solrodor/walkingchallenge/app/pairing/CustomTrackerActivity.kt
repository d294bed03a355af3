package com.solrodor.walkingchallenge.app.pairing

import android.os.Bundle

import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R

/**
 * Hosts the scan for Bluetooth bands (CustomTrackerActivityFragment, from the layout). It leaves
 * activity results to BluetoothActivity, which handles the request to turn Bluetooth on.
 */
class CustomTrackerActivity : BluetoothActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_tracker)
    }
}
