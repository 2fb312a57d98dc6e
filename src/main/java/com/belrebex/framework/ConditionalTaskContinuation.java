/*
 * Continuation that, once the previous task ends, checks the sync item's folder and the manager's
 * root entry before starting one of two transfers on the owning CloudDriveManager. The kind fixed
 * at construction picks the action: 0 calls uploadArchive, and any other value calls syncFile.
 * When a check fails, it sets the manager's shared failed flag and returns null instead of a task,
 * so later steps must read that flag.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConditionalTaskContinuation implements Continuation<Object, Task> {
    /**
     * Only 0 is tested, so every other value takes the syncFile branch.
     */
    public final int kind;
    public final CloudDriveManager owner;
    public final SyncItem request;

    public ConditionalTaskContinuation(CloudDriveManager owner, SyncItem request, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Task then(Task task) {
        Task result;
        switch (kind) {
            case 0:
            {
                // The incoming task's result is never read; only the item and the manager's state
                // decide what runs next.
                CloudDriveManager manager = owner;
                AtomicBoolean failed = manager.failed;
                SyncItem item = request;
                FolderEntry parent = item.folder;
                // A null folder counts as present; only a folder whose node is null fails, so an
                // item without a folder still proceeds.
                boolean parentMissing = false;
                if (parent != null) {
                    parentMissing = parent.node == null;
                }
                if (parentMissing) {
                    failed.set(true);
                    result = null;
                } else if (manager.rootEntry == null) {
                    failed.set(true);
                    result = null;
                }  else {
                    result = manager.uploadArchive(item);
                }
                break;
            }
            default:
            {
                CloudDriveManager manager = owner;
                AtomicBoolean failed = manager.failed;
                SyncItem item = request;
                FolderEntry parent = item.folder;
                boolean parentMissing = false;
                if (parent != null) {
                    parentMissing = parent.node == null;
                }
                if (parentMissing) {
                    failed.set(true);
                    result = null;
                } else if (manager.rootEntry == null) {
                    failed.set(true);
                    result = null;
                } else {
                    result = manager.syncFile(item);
                }
                break;
            }
        }
        return result;
    }
}
