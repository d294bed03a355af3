package com.solrodor.helpers;

/**
 * Distances walked, from a step count and an average stride length.
 */
public class DistanceHelpers {

    /**
     * An average stride: 2200 steps make a mile.
     */
    private static final double STRIDE_METERS = 1609.344 / 2200;

    public static double stepsToKilometers(int steps) {
        return steps * STRIDE_METERS / 1000;
    }

    public static double stepsToMiles(int steps) {
        return steps * STRIDE_METERS / 1609.344;
    }
}
