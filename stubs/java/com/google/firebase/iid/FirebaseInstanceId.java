/*
 * Plain stand-in for Firebase Instance ID (see com.google.firebase.messaging.FirebaseMessaging):
 * the instance token is made here, once per process, and kept in memory.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        // This token is never null, unlike Firebase, whose getToken returns null until a token
        // exists.
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
