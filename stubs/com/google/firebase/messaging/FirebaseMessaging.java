// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging). This
// install's registration token is made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
