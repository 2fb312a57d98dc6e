// Stand-in for the Play Games players client (com.google.android.gms.games.PlayersClient).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {}

    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.signedInPlayer;
        return player != null ? Tasks.forResult(player) : Tasks.forException(new IllegalStateException("Not signed in"));
    }
}
