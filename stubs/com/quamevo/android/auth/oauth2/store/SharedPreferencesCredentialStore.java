// Part of the stand-in OAuth helper (see OAuthManager): keeps each user's credential as JSON in a
// SharedPreferences file.
package com.quamevo.android.auth.oauth2.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.quamevo.android.auth.oauth.OAuthHmacCredential;

import java.io.IOException;

public class SharedPreferencesCredentialStore implements CredentialStore {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRATION_TIME_MILLIS = "expiration_time_millis";
    private static final String TOKEN_SECRET = "token_secret";

    private final SharedPreferences preferences;
    private final JsonFactory jsonFactory;

    public SharedPreferencesCredentialStore(Context context, String preferencesName, JsonFactory jsonFactory) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.jsonFactory = jsonFactory;
    }

    /** Fills the given credential from the one stored for the user; false when none is stored. */
    @Override
    public boolean load(String userId, Credential credential) throws IOException {
        String json = preferences.getString(userId, null);
        if (json == null) {
            return false;
        }
        GenericJson stored = jsonFactory.fromString(json, GenericJson.class);
        credential.setAccessToken((String) stored.get(ACCESS_TOKEN));
        credential.setRefreshToken((String) stored.get(REFRESH_TOKEN));
        Number expiration = (Number) stored.get(EXPIRATION_TIME_MILLIS);
        credential.setExpirationTimeMilliseconds(expiration == null ? null : expiration.longValue());
        if (credential instanceof OAuthHmacCredential) {
            ((OAuthHmacCredential) credential).setTokenSharedSecret((String) stored.get(TOKEN_SECRET));
        }
        return true;
    }

    @Override
    public void store(String userId, Credential credential) throws IOException {
        GenericJson stored = new GenericJson();
        putIfSet(stored, ACCESS_TOKEN, credential.getAccessToken());
        putIfSet(stored, REFRESH_TOKEN, credential.getRefreshToken());
        putIfSet(stored, EXPIRATION_TIME_MILLIS, credential.getExpirationTimeMilliseconds());
        if (credential instanceof OAuthHmacCredential) {
            putIfSet(stored, TOKEN_SECRET, ((OAuthHmacCredential) credential).getTokenSharedSecret());
        }
        preferences.edit().putString(userId, jsonFactory.toString(stored)).apply();
    }

    @Override
    public void delete(String userId, Credential credential) {
        preferences.edit().remove(userId).apply();
    }

    private static void putIfSet(GenericJson json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
