// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): called with a
// task's result. Drop this folder when the real library is on the build.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
