/*
 * Wakes a thread waiting on a shared lock object once a drive step ends: mode 0 only notifies the
 * lock, and any other mode first submits a call on the first listed file and chains a mode 0 step
 * after it.
 */
package com.belrebex.framework;

import app.drive.DriveFile;
import app.drive.FileEntry;
import app.tasks.DriveExecutor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.List;

public final class WaitContinuation implements Continuation {
    public final Object lock;
    public final int mode;

    public WaitContinuation(Object lock, int i) {
        this.mode = i;
        this.lock = lock;
    }

    @Override
    public final Object then(Task task) {
        switch (this.mode) {
            case 0: {
                Object alock = this.lock;
                synchronized (alock) {
                    // notify wakes one thread waiting on the lock and may be called only while
                    // holding its monitor, so it sits in a synchronized block.
                    alock.notify();
                    return null;
                }
            }
            default: {
                Object alock = this.lock;
                List<FileEntry> result = task.isSuccessful() ? (List<FileEntry>) task.getResult() : null;

                // A failed task, a null result or an empty list notifies at once, so the waiter is
                // woken in every case.
                if (task.isSuccessful() && result != null && !result.isEmpty()) {
                    DriveFile resultFile = ((DriveFile) result.get(0));
                    BaseTask downloadTask = resultFile.drive.submitCall(
                            new DriveExecutor(resultFile, 1));
                    Task updateTask = downloadTask.continueWithTask(
                            new WaitContinuation(alock, 0));
                    return updateTask;
                }

                synchronized (alock) {
                    alock.notify();
                    return null;
                }
            }
        }
    }
}
