/*
 * Receives Firebase Cloud Messaging messages and, when the app holds POST_NOTIFICATIONS and the
 * message has a notification part, shows it. It calls FeralNotificationActivity.showNotification
 * with the title, the body and the feral_url and feral_action_id data entries. Messages without a
 * notification part produce nothing. onNewToken ignores new registration tokens.
 */
package com.belrebex.framework.firebase;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.belrebex.framework.FeralNotificationActivity;
import com.belrebex.nativeframework.firebase.FeralCloudMessagingServiceInterface;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FeralCloudMessagingService extends FeralCloudMessagingServiceInterface
{
    public FeralCloudMessagingService()
    {
        super(0);
    }

    @Override
    public final void onMessageReceived(final RemoteMessage message)
    {
        // Without the permission the message is dropped silently.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        {
            final RemoteMessage.Notification data = message.getNotification();

            // getNotification returns null for data-only messages, so those are skipped even when
            // the permission is granted.
            if (data != null)
            {
                final String messageBody = data.getBody();
                final String messageTitle = data.getTitle();
                final String messageOpenUrl = data.getClickAction();
                final Map<String, String> params = message.getData();
                // Either data key may be absent, in which case get returns null and null is passed
                // on to showNotification.
                final String messageUrl = params.get("feral_url");
                final String actionId = params.get("feral_action_id");
                final String messageFrom = message.getFrom();
                final long messageSentTime = message.getSentTime();
                final String messageId = message.getMessageId();
                final String messageType = message.getMessageType();
                final String messageColour = data.getColor();
                final Long messageEventTime = data.getEventTime();
                final String messageIcon = data.getIcon();

                for (final String key : params.keySet())
                {
                    final String value = params.get(key);
                }

                // Only the title, body, URL and action id reach the notification; the other fields
                // read above are not passed on.
                FeralNotificationActivity.showNotification(this, messageTitle, messageBody, messageUrl, actionId, 0);
            }
        }
    }

    @Override
    public final void onNewToken(final String token)
    {
    }
}
