// Stand-in for the push service's messaging library, which no registry here serves (see README).
// Gives one registration token for this run of the app; it sends no messages.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }
}
