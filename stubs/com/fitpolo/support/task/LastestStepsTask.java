// Stand-in for the fitpolo band SDK's order for the daily step totals since a day.
package com.fitpolo.support.task;

import com.fitpolo.support.callback.MokoOrderTaskCallback;

import java.util.Calendar;

public class LastestStepsTask extends OrderTask {
    private final Calendar since;

    public LastestStepsTask(MokoOrderTaskCallback callback, Calendar since) {
        super(callback);
        this.since = since;
    }

    public Calendar getSince() {
        return since;
    }
}
