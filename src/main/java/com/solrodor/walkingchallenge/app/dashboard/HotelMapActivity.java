package com.solrodor.walkingchallenge.app.dashboard;

import android.os.Bundle;

import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ThemeableActivity;

/**
 * Hosts the list of hotels read from the bundled hotels.csv; its layout holds
 * HotelMapActivityFragment, and Up leads back to the dashboard declared as its parent.
 */
public class HotelMapActivity extends ThemeableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_map);
    }
}
