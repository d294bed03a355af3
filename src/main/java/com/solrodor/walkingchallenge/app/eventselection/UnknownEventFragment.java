/*
 * Only inflates its layout with attachToRoot false, leaving it to the fragment manager to add the
 * returned view; it has no state or logic.
 */
package com.solrodor.walkingchallenge.app.eventselection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.walkingchallenge.app.R;

public class UnknownEventFragment extends Fragment {

    public UnknownEventFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unknown_event, container, false);
    }
}
