// Stand-in for androidx.window's WindowInfoTracker with its Java callback adapter: keeps the
// current WindowLayoutInfo and delivers it to each listener on its executor, at once on subscription
// and again on every change. With no fold source the layout has no features until publish() sets one.
package androidx.window.layout;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class WindowInfoTracker {
    private static WindowInfoTracker instance;

    private final Map<Consumer, Executor> listeners = new HashMap<>();
    private WindowLayoutInfo current = new WindowLayoutInfo(new ArrayList());

    public static synchronized WindowInfoTracker getOrCreate(Context context) {
        if (instance == null)
            instance = new WindowInfoTracker();
        return instance;
    }

    /**
     * The activity is ignored: all listeners share one layout, where the library tracks each
     * activity's window.
     */
    public synchronized void addWindowLayoutInfoListener(Activity activity, Executor executor, Consumer consumer) {
        listeners.put(consumer, executor);
        WindowLayoutInfo info = current;
        executor.execute(() -> consumer.accept(info));
    }

    /** The window layout changed (a fold opened or closed): every listener receives the new info. */
    public synchronized void publish(WindowLayoutInfo info) {
        current = info;
        for (Map.Entry<Consumer, Executor> e : listeners.entrySet()) {
            Consumer consumer = e.getKey();
            e.getValue().execute(() -> consumer.accept(info));
        }
    }
}
