package com.solrodor.walkingchallenge.app.scanqr

import android.os.Bundle

import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Hosts the step-booster code scan (ScanQRActivityFragment, from the layout) under the theme's
 * scan title.
 */
class ScanQRActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)
        currentTheme.scanTitle?.let { title = it }
    }
}
