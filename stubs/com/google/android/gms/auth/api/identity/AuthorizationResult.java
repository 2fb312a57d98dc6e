// Stand-in for the Identity authorization result (com.google.android.gms.auth.api.identity.AuthorizationResult):
// either granted scopes with an access token, or a pending intent for the consent screen.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
    private final String accessToken;
    private final List<String> grantedScopes;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, List<String> grantedScopes, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.grantedScopes = grantedScopes;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }
}
