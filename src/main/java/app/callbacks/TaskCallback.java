package app.callbacks;

import progress.ProgressListener;

/** The progress listener the Drive sync attaches to its AllTasksTask; nothing calls it. */
public final class TaskCallback implements ProgressListener {
    /** Only kind 3 exists. */
    public TaskCallback(int kind) {
    }
}
