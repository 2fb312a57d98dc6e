/*
 * Applies a progress update to the activity's single progress dialog, creating the dialog on first
 * use and afterwards changing only the parts the update supplies.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.DialogFragmentBase;

public final class DialogUpdateTask implements Runnable {
    public final GameActivityBase activity;
    public final int buttonCommand;
    public final String title;
    public final String message;
    public final float progress;
    public final int dialogId;
    public final String progressLabel;
    public final String button;

    public DialogUpdateTask(GameActivityBase gameActivityBase, int dialogId, float progress, String title, String message, String detail, String button, int buttonCommand) {
        this.activity = gameActivityBase;
        this.dialogId = dialogId;
        this.progress = progress;
        this.title = title;
        this.message = message;
        this.progressLabel = detail;
        this.button = button;
        this.buttonCommand = buttonCommand;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GameActivityBase gameActivityBase = this.activity;
        DialogFragmentBase dialogFragmentBase = gameActivityBase.progressDialog;
        // When a dialog already exists, a null title, a null message or a buttonCommand of 0
        // leaves that part as it is.
        if (dialogFragmentBase != null) {
            if (title != null) {
                dialogFragmentBase.setTitle(title);
            }
            if (message != null) {
                gameActivityBase.progressDialog.setMessage(message);
            }
            if (buttonCommand != 0) {
                // The new command is bound to button slot 2 of the existing dialog.
                gameActivityBase.progressDialog.setButtonCommand(2, buttonCommand);
            }
            // Progress and its label are always refreshed. The button text is used only when the
            // dialog is created.
            gameActivityBase.progressDialog.updateProgress(progressLabel, null, progress, 0);
            return;
        }
        // With no dialog yet, it is created with every value, including the button text, and
        // stored in progressDialog so the next update takes the branch above instead of creating a
        // second one.
        gameActivityBase.progressDialog = DialogFactory.showProgressDialog(this.dialogId, gameActivityBase, gameActivityBase, progress, title, message, progressLabel, this.button, buttonCommand);
    }
}
