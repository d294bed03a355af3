// Stand-in for Twitter Kit's sign-in button (com.twitter.sdk.android.core.identity.TwitterLoginButton):
// a click signs in at once, with no network, and the new session becomes the active one.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        super.setOnClickListener(v -> signIn());
    }

    /**
     * A null callback is stored here, where Twitter Kit throws IllegalArgumentException.
     */
    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** Signing in here starts no other screen, so no result belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void signIn() {
        if (callback == null) {
            Log.e("Twitter", "TwitterLoginButton: no callback set, call setCallback first");
            return;
        }
        TwitterCore core;
        try {
            core = TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            callback.failure(new TwitterException(e.getMessage()));
            return;
        }
        // The token and secret are random UUID strings, not issued by Twitter, so no API call can
        // use them.
        TwitterSession session = new TwitterSession(
                new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        core.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
