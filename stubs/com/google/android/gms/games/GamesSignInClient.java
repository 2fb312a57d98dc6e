// Stand-in for the Play Games sign-in client (com.google.android.gms.games.GamesSignInClient).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GamesSignInClient {
    GamesSignInClient() {}

    /** There is no sign-in screen: the result is whether a player is signed in. */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedInPlayer != null));
    }

    /** Gives a one-time server auth code for the signed-in player. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (PlayGames.signedInPlayer == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
