/*
 * SOCKS4 proxy settings: host and port plus a username only, as the SOCKS4 protocol carries a user
 * id but no password; the mode is always ProxyMode.SOCKS4.
 */
package io.github.evrania.apns.http2.config.proxy;

import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.enums.proxy.ProxyMode;

/**
 * Socks4 Proxy
 *
 */
public class Socks4ProxyConfig extends ProxyConfig {

    /**
     * proxy server account username
     */
    private final String username;

    public Socks4ProxyConfig(String host, int port, String username) {
        super(ProxyMode.SOCKS4, host, port);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
