// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: completed tasks and
// whenAll.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        SourceTask<T> task = new SourceTask<>();
        task.complete(result, null, false);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        SourceTask<T> task = new SourceTask<>();
        task.complete(null, e, false);
        return task;
    }

    public static <T> Task<T> forCanceled() {
        SourceTask<T> task = new SourceTask<>();
        task.complete(null, null, true);
        return task;
    }

    /** Completes when every task has: failed if any failed, else cancelled if any was cancelled. */
    public static Task<Void> whenAll(Task<?>... tasks) {
        SourceTask<Void> all = new SourceTask<>();
        if (tasks.length == 0) {
            all.complete(null, null, false);
            return all;
        }
        AtomicInteger left = new AtomicInteger(tasks.length);
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger canceled = new AtomicInteger();
        Exception[] last = new Exception[1];
        for (Task<?> task : tasks) {
            task.addOnCompleteListener(SourceTask.DIRECT, t -> {
                if (t.isCanceled()) {
                    canceled.incrementAndGet();
                } else if (!t.isSuccessful()) {
                    failed.incrementAndGet();
                    synchronized (last) {
                        last[0] = t.getException();
                    }
                }
                if (left.decrementAndGet() == 0) {
                    if (failed.get() > 0)
                        all.complete(null, new ExecutionException(failed.get() + " out of " + tasks.length + " underlying tasks failed", last[0]), false);
                    else
                        all.complete(null, null, canceled.get() > 0);
                }
            });
        }
        return all;
    }
}
