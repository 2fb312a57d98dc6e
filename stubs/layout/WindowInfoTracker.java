// Stand-in for androidx.window's WindowInfoTracker with its Java callback adapter: keeps the
// current LayoutInfo and delivers it to each listener on its executor, at once on subscription and
// again on every change. With no fold source the layout has no features until publish() sets one.
package layout;

import android.app.Activity;
import android.content.Context;

import function.ValueConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class WindowInfoTracker {
    private static WindowInfoTracker instance;

    private final Map<ValueConsumer, Executor> listeners = new HashMap<>();
    private LayoutInfo current = new LayoutInfo(new ArrayList());

    public static synchronized WindowInfoTracker getOrCreate(Context context) {
        if (instance == null)
            instance = new WindowInfoTracker();
        return instance;
    }

    public synchronized void addWindowLayoutInfoListener(Activity activity, Executor executor, ValueConsumer consumer) {
        listeners.put(consumer, executor);
        LayoutInfo info = current;
        executor.execute(() -> consumer.accept(info));
    }

    /** The window layout changed (a fold opened or closed): every listener receives the new info. */
    public synchronized void publish(LayoutInfo info) {
        current = info;
        for (Map.Entry<ValueConsumer, Executor> e : listeners.entrySet()) {
            ValueConsumer consumer = e.getKey();
            e.getValue().execute(() -> consumer.accept(info));
        }
    }
}
