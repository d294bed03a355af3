// Stand-in for Twitter Kit's entry point (com.twitter.sdk.android.core.Twitter): sets up TwitterCore.
package com.twitter.sdk.android.core;

public class Twitter {

    private Twitter() {
    }

    /** Each call starts afresh, signed out. */
    public static void initialize(TwitterConfig config) {
        TwitterCore.start(config);
    }
}
