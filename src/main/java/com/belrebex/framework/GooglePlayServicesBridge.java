/*
 * Bridge on the native side that owns a PlayGamesAuthManager and answers native queries about the
 * account, connection and Drive permission from that manager's state. It also checks that the
 * game's expansion data file exists and is readable. The answer goes into obbPresent, and on
 * failure the attached activity is asked to run one of two actions on its UI thread. The activity
 * field is separate from the constructor's context and must be set before such failures can be
 * shown. resumeSignIn starts or extends the manager's sign-in task chain.
 */
package com.belrebex.framework;

import android.util.Log;

import com.belrebex.nativeframework.FeralGooglePlayServicesInterface;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.games.Player;

import java.io.File;
import java.io.IOException;

public final class GooglePlayServicesBridge extends FeralGooglePlayServicesInterface {
    /**
     * Assigned after construction; while it is null, data-file failures are only logged.
     */
    public GameActivityBase activity;
    public BillingService purchaseHelper;
    public final GameActivityBase context;
    public PlayGamesAuthManager playGames;
    public boolean obbPresent;

    public GooglePlayServicesBridge(GameActivityBase context, boolean isCloudDriveEnabled) {
        super(0);
        this.context = context;
        this.playGames = null;
        this.obbPresent = false;
        this.playGames = new PlayGamesAuthManager(this);
    }

    public final boolean checkObbFiles() {
        boolean result = false;
        try {
            // Bundled assets are searched first, and any name ending in .obb returns true at once,
            // skipping the readability checks below.
            for (String name : context.getAssets().list("")) {
                if (name.endsWith(".obb")) {
                    obbPresent = true;
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        File extObbDir = context.getObbDir();
        File file = null;
        if (extObbDir != null && extObbDir.isDirectory()) {
            String[] listing = extObbDir.list(new ObbFileFilter());
            if (listing != null && listing.length > 0) {
                file = new File(extObbDir, listing[0]);
            } else {
                // With no filtered match, the expected name is rebuilt from the install's version
                // code; for example, code 42 gives main.42.<package>.obb.
                int versionCode;
                try {
                    long version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                    // A version code that would not fit an int is sent to the catch block, which
                    // falls back to 99999.
                    if (version > Integer.MAX_VALUE) {
                        throw new Exception("Unexpected version number exceeded int: " + version);
                    }
                    versionCode = (int) version;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    versionCode = 99999;
                }

                String obbFileName = "main." + Integer.toString(versionCode) + "." + context.getPackageName() + ".obb";
                File possibleObb = new File(extObbDir, obbFileName);
                if (possibleObb.isFile()) {
                    file = possibleObb;
                }
            }
        } else if (extObbDir != null) {
            extObbDir.getPath();
        }

        // A missing file triggers action 2, and an unreadable directory or file triggers action 1;
        // in both cases obbPresent ends up false.
        if (file == null) {
            Log.wtf("FeralJava", new AssertionError("Core data file is missing!"));
            GameActivityBase activity = this.activity;
            if (activity != null) {
                activity.runOnUiThread(new ActivityActionTask(activity, 2, 0));
            }
        } else if (extObbDir.canRead() && file.canRead()) {
            result = true;
        } else {
            GameActivityBase activity = this.activity;
            if (activity != null) {
                activity.runOnUiThread(new ActivityActionTask(activity, 1, 0));
            }
        }

        this.obbPresent = result;
        return result;
    }


    public final boolean resumeSignIn() {
        if (playGames != null) {
            // Sign-in is started only when no sign-in task exists yet.
            if (playGames.signInTask == null) {
                playGames.signIn();
            }
            // An access request is chained after sign-in only if none is pending and no
            // authorization has arrived. Clearing accessTaskSource makes the next request open a
            // fresh completion source.
            if (!playGames.accessRequestPending && playGames.authorizationResult == null) {
                playGames.accessRequestPending = true;
                playGames.accessTaskSource = null;
                playGames.signInTask = playGames.signInTask.continueWithTask(new SignInContinuation(playGames, 0));
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getAccountID() {
        if (!this.isConnected()) {
            return null;
        }
        Player player = this.playGames.player;
        return player != null ? player.getPlayerId() : null;
    }

    @Override
    public final AuthorizationResult getAuthorizationData() {
        return playGames != null ? playGames.authorizationResult : null;
    }

    @Override
    public final boolean hasDriveAccess() {
        if (playGames != null) {
            AuthorizationResult result = playGames.authorizationResult;
            if (result != null) {
                // Access requires the per-file Drive scope among the granted scopes, not merely an
                // existing authorization result.
                return result.getGrantedScopes().contains("https://www.googleapis.com/auth/drive.file");
            }
        }
        return false;
    }

    @Override
    public final boolean isConnected() {
        // With no auth manager this reports connected; otherwise a connection needs a player.
        return playGames == null || playGames.player != null;
    }
}
