package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFactory;

import dialogs.DefaultDialogCallback;

/**
 * Runs one activity action on request: mode 0 shows a notice, mode 1 posts a web view callback,
 * and any other mode hides an alert dialog.
 */
public final class ActivityActionTask implements Runnable {
    public final GameActivityBase activity;
    public final int arg;
    public final int mode;

    public ActivityActionTask(GameActivityBase gameActivityBase, int i, int i2) {
        this.mode = i2;
        this.activity = gameActivityBase;
        this.arg = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        int i2 = this.arg;
        GameActivityBase gameActivityBase = this.activity;
        switch (i) {
            case 0:
                // An arg of 1 picks the two-button dialog with a button callback. Any other value
                // shows a single-message dialog with the default callback.
                if (i2 != 1) {
                    DialogFactory.showAlert(gameActivityBase, new DefaultDialogCallback(4), null, gameActivityBase.getNativeString(2131690464), gameActivityBase.getResources().getString(2131690113), null);
                    return;
                } else {
                    DialogFactory.showAlert(gameActivityBase, new DialogButtonCallback(gameActivityBase, 4), gameActivityBase.getResources().getString(2131690459), gameActivityBase.getNativeString(2131690460), gameActivityBase.getResources().getString(2131690315), gameActivityBase.getResources().getString(2131691723));
                    return;
                }
            case 1:
                FeralOffscreenWebView constants = gameActivityBase.webView;
                // Without a web view there is nothing to post to, so the request is dropped.
                if (constants != null) {
                    constants.postVisualStateCallback(0L, new VisualStateListener(constants, i2));
                    return;
                }
                return;
            default:
                // Here arg is the id of the alert dialog to hide.
                gameActivityBase.hideAlertDialog(i2, 0, true);
                return;
        }
    }
}
