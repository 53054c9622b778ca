/*
 * Stand-in for the push messaging client, a host service that can't be had here. Subscribing to
 * a topic is accepted and nothing is ever delivered.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    /**
     * Empty and void; the real client subscribes and returns a Task.
     */
    public void subscribeToTopic(String topic) {
    }
}
