// Stand-in for the fitpolo band SDK's order that reads the band's battery level.
package com.fitpolo.support.task;

import com.fitpolo.support.callback.MokoOrderTaskCallback;

public class BatteryDailyStepsCountTask extends OrderTask {
    public BatteryDailyStepsCountTask(MokoOrderTaskCallback callback) {
        super(callback);
    }
}
