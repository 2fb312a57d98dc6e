/*
 * Holds Play Games sign-in and Drive authorization state for a GooglePlayServicesBridge,
 * initialising the Play Games SDK on construction. signIn starts a single sign-in and keeps a
 * combined task that ends after the authentication check and two SignInContinuation steps; other
 * code appends to that task. requestDriveAccess stores a usable authorization or launches its
 * resolution activity. It reports the outcome through a TaskCompletionSource, the activity and the
 * native layer.
 */
package com.belrebex.framework;

import android.app.PendingIntent;
import android.content.IntentSender;

import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class PlayGamesAuthManager {
    public final GooglePlayServicesBridge service;

    public Task signInTask;
    public Player player;
    public AuthenticationResult authResult;
    public AuthorizationResult authorizationResult;

    public TaskCompletionSource<Object> accessTaskSource;
    public boolean signInStarted;
    /**
     * resumeSignIn checks this flag so that it never chains a second request while one is open.
     */
    public boolean accessRequestPending;

    public PlayGamesAuthManager(GooglePlayServicesBridge service) {
        this.service = service;
        PlayGamesSdk.initialize(service.context);
    }

    public final void signIn() {
        // Once a sign-in has started or a player exists, repeat calls leave signInTask untouched.
        if (signInStarted || player != null) {
            return;
        }
        authResult = null;
        signInStarted = true;
        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(service.context);
        signInClient.signIn();
        // whenAll makes signInTask complete only after both continuation steps, and it fails if
        // the chain fails.
        signInTask = Tasks.whenAll(signInClient.isAuthenticated()
                .continueWithTask(new SignInContinuation(this, 1))
                .continueWithTask(new SignInContinuation(this, 2)));
    }

    /**
     * Always returns the task of the current completion source, creating one if none is open, so
     * callers can wait on it even when a resolution activity is launched.
     */
    public final Task requestDriveAccess(AuthorizationResult authorization) {
        // A source that is still open is reused so that repeated calls share one task; a completed
        // source is replaced, because its result cannot be set again.
        if (accessTaskSource == null || accessTaskSource.getTask().isComplete()) {
            accessTaskSource = new TaskCompletionSource<>();
        }
        Task resultTask = accessTaskSource.getTask();
        accessRequestPending = false;
        // Set when the request was resolved or handed over to the resolution activity
        boolean handled = false;
        if (authorization == null) {
            accessTaskSource.setException(new Exception());
        } else if (!authorization.hasResolution()) {
            authorizationResult = authorization;
            accessTaskSource.setResult(null);
            if (service.activity != null) {
                service.activity.onGooglePlayConnectionChanged(player != null ? player.getDisplayName() : null, player != null);
            }
            handled = true;
        } else {
            PendingIntent pendingIntent = authorization.getPendingIntent();
            if (pendingIntent != null) {
                try {
                    // Request code 1002. The task is left open and accessRequestPending is set, so
                    // resumeSignIn chains no new request.
                    service.context.startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, null, 0, 0, 0, null);
                    accessRequestPending = true;
                    handled = true;
                } catch (IntentSender.SendIntentException exception) {
                    exception.printStackTrace();
                    accessTaskSource.setException(exception);
                    // The source is failed and then dropped so the next call opens a new one, and
                    // the returned task still carries the failure.
                    accessTaskSource = null;
                }
            }
        }

        // Reached for a null authorization, a failed launch, or a resolution without a pending
        // intent, whose task stays open.
        if (!handled) {
            GameActivityBase activity = service.activity;
            if (activity != null) {
                activity.onGooglePlayConnectionChanged(null, false);
            }
        }

        if (service.activity != null) {
            // Native code is told the request finished whenever an activity is attached, even
            // while the task is still open.
            FeralGameActivityInterface.nativeGoogleDriveAccessRequestComplete();
        }
        return resultTask;
    }
}
