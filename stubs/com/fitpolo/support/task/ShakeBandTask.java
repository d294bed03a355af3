// Stand-in for the fitpolo band SDK's order that makes the band vibrate.
package com.fitpolo.support.task;

import com.fitpolo.support.callback.MokoOrderTaskCallback;

public class ShakeBandTask extends OrderTask {
    public ShakeBandTask(MokoOrderTaskCallback callback) {
        super(callback);
    }
}
