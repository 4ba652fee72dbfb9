/*
 * Declares the client contract: init with an ApnsConfig, destroy to release it, and three ways to
 * send a notification. One blocks until the response arrives, one returns a Future, and one
 * reports through a FutureCallback; all may fail with connection or authentication errors.
 */
package io.github.evrania.apns.http2;

import io.github.evrania.apns.http2.concurrent.FutureCallback;
import io.github.evrania.apns.http2.exceptions.AuthenticationException;
import io.github.evrania.apns.http2.exceptions.ConnectionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * apns http2 client
 */
public interface ApnsHttp2Client {

    void init(ApnsConfig apnsConfig) throws AuthenticationException, ConnectionException;

    void destroy();

    /**
     * Also throws InterruptedException and ExecutionException, the errors of waiting on a Future.
     */
    NotificationResponse sendNotificationSync(Notification notification) throws InterruptedException, ExecutionException, ConnectionException, AuthenticationException;

    Future<NotificationResponse> sendNotificationAsync(Notification notification) throws ConnectionException, AuthenticationException;

    void sendNotificationAsync(Notification notification, FutureCallback futureCallback) throws ConnectionException, AuthenticationException;
}
