// Stand-in for Firebase's app object (com.google.firebase.FirebaseApp); the ML Kit stand-ins need no
// setup, so initializing only hands out the one app object.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return DEFAULT;
    }
}
