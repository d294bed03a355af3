// Stand-in for the fitpolo band SDK's order: what to ask the band and whom to tell (see MokoSupport).
package com.fitpolo.support.task;

import com.fitpolo.support.callback.MokoOrderTaskCallback;

public abstract class OrderTask {
    private final MokoOrderTaskCallback callback;

    protected OrderTask(MokoOrderTaskCallback callback) {
        this.callback = callback;
    }

    public MokoOrderTaskCallback getCallback() {
        return callback;
    }
}
