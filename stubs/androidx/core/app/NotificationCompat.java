// Stand-in for androidx.core.app.NotificationCompat: its Builder, with the fields the code sets, and
// BigTextStyle. build() hands the collected fields to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationCompat {
    private NotificationCompat() {}

    public static class Builder {
        private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

        public final Notification notification = new Notification();
        public IconCompat largeIcon;
        public CharSequence contentTitle;
        public CharSequence contentText;
        public int priority;
        public PendingIntent contentIntent;

        private final Context context;
        private final String channelId;
        private BigTextStyle style;
        private boolean autoCancel;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public static CharSequence limitLength(CharSequence text) {
            if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
                return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            }
            return text;
        }

        public Builder setStyle(BigTextStyle style) {
            this.style = style;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public Notification build() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
            builder.setSmallIcon(notification.icon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setPriority(priority)
                    .setAutoCancel(autoCancel)
                    .setContentIntent(contentIntent);
            // Only a Bitmap large icon is passed on here. AndroidX also converts other icon kinds.
            if (largeIcon != null && largeIcon.mObj1 instanceof Bitmap) {
                builder.setLargeIcon((Bitmap) largeIcon.mObj1);
            }
            if (style != null) {
                builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
            }
            return builder.build();
        }
    }

    public static class BigTextStyle {
        public CharSequence bigText;
    }
}
