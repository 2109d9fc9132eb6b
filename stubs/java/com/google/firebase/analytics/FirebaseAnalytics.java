/*
 * Plain stand-in for Firebase Analytics, whose served builds need AndroidX and FirebaseApp. Logged
 * events and user properties are kept in memory; nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String AFFILIATION = "affiliation";
        public static final String VALUE = "value";
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<String, String>());

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(params == null ? name : name + params);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    /** Each logged event's name, followed by its parameters when it has any. */
    public List<String> getEvents() {
        return events;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }
}
