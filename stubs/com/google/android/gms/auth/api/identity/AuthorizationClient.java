// Stand-in for the Identity authorization client (com.google.android.gms.auth.api.identity.AuthorizationClient).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public final class AuthorizationClient {
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    /** Granted at once after consent; before it, the result carries the consent screen to start. */
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes()) {
            scopes.add(scope.getScopeUri());
        }
        if (Identity.accessGranted) {
            return Tasks.forResult(new AuthorizationResult(Identity.ACCESS_TOKEN, scopes, null));
        }
        Identity.pendingScopes = scopes;
        Intent consent = new Intent("com.google.android.gms.auth.api.identity.AUTHORIZE").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(new AuthorizationResult(null, new ArrayList<>(), pendingIntent));
    }

    /**
     * Reads the consent screen's answer: the scopes it last asked for, granted if the user consented.
     * Null when the screen gave no answer or the user refused.
     */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        // Where this returns null, the library throws ApiException.
        if (data == null || !Identity.accessGranted || Identity.pendingScopes == null) {
            return null;
        }
        return new AuthorizationResult(Identity.ACCESS_TOKEN, Identity.pendingScopes, null);
    }
}
