/*
 * Names the two authentication schemes, each with an integer code read through getMode: 1 for TLS
 * and 2 for JWT.
 */
package io.github.evrania.apns.http2.enums.auth;

public enum AuthMode {

    /**
     * TLS certificates
     */
    TLS(1),

    /**
     * JWT-based authentication
     */
    JWT(2);

    private final int mode;

    AuthMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
