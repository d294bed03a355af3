package com.solrodor.services.stepsblock;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * StepSums is an extended TreeMap that allows us to store step sums per day and returns the keys sorted.
 * It also provides some methods for manipulating the step sum data like normalizing (filling in missing data)
 */
public class StepSums extends TreeMap<LocalDate, Integer> {
    /**
     * TreeMap keeps keys in LocalDate order, so index 0 is the earliest day.
     */
    private static final String TAG = "StepSums";
    private ArrayList<LocalDate> keys = null;

    /**
     * Create a placeholder StepSums for the last seven days with zero step values
     * @return a new StepSums object populated with zero step values
     */
    public static StepSums last7DaysPlaceholders() {
        LocalDate today = LocalDate.getToday();
        // Six days back plus today gives seven entries.
        LocalDate sevenDaysAgo = today.before(6);
        StepSums defaultStepSums = new StepSums();
        LocalDate tally = sevenDaysAgo;
        // Stops at today by day equality; today is put after the loop.
        while (!tally.equals(today)) {
            Log.i(TAG, "Adding date " + tally);
            defaultStepSums.put(tally, 0);
            tally = tally.tomorrow();
        }
        defaultStepSums.put(today, 0);
        return defaultStepSums;
    }

    /**
     * Get the LocalDate at position index
     * @param index in the list
     * @return the LocalDate at index
     */
    public LocalDate getDateAtIndex(int index) {
        if (keys == null) {
            // Cached key list; any put made outside normalize leaves it stale.
            keys = getKeyList();
        }
        return keys.get(index);
    }

    /**
     * Normalize the StepSums. This adds today if missing and fills in zero values for dates
     * missing between the first and the last date in the collection.
     * @return this StepSums
     */
    public StepSums normalize() {
        LocalDate today = LocalDate.getToday();
        if (!this.containsKey(today)) {
            this.put(today, 0);
        }
        // Taken after today is added, so the range always reaches at least today.
        LocalDate tally = this.firstKey();
        LocalDate lastDate = this.lastKey();
        // The last key itself is never put here; it is already present.
        while(!tally.equals(lastDate)) {
            if (!this.containsKey(tally)) {
                this.put(tally, 0);
            }
            tally = tally.tomorrow();
        }
        // Clears the cached list because normalize may add keys.
        keys = null;
        return this;
    }

    public ArrayList<LocalDate> getKeyList() {
        return new ArrayList<LocalDate>(this.navigableKeySet());
    }

    /**
     * Overload, not an override of Map.equals; matches only when both hold the same days in the
     * same order with equal step values.
     */
    public boolean equals(StepSums other) {
        if (this.size() != other.size()) {
            return false;
        } else {
            ArrayList<LocalDate> thisKeys = getKeyList();
            ArrayList<LocalDate> otherKeys = other.getKeyList();
            for (int i = 0; i < this.size(); i++) {
                if (!thisKeys.get(i).equals(otherKeys.get(i))) {
                    return false;
                } else {
                    LocalDate key = thisKeys.get(i);
                    if (!this.get(key).equals(other.get(key))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
