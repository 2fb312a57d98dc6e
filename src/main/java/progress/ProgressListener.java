package progress;

/** Marks a listener attached to an AllTasksTask; nothing calls it. */
public interface ProgressListener {
}
