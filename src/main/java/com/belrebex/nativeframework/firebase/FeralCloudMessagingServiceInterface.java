package com.belrebex.nativeframework.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

public abstract class FeralCloudMessagingServiceInterface extends FirebaseMessagingService
{
    /**
     * Static, so it is shared by every service instance in the process.
     */
    public static int initState;

    public FeralCloudMessagingServiceInterface() {}

    public static native void nativeTokenObtained(String token);

    /**
     * The int argument is ignored.
     */
    public FeralCloudMessagingServiceInterface(int i) {}
}
