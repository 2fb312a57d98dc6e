/*
 * Continuation that ignores the previous task's outcome. If the manager has a root entry, it
 * fetches the named folder with the stored refresh flag; otherwise it submits an ErrorCallable
 * with code 7, so the chain receives a task either way.
 */
package com.belrebex.framework;

import app.drive.ErrorCallable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class PendingActionContinuation implements Continuation {
    public final CloudDriveManager owner;
    public final String name;
    public final boolean forceRefresh;

    public PendingActionContinuation(CloudDriveManager owner, String name, boolean forceRefresh) {
        this.owner = owner;
        this.name = name;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final Object then(Task task) {
        if (owner.rootEntry != null) {
            return owner.fetchFolder(name, forceRefresh);
        }
        return owner.driveSession.submitCall(new ErrorCallable(7));
    }
}
