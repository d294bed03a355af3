package com.solrodor.helpers;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats shared by the screens, in the device's locale.
 */
public class Formatters {

    /**
     * Whole steps with grouping, e.g. 12,345.
     */
    public static NumberFormat stepsFormatter() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(true);
        return format;
    }

    /**
     * Distances with two decimals, e.g. 3.65.
     */
    public static DecimalFormat distanceFormatter() {
        return new DecimalFormat("#,##0.00");
    }

    public static DateFormat dateFormatter() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public static DateFormat timeFormatter() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public static DateFormat dateTimeFormatter() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }
}
