// Part of the stand-in OAuth helper (see OAuthManager): an OAuth 1.0a credential whose requests are
// signed with HMAC-SHA1 by its authorizer.
package com.quamevo.android.auth.oauth;

import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

public class OAuthHmacCredential extends Credential {

    private final OAuthParameters authorizer;
    private final OAuthHmacSigner signer;

    public OAuthHmacCredential(String consumerKey, String consumerSecret) {
        // The access method goes unused: intercept signs instead.
        super(BearerToken.authorizationHeaderAccessMethod());
        signer = new OAuthHmacSigner();
        signer.clientSharedSecret = consumerSecret;
        authorizer = new OAuthParameters();
        authorizer.consumerKey = consumerKey;
        authorizer.signer = signer;
    }

    @Override
    public OAuthHmacCredential setAccessToken(String accessToken) {
        super.setAccessToken(accessToken);
        authorizer.token = accessToken;
        return this;
    }

    public String getTokenSharedSecret() {
        return signer.tokenSharedSecret;
    }

    public OAuthHmacCredential setTokenSharedSecret(String tokenSharedSecret) {
        signer.tokenSharedSecret = tokenSharedSecret;
        return this;
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        authorizer.intercept(request);
    }
}
