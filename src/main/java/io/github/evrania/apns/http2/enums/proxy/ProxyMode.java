/*
 * Lists the proxy protocols supported for tunneling, each carrying a fixed integer code.
 */
package io.github.evrania.apns.http2.enums.proxy;

public enum  ProxyMode {

    HTTP(1),
    SOCKS4(2),
    SOCKS5(3);

    private final int mode;

    ProxyMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

}
