package app.callbacks;

import progress.ProgressListener;

/** The progress listener the Drive sync attaches to its AllTasksTask; nothing calls it. */
public final class TaskCallback implements ProgressListener {
    public final int kind;

    public TaskCallback(int kind) {
        this.kind = kind;
    }
}
