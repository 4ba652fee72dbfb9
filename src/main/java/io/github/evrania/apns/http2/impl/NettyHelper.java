/*
 * Builds the Netty proxy handler that matches a proxy configuration's mode, using its host and
 * port as the proxy address. Each branch casts the config to the subclass for its mode, so the
 * mode must agree with the concrete config type or a ClassCastException follows.
 */
package io.github.evrania.apns.http2.impl;

import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.config.proxy.HttpProxyConfig;
import io.github.evrania.apns.http2.config.proxy.Socks4ProxyConfig;
import io.github.evrania.apns.http2.config.proxy.Socks5ProxyConfig;
import io.github.evrania.apns.http2.enums.proxy.ProxyMode;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks4ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class NettyHelper {

    public static ProxyHandler getProxyHandler(ProxyConfig proxyConfig) {
        // A null config, mode or host is rejected before any address is built.
        if (proxyConfig == null || proxyConfig.getProxyMode() == null || proxyConfig.getHost() == null) {
            throw new IllegalArgumentException("proxyConfig is error!");
        }

        // Giving InetSocketAddress a host name makes it try to resolve the name immediately; a
        // name that cannot be resolved still yields an unresolved address object.
        SocketAddress socketAddress = new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort());

        ProxyHandler proxyHandler = null;

        if (proxyConfig.getProxyMode() == ProxyMode.HTTP) {
            HttpProxyConfig httpProxyConfig = (HttpProxyConfig) proxyConfig;
            // HTTP proxy credentials are used only when both username and password are present;
            // otherwise the handler connects without authentication.
            if (httpProxyConfig.getUsername() != null && httpProxyConfig.getPassword() != null) {
                proxyHandler = new HttpProxyHandler(socketAddress, httpProxyConfig.getUsername(), httpProxyConfig.getPassword());
            } else {
                proxyHandler = new HttpProxyHandler(socketAddress);
            }
        } else if (proxyConfig.getProxyMode() == ProxyMode.SOCKS4) {
            // SOCKS4 takes only a user name, with no password.
            Socks4ProxyConfig socks4ProxyConfig = (Socks4ProxyConfig) proxyConfig;
            proxyHandler = new Socks4ProxyHandler(socketAddress, socks4ProxyConfig.getUsername());
        } else if (proxyConfig.getProxyMode() == ProxyMode.SOCKS5) {
            Socks5ProxyConfig socks5ProxyConfig = (Socks5ProxyConfig) proxyConfig;
            proxyHandler = new Socks5ProxyHandler(socketAddress, socks5ProxyConfig.getUsername(), socks5ProxyConfig.getPassword());
        }

        return proxyHandler;
    }

}
