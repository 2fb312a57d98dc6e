package com.belrebex.framework;

import app.drive.FileEntry;
import app.drive.ResultStatus;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * After a remote file found by name was deleted: binds the entry to its sync item and flags the
 * sync failed when the delete did not succeed.
 */
public final class UploadCompleteListener implements OnCompleteListener {
    public final CloudDriveManager manager;
    public final SyncItem item;
    public final FileEntry entry;
    public final AtomicBoolean done;

    public UploadCompleteListener(CloudDriveManager manager, SyncItem item, FileEntry entry, AtomicBoolean done) {
        this.manager = manager;
        this.item = item;
        this.entry = entry;
        this.done = done;
    }

    @Override
    public final void onComplete(Task task) {
        // The entry is bound whatever the outcome, so the item refers to it even after a failed
        // delete.
        item.entry = entry;
        // Success is judged by the entry's status, not the task's. Only a failure marks the sync
        // failed and sets done.
        if (entry.getStatus() != ResultStatus.Success) {
            manager.failed.set(true);
            done.set(true);
        }
    }
}
