// Stand-in for Firebase's FirebaseInstanceId (no Firebase here): a push token made once per install and kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(ActivityThread.currentApplication());
        }
        return instance;
    }

    public synchronized String getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            // A random UUID, not a Firebase token; the real getToken can return null while no
            // token is ready.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
