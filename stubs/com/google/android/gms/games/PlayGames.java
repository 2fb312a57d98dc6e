// Stand-in for Play Games Services (com.google.android.gms.games.PlayGames). Nobody is signed in
// until a test's own call to setSignedInPlayer signs a player in.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    /** The player signed in on this device, or null. */
    static volatile Player signedInPlayer;

    private PlayGames() {}

    /** Signs a player in (a null id signs the current player out). For tests only. */
    public static void setSignedInPlayer(String playerId, String displayName) {
        signedInPlayer = playerId == null ? null : new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    /**
     * The activity argument is ignored: every client reads the one static signed-in player.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
