// Stand-in for Twitter Kit's core (com.twitter.sdk.android.core.TwitterCore): holds the sign-in
// session in memory until the next Twitter.initialize.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static volatile TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    static void start(TwitterConfig config) {
        // Twitter Kit keeps the instance from the first set-up; here each call swaps in a new one
        // with no session.
        instance = new TwitterCore();
        if (config.debug && config.logger != null) {
            config.logger.d("Twitter", "Twitter Kit set up, signed out");
        }
    }

    public static TwitterCore getInstance() {
        TwitterCore core = instance;
        if (core == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return core;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
