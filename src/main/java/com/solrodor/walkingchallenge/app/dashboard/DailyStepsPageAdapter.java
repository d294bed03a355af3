/*
 * Supplies one DailyStepsFragment page per day in a StepSums, with each position looked up in it
 * by date. Replacing the data through setStepSums rebuilds every page.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;

public class DailyStepsPageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = DailyStepsPageAdapter.class.getSimpleName();
    private StepSums stepSums = new StepSums();

    public DailyStepsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setStepSums(StepSums stepSums) {
        Log.v(TAG, "setStepSums");
        this.stepSums = stepSums;
        // Each page gets its date and count as arguments when created, so getItemPosition has the
        // pages made before this change built again.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is built from the date at this position and that date's step sum, both passed
        // as arguments for the fragment to read in onCreateView.
        Fragment f = new DailyStepsFragment();
        Bundle b = new Bundle();

        LocalDate date = stepSums.getDateAtIndex(position);
        int stepCount = stepSums.get(date);
        b.putString(DailyStepsFragment.ARG_DATE, date.toString());
        b.putInt(DailyStepsFragment.ARG_STEPCOUNT, stepCount);

        f.setArguments(b);
        return f;
    }

    @Override
    public int getCount() {
        // The page count follows the StepSums size, so getItem sees positions from 0 to size − 1.
        return stepSums.size();
    }
}
