package com.solrodor.helpers;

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
}
