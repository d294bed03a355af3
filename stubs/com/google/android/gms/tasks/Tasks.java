// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): tasks that are
// already complete. Drop this folder when the real library is on the build.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new CompletedTask<>(null, e);
    }

    /** Listeners run on the main thread, one message each, as with the real tasks. */
    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
            if (exception == null) {
                mainThread.post(() -> listener.onSuccess(result));
            }
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
            if (exception != null) {
                mainThread.post(() -> listener.onFailure(exception));
            }
            return this;
        }
    }
}
