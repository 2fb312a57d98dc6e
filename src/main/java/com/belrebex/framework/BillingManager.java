/*
 * Runs a Drive backup step after a dialog choice, using a folder named after the package, and
 * resumes the activity's pending backup once it ends or cannot start. A dialog answer runs on the
 * Drive store's executor as a UiActionTask, which calls onBillingSetup. That call may flush
 * pending work, and on the first call that finds Drive available it starts queryPurchases.
 * queryPurchases chains Drive tasks whose listeners call it again, so each round moves one stage
 * further: folder lookup, then waiting on futures, then a final gathered task.
 */
package com.belrebex.framework;

import actions.DeferredAction;
import app.concurrent.ScheduledExecutor;
import app.drive.DriveFolder;
import app.drive.DriveNode;
import app.drive.DriveStore;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class BillingManager implements FragmentCallbacks {
    /**
     * UiActionTask takes this static lock around onBillingSetup, so dialog answers from separate
     * tasks run one at a time.
     */
    public static final Object LOCK = new Object();
    public final GameActivityBase context;
    public final GameActivityBase activity;
    public final DriveStore driveSession;
    public boolean busy;
    /**
     * Volatile because it is read from executor threads; once it is set, dialog answers and
     * flushPending do nothing.
     */
    public volatile boolean released;
    /**
     * Set by the first onBillingSetup that finds Drive available, so only that call starts
     * queryPurchases; later calls resume the pending backup right away.
     */
    public boolean checkedOnce;
    /**
     * Null until a folder is found, and while it is null queryPurchases only looks the folder up.
     */
    public DriveFolder backupFolder;
    public final String packageName;
    public final HashMap skuDetails;
    public final ArrayList pendingTasks;
    public final ArrayList pendingPurchases;
    public final ArrayList pendingQueries;

    public BillingManager(GameActivityBase context, GameActivityBase activity) {
        this.context = context;
        this.activity = activity;
        this.pendingTasks = new ArrayList(2);
        this.pendingPurchases = new ArrayList(2);
        this.pendingQueries = new ArrayList(2);
        this.skuDetails = new HashMap(2);
        this.packageName = context.getPackageName();
        this.backupFolder = null;
        this.driveSession = new DriveStore(context, false);
        this.busy = false;
        // Creates the local feral_backup directory under the app's files dir; mkdirs leaves an
        // existing directory as it is.
        File backupDir = new File(context.getFilesDir(), "feral_backup");
        backupDir.mkdirs();
    }

    @Override
    public final boolean onDialogResult(DialogFactory dialog, int requestCode, int buttonId, Object[] args) {
        // The button id becomes the param of a kind 0 UiActionTask, so button 1 later leads to
        // onBillingSetup(1) and any other button to onBillingSetup(2).
        int extra = 0;
        UiActionTask task = new UiActionTask(buttonId, extra, this);
        new ScheduledExecutor(this.driveSession.executor).execute(task);
        // Returns false at once; the choice is handled later on the Drive executor.
        return false;
    }

    /**
     * A false result means Drive was unavailable and nothing was started. A true result means a
     * Drive task was chained, and its listener carries the flow on.
     */
    public final boolean queryPurchases() {
        DriveStore driveSession = this.driveSession;
        if (!driveSession.ensureDrive()) {
            return false;
        }
        ArrayList futures;
        // First stage: look up a folder named after the package with no parent given, then report
        // through BackupQueryListener kind 0.
        if (this.backupFolder == null) {
            DriveNode folder = new DriveFolder(driveSession, null, this.packageName);
            Task lookup = folder.findFolder().continueWith(new TaskCallbackAdapter(2, this, folder));
            BackupQueryListener complete = new BackupQueryListener(this, 0);
            lookup.addOnCompleteListener(complete);
            return true;
        }

        futures = new ArrayList();
        Iterator it = this.skuDetails.values().iterator();
        if (it.hasNext()) {
            it.next().getClass();
            throw new ClassCastException();
        }

        if (!futures.isEmpty()) {
            Task futuresTask = driveSession.awaitAll(futures);
            BackupQueryListener complete = new BackupQueryListener(this, 1);
            futuresTask.addOnCompleteListener(complete);
            return true;
        }

        futures = new ArrayList();
        ArrayList secondList = new ArrayList();

        Iterator pending = this.pendingPurchases.iterator();
        if (pending.hasNext()) {
            pending.next().getClass();
            throw new ClassCastException();
        }

        pending = this.skuDetails.values().iterator();
        if (pending.hasNext()) {
            pending.next().getClass();
            throw new ClassCastException();
        }

        // Final stage: wait on the gathered futures, then hand the second list to
        // TaskCallbackAdapter kind 1.
        Task finalTask = driveSession.awaitAll(futures);
        TaskCallbackAdapter callback = new TaskCallbackAdapter(1, this, secondList);
        finalTask.continueWith(callback);
        return true;
    }

    /**
     * A reply of 1 flushes pending work first, passing checkedOnce as forceReply. For example, the
     * first call with reply 1 passes false.
     */
    public final void onBillingSetup(int reply) {
        this.busy = false;
        if (reply == 1) {
            this.flushPending(this.checkedOnce);
        }

        // Resumes the activity at once if the check already ran or Drive is unavailable. Otherwise
        // the check is marked done before the query starts, so every later call takes the resume
        // path.
        if (this.checkedOnce || !this.driveSession.ensureDrive()) {
            this.activity.resumePendingBackup();
        } else {
            this.checkedOnce = true;
            if (!this.queryPurchases()) {
                this.activity.resumePendingBackup();
            }
        }
    }

    public final void flushPending(boolean forceReply) {
        // Ignored once the manager is released.
        if (!this.released) {
            this.busy = false;
            ArrayList pending = this.pendingPurchases;
            if (pending.size() > 0) {
                if (!forceReply) {
                    pending.get(0).getClass();
                    throw new ClassCastException();
                }
                if (pending.get(0) == null) {
                    this.context.getFilesDir();
                    throw null;
                }
                throw new ClassCastException();
            }
            if (this.busy) {
                if (forceReply) {
                    // With forceReply, the retry goes through DeferredAction kind 13 on the UI
                    // thread or its queue; without it, onBillingSetup(2) runs directly on the
                    // current thread.
                    this.context.runOnUiThreadOrQueue(true, new DeferredAction(this, 13));
                    return;
                }
                this.onBillingSetup(2);
            }
        }
    }
}
