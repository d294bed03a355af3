// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): the result of
// an asynchronous call. Drop this folder when the real library is on the build.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
