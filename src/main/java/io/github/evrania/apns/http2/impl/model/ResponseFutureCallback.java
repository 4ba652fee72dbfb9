/*
 * Pairs a notification with a user callback so each outcome is reported along with the
 * notification it belongs to. Each method forwards to the matching callback method and does
 * nothing when no callback was given.
 */
package io.github.evrania.apns.http2.impl.model;

import io.github.evrania.apns.http2.Notification;
import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.concurrent.FutureCallback;

public class ResponseFutureCallback {

    private final Notification notification;
    private final FutureCallback futureCallback;

    public ResponseFutureCallback(Notification notification, FutureCallback futureCallback) {
        this.notification = notification;
        this.futureCallback = futureCallback;
    }

    /**
     * Invoked by the response handler with the response built from the server reply.
     */
    public void completed(NotificationResponse notificationResponse) {
        if (futureCallback != null) {
            futureCallback.completed(notification, notificationResponse);
        }
    }

    public void failed(Exception e) {
        if (futureCallback != null) {
            futureCallback.failed(notification, e);
        }
    }

    public void cancelled() {
        if (futureCallback != null) {
            futureCallback.cancelled(notification);
        }
    }

}
