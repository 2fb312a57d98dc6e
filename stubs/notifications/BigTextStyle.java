// Stand-in for androidx.core.app.NotificationCompat.BigTextStyle, under the name the code writes.
package notifications;

public class BigTextStyle {
    public CharSequence bigText;
}
