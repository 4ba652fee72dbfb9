/*
 * Base for proxy settings: mode, host and port are final and set once by the constructor. Each
 * subclass passes its own ProxyMode and may add credentials.
 */
package io.github.evrania.apns.http2.config;

import io.github.evrania.apns.http2.enums.proxy.ProxyMode;

public class ProxyConfig {

    /**
     * proxy mode
     */
    private final ProxyMode proxyMode;

    /**
     * proxy host
     */
    private final String host;

    /**
     * proxy port
     */
    private final int port;

    /**
     * Host and port are stored as given, with no checks.
     */
    public ProxyConfig(ProxyMode proxyMode, String host, int port) {
        this.proxyMode = proxyMode;
        this.host = host;
        this.port = port;
    }

    public ProxyMode getProxyMode() {
        return proxyMode;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
