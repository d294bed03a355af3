/*
 * Every method is synchronized on the store, and each write uses commit, so the change is on disk
 * before the method returns. add turns a cookie's max-age into an absolute expiry time before
 * storing it. getCookies reverses this on each read and deletes entries that have expired along
 * the way. get and getURIs are both built on getCookies, so they also only see cookies that are
 * still valid.
 */
package com.solrodor.model.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in SharedPreferences, so the session survives a restart and every instance
 * sees the same cookies. Each cookie is stored under "domain|path|name" as a small JSON object
 * holding its absolute expiry time.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFERENCES = "cookies";

    /**
     * Each value in this file is expected to be a cookie's JSON string; any other entry is logged
     * and skipped by getCookies.
     */
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A cookie without a Domain attribute is bound to the host that set it, so its key and
        // later host matching have a domain to use.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        String key = key(cookie);
        // An already-expired cookie, such as one with Max-Age=0, is how a server deletes a cookie.
        // The stored entry with the same domain, path and name is dropped instead of being saved.
        if (cookie.hasExpired()) {
            preferences.edit().remove(key).commit();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            // A negative max-age lasts for the session; it is kept until removed.
            json.put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            // A later cookie with the same domain, path and name overwrites this entry.
            preferences.edit().putString(key, json.toString()).commit();
        } catch (JSONException e) {
            Log.e(TAG, "Cookie could not be stored", e);
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        // A URI with no host, such as a relative one, matches no cookie and gets an empty list.
        String host = uri.getHost();
        for (HttpCookie cookie : getCookies()) {
            if (host != null && (host.equalsIgnoreCase(cookie.getDomain()) || HttpCookie.domainMatches(cookie.getDomain(), host))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                long expires = json.getLong("expires");
                // A value of -1 marks a session cookie, which is kept. Any other expiry at or
                // before now removes the entry during the read.
                if (expires >= 0 && expires <= now) {
                    preferences.edit().remove(entry.getKey()).commit();
                    continue;
                }
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("httpOnly"));
                cookie.setVersion(json.getInt("version"));
                // The remaining lifetime is rebuilt from the stored expiry. For example, a cookie
                // added with max-age 3600 and read 600 seconds later gets a max-age of 3000.
                cookie.setMaxAge(expires < 0 ? -1 : (expires - now) / 1000);
                result.add(cookie);
            } catch (JSONException | ClassCastException e) {
                Log.e(TAG, "Stored cookie could not be read", e);
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // Gives one URI per stored cookie, always with the http scheme, and defaults the path
            // to / when it is null.
            result.add(URI.create("http://" + cookie.getDomain() + (cookie.getPath() != null ? cookie.getPath() : "/")));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Fills the domain the same way add does, so the key built here matches the one add
        // stored.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        String key = key(cookie);
        // Checked before removing, so the result says whether an entry existed.
        boolean present = preferences.contains(key);
        preferences.edit().remove(key).commit();
        return present;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean any = !preferences.getAll().isEmpty();
        preferences.edit().clear().commit();
        return any;
    }

    /**
     * The path is part of the key, so cookies of the same name on different paths are stored
     * apart. A null domain or path appears in the key as the text null.
     */
    private static String key(HttpCookie cookie) {
        return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }
}
