/*
 * SOCKS5 proxy settings whose mode is always ProxyMode.SOCKS5, with optional username and
 * password.
 */
package io.github.evrania.apns.http2.config.proxy;

import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.enums.proxy.ProxyMode;

/**
 * Socks5 Proxy
 *
 */
public class Socks5ProxyConfig extends ProxyConfig {

    /**
     * proxy server account username
     */
    private final String username;

    /**
     * proxy server account password
     */
    private final String password;

    /**
     * No-credential form: username and password are both null.
     */
    public Socks5ProxyConfig(String host, int port) {
        super(ProxyMode.SOCKS5, host, port);
        this.username = null;
        this.password = null;
    }

    /**
     * Credentials are stored as given, with no checks; passing null gives the same state as the
     * two-argument form.
     */
    public Socks5ProxyConfig(String host, int port, String username, String password) {
        super(ProxyMode.SOCKS5, host, port);
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
