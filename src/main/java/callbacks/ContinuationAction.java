package callbacks;

/** Forwards a billing result to its target. */
public final class ContinuationAction {
    /**
     * Null until assigned.
     */
    public Target target;

    public interface Target {
        void onResult(int errorCode, Object result);
    }
}
