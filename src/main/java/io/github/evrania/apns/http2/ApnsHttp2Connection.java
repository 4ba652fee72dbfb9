/*
 * Declares one HTTP/2 connection: init with host, port, auth and proxy settings, then send
 * notifications either as a Future or through a callback. isActive reports its state, reActive may
 * raise ConnectionException, and destroy ends it.
 */
package io.github.evrania.apns.http2;

import io.github.evrania.apns.http2.concurrent.FutureCallback;
import io.github.evrania.apns.http2.config.AuthConfig;
import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.exceptions.AuthenticationException;
import io.github.evrania.apns.http2.exceptions.ConnectionException;

import java.util.concurrent.Future;

public interface ApnsHttp2Connection {

    void init(String host, int port, AuthConfig authConfig, ProxyConfig proxyConfig) throws AuthenticationException, ConnectionException;

    void destroy();

    boolean isActive();

    void reActive() throws ConnectionException;

    Future<NotificationResponse> sendNotification(Notification notification) throws ConnectionException;

    void sendNotification(Notification notification, FutureCallback futureCallback) throws ConnectionException;
}
