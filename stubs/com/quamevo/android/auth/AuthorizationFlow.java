// Part of the stand-in OAuth helper (see OAuthManager): google-oauth-client's flow settings, plus the
// temporary-token URL that OAuth 1.0a needs.
package com.quamevo.android.auth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.util.Collection;

public class AuthorizationFlow extends AuthorizationCodeFlow {

    private final String temporaryTokenRequestUrl;

    protected AuthorizationFlow(Builder builder) {
        super(builder);
        temporaryTokenRequestUrl = builder.temporaryTokenRequestUrl;
    }

    public final String getTemporaryTokenRequestUrl() {
        return temporaryTokenRequestUrl;
    }

    public static class Builder extends AuthorizationCodeFlow.Builder {

        private String temporaryTokenRequestUrl;

        public Builder(Credential.AccessMethod method, HttpTransport transport, JsonFactory jsonFactory,
                       GenericUrl tokenServerUrl, HttpExecuteInterceptor clientAuthentication,
                       String clientId, String authorizationServerEncodedUrl) {
            super(method, transport, jsonFactory, tokenServerUrl, clientAuthentication, clientId,
                    authorizationServerEncodedUrl);
        }

        public Builder setTemporaryTokenRequestUrl(String temporaryTokenRequestUrl) {
            this.temporaryTokenRequestUrl = temporaryTokenRequestUrl;
            return this;
        }

        @Override
        public Builder setScopes(Collection<String> scopes) {
            return (Builder) super.setScopes(scopes);
        }

        @Override
        @SuppressWarnings("deprecation")
        public Builder setCredentialStore(CredentialStore credentialStore) {
            return (Builder) super.setCredentialStore(credentialStore);
        }

        @Override
        public AuthorizationFlow build() {
            return new AuthorizationFlow(this);
        }
    }
}
