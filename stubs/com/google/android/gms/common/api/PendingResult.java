// Stand-in for Play services' PendingResult: the host's answer, handed to the callback on the main
// thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** The host answers at once, so the wait never runs out. */
    public void setResultCallback(final ResultCallback<? super R> callback, long maxTime, TimeUnit timeUnit) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
