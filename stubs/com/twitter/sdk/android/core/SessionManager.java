// Stand-in for Twitter Kit's session store (com.twitter.sdk.android.core.SessionManager), kept in memory.
package com.twitter.sdk.android.core;

public class SessionManager<T extends TwitterSession> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        activeSession = session;
    }
}
