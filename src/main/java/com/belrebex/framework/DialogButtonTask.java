/*
 * Carries a dialog action to run later: mode 0 dismisses a dialog and hands its result to
 * DialogResultRunnable on a separate executor, and mode 1 enables or disables one dialog button on
 * the UI thread. The two constructors differ only in the order of their boolean and int
 * parameters, and that order alone selects the mode.
 */
package com.belrebex.framework;

import android.app.Activity;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.DialogFragmentBase;

import app.concurrent.ScheduledExecutor;

import java.util.concurrent.ExecutorService;

public final class DialogButtonTask implements Runnable {
    public final GameActivityBase activity;
    public final boolean flag;
    public final int mode;
    public final int buttonIndex;
    public final int dialogId;

    public DialogButtonTask(GameActivityBase gameActivityBase, int dialogId, boolean cancelled, int buttonIndex) {
        this.mode = 0;
        this.activity = gameActivityBase;
        this.dialogId = dialogId;
        this.flag = cancelled;
        this.buttonIndex = buttonIndex;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GameActivityBase gameActivityBase = this.activity;
        switch (mode) {
            case 0:
                Object obj2 = GameActivityBase.dialogLock;
                // Lookup and dismissal run while holding the shared GameActivityBase.dialogLock;
                // an id with no registered dialog makes this a no-op.
                synchronized (obj2) {
                    // Expects the dialog registered under this id to be a DialogFactory, otherwise
                    // the cast throws.
                    DialogFactory dialogFactory = (DialogFactory) DialogFragmentBase.getDialogByID(dialogId);
                    if (dialogFactory != null) {
                        dialogFactory.dismiss();
                        // The result runnable receives the dismissed dialog together with the
                        // cancelled flag and the button index from the constructor.
                        new ScheduledExecutor((ExecutorService) null).submit(new DialogResultRunnable(gameActivityBase, dialogFactory, flag, buttonIndex));
                    }
                }
                return;
            default:
                Activity activity = gameActivityBase;
                DialogFragmentBase dialogByID = DialogFragmentBase.getDialogByID(dialogId);
                if (dialogByID != null) {
                    // The lambda reads the final fields, so the button index and the enabled state
                    // are the ones given to the constructor.
                    activity.runOnUiThread(() -> dialogByID.setButtonEnable(buttonIndex, flag));
                    return;
                }
                return;
        }
    }

    public DialogButtonTask(GameActivityBase gameActivityBase, int dialogId, int buttonIndex, boolean enabled) {
        this.mode = 1;
        this.activity = gameActivityBase;
        this.dialogId = dialogId;
        this.buttonIndex = buttonIndex;
        this.flag = enabled;
    }
}
