// Stand-in for the app's Android OAuth helper library, built on google-oauth-client: signs a user in
// through the controller's web dialog (OAuth 2 implicit grant or OAuth 1.0a) and keeps the credential.
package com.quamevo.android.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.quamevo.android.auth.oauth.OAuthHmacCredential;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OAuthManager {

    public interface OAuthCallback<T> {
        void run(OAuthFuture<T> future);
    }

    public interface OAuthFuture<V> {
        /** Waits for the outcome; throws CancellationException when the user closed the dialog. */
        V getResult() throws IOException;

        V getResult(long timeout, TimeUnit unit) throws IOException;
    }

    private final AuthorizationFlow flow;
    private final DialogFragmentController controller;

    public OAuthManager(AuthorizationFlow flow, DialogFragmentController controller) {
        this.flow = flow;
        this.controller = controller;
    }

    /**
     * OAuth 2 implicit grant: the stored credential when it is still valid, else the token the
     * service puts in the fragment of the redirect URL.
     */
    public OAuthFuture<Credential> authorizeImplicitly(final String userId, OAuthCallback<Credential> callback,
                                                       Handler handler) {
        final Outcome<Credential> outcome = new Outcome<>(callback, handler);
        try {
            Credential stored = flow.loadCredential(userId);
            if (isValid(stored)) {
                outcome.set(stored);
                return outcome;
            }
            final String redirectUri = controller.getRedirectUri();
            final String url = new BrowserClientRequestUrl(flow.getAuthorizationServerEncodedUrl(), flow.getClientId())
                    .setRedirectUri(redirectUri)
                    .setScopes(flow.getScopes())
                    .build();
            showDialog(url, redirectUri, outcome, new Step() {
                @Override
                public void redirected(Uri redirect) throws IOException {
                    Uri answer = new Uri.Builder().encodedQuery(redirect.getEncodedFragment()).build();
                    String accessToken = answer.getQueryParameter("access_token");
                    if (accessToken == null) {
                        String error = answer.getQueryParameter("error");
                        throw new IOException("authorization refused: "
                                + (error != null ? error : redirect.getQueryParameter("error")));
                    }
                    TokenResponse response = new TokenResponse()
                            .setAccessToken(accessToken)
                            .setTokenType(answer.getQueryParameter("token_type"))
                            .setScope(answer.getQueryParameter("scope"));
                    String expiresIn = answer.getQueryParameter("expires_in");
                    if (expiresIn != null) {
                        response.setExpiresInSeconds(Long.valueOf(expiresIn));
                    }
                    outcome.set(flow.createAndStoreCredential(response, userId));
                }
            });
        } catch (IOException | RuntimeException e) {
            outcome.fail(e);
        }
        return outcome;
    }

    /**
     * OAuth 1.0a: the stored credential when there is one, else a temporary token, the user's
     * authorisation of it in the dialog, and its exchange for an access token.
     */
    public OAuthFuture<Credential> authorize10a(final String userId, OAuthCallback<Credential> callback,
                                                Handler handler) {
        final Outcome<Credential> outcome = new Outcome<>(callback, handler);
        if (!(flow.getClientAuthentication() instanceof ClientParametersAuthentication)) {
            outcome.fail(new IOException("OAuth 1.0a needs the client's secret"));
            return outcome;
        }
        final String clientSecret = ((ClientParametersAuthentication) flow.getClientAuthentication()).getClientSecret();
        final OAuthHmacCredential credential = new OAuthHmacCredential(flow.getClientId(), clientSecret);
        final CredentialStore store = flow.getCredentialStore();
        inBackground(outcome, new Work() {
            @Override
            public void run() throws IOException {
                if (store != null && store.load(userId, credential) && credential.getAccessToken() != null) {
                    outcome.set(credential);
                    return;
                }
                final String redirectUri = controller.getRedirectUri();
                OAuthGetTemporaryToken temporaryRequest = new OAuthGetTemporaryToken(flow.getTemporaryTokenRequestUrl());
                temporaryRequest.transport = flow.getTransport();
                temporaryRequest.consumerKey = flow.getClientId();
                temporaryRequest.signer = signer(clientSecret, null);
                temporaryRequest.callback = redirectUri;
                final OAuthCredentialsResponse temporary = temporaryRequest.execute();

                OAuthAuthorizeTemporaryTokenUrl authorizeUrl =
                        new OAuthAuthorizeTemporaryTokenUrl(flow.getAuthorizationServerEncodedUrl());
                authorizeUrl.temporaryToken = temporary.token;
                showDialog(authorizeUrl.build(), redirectUri, outcome, new Step() {
                    @Override
                    public void redirected(final Uri redirect) {
                        inBackground(outcome, new Work() {
                            @Override
                            public void run() throws IOException {
                                String verifier = redirect.getQueryParameter("oauth_verifier");
                                if (verifier == null) {
                                    throw new IOException("authorization refused");
                                }
                                OAuthGetAccessToken accessRequest = new OAuthGetAccessToken(flow.getTokenServerEncodedUrl());
                                accessRequest.transport = flow.getTransport();
                                accessRequest.consumerKey = flow.getClientId();
                                accessRequest.signer = signer(clientSecret, temporary.tokenSecret);
                                accessRequest.temporaryToken = temporary.token;
                                accessRequest.verifier = verifier;
                                OAuthCredentialsResponse access = accessRequest.execute();
                                credential.setAccessToken(access.token);
                                credential.setTokenSharedSecret(access.tokenSecret);
                                if (store != null) {
                                    store.store(userId, credential);
                                }
                                outcome.set(credential);
                            }
                        });
                    }
                });
            }
        });
        return outcome;
    }

    /** Forgets the user's stored credential; the outcome is true once it is gone. */
    public OAuthFuture<Boolean> deleteCredential(String userId, OAuthCallback<Boolean> callback, Handler handler) {
        Outcome<Boolean> outcome = new Outcome<>(callback, handler);
        try {
            CredentialStore store = flow.getCredentialStore();
            if (store != null) {
                store.delete(userId, null);
            }
            outcome.set(true);
        } catch (IOException e) {
            outcome.fail(e);
        }
        return outcome;
    }

    private static boolean isValid(Credential credential) {
        if (credential == null || credential.getAccessToken() == null) {
            return false;
        }
        Long expiresIn = credential.getExpiresInSeconds();
        return expiresIn == null || expiresIn > 60;
    }

    private static OAuthHmacSigner signer(String clientSecret, String tokenSecret) {
        OAuthHmacSigner signer = new OAuthHmacSigner();
        signer.clientSharedSecret = clientSecret;
        signer.tokenSharedSecret = tokenSecret;
        return signer;
    }

    private interface Step {
        void redirected(Uri redirect) throws IOException;
    }

    private interface Work {
        void run() throws IOException;
    }

    private void showDialog(final String url, final String redirectUri, final Outcome<?> outcome, final Step step) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                controller.show(url, redirectUri, new DialogFragmentController.RedirectListener() {
                    @Override
                    public void onRedirect(String redirect) {
                        try {
                            step.redirected(Uri.parse(redirect));
                        } catch (IOException | RuntimeException e) {
                            outcome.fail(e);
                        }
                    }

                    @Override
                    public void onCancel() {
                        outcome.fail(new CancellationException("the user closed the sign-in dialog"));
                    }
                });
            }
        });
    }

    /** Token requests go over the network, so they run off the main thread. */
    private static void inBackground(final Outcome<?> outcome, final Work work) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (IOException | RuntimeException e) {
                    outcome.fail(e);
                }
            }
        }, "oauth");
        thread.setDaemon(true);
        thread.start();
    }

    /** Set once; then the callback runs on the given handler, or on the main thread. */
    private static class Outcome<V> implements OAuthFuture<V> {
        private final CountDownLatch done = new CountDownLatch(1);
        private final OAuthCallback<V> callback;
        private final Handler handler;
        private V result;
        private Exception error;

        Outcome(OAuthCallback<V> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        void set(V value) {
            finish(value, null);
        }

        void fail(Exception e) {
            finish(null, e);
        }

        private synchronized void finish(V value, Exception e) {
            if (done.getCount() == 0) {
                return;
            }
            result = value;
            error = e;
            done.countDown();
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(Outcome.this);
                    }
                });
            }
        }

        @Override
        public V getResult() throws IOException {
            return getResult(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }

        @Override
        public V getResult(long timeout, TimeUnit unit) throws IOException {
            try {
                if (!done.await(timeout, unit)) {
                    throw new InterruptedIOException("no answer in time");
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return outcome();
        }

        private synchronized V outcome() throws IOException {
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            return result;
        }
    }
}
