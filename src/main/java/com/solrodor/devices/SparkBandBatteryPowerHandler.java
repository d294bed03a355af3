/*
 * Turns BATTERY_POWER replies into a delegate callback. Id 0x81 with at least two payload bytes
 * gives a status from byte 0 and a percent charge from byte 1. Any other id, or a shorter payload,
 * is only logged.
 */
package com.solrodor.devices;

import android.util.Log;

import com.solrodor.helpers.ByteHelpers;

public class SparkBandBatteryPowerHandler implements SparkBandHandler {

    protected static String TAG = SparkBandBatteryPowerHandler.class.getSimpleName();

    /*
     * Handle responses in response to BATTERY_POWER command
     */

    @Override
    public void handle(SparkBand device, byte idCode, byte[] payload) {
        switch (idCode) {
            case (byte) 0x81: { // BATTERY_POWER_STATUS
                if (payload.length > 1) {
                    int status = ByteHelpers.makeInt(payload[0]);
                    int percentCharge = ByteHelpers.makeInt(payload[1]);

                    // The delegate is optional; without one, the values are only logged.
                    if (device.getDelegate() != null) {
                        device.getDelegate().batteryPowerUpdated(device, status, percentCharge);
                    }
                    Log.i(TAG, "Updated battery power status " + status + ", percentcharge " + percentCharge);
                } else Log.e(TAG, "Invalid battery power frame");
                break;
            }
            default: {
                Log.e(TAG, "Invalid battery power frame");
                break;
            }
        }
    }
}
