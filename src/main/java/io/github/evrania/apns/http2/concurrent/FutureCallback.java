package io.github.evrania.apns.http2.concurrent;

import io.github.evrania.apns.http2.Notification;
import io.github.evrania.apns.http2.NotificationResponse;

/**
 * future callback
 *
 */
public interface FutureCallback {

    /**
     * invoked when the operation has completed
     *
     * @param request  apns notification request
     * @param response apns notification response
     */
    void completed(Notification request, NotificationResponse response);

    /**
     * invoked when the operation has encountered an error with the specified exception
     *
     * @param request apns notification request
     * @param ex      request exception
     */
    void failed(Notification request, Exception ex);

    /**
     * invoked when the operation has been cancelled
     *
     * @param request apns notification request
     */
    void cancelled(Notification request);
}
