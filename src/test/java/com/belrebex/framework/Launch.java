package com.belrebex.framework;

import android.content.Context;
import android.content.Intent;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.DialogFragmentBase;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.games.PlayGames;
import engine.NativeEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the program for a test as the launcher does: the activity built from the manifest's launcher intent. */
public final class Launch {
    private Launch() {
    }

    /** A fresh start: what earlier tests left in static state is cleared, then startup runs until it waits. */
    public static GameActivityBase start() {
        // These static lists and flags outlive a single test, so each start empties them;
        // otherwise calls and dialogs left by an earlier test would satisfy this test's checks.
        NativeEngine.calls.clear();
        DialogFragmentBase.dialogs.clear();
        DialogFragmentBase.pendingDialogs.clear();
        DialogFragmentBase.showEnabled = false;
        DialogFactory.openDialogs = 0;
        PlayGames.setSignedInPlayer(null, null);
        Identity.setAccessGranted(false);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GameActivityBase activity = Robolectric.buildActivity(GameActivityBase.class, launch).setup().get();
        // Runs the posted work until startup stops to wait, which here means waiting on the
        // licence answer.
        Screens.settle();
        return activity;
    }

    /** A start that the test's own call lets past the licence check (the licensing stand-in always refuses). */
    public static GameActivityBase pastLicence() {
        GameActivityBase activity = start();
        activity.licenseCallback.allow(0);
        Screens.settle();
        return activity;
    }
}
