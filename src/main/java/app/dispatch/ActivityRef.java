/*
 * Wraps a GameActivityBase; ActivityActionTask stores one as the handler for request code 3.
 */
package app.dispatch;

import com.belrebex.framework.GameActivityBase;

public final class ActivityRef {
    public final GameActivityBase activity;

    public ActivityRef(GameActivityBase activity) {
        this.activity = activity;
    }
}
