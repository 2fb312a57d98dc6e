/*
 * Callback adapter whose kind, owner and payload select the behaviour. As a dialog callback, kind
 * 0 answers the asset pack error dialog by retrying the download or exiting, and any other kind
 * finishes a purchase. As a Task continuation, kinds 1 and 2 serve BillingManager drive backups,
 * kind 3 follows a lock-file listing, and other kinds record a cloud root folder. Every branch
 * returns false or null except the lock-file branch, which returns the chained listing task.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import app.support.FolderResolver;
import app.drive.DriveNode;
import app.drive.DriveFolder;
import app.runnables.InsetsRunnable;

import java.util.ArrayList;
import java.util.Collections;

public final class TaskCallbackAdapter implements FragmentCallbacks, Continuation {
    public TaskCallbackAdapter(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public boolean onDialogResult(DialogFactory dialogFactory, int requestCode, int result, Object[] extras) {
        switch (this.kind) {
            case 0:
                AssetPackLoader assetPackLoader = (AssetPackLoader)owner;
                String packName = (String)this.payload;
                synchronized (assetPackLoader.lock) {
                    // Result 1 retries; any other result ends the process with exit status 3.
                    if (result == 1) {
                        // A pack that is no longer pending needs no retry.
                        if (assetPackLoader.pendingPacks.contains(packName)) {
                            assetPackLoader.consentShown = false;
                            // The pressed error dialog is gone, so a new failure may show one again.
                            assetPackLoader.errorDialog = null;
                            AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(assetPackLoader.activity);
                            // Cancel followed by fetch restarts the download; waitForProgress
                            // reopens the progress dialog that showErrorDialog closed.
                            assetPackManager.cancel(Collections.singletonList(packName));
                            assetPackManager.fetch(Collections.singletonList(packName));
                            assetPackLoader.waitForProgress();
                            // Removing before posting leaves one pending timeout, restarted at
                            // 20000 ms.
                            assetPackLoader.handler.removeCallbacks(assetPackLoader.timeoutRunnable);
                            assetPackLoader.handler.postDelayed(assetPackLoader.timeoutRunnable, 20000L);
                        }
                    } else {
                        System.exit(3);
                    }
                }
                return false;
            default:
                InsetsRunnable insetsRunnable = (InsetsRunnable)owner;
                String selection = (String)this.payload;
                ((BillingService)insetsRunnable.getArg3()).finishPurchase(selection);
                return false;
        }
    }

    @Override
    public Object then(Task task) {
        Object result;
        switch (this.kind) {
            case 1:
                BillingManager billingManager = (BillingManager)this.owner;
                ArrayList tasks = (ArrayList)this.payload;
                // While drive tasks remain, wait for all of them and continue with FolderResolver
                // mode 4; with none left, a BillingManager that is not released flushes pending
                // work and resumes a pending backup unless it is busy.
                if (!tasks.isEmpty()) {
                    billingManager.driveSession.awaitAll(tasks).continueWith(new FolderResolver(billingManager, 4));
                } else if (!billingManager.released) {
                    billingManager.flushPending(true);
                    if (!billingManager.busy) {
                        billingManager.activity.resumePendingBackup();
                    }
                }
                result = null;
                break;
            case 2:
                BillingManager backupSync = (BillingManager)this.owner;
                DriveFolder driveFolder = (DriveFolder)this.payload;
                // Only a folder result replaces backupFolder; anything else leaves it as it was.
                if (driveFolder.isFolder())
                    backupSync.backupFolder = driveFolder;
                result = null;
                break;
            case 3:
                CloudDriveManager cloudDriveManager = (CloudDriveManager)this.owner;
                Object monitor = this.payload;
                // Only a successful task with a root entry lists the lock-file entries and chains
                // WaitContinuation mode 1 on the monitor; otherwise the continuation yields null.
                if (task.isSuccessful()) {
                    DriveNode driveEntry = cloudDriveManager.rootEntry;
                    if (driveEntry != null) {
                        return driveEntry.listEntries("feral.lock", "feral.lock", false, true).continueWithTask(new WaitContinuation(monitor, 1));
                    }
                }
                result = null;
                break;
            default:
                CloudDriveManager manager = (CloudDriveManager)this.owner;
                DriveFolder rootFolder = (DriveFolder)this.payload;
                // A folder becomes the manager's root: it is marked as root, with path and
                // remotePath both set to its file id.
                if (rootFolder.isFolder()) {
                    manager.rootEntry = rootFolder;
                    rootFolder.isRoot = true;
                    rootFolder.remotePath = rootFolder.path = rootFolder.fileId;
                }
                result = null;
                break;
        }
        return result;
    }

    public final int kind;
    public final Object owner;
    public final Object payload;
}
