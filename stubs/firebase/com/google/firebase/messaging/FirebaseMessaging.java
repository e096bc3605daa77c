// Stand-in for Firebase's client (the real one needs Google's servers for its token). Subscribing
// to a topic only records it in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOPICS = "topics";
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<String>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet(KEY_TOPICS, topics).commit();
    }
}
