// Stand-in for Google Identity Services (com.google.android.gms.auth.api.identity.Identity). The user
// has not consented to any access until a test's own call to setAccessGranted; from then on requested
// scopes are granted with ACCESS_TOKEN, the token the loopback Drive stand-in server accepts.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

import java.util.List;

public final class Identity {
    public static final String ACCESS_TOKEN = "stand-in-drive-access-token";

    static volatile boolean accessGranted;
    /** The scopes the consent screen was last started for. */
    static volatile List<String> pendingScopes;

    private Identity() {}

    /** The user consents (or no longer consents) to the scopes the app asks for. For tests only. */
    public static void setAccessGranted(boolean granted) {
        accessGranted = granted;
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
