/*
 * Stand-in for Firebase's instance id. There is no Firebase server here: the first request for the
 * token starts a registration and finds no token yet; the registration then issues a random token,
 * which later requests get.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Held in memory only; Firebase persists it.
     */
    private String token;
    private boolean registering;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null && !registering) {
            registering = true;
            return null;
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
