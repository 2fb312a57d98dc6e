package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Enters the next refresh stage once the root folder (stage 0) or the folder nodes (stage 1) are
 * resolved (the stage is not needed to tell them apart); otherwise the sync ends as failed.
 */
public final class RefreshListener implements OnCompleteListener {
    public final CloudDriveManager manager;
    public final boolean push;
    public final int cancelCount;

    public RefreshListener(CloudDriveManager manager, boolean push, int stage) {
        this.manager = manager;
        this.push = push;
        // Records the cancel count at creation. A later change means the sync was cancelled while
        // this stage ran.
        this.cancelCount = manager.cancelCount;
    }

    @Override
    public final void onComplete(Task task) {
        // A sync cancelled since this stage began ends here.
        if (task.isSuccessful() && manager.rootEntry != null && manager.cancelCount == cancelCount) {
            manager.refresh(push);
            return;
        }
        // Both flags are set before native code hears the result, so the sync is already not busy
        // when native code is told.
        manager.failed.set(true);
        manager.busy.set(false);
        manager.nativeSyncCompleteCallback(false);
    }
}
