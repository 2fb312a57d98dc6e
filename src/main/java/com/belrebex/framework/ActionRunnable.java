/*
 * Runs one of three deferred actions on a payload object, chosen by mode: mode 0 refreshes a
 * CloudDriveManager, mode 1 handles the backup step of activity startup, and any other mode opens
 * or closes an overlay fragment. The boolean flag carries the choice for each action, such as
 * whether to show a progress dialog or whether the overlay should end up opened.
 */
package com.belrebex.framework;

import android.content.res.Resources;

import app.concurrent.ScheduledExecutor;
import app.dispatch.ActivityActionTask;
import app.drive.DriveOperations;

import com.belrebex.framework.fragments.FeralOverlayFragment;
import com.belrebex.framework.fragments.HideOverlayAnimatorListener;
import com.belrebex.framework.fragments.OverlayFadeListener;

public final class ActionRunnable implements Runnable {
    public final Object payload;
    public final boolean flag;
    /**
     * Selects the branch in run(); every value other than 0 and 1 falls to the overlay branch, so
     * the payload must then be a FeralOverlayFragment.
     */
    public final int mode;

    public ActionRunnable(Object payload, int mode, boolean flag) {
        this.mode = mode;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((CloudDriveManager) this.payload).refresh(this.flag);
                return;
            case 1:
                GameActivityBase activity;
                activity = (GameActivityBase) this.payload;
                boolean show = this.flag;
                // Cleared first so that, when there is no backupSync or no dialog is asked for,
                // the check below goes on to the next startup task.
                activity.backupPending = false;
                if (activity.backupSync != null) {
                    if (show) {
                        activity.backupPending = true;
                        Resources res = activity.getResources();
                        activity.showProgressDialog(-1.0F, null,
                                res.getString(2131690311), null,
                                res.getString(2131690039), 1);
                        activity.runOnUiThreadOrQueue(false,
                                new ActivityActionTask(activity, 15));
                    }

                    BillingManager billingManager = activity.backupSync;
                    ActivityActionTask task = new ActivityActionTask(activity, 17);
                    DriveOperations drv = billingManager.driveSession;
                    // The task with id 17 is posted through a ScheduledExecutor built on the drive
                    // session's executor, whether or not the dialog was shown.
                    new ScheduledExecutor(drv.executor).post(task);
                }

                // When the progress dialog was shown, backupPending stays true and the next
                // startup task is not run here; otherwise startup goes on at once.
                if (!activity.backupPending) {
                    activity.runNextStartupTask();
                }
                return;
            default:
                FeralOverlayFragment overlay = (FeralOverlayFragment) this.payload;
                boolean opened = this.flag;

                // While the fragment is started, any running animation on the content view is
                // cancelled before showing, and a fade listener is built from alpha 0 to alphaMax.
                if (overlay.started) {
                    if (opened) {
                        overlay.contentView.animate().cancel();
                        overlay.showOverlay();
                        new OverlayFadeListener(overlay, 0.0f, overlay.alphaMax);
                        overlay.opened = true;
                    } else {
                        final HideOverlayAnimatorListener hideListener = new HideOverlayAnimatorListener(overlay);
                        overlay.opened = false;
                    }
                } else if (!overlay.shown) {
                    overlay.opened = opened;
                    overlay.showDialogIfReady();
                }
        }
    }
}
