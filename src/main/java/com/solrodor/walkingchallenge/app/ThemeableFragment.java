package com.solrodor.walkingchallenge.app;

import android.support.v4.app.Fragment;
import android.view.View;

import com.solrodor.model.Theme;

public class ThemeableFragment extends Fragment
{

    /**
     * The host activity must be a ThemeableActivity or this cast throws ClassCastException.
     */
    public void themeWidget(View v)
    {
        // fragment may not be attached to an activity
        if (getActivity() == null) { return; }

        ((ThemeableActivity)getActivity()).themeWidget(v);
    }

    /**
     * Returns null when detached, so callers must check for it.
     */
    public Theme getCurrentTheme()
    {
        // fragment may not be attached to an activity
        if (getActivity() == null) { return null; }

        return ((ThemeableActivity) getActivity()).currentTheme;
    }
}
