// Stand-in for androidx.core.app.NotificationManagerCompat.NotifyTask, under the name the code writes.
package notifications;

import android.app.Notification;

public class NotifyTask {
    public final int id;
    public final Notification notification;

    public NotifyTask(String packageName, int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }
}
