// Stand-in for the Play Games achievements client (com.google.android.gms.games.AchievementsClient).
// Keeps each player's unlocked achievements and steps in memory, keyed "playerId/achievementId".
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AchievementsClient {
    public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();
    public static final Map<String, Integer> steps = new ConcurrentHashMap<>();

    AchievementsClient() {}

    /** Calls made while nobody is signed in are dropped, as the service would refuse them. */
    public void unlock(String id) {
        Player player = PlayGames.signedInPlayer;
        if (player != null) {
            unlocked.add(player.getPlayerId() + "/" + id);
        }
    }

    public void setSteps(String id, int numSteps) {
        Player player = PlayGames.signedInPlayer;
        if (player != null) {
            steps.merge(player.getPlayerId() + "/" + id, numSteps, Math::max);
        }
    }

    /** An intent for the achievements screen (no activity handles it in the stand-in). */
    public Task<Intent> getAchievementsIntent() {
        if (PlayGames.signedInPlayer == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
