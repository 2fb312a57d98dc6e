// Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource: a task
// that its owner completes by hand, once.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final SourceTask<TResult> task = new SourceTask<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.complete(result, null, false))
            throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception e) {
        if (!task.complete(null, e, false))
            throw new IllegalStateException("Task is already complete");
    }
}
