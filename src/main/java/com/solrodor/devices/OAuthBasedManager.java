/*
 * Base for managers that sign in to a web service with OAuth and then collect steps from it.
 * Subclasses supply the client id and secret, endpoints, scopes, callback URL, flavor and the
 * preferences file name. The constructor opens a credential store kept in that preferences file,
 * and credentials are saved and loaded under the client id. getCredential loads lazily from that
 * store. authenticate runs the authorization flow in a dialog fragment, saves the credential it
 * yields and reports through ManagerDelegate. forget drops both the cached and the stored
 * credential.
 */
package com.solrodor.devices;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.solrodor.model.StepTrackerSteps;
import com.quamevo.android.auth.AuthorizationFlow;
import com.quamevo.android.auth.DialogFragmentController;
import com.quamevo.android.auth.OAuthManager;
import com.quamevo.android.auth.oauth.OAuthHmacCredential;
import com.quamevo.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public abstract class OAuthBasedManager {

    /**
     * OAUTH_10A selects an HMAC credential in getCredential and authorize10a in authenticate,
     * while IMPLICIT uses authorizeImplicitly.
     */
    protected enum OAuthFlavor {
        OAUTH_10A,
        EXPLICIT,
        IMPLICIT
    }

    /**
     * Static and not final, so one value is shared by all subclasses.
     */
    protected static String TAG = "OAuthBasedManager";

    public abstract String getClientID();

    /**
     * May return null, in which case authenticate builds the flow with no client authentication.
     */
    public abstract String getClientSecret();

    /**
     * May return null, in which case no scopes are set on the flow.
     */
    public abstract String[] getScopes();

    /**
     * May return null, in which case no temporary token request URL is set.
     */
    public abstract String getRequestTokenURL();

    public abstract String getCredentialsStorePreferencesFile();

    public abstract String getTokenServerURL();

    public abstract OAuthFlavor getFlavor();

    public abstract String getAuthorizationServerURL();

    public abstract String getOAuthCallbackURL();

    protected Activity context;
    private OAuthManager oauth;

    // Use getCredential() to do get access to member "credential"
    // getCredential() lazy loads from store
    private Credential credential;
    private SharedPreferencesCredentialStore credentialStore;

    /**
     * Both are static and shared by every manager instance and every flow built here.
     */
    protected static final JsonFactory JSON_FACTORY = new JacksonFactory();
    protected static final HttpTransport HTTP_TRANSPORT = new ApacheHttpTransport();

    /**
     * Calls the abstract getCredentialsStorePreferencesFile while this superclass is still being
     * built, before subclass field initializers run, so overrides must not depend on subclass
     * fields.
     */
    protected OAuthBasedManager(Activity context) {
        this.context = context;

        credentialStore = new SharedPreferencesCredentialStore(this.context.getApplicationContext(), getCredentialsStorePreferencesFile(), JSON_FACTORY);
    }

    /**
     * Returns the cached credential; when none is cached the store is asked to load one into a new
     * credential of the flavor's kind, kept only when one was stored, and an IOException or
     * NullPointerException from the load is logged and null is returned.
     */
    public Credential getCredential() {
        if (credential == null) {
            try {
                Credential stored = getFlavor() == OAuthFlavor.OAUTH_10A
                        ? new OAuthHmacCredential(getClientID(), getClientSecret())
                        : new Credential(BearerToken.authorizationHeaderAccessMethod());
                if (credentialStore.load(getClientID(), stored)) {
                    credential = stored;
                }
            }
            catch (IOException ioe) {
                Log.d(TAG, "credential store does not exist");
            }
            catch (NullPointerException npe) {
                Log.d(TAG, "credential store is empty");
            }
        }
        return credential;
    }

    /**
     * Affects later authenticate calls, which take the fragment manager from this activity.
     */
    protected void setContext(Activity context) {
        this.context = context;
    }


    /**
     * authenticate always passes null steps and uses only the success flag.
     */
    public interface ManagerDelegate {
        void complete(boolean success, List<StepTrackerSteps> steps);
    }

    public abstract void collectSteps(final Date sinceDate, final ManagerDelegate delegate);


    public void authenticate(final ManagerDelegate delegate) {

        Log.v(TAG, "Authenticate");

        // Stays null for clients without a secret, and the builder receives it as is.
        ClientParametersAuthentication authentication = null;
        String clientSecret = getClientSecret();
        if (clientSecret != null) {
            authentication = new ClientParametersAuthentication(getClientID(), clientSecret );
        }

        // Token requests go to getTokenServerURL and the user is sent to
        // getAuthorizationServerURL. The bearer header method is used to build the flow for every
        // flavor.
        AuthorizationFlow.Builder builder = new AuthorizationFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(),
                HTTP_TRANSPORT,
                JSON_FACTORY,
                new GenericUrl(getTokenServerURL()),
                authentication,
                getClientID(),
                getAuthorizationServerURL()
        ).setCredentialStore(credentialStore);

        if (getScopes() != null) {
            builder.setScopes(Arrays.asList(getScopes()));
        }
        if (getRequestTokenURL() != null) {
            builder.setTemporaryTokenRequestUrl(getRequestTokenURL());
        }

        DialogFragmentController controller = new DialogFragmentController(context.getFragmentManager(), true, false, true) {

            @Override
            public String getRedirectUri() throws IOException {
                // The redirect URI comes from the subclass, so it must match the callback
                // registered with the service.
                return getOAuthCallbackURL();
            }

            @Override
            public boolean disableWebViewCache() {
                return false;
            }

            // The OAuth web view needs JavaScript
            @Override
            public boolean isJavascriptEnabledForWebView() {
                return true;
            }

            @Override
            public boolean removePreviousCookie() {
                return true;
            }

            @Override
            public boolean setProgressShown(String url, View view, int newProgress) {
                return true;
            }

        };

        // A Handler built with no arguments binds to the calling thread's Looper, so authenticate
        // must run on a thread that has one, such as the main thread. It is passed only to the
        // 1.0a flow.
        final Handler handler = new Handler();

        // Kept in a field so the manager holds on to the flow while it runs.
        oauth = new OAuthManager(builder.build(), controller);

        final OAuthManager.OAuthCallback callback = new OAuthManager.OAuthCallback<Credential>() {
            @Override
            public void run(OAuthManager.OAuthFuture<Credential> future) {
                Log.v(TAG, "Received oAuth response");
                try {
                    // Waits up to one hour for the user to finish, then replaces the cached
                    // credential.
                    credential = future.getResult(1, TimeUnit.HOURS);
                    // Saved under the client id, so getCredential can reload it after the cache is
                    // lost.
                    credentialStore.store(getClientID(), credential);

                    Log.v(TAG, "access-token received");
                    Log.v(TAG, "expiration = " + credential.getExpiresInSeconds());

                    delegate.complete(true, null);
                }
                catch (IOException ioe) {
                    delegate.complete(false, null);
                    Log.e(TAG, ioe.getMessage(), ioe);
                }
                catch (CancellationException ce) {
                    delegate.complete(false, null);
                    Log.e(TAG, ce.getMessage(), ce);
                }
            }
        };

        // Picks the flow from the subclass's flavor.
        switch (getFlavor()) {
            case OAUTH_10A:
                oauth.authorize10a(getClientID(), callback, handler);
                break;
            case IMPLICIT:
                oauth.authorizeImplicitly(getClientID(), callback, null);
                break;
            case EXPLICIT:
                break;
            default:
                Log.wtf(TAG, "getFlavor() should not be null");
        }
    }

    /**
     * Drops the cached credential and deletes the stored one, also before authenticate has run.
     */
    public void forget() {
        credential = null;
        credentialStore.delete(getClientID(), null);
    }

}
