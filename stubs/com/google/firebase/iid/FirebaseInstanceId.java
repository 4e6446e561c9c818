/*
 * Stand-in for the push service's instance id, an outside service that needs the app's push project
 * to answer: here no push service is reachable, so no token is ever issued and getToken answers null,
 * as the real one does before its first token arrives.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
