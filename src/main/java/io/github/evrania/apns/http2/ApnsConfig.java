/*
 * Holds the settings passed to a client's init: connection-pool limits inherited from
 * commons-pool2's GenericObjectPoolConfig, a sandbox flag, an authentication config and a proxy
 * config. Each setter returns this, so calls can be chained.
 */
package io.github.evrania.apns.http2;

import io.github.evrania.apns.http2.config.AuthConfig;
import io.github.evrania.apns.http2.config.ProxyConfig;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ApnsConfig extends GenericObjectPoolConfig {

    /**
     * sandbox mode
     */
    private boolean sandbox = false;

    /**
     * message authentication mode
     */
    private AuthConfig authConfig;

    /**
     * proxy mode
     */
    private ProxyConfig proxyConfig;

    public boolean isSandbox() {
        return sandbox;
    }

    public ApnsConfig setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
        return this;
    }

    public AuthConfig getAuthConfig() {
        return authConfig;
    }

    public ApnsConfig setAuthConfig(AuthConfig authConfig) {
        this.authConfig = authConfig;
        return this;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * With no call to this setter the proxy config stays null.
     */
    public ApnsConfig setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig =proxyConfig;
        return this;
    }
}
