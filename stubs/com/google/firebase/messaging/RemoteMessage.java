// Stand-in for a Firebase push message (com.google.firebase.messaging.RemoteMessage).
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;
    private final long sentTime = System.currentTimeMillis();

    public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
        this.from = from;
        this.messageId = messageId;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return null;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static final class Notification {
        private final String title;
        private final String body;
        private final String clickAction;

        public Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getColor() {
            return null;
        }

        public Long getEventTime() {
            return null;
        }

        public String getIcon() {
            return null;
        }
    }
}
