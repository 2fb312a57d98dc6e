// Stand-in for androidx.core.app.NotificationManagerCompat, under the name the code writes.
package notifications;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerHelper {
    public final NotificationManager manager;

    public NotificationManagerHelper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The side channel serves only API 19 and older; here the notification is posted directly. */
    public void enqueue(NotifyTask task) {
        manager.notify(null, task.id, task.notification);
    }
}
