/*
 * Wraps one fragment transaction, either the platform kind or the support-library kind, so callers
 * can remove fragments without knowing which kind they hold. Each constructor sets one field and
 * leaves the other null, and every method picks its branch by testing the support field.
 */
package com.quamevo.android.auth;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.app.Fragment;

class FragmentTransactionCompat {

    private final android.app.FragmentTransaction nativeFragmentTransaction;
    private final android.support.v4.app.FragmentTransaction supportFragmentTransaction;

    FragmentTransactionCompat(FragmentTransaction nativeFragmentTransaction) {
        this.nativeFragmentTransaction = nativeFragmentTransaction;
        this.supportFragmentTransaction = null;
    }

    FragmentTransactionCompat(android.support.v4.app.FragmentTransaction supportFragmentTransaction) {
        this.supportFragmentTransaction = supportFragmentTransaction;
        this.nativeFragmentTransaction = null;
    }

    Object getFragmentTransaction() {
        return (supportFragmentTransaction != null) ? supportFragmentTransaction : nativeFragmentTransaction;
    }

    /**
     * The fragment object from FragmentCompat must match the wrapped transaction's kind, or the
     * cast throws ClassCastException; returning this lets calls chain.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    FragmentTransactionCompat remove(FragmentCompat fragment) {
        if (supportFragmentTransaction != null) {
            supportFragmentTransaction.remove((Fragment) fragment.getFragment());
        } else {
            nativeFragmentTransaction.remove((android.app.Fragment) fragment.getFragment());
        }
        return this;
    }
}
