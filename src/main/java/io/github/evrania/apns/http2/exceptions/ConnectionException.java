/*
 * Checked exception with a message and optional cause; the tests expect it when a proxy refuses
 * the login.
 */
package io.github.evrania.apns.http2.exceptions;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
