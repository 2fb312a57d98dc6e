/*
 * Chains the Play Games sign-in and Drive authorization steps as task continuations, each picked
 * by mode, sharing state through the manager's player, authResult and signInStarted fields. Mode 1
 * checks the authentication result and requests server-side access, and mode 2 then fetches the
 * current player through mode 3 or reports that there is no connection. Mode 3 stores the player,
 * tells the activity and may post the billing task again. Mode 0 asks for the drive.file scope
 * when a player is known, and any other mode passes the authorization result on to
 * requestDriveAccess.
 */
package com.belrebex.framework;

import app.dispatch.TokenCompleteListener;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class SignInContinuation implements Continuation {
    public final int mode;

    public final PlayGamesAuthManager manager;

    public SignInContinuation(PlayGamesAuthManager manager, int i) {
        this.mode = i;
        this.manager = manager;
    }

    @Override
    public final Object then(Task task) {
        switch (mode) {
            case 0:
                Task nextTask = null;

                // Without a player, Drive access is requested with a null authorization instead of
                // asking for the scope.
                if (manager.player != null) {
                    GooglePlayServicesBridge bridge = manager.service;
                    Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
                    AuthorizationRequest request = AuthorizationRequest.builder().setRequestedScopes(Collections.singletonList(scope)).build();
                    Task authorizeTask = Identity.getAuthorizationClient(bridge.context).authorize(request);
                    // Mode 4 falls to the default branch, which forwards the authorization result.
                    SignInContinuation continuation = new SignInContinuation(manager, 4);
                    nextTask = authorizeTask.continueWithTask(continuation);
                } else {
                    nextTask = manager.requestDriveAccess(null);
                }
                return nextTask;

            case 1:
                Task resultTask = null;
                GooglePlayServicesBridge authBridge = manager.service;
                boolean authenticated = task.isSuccessful();
                // Both the task and its result must report authentication; otherwise authResult is
                // cleared and the task's exception, or a cancellation when there is none, is
                // passed down the chain.
                if (authenticated) {
                    authenticated = ((AuthenticationResult)task.getResult()).isAuthenticated();
                    if (authenticated) {
                        manager.authResult = (AuthenticationResult)task.getResult();
                        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(authBridge.context);
                        Task accessTask = signInClient.requestServerSideAccess("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", false);
                        TokenCompleteListener tokenListener = new TokenCompleteListener(1);
                        resultTask = accessTask.addOnCompleteListener(tokenListener);
                        return resultTask;
                    }
                }

                manager.authResult = null;
                Exception exception = task.getException();
                if (exception != null) {
                    resultTask = Tasks.forException(exception);
                } else {
                    resultTask = Tasks.forCanceled();
                }
                return resultTask;

            case 2:
                if (task.isSuccessful()) {
                    String lookup = (String)task.getResult();
                }

                manager.getClass();
                AuthenticationResult result = manager.authResult;
                GooglePlayServicesBridge servicesBridge = manager.service;
                Task nextStep;
                // A null authResult, as left by mode 1 on failure, ends sign-in: the activity
                // hears there is no connection and signInStarted is cleared.
                if (result != null) {
                    PlayersClient playersClient = PlayGames.getPlayersClient(servicesBridge.context);
                    Task playerTask = playersClient.getCurrentPlayer();
                    SignInContinuation playerContinuation = new SignInContinuation(manager, 3);
                    nextStep = playerTask.continueWith(playerContinuation);
                } else {
                    GameActivityBase activity = servicesBridge.activity;
                    if (activity != null) {
                        activity.onGooglePlayConnectionChanged(null, false);
                    }
                    nextStep = Tasks.forResult(null);
                    manager.signInStarted = false;
                }
                return nextStep;

            case 3:
                GooglePlayServicesBridge gamBridge = manager.service;

                boolean success = task.isSuccessful();
                if (success) {
                    Player player = (Player) task.getResult();
                    manager.player = player;
                    player.getPlayerId();
                } else {
                    // A failed lookup clears the player, so the activity is told it is
                    // disconnected and gets no name.
                    manager.player = null;
                }

                GameActivityBase gameActivity = gamBridge.activity;
                if (gameActivity != null) {
                    Player player = manager.player;
                    String name = null;

                    if (player != null) {
                        name = player.getDisplayName();
                    }

                    gameActivity.onGooglePlayConnectionChanged(name, player != null);
                }

                BillingService billing = gamBridge.purchaseHelper;
                // The billing task is posted again only once billing setup is done and the bridge
                // has an account id.
                if (billing != null && billing.setupDone && billing.bridge.getAccountID() != null) {
                    billing.startBillingTask();
                }
                // Cleared here and in mode 2, the two branches that end the chain.
                manager.signInStarted = false;
                return null;

            default:
                manager.getClass();
                // A failed authorization passes null, the same as when mode 0 finds no player.
                AuthorizationResult authorization = task.isSuccessful() ? (AuthorizationResult) task.getResult() : null;
                return manager.requestDriveAccess(authorization);
        }
    }
}
