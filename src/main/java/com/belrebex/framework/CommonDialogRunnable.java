/*
 * Shows one common dialog for the activity after closing any open overlay. A delay of exactly zero
 * never shows the dialog and only schedules a DialogCompleteRunnable for its id. A positive delay
 * shows it and posts an ActivityActionTask after the delay rounded to milliseconds, so 1.5 s gives
 * 1500 ms; a negative delay shows it with no follow-up. Showing happens under the activity class's
 * shared dialog lock.
 */
package com.belrebex.framework;

import android.os.Handler;

import com.belrebex.nativeframework.fragments.FeralCommonDialogInterface;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FeralOverlayFragment;

import app.concurrent.ScheduledExecutor;

import java.util.concurrent.ExecutorService;

public final class CommonDialogRunnable implements Runnable {
    public final int dialogId;
    public final String title;
    public final String message;
    public final String caption;
    public final String[] buttons;
    public final int[] buttonIds;
    public final float delaySeconds;
    public final FeralCommonDialogInterface.Component[] components;
    public final GameActivityBase activity;

    public CommonDialogRunnable(final GameActivityBase activity, final float delaySeconds, final int dialogId, final String title, final String message, final String caption, final String[] buttons, final int[] buttonIds, final FeralCommonDialogInterface.Component[] components) {
        this.activity = activity;
        this.delaySeconds = delaySeconds;
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.caption = caption;
        this.buttons = buttons;
        this.buttonIds = buttonIds;
        this.components = components;
    }

    @Override
    public final void run() {
        FeralOverlayFragment overlayFragment = activity.overlay;

        if (overlayFragment != null && overlayFragment.isOverlayOpened()) {
            overlayFragment.animateOpen(false);
        }

        if (delaySeconds == 0.0f) {
            new ScheduledExecutor((ExecutorService) null).schedule(new DialogCompleteRunnable(dialogId));
        } else {
            synchronized (GameActivityBase.dialogLock) {
                DialogFactory.show(dialogId, activity, activity, title, message, caption, buttons, buttonIds, components);

                if (delaySeconds > 0.0f) {
                    // A Handler created this way binds to the current thread's looper, so run has
                    // to be called on a thread that has one, such as the main thread.
                    Handler handler = new Handler();
                    ActivityActionTask delayedAction = new ActivityActionTask(activity, dialogId, 2);
                    handler.postDelayed(delayedAction, Math.round(delaySeconds * 1000.0f));
                }
            }
        }
    }
}
