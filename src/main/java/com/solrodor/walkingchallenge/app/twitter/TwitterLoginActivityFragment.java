/*
 * Supplies a platform (not support-library) fragment whose view is the Twitter login layout,
 * inflated without attaching to the container so the fragment manager can add it.
 */
package com.solrodor.walkingchallenge.app.twitter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.walkingchallenge.app.R;

public class TwitterLoginActivityFragment extends Fragment {

    public TwitterLoginActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_twitter_login, container, false);
    }
}
