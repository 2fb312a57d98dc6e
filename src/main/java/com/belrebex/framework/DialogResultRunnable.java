/*
 * Forwards a dialog outcome to the activity's onDialogResult. A cancelled dialog maps to action 0
 * and any other to action 1, with the button result as the command and no parameters.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFactory;

public final class DialogResultRunnable implements Runnable {
    public final boolean cancelled;
    public final int buttonResult;
    public final DialogFactory dialog;
    public final GameActivityBase activity;

    public DialogResultRunnable(GameActivityBase activity, DialogFactory dialog, boolean cancelled, int buttonResult) {
        this.activity = activity;
        this.dialog = dialog;
        this.cancelled = cancelled;
        this.buttonResult = buttonResult;
    }

    public final void run()
    {
        int resultAction = 1;
        if (cancelled)
            resultAction = 0;

        activity.onDialogResult(dialog, resultAction, buttonResult, null);
    }
}
