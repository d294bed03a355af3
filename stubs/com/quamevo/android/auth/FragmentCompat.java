// Part of the stand-in OAuth helper (see OAuthManager): a fragment handed to FragmentTransactionCompat.
package com.quamevo.android.auth;

class FragmentCompat {

    private final android.app.Fragment fragment;

    FragmentCompat(android.app.Fragment fragment) {
        this.fragment = fragment;
    }

    Object getFragment() {
        return fragment;
    }
}
