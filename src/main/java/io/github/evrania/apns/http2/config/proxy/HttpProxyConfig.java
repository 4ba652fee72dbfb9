/*
 * HTTP proxy settings whose mode is always ProxyMode.HTTP, with optional username and password.
 */
package io.github.evrania.apns.http2.config.proxy;

import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.enums.proxy.ProxyMode;

/**
 * HTTP Proxy
 *
 */
public class HttpProxyConfig extends ProxyConfig {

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
    public HttpProxyConfig(String host, int port) {
        super(ProxyMode.HTTP, host, port);
        this.username = null;
        this.password = null;
    }

    /**
     * Credentials are stored as given; null values here match the two-argument form.
     */
    public HttpProxyConfig(String host, int port, String username, String password) {
        super(ProxyMode.HTTP, host, port);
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
