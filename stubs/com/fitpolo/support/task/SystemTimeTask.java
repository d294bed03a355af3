// Stand-in for the fitpolo band SDK's order that sets the band's clock to the phone's.
package com.fitpolo.support.task;

import com.fitpolo.support.callback.MokoOrderTaskCallback;

public class SystemTimeTask extends OrderTask {
    public SystemTimeTask(MokoOrderTaskCallback callback) {
        super(callback);
    }
}
