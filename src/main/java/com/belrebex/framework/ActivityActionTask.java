/*
 * Runs one of three UI actions on a game activity, chosen by mode: an alert whose form depends on
 * arg, a visual-state callback request on the activity's web view, or hiding the alert dialog
 * identified by arg.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFactory;

import dialogs.DefaultDialogCallback;

public final class ActivityActionTask implements Runnable {
    public final GameActivityBase activity;
    public final int arg;
    public final int mode;

    public ActivityActionTask(GameActivityBase activity, int arg, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                // Any arg other than 1 shows an alert with no title, a native-string message and
                // one button; arg 1 shows a titled alert with two buttons whose presses go to
                // DialogButtonCallback.
                if (arg != 1) {
                    DialogFactory.showAlert(activity, new DefaultDialogCallback(4), null, activity.getNativeString(2131690464), activity.getResources().getString(2131690113), null);
                    return;
                } else {
                    DialogFactory.showAlert(activity, new DialogButtonCallback(activity, 4), activity.getResources().getString(2131690459), activity.getNativeString(2131690460), activity.getResources().getString(2131690315), activity.getResources().getString(2131691723));
                    return;
                }
            case 1:
                FeralOffscreenWebView webView = activity.webView;
                if (webView != null) {
                    // Asks the web view to report once it can draw its current state, with request
                    // id 0 and arg handed to VisualStateListener; if there is no web view, nothing
                    // happens.
                    webView.postVisualStateCallback(0L, new VisualStateListener(webView, arg));
                    return;
                }
                return;
            default:
                activity.hideAlertDialog(arg, 0, true);
                return;
        }
    }
}
