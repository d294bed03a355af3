/*
 * Lists the kinds of source that step data can come from.
 */
package com.solrodor.services.device;

public enum StepSource {
    SPARKBAND, PHONE, JAWBONE, FITBIT, GARMIN, GOOGLEFIT, MOCKFITBIT, FITPOLO
}
