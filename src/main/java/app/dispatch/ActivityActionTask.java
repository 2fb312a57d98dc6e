/*
 * Runs one of many activity actions chosen by an integer code, so one Runnable type can be posted
 * for each step of startup, input or dialog handling. run() switches on actionId and reads or
 * writes shared fields of the given GameActivityBase: the overlay and dialog references, the web
 * view, the sign-in flags, and the billing and license objects. Several cases end by calling
 * runNextStartupTask, which moves the activity's startup chain forward. Some cases post further
 * instances of this class, such as code 16 to reapply the display cutout mode. Codes other than 0
 * to 22 fall to the default branch, which queues billing queries.
 */
package app.dispatch;

import app.tasks.IdRunnable;

import android.Manifest;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.AlertContext;
import com.belrebex.framework.BillingManager;
import com.belrebex.framework.BillingService;
import com.belrebex.framework.BillingQueryTask;
import com.belrebex.framework.FeralOffscreenWebView;
import com.belrebex.framework.DialogButtonCallback;
import com.belrebex.framework.GameActivityBase;
import com.belrebex.framework.LicenseCallback;
import com.belrebex.framework.LicenseResponseHandler;
import com.belrebex.framework.LicenseValidator;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.DialogFragmentBase;
import com.belrebex.framework.fragments.LoadingDialogFragment;
import com.belrebex.framework.fragments.MouseOverlayFragment;
import com.belrebex.framework.fragments.NotchCalibrationFragment;
import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.belrebex.nativeframework.types.CursorIcon;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.NullDeviceLimiter;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

public final class ActivityActionTask implements Runnable {
    /**
     * Always selects action 6, whatever the boolean argument is.
     */
    public ActivityActionTask(GameActivityBase activity, boolean shuttingDown) {
        this.actionId = 6;
        this.activity = activity;
    }

