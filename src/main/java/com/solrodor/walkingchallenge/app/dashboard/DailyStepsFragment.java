/*
 * Shows one day's step total as a page of the daily steps pager, with chevrons to move between
 * days. The date and count arrive as arguments. The host activity must implement
 * DailyStepsDelegate, which gets previous and next taps from any page but sync requests and the
 * ready call only from today's page. On today's page the right chevron is hidden, and a zero count
 * is shown as "Start" and "Walking" instead of a number. After creation, the delegate pushes new
 * counts and sync state through the public methods.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.solrodor.helpers.Formatters;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.walkingchallenge.app.R;

import java.util.Date;

public class DailyStepsFragment extends Fragment {
    private static final String TAG = DailyStepsFragment.class.getSimpleName();

    /**
     * Argument keys. DailyStepsPageAdapter stores the date as a LocalDate string and the count as
     * an int under these keys.
     */
    public static final String ARG_STEPCOUNT = "stepcount";
    public static final String ARG_DATE = "date";

    private ImageView leftChevron;
    private ImageView rightChevron;
    private DailyStepsDelegate delegate = null;
    private TextView dateLabel;
    private Button stepcountButton;
    private int count;
    /**
     * Set in onCreateView from the date argument; it gates sync requests, the ready call and sync
     * status updates.
     */
    private boolean isToday = false;
    private boolean isSyncing = false;
    private Date lastSynced;
    private int lastProgress = 0;

    public interface DailyStepsDelegate {
        void ready(DailyStepsFragment fragment);
        void onSynchronizeRequest(DailyStepsFragment fragment);
        void onPreviousClick(DailyStepsFragment fragment);
        void onNextClick(DailyStepsFragment fragment);
    }

    public DailyStepsFragment() {}

    /**
     * Stores the count and shows it with the shared steps formatter. It uses stepcountButton, so
     * it must only be called after onCreateView has found that button.
     */
    public void updateCount(int newCount) {
        count = newCount;
        stepcountButton.setText(Formatters.stepsFormatter().format(count));
    }

    public void updateLastSynced(Date date) {
        lastSynced = date;
        showLastSynced();
    }

    /**
     * Ignored on pages other than today, so isSyncing stays false there.
     */
    public void showSyncStatus(boolean isSyncing) {
        if (!isToday)
            return;

        this.isSyncing = isSyncing;
        if (!isSyncing) {
            showLastSynced();
        }
    }

    public boolean isSyncing() {
        return this.isSyncing;
    }

    private void showLastSynced() {
        if (!isToday || lastSynced == null)
            return;

        if (count == 0) {
            return;
        }
    }

    /**
     * Binds the host as the delegate. A host that doesn't implement DailyStepsDelegate fails here
     * with a ClassCastException naming it, rather than later on a click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i(TAG, "Attaching fragment");

        try {
            delegate = (DailyStepsDelegate) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement DailyStepsDelegate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_daily_steps, container, false);
        // Arguments are required: the count and date are read without a null check.
        Bundle args = getArguments();

        stepcountButton = (Button) rootView.findViewById(R.id.stepcount);
        updateCount(args.getInt(ARG_STEPCOUNT));

        String dateStr = args.getString(ARG_DATE);
        LocalDate date = new LocalDate(dateStr);
        isToday = date.isToday();

        dateLabel = (TextView) rootView.findViewById(R.id.date);
        dateLabel.setText(isToday ? "Today's Steps" : dateStr);

        leftChevron = (ImageView) rootView.findViewById(R.id.leftchevron);
        rightChevron = (ImageView) rootView.findViewById(R.id.rightchevron);

        // Runs after the label and button texts are set, because it may overwrite them on today's
        // page.
        adjustAppearance();

        stepcountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Button clicked, delegate = " + delegate);
                if (delegate != null && isToday) {
                    delegate.onSynchronizeRequest(DailyStepsFragment.this);
                }
            }
        });

        leftChevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "left chevron clicked");
                if (delegate != null) {
                    delegate.onPreviousClick(DailyStepsFragment.this);
                }
            }
        });

        rightChevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "right chevron clicked");
                if (delegate != null) {
                    delegate.onNextClick(DailyStepsFragment.this);
                }
            }
        });

        // Called last, once every view and listener is in place, so the delegate can update this
        // page from inside ready.
        if (delegate != null && isToday) {
            delegate.ready(this);
        }

        return rootView;
    }

    public void setProgress(int newProgress) {

    }

    /**
     * Example: today with a count of 0 shows "Start" over "Walking"; today with 1234 keeps
     * "Today's Steps" and the formatted count; any other day keeps its date label and shows the
     * right chevron.
     */
    private void adjustAppearance() {
        if (isToday) {
            if (count == 0) {
                dateLabel.setText("Start");
                stepcountButton.setText("Walking");
            }

            // hide the right chevron
            rightChevron.setVisibility(View.GONE);

            // add last synced if relevant
            showLastSynced();
        } else {
            // show the right chevron
            rightChevron.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates a DonutProgress from one value to another. Example: from 20 to 80 at interpolated
     * time 0.25 gives 20 + 60 × 0.25 = 35. The int cast truncates, so 34.9 would show as 34.
     */
    public class ProgressBarAnimation extends Animation {
        private DonutProgress progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(DonutProgress progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }
}
