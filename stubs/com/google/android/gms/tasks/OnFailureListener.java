// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): called with a
// task's failure. Drop this folder when the real library is on the build.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
