/*
 * Shows the QR scan result screen by running the base class's creation step first and then setting
 * the result layout as its content.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import android.os.Bundle;

import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ThemeableActivity;

public class ScanQRResponseActivity extends ThemeableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrresponse);
    }
}
