/*
 * Only sets the event selection layout; it holds no state and handles no input itself.
 */
package com.solrodor.walkingchallenge.app.eventselection;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.walkingchallenge.app.R;

public class EventSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_selection);
    }

}
