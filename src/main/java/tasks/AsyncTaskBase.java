package tasks;

/** Base of the blocking billing requests; it adds no members. */
public abstract class AsyncTaskBase {
}
