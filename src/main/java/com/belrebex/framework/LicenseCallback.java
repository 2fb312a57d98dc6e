/*
 * Receives license checker results. A grant runs the activity's next startup task once, unless the
 * activity is finishing; application errors are mapped to a denial reason, and every denial posts
 * a UiActionTask to the UI thread.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Handles license check results for the activity.
 */
public final class LicenseCallback implements LicenseCheckerCallback {
    public final int kind;
    public final Object owner;
    public final Object target;
    public boolean handled;
    public LicenseCallback( GameActivityBase gameActivityBase, AlertContext alertContext) {
        this.kind = 0;
        this.owner = gameActivityBase;
        this.target = alertContext;
        this.handled = false;
    }

    @Override
    public void allow(int reason) {
        synchronized (GameActivityBase.dialogLock) {
            GameActivityBase gameActivityBase = (GameActivityBase)owner;
            if (!gameActivityBase.isFinishing()) {
                // handled keeps a repeated allow from running the startup task twice.
                if (!handled) {
                    handled = true;
                    ((GameActivityBase)owner).runNextStartupTask();
                }
            }
        }
    }

    @Override
    public void applicationError(int errorCode) {
        if (!((AlertContext)target).activity.isFinishing()) {
            // Error code 3 becomes reason 8119 and every other code becomes 2584, so both paths
            // end in dontAllow.
            if (errorCode == 3) {
                dontAllow(8119);
                return;
            }
            dontAllow(2584);
        }
    }

    @Override
    public void dontAllow(int reason) {
        AlertContext alertContext = (AlertContext)target;
        if (!alertContext.activity.isFinishing()) {
            // Reason 2584 posts UiActionTask mode 0; any other reason posts mode 1.
            if (reason == 2584) {
                alertContext.activity.runOnUiThread(new UiActionTask(0, 2, this));
                return;
            }
            alertContext.activity.runOnUiThread(new UiActionTask(1, 2, this));
        }
    }
}