    /**
     * Any int is accepted: values 0 to 22 match a case in run(), and every other value runs the
     * default billing branch.
     */
    public ActivityActionTask(GameActivityBase activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0:
                // Request code 3 links the later permission result back to this activity through
                // the handler map.
                Integer requestCode = 3;
                // Registered before asking, so a permission result arriving later can find its
                // handler.
                activity.activityResultHandlers.put(requestCode, new ActivityRef(activity));
                // When the call returns false, the handler stays registered and the method ends;
                // when it returns true, the handler is cleared and the messaging token is
                // requested at once.
                if (!activity.requestPermissionWithRationale(requestCode.intValue(), Manifest.permission.POST_NOTIFICATIONS, "RequestedPush")) {
                    return;
                }
                activity.activityResultHandlers.put(requestCode, null);
                // Mode 0 of TokenCompleteListener passes a successful, non-null token to native
                // code.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener(0));
                return;
            case 1:
                activity.runNextStartupTask();
                return;
            case 2:
                // Creates the offscreen web view only once, and later runs leave an existing one
                // in place; action 11 clears the reference.
                if (activity.webView == null) {
                    activity.webView = new FeralOffscreenWebView(activity.getApplicationContext());
                    return;
                }
                return;
            case 3:
                // Shows the notch calibration screen full screen with setAlwaysShow, under the
                // fragment tag as spelled.
                NotchCalibrationFragment calibration = new NotchCalibrationFragment(0);
                calibration.activity = activity;
                calibration.setAlwaysShow();
                calibration.setFullScreen(true);
                calibration.show(activity.getFragmentManager(), "NotchCallibration");
                return;
            case 4:
                // Alert handled by DialogButtonCallback mode 1; the first text comes from the
                // native string table and the other two from app resources.
                DialogFactory.showAlert(activity, new DialogButtonCallback(activity, 1), null, activity.getNativeString(2131690346), activity.getResources().getString(2131690563), activity.getResources().getString(2131690039));
                return;
            case 5:
                // Acts only while a mouse is connected and there is either a cursor icon to show
                // or an overlay already up; action 13 removes the overlay once the mouse goes
                // away.
                if (activity.inputDeviceDetector != null && activity.inputDeviceDetector.isMouseConnected() && (activity.cursorIcon != null || activity.mouseOverlay != null)) {
                    if (activity.mouseOverlay == null) {
                        // On first use the overlay is created, shown and stored, then action 16 is
                        // posted so its dialog window gets the same cutout mode as the activity.
                        MouseOverlayFragment overlay = new MouseOverlayFragment(0);
                        overlay.layoutId = 2131755407;
                        overlay.show(activity.getFragmentManager(), "MouseOverlay");
                        activity.mouseOverlay = overlay;
                        activity.runOnUiThread(new ActivityActionTask(activity, 16));
                    }
                    MouseOverlayFragment iconOverlay = activity.mouseOverlay;
                    CursorIcon nativeCursorIcon = activity.cursorIcon;
                    iconOverlay.cursorIcon = nativeCursorIcon;
                    // The icon is stored on the overlay even when its capture view does not exist
                    // yet; the view is only updated and refreshed when both are present.
                    if (iconOverlay.captureView != null && nativeCursorIcon != null) {
                        iconOverlay.captureView.setCursorIcon(nativeCursorIcon);
                        iconOverlay.refreshCursor();
                    }
                    MouseOverlayFragment clampOverlay = activity.mouseOverlay;
                    boolean clamp = activity.clampCursor;
                    // Same clamp update as action 18.
                    if (clampOverlay.captureView != null) {
                        clampOverlay.captureView.setCursorClamp(clamp);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                // Rebuilds the billing manager's pending lists under the shared class lock, which
                // action 17 also takes, so the two passes never run at the same time.
                BillingManager billingManager = activity.backupSync;
                Object obj = BillingManager.LOCK;
                synchronized (obj) {
                    // pendingPurchases is reset to a copy of pendingTasks and pendingQueries is
                    // emptied before the checks below.
                    billingManager.pendingPurchases.clear();
                    billingManager.pendingQueries.clear();
                    billingManager.pendingPurchases.addAll(billingManager.pendingTasks);
                    // Stored entries can never be handled: a null entry throws NullPointerException, any other ClassCastException.
                    if (billingManager.driveSession.ensureDrive()) {
                        Iterator iter = billingManager.skuDetails.values().iterator();
                        if (iter.hasNext()) {
                            if (iter.next() == null) {
                                throw null;
                            }
                            throw new ClassCastException();
                        }
                    }
                    // As with the stored entries, any entry copied from pendingTasks ends in an
                    // exception here; the pass returns normally only when these collections are
                    // empty.
                    if (billingManager.pendingPurchases.size() > 0) {
                        if (billingManager.pendingPurchases.get(0) == null) {
                            billingManager.context.getExternalFilesDir(null);
                            throw null;
                        }
                        throw new ClassCastException();
                    }
                    Iterator queries = billingManager.pendingQueries.iterator();
                    if (queries.hasNext()) {
                        if (queries.next() == null) {
                            throw null;
                        }
                        throw new ClassCastException();
                    }
                }
                return;
            case 7:
                // Alert whose four texts all come from the native string table, handled by
                // DialogButtonCallback mode 3.
                DialogFactory.showAlert(activity, new DialogButtonCallback(activity, 3), activity.getNativeString(2131690309), activity.getNativeString(2131690310), activity.getNativeString(2131690563), activity.getNativeString(2131690401));
                return;
            case 8:
                // Marks sign-in as done unconditionally; action 9 does the same only after startup
                // is complete.
                activity.signInDone = true;
                return;
            case 9:
                // After startup the flag is set at once; before that, an alert handled by
                // DialogButtonCallback mode 2 is shown instead.
                if (activity.startupComplete) {
                    activity.signInDone = true;
                    return;
                } else {
                    DialogFactory.showAlert(activity, new DialogButtonCallback(activity, 2), null, activity.getResources().getString(2131690313), activity.getResources().getString(2131690113), null);
                    return;
                }
            case 10:
                LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
                loadingDialog.layoutId = 2131755414;
                loadingDialog.setAlwaysShow();
                loadingDialog.show(activity.getFragmentManager(), "Loading");
                // The dialog is kept on the activity after it is shown, so other code can reach
                // it.
                activity.loadingDialog = loadingDialog;
                DialogFragmentBase.enableAndShowPendingDialogs(activity);
                return;
            case 11:
                activity.webView = null;
                return;
            case 12:
                // Dismisses and forgets the progress dialog; running this again with none showing
                // does nothing.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                    return;
                }
                return;
            case 13:
                // Removes the overlay once no mouse is connected, or when there is no detector at
                // all; a connected mouse keeps it up.
                if (activity.mouseOverlay != null && (activity.inputDeviceDetector == null || !activity.inputDeviceDetector.isMouseConnected())) {
                    activity.mouseOverlay.dismiss();
                    activity.mouseOverlay = null;
                    return;
                }
                return;
            case 14:
                // Posts action 16 so the cutout update runs on the UI thread.
                activity.runOnUiThread(new ActivityActionTask(activity, 16));
                return;
            case 15:
                // Routes the progress dialog's buttons to DialogButtonCallback mode 5;
                // progressDialog must already be set.
                activity.progressDialog.callback = new DialogButtonCallback(activity, 5);
                return;
            case 16:
                // Rendering under the notch is on by default; SHORT_EDGES lets content extend into the
                // cutout and NEVER keeps it clear.
                int layoutInDisplayCutoutMode = activity.getPreferences().getBoolean("RenderUnderNotch", true) ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                // setAttributes is called only when the mode differs, so repeated runs leave an
                // unchanged window untouched.
                if (params.layoutInDisplayCutoutMode != layoutInDisplayCutoutMode) {
                    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
                    activity.getWindow().setAttributes(params);
                }
                // The mouse overlay has its own dialog window, which needs the same mode; with no
                // dialog or window yet it is skipped, and action 5 posts this action again when it
                // creates the overlay.
                if (activity.mouseOverlay != null) {
                    Dialog dialog = activity.mouseOverlay.getDialog();
                    Window window = dialog == null ? null : dialog.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams overlayParams = window.getAttributes();
                        if (overlayParams.layoutInDisplayCutoutMode != layoutInDisplayCutoutMode) {
                            overlayParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
                            window.setAttributes(overlayParams);
                        }
                    }
                    return;
                }
                return;
            case 17:
                // Resynchronises backupSync under the same lock as action 6: pending purchases are
                // copied from pendingTasks, and checkedOnce and released are reset before
                // flushPending(false).
                BillingManager backupSync = activity.backupSync;
                Object obj2 = BillingManager.LOCK;
                synchronized (obj2) {
                    backupSync.pendingPurchases.clear();
                    backupSync.pendingPurchases.addAll(backupSync.pendingTasks);
                    backupSync.checkedOnce = false;
                    backupSync.released = false;
                    backupSync.flushPending(false);
                    // Continues only while flushPending has not set released.
                    if (!backupSync.released) {
                        boolean queryStarted = false;
                        // A purchase query starts only when nothing is busy, no check has run
                        // since the reset, and ensureDrive succeeds; checkedOnce then blocks a
                        // second one.
                        if (!backupSync.busy && !backupSync.checkedOnce && backupSync.driveSession.ensureDrive()) {
                            backupSync.checkedOnce = true;
                            backupSync.pendingPurchases.clear();
                            Iterator tasks = backupSync.pendingTasks.iterator();
                            if (tasks.hasNext()) {
                                if (tasks.next() == null) {
                                    throw null;
                                }
                                throw new ClassCastException();
                            }
                            queryStarted = backupSync.queryPurchases();
                        }
                        // When nothing is busy and no query started, the activity resumes its
                        // pending backup directly.
                        if (!backupSync.busy && !queryStarted) {
                            backupSync.activity.resumePendingBackup();
                        }
                    }
                }
                return;
            case 18:
                // Pushes the current clampCursor setting to the overlay's capture view; nothing
                // happens without an overlay or a view.
                if (activity.mouseOverlay != null) {
                    MouseOverlayFragment overlay = activity.mouseOverlay;
                    boolean clamp = activity.clampCursor;
                    if (overlay.captureView != null) {
                        overlay.captureView.setCursorClamp(clamp);
                        return;
                    }
                    return;
                }
                return;
            case 19:
                activity.runNextStartupTask();
                return;
            case 20:
                // The license check runs only when nativeGetBuildType returns true; in either
                // case, startup continues below if serviceConnection is still null.
                if (FeralGameActivityInterface.nativeGetBuildType()) {
                    // The connection, validator and callback are built once and reused on later
                    // runs; the validator is keyed with GameActivityBase.keyBytes, the package
                    // name and the Android ID.
                    if (activity.serviceConnection == null) {
                        Object sharedRandom = AlertContext.random;
                        AESObfuscator t = new AESObfuscator(GameActivityBase.keyBytes, activity.getPackageName(), activity.getAndroidID());
                        AlertContext RetryPilotNotConnected = new AlertContext(activity, activity, new LicenseValidator(activity, t));
                        activity.serviceConnection = RetryPilotNotConnected;
                        activity.licenseCallback = new LicenseCallback(activity, RetryPilotNotConnected);
                    }
                    AlertContext param = activity.serviceConnection;
                    LicenseCallback showDialog = activity.licenseCallback;
                    synchronized (param) {
                        // Each run queues a new response handler carrying a fresh random value
                        // from AlertContext.random; runChecks then works through the queue.
                        LicenseResponseHandler queueResponseHandlerIn = new LicenseResponseHandler(param.validator, new NullDeviceLimiter(), showDialog, AlertContext.random.nextInt(), param.packageName, param.versionCode);
                        long now = System.currentTimeMillis();
                        // For these two stored response codes, the callback is allowed at once
                        // unless the stored result has expired and retryCount has reached
                        // maxRetries. For example, with validUntil in the past but retryCount 1
                        // and maxRetries 3, allow(2584) still runs. The check is queued either
                        // way.
                        if (param.validator.lastResponse == 2584 || param.validator.lastResponse == 21047) {
                            boolean isPiracy = false;
                            if (now > param.validator.validUntil) {
                                isPiracy = true;
                            }
                            if (param.validator.retryCount < param.validator.maxRetries) {
                                isPiracy = false;
                            }
                            if (!isPiracy) {
                                showDialog.allow(2584);
                            }
                        }
                        param.checkQueue.offer(queueResponseHandlerIn);
                        param.runChecks();
                    }
                }
                // Without a license connection, startup moves on here; with one, this action does
                // not advance it.
                if (activity.serviceConnection == null) {
                    activity.runNextStartupTask();
                    return;
                }
                return;
            case 21:
                // A nonzero clearDataToken diverts to IdRunnable action 20 with
                // DialogButtonCallback mode 0, through runOnUiThreadOrQueue, instead of advancing
                // startup.
                if (activity.clearDataToken != 0) {
                    DialogButtonCallback callback = new DialogButtonCallback(activity, 0);
                    activity.runOnUiThreadOrQueue(true, new IdRunnable(20, activity, callback));
                    return;
                }
                activity.runNextStartupTask();
                return;
            case 22:
                // The Play Games sign-in is tried at most once, guarded by driveSyncPrompted, and
                // only when Google sign-in is enabled; the flag is set even when playGames is
                // null.
                if (!activity.driveSyncPrompted && activity.isGoogleSignInEnabled()) {
                    if (activity.playServices.playGames != null) {
                        activity.playServices.playGames.signIn();
                    }
                    activity.driveSyncPrompted = true;
                }
                activity.finishSignIn(false);
                // Startup moves on here only when finishSignIn has left no sign-in pending.
                if (!activity.signInPending) {
                    activity.runNextStartupTask();
                    return;
                }
                return;
            default:
                // Queues billing query modes with first arguments 150, 100 and 200: mode 0 only
                // while the native side is not loaded, mode 1 only with no sku details cached, and
                // mode 2 always. Startup then moves on whether or not billing exists.
                if (activity.billing != null) {
                    BillingService billing = activity.billing;
                    if (!billing.nativeLoaded.get()) {
                        billing.scheduleRequest(150, false, new BillingQueryTask(billing, 0), null);
                    }
                    if (billing.skuDetails.isEmpty()) {
                        billing.scheduleRequest(100, false, new BillingQueryTask(billing, 1), null);
                    }
                    billing.scheduleRequest(200, false, new BillingQueryTask(billing, 2), null);
                }
                activity.runNextStartupTask();
                return;
        }
    }

    /**
     * Picks the branch of run(); it is fixed at construction.
     */
    public final int actionId;
    /**
     * Activity whose fields each action reads and writes.
     */
    public final GameActivityBase activity;
}
