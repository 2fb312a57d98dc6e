// Stand-in for androidx.core.app.NotificationManagerCompat, with its NotifyTask.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    public final NotificationManager manager;

    public NotificationManagerCompat(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The side channel serves only API 19 and older; here the notification is posted directly. */
    public void enqueue(NotifyTask task) {
        manager.notify(null, task.id, task.notification);
    }

    public static class NotifyTask {
        public final int id;
        public final Notification notification;

        /**
         * packageName is ignored here. The library's task keeps it.
         */
        public NotifyTask(String packageName, int id, Notification notification) {
            this.id = id;
            this.notification = notification;
        }
    }
}
