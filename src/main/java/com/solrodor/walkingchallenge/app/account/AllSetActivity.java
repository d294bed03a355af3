package com.solrodor.walkingchallenge.app.account;

import android.os.Bundle;

import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ThemeableActivity;

/**
 * Hosts the "all set" screen shown after a first activation; its layout holds AllSetActivityFragment.
 */
public class AllSetActivity extends ThemeableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_set);
    }
}
