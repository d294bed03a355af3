/*
 * After the device finishes booting, restarts the phone step counter service, but only when the
 * paired device is the phone's own step tracker and that tracker is available.
 */
package com.solrodor.walkingchallenge.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrodor.devices.PhoneStepTracker;
import com.solrodor.model.Device;
import com.solrodor.services.device.DeviceService;

public class BootCompletedIntentReceiver extends BroadcastReceiver
{
    private static final String TAG = BootCompletedIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Other broadcast actions delivered to this receiver are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Device pairedDevice = (new DeviceService(context)).getPairedDevice();
            // A null paired device means nothing is paired, so no service is started.
            if ((pairedDevice != null ) &&
                PhoneStepTracker.isPhoneStepTracker(pairedDevice.getName()) &&
                PhoneStepTracker.isAvailable(context))
            {
                Log.i(TAG, "Starting StepCounterService");
                PhoneStepTracker.launchStepCounterService(context);
            }
        }
    }
}
