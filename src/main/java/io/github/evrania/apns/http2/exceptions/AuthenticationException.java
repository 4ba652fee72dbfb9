/*
 * Checked exception with a message and optional cause; a send throws it when the PKCS12 password
 * is wrong.
 */
package io.github.evrania.apns.http2.exceptions;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
