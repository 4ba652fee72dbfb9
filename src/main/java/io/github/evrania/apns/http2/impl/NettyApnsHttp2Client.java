/*
 * Sends notifications by borrowing a pooled connection for each send and handing it back as soon
 * as the request has been issued. init must run first to build the pool from the config, and
 * destroy closes the pool. The synchronous send blocks on the future returned by the asynchronous
 * one. The callback variant passes the result to the caller's callback and returns nothing.
 */
package io.github.evrania.apns.http2.impl;

import io.github.evrania.apns.http2.ApnsConfig;
import io.github.evrania.apns.http2.ApnsHttp2Client;
import io.github.evrania.apns.http2.ApnsHttp2Connection;
import io.github.evrania.apns.http2.ApnsHttp2ConnectionPool;
import io.github.evrania.apns.http2.Notification;
import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.concurrent.FutureCallback;
import io.github.evrania.apns.http2.exceptions.AuthenticationException;
import io.github.evrania.apns.http2.exceptions.ConnectionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class NettyApnsHttp2Client implements ApnsHttp2Client {

    private ApnsConfig apnsConfig;
    private ApnsHttp2ConnectionPool apnsHttp2ConnectionPool;

    /**
     * Replacing the config and pool on a second call does not close the earlier pool.
     */
    @Override
    public void init(ApnsConfig config) throws AuthenticationException, ConnectionException {
        if (config == null) {
            throw new IllegalArgumentException("ApnsConfig is null!");
        }

        this.apnsConfig = config;
        this.apnsHttp2ConnectionPool = new NettyApnsHttp2ConnectionPool(apnsConfig);
        this.apnsHttp2ConnectionPool.init();
    }

    @Override
    public void destroy() {
        // Nulling the field makes a second destroy do nothing.
        if (apnsHttp2ConnectionPool != null) {
            apnsHttp2ConnectionPool.destroy();
            apnsHttp2ConnectionPool = null;
        }
    }

    @Override
    public NotificationResponse sendNotificationSync(final Notification notification) throws InterruptedException, ExecutionException, ConnectionException, AuthenticationException {
        // get blocks until the connection's registered future completes, so an unanswered request
        // blocks this thread.
        Future<NotificationResponse> responseFuture = this.sendNotificationAsync(notification);
        return responseFuture.get();
    }

    @Override
    public Future<NotificationResponse> sendNotificationAsync(final Notification notification) throws ConnectionException, AuthenticationException {
        ApnsHttp2Connection connection = null;
        try {
            connection = apnsHttp2ConnectionPool.acquireConnection();
            return connection.sendNotification(notification);
        } catch (AuthenticationException e) {
            // Authentication failures pass through unchanged; any other failure, whether borrowing
            // or writing, is wrapped as a ConnectionException, including one the connection itself
            // threw.
            throw e;
        } catch (Exception e) {
            throw new ConnectionException("Acquire connection error!", e);
        } finally {
            if (connection != null) {
                apnsHttp2ConnectionPool.returnConnection(connection);
            }
        }
    }

    @Override
    public void sendNotificationAsync(final Notification notification, final FutureCallback callback) throws ConnectionException, AuthenticationException {
        ApnsHttp2Connection connection = null;
        try {
            connection = apnsHttp2ConnectionPool.acquireConnection();
            connection.sendNotification(notification, callback);
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectionException("Acquire connection error!", e);
        } finally {
            if (connection != null) {
                apnsHttp2ConnectionPool.returnConnection(connection);
            }
        }
    }
}
