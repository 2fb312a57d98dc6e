package com.belrebex.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.vending.licensing.ILicensingService;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

/**
 * The licence checker: queued checks are sent to the licensing service by runChecks, and each
 * answer is verified on the checker's own handler thread.
 */
public final class AlertContext {
    /**
     * A SecureRandom shared by every checker.
     */
    public static final Random random = new SecureRandom();

    public final Context context;
    public final GameActivityBase activity;
    public final AppRestarter restarter;
    public final LicenseValidator validator;
    public final String packageName;
    public final String versionCode;
    public final Queue<LicenseResponseHandler> checkQueue = new LinkedList<>();
    public final HashSet<LicenseResponseHandler> checksInProgress = new HashSet<>();
    public final Handler handler;
    /** The key licence answers are signed with; the project carries none, so a signed answer never verifies. */
    public PublicKey publicKey;

    public AlertContext(Context context, GameActivityBase activity, LicenseValidator validator) {
        this.context = context;
        this.activity = activity;
        this.restarter = activity;
        this.validator = validator;
        this.packageName = context.getPackageName();
        // Stays an empty string if the package lookup fails.
        String version = "";
        try {
            version = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.versionCode = version;
        // Listeners, timeouts and verification run on this dedicated thread, off the UI thread.
        HandlerThread thread = new HandlerThread("background thread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /** Sends every queued check to the licensing service; each one times out after 10 s. */
    public synchronized void runChecks() {
        ILicensingService service = ILicensingService.Stub.asInterface(null);
        LicenseResponseHandler check;
        // Each check moves into checksInProgress before it is sent, so finishCheck can remove it
        // when the answer or the timeout arrives.
        while ((check = checkQueue.poll()) != null) {
            checksInProgress.add(check);
            LicenseResultListener listener = new LicenseResultListener(this, check);
            // The timeout goes to the checker's own handler, so it runs on the same thread as
            // answer handling.
            handler.postDelayed(listener.timeout, 10000L);
            service.checkLicense(check.nonce, packageName, listener);
        }
    }

    /**
     * Static, but it locks the instance, the same monitor runChecks holds, so removal cannot
     * interleave with a send loop.
     */
    public static void finishCheck(AlertContext alertContext, LicenseResponseHandler check) {
        synchronized (alertContext) {
            alertContext.checksInProgress.remove(check);
        }
    }
}
