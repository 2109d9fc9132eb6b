/*
 * Plain stand-in for Firebase Cloud Messaging, whose served builds need AndroidX, FirebaseApp and
 * Google's push server. It keeps the subscribed topics in memory; nothing is sent anywhere.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new TreeSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** The topics subscribed so far. */
    public Set<String> getTopics() {
        // Not in Firebase's FirebaseMessaging; it returns the live synchronized set, not a copy.
        return topics;
    }
}
