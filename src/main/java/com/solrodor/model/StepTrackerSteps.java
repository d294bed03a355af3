package com.solrodor.model;

import java.util.Date;

/**
* A block of steps counted by the step tracker
*/
public class StepTrackerSteps {

    /** Steps */
    public int count;

    /** How long these steps took to walk */
    public int duration;

    /** When these steps were made */
    public Date date;

    public StepTrackerSteps() {
    }

    /**
     * Fills every field; the empty constructor leaves count and duration at 0 and date null.
     */
    public StepTrackerSteps(int count, int duration, Date date) {
        this.count = count;
        this.duration = duration;
        this.date = date;
    }
}
