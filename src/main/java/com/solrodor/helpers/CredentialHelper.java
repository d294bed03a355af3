package com.solrodor.helpers;

import android.content.SharedPreferences;

/**
 * The login the login screen fills in for the user: keys saveLogin, email and password.
 */
public class CredentialHelper {

    /**
     * Stores the email and password when save is true; otherwise forgets any stored ones.
     */
    public static void saveCredentials(SharedPreferences prefs, boolean save, String email, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("saveLogin", save);
        if (save) {
            editor.putString("email", email);
            editor.putString("password", password);
        } else {
            editor.remove("email");
            editor.remove("password");
        }
        editor.apply();
    }
}
