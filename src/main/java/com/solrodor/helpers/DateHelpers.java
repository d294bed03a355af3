package com.solrodor.helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic in the device's time zone.
 */
public class DateHelpers {

    /**
     * False when either date is null.
     */
    public static boolean isInSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        return startOfDay(first, 0).equals(startOfDay(second, 0));
    }

    public static boolean isToday(Date date) {
        return isInSameDay(date, new Date());
    }

    /**
     * Local midnight of the date's day moved by dayOffset days, e.g. -1 gives yesterday's midnight.
     */
    public static Date startOfDay(Date date, int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return c.getTime();
    }

    /**
     * The last millisecond of the date's local day.
     */
    public static Date endOfDay(Date date) {
        return new Date(startOfDay(date, 1).getTime() - 1);
    }

    public static Date addMilliSeconds(Date date, long milliSeconds) {
        return new Date(date.getTime() + milliSeconds);
    }
}
