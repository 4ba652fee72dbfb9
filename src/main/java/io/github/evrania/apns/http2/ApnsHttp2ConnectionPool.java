/*
 * Declares a pool that lends connections through acquireConnection, takes them back through
 * returnConnection and reports idle and active counts.
 */
package io.github.evrania.apns.http2;

public interface ApnsHttp2ConnectionPool {

    void init();

    void destroy();

    ApnsHttp2Connection acquireConnection() throws Exception;

    void returnConnection(ApnsHttp2Connection connection);

    int getNumIdle();

    int getNumActive();
}
