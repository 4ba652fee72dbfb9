/*
 * Acts as both a commons-pool2 object factory and the pool that uses it: the GenericObjectPool
 * built in the constructor calls back into create, wrap, validateObject and destroyObject on this
 * same object. The ApnsConfig also serves as the pool settings. create opens and authenticates
 * each new connection against the sandbox or production host on the default port.
 */
package io.github.evrania.apns.http2.impl;

import io.github.evrania.apns.http2.ApnsConfig;
import io.github.evrania.apns.http2.ApnsConstant;
import io.github.evrania.apns.http2.ApnsHttp2Connection;
import io.github.evrania.apns.http2.ApnsHttp2ConnectionPool;
import io.github.evrania.apns.http2.exceptions.AuthenticationException;
import io.github.evrania.apns.http2.exceptions.ConnectionException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class NettyApnsHttp2ConnectionPool extends BasePooledObjectFactory<ApnsHttp2Connection> implements ApnsHttp2ConnectionPool {

    private final ApnsConfig apnsConfig;
    private final GenericObjectPool<ApnsHttp2Connection> internalPool;

    public NettyApnsHttp2ConnectionPool(ApnsConfig apnsConfig) {
        this.apnsConfig = apnsConfig;
        // apnsConfig is passed as the pool configuration, so the pool's size and validation
        // settings come from the same object.
        this.internalPool = new GenericObjectPool<>(this, apnsConfig);
    }

    /**
     * Nothing is pre-created; connections are opened only when a borrow finds no idle one.
     */
    @Override
    public void init() {

    }

    @Override
    public void destroy() {
        internalPool.close();
    }

    @Override
    public ApnsHttp2Connection acquireConnection() throws Exception {
        return internalPool.borrowObject();
    }

    @Override
    public void returnConnection(ApnsHttp2Connection connection) {
        internalPool.returnObject(connection);
    }

    @Override
    public int getNumActive() {
        return internalPool.getNumActive();
    }

    @Override
    public int getNumIdle() {
        return internalPool.getNumIdle();
    }

    /**
     * Failures from init propagate out of borrowObject, so a borrow that needs a new connection
     * can fail with an authentication or connection error.
     */
    @Override
    public ApnsHttp2Connection create() throws ConnectionException, AuthenticationException {
        final String host;
        final int port = ApnsConstant.APNS_DEFAULT_PORT;

        if (apnsConfig.isSandbox()) {
            host = ApnsConstant.APNS_HOST_DEVELOPMENT;
        } else {
            host = ApnsConstant.APNS_HOST_PRODUCTION;
        }

        ApnsHttp2Connection connection = new NettyApnsHttp2Connection();
        connection.init(host, port, apnsConfig.getAuthConfig(), apnsConfig.getProxyConfig());

        return connection;
    }

    @Override
    public PooledObject<ApnsHttp2Connection> wrap(ApnsHttp2Connection apnsHttp2Connection) {
        return new DefaultPooledObject<>(apnsHttp2Connection);
    }

    /**
     * Shuts down the connection's event loop group and waits for its channel to close.
     */
    @Override
    public void destroyObject(PooledObject<ApnsHttp2Connection> pooledObject) throws Exception {
        ApnsHttp2Connection connection = pooledObject.getObject();
        connection.destroy();
    }

    /**
     * Returns false for a closed channel or, in JWT mode, an expired token; the pool calls this
     * only when validation is enabled in its configuration.
     */
    @Override
    public boolean validateObject(PooledObject<ApnsHttp2Connection> pooledObject) {
        ApnsHttp2Connection connection = pooledObject.getObject();
        return connection.isActive();
    }
}
