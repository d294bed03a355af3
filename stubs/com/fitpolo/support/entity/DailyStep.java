// Stand-in for the fitpolo band SDK's record of one day's steps, as the band keeps them.
package com.fitpolo.support.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DailyStep {
    /** The day, yyyy-MM-dd. */
    public String date;
    /** The day's steps, in decimal. */
    public String count;

    public DailyStep(String date, String count) {
        this.date = date;
        this.count = count;
    }

    /** The time strDate gives in the given pattern, or null when it doesn't parse. */
    public Calendar strDate2Calendar(String strDate, String pattern) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(strDate));
            return calendar;
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
