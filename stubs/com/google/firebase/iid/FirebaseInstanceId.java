/*
 * Stand-in for the push service's instance id, an outside service that needs the app's push project
 * to answer: here the token is made on the device, a random id made once and kept in the app's settings
 * (the application is the process's own, as no caller hands one in). Once that kept id is gone, the next
 * read makes a new token, which the app's FirebaseInstanceIdService then binds in place of the stored one.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(FirebaseInstanceId.class.getName(), 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
