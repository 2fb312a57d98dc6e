/*
 * Posts app notifications and turns taps on them into launches. showNotification builds a
 * PendingIntent from buildIntent and posts it on the "push" channel; this activity, when started
 * with extras, rebuilds an intent from the URL and action id they carry, starts it and finishes at
 * once. A URL gives a view intent; otherwise the app's launch intent gets a notification id and,
 * only when showNotification registered it in this process, the action id. The counter and the
 * action set are guarded by actionLock.
 */
package com.belrebex.framework;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.belrebex.nativeframework.FeralNotificationActivityInterface;

import java.util.HashSet;

public class FeralNotificationActivity extends FeralNotificationActivityInterface {
    /**
     * Action ids of posted notifications; only these are forwarded in launch intents. Read and
     * written only under actionLock.
     */
    public static final HashSet actionIds = new HashSet<>();
    /**
     * Generated ids are 10000 plus this counter: the first is 10000, the next 10001.
     */
    public static int notificationCounter = 0;
    public static final Object actionLock = new Object();

    public FeralNotificationActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras;
        if ((extras = getIntent().getExtras()) != null) {
            // Create the intent for the new activity
            Intent intent;
            // The counter is taken under the same lock as showNotification's, so ids stay unique.
            synchronized (FeralNotificationActivity.actionLock) {
                intent = FeralNotificationActivity.buildIntent(this, extras.getString("feral_url"), extras.getString("feral_action_id"), FeralNotificationActivity.notificationCounter++ + 10000);
            }

            // Start the new activity
            if (intent != null) {
                startActivity(intent);
            }
        }

        // Called with or without extras or an intent, so this activity never stays open.
        finish();
    }

    /**
     * Returns null when there is no URL and the package has no launch intent.
     */
    public static Intent buildIntent(Context appContext, String url, String actionId, int notificationId) {
        Intent intent = null;

        if (url != null && !url.isEmpty()) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW)
                  .setData(Uri.parse(url))
                  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            String id = appContext.getPackageName();
            PackageManager pm = appContext.getPackageManager();
            if ((intent = pm.getLaunchIntentForPackage(id)) != null) {
                intent.putExtra("feral_id", notificationId);

                if (actionId != null && !actionId.isEmpty()) {
                    boolean ret;

                    synchronized (FeralNotificationActivity.actionLock) {
                        ret = FeralNotificationActivity.actionIds.contains(actionId);
                    }

                    if (ret) {
                        intent.putExtra("feral_action_id", actionId);
                    }
                }
            }
        }

        if (intent != null) {
            // setFlags replaces earlier flags rather than adding to them, so every returned intent
            // carries exactly this flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }

        return intent;
    }

    /**
     * Returns without posting when POST_NOTIFICATIONS is not granted. An id of zero or below is
     * replaced by the next generated one. The whole build and post runs under actionLock so the
     * counter, the action set and buildIntent's check agree.
     */
    public static void showNotification(Context appContext, String title, String body, String url, String actionId, int notificationId) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        synchronized (FeralNotificationActivity.actionLock) {
            if (notificationId <= 0) {
                notificationId = FeralNotificationActivity.notificationCounter++ + 10000;
            }
            // The action ids of the app's own notifications are the ones it accepts back.
            if (actionId != null && !actionId.isEmpty()) {
                FeralNotificationActivity.actionIds.add(actionId);
            }

            // buildIntent takes actionLock again inside; Java monitors are reentrant, so this does
            // not block.
            Intent intent = FeralNotificationActivity.buildIntent(appContext, url, actionId, notificationId);

            // Create the intent for the notification
            PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(appContext, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "push");

            builder.notification.icon = 2131558400;
            // Icons come from raw resource ids; a large icon that fails to decode is left out.
            Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(), 2131558403);
            IconCompat largeIcon;
            if (bitmap == null) {
                largeIcon = null;
            } else {
                largeIcon = new IconCompat(1);
                largeIcon.mObj1 = bitmap;
            }
            builder.largeIcon = largeIcon;
            builder.contentTitle = NotificationCompat.Builder.limitLength(title);
            builder.contentText = NotificationCompat.Builder.limitLength(body);
            builder.priority = 0;

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText = NotificationCompat.Builder.limitLength(body);

            builder.setStyle(style);
            builder.setAutoCancel(true);
            builder.contentIntent = pendingIntent;

            // Display the notification
            NotificationManagerCompat notificationManager = new NotificationManagerCompat(appContext);
            Notification notification = builder.build();
            NotificationManager manager = notificationManager.manager;
            // Channels exist only from API 26; creating one with an existing id does not add a
            // second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("push", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Bundle extras = notification.extras;

            // Notifications flagged for the support side channel are queued to it and removed from
            // the system manager; all others are posted directly.
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                notificationManager.enqueue(new NotificationManagerCompat.NotifyTask(appContext.getPackageName(), notificationId, notification));
                manager.cancel(null, notificationId);
            } else {
                manager.notify(null, notificationId, notification);
            }
        }
    }
}
