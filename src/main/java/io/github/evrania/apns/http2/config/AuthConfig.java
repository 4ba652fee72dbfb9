/*
 * Base for authentication settings: the AuthMode is fixed by the subclass constructor, while
 * jdkDefault can change later and starts false.
 */
package io.github.evrania.apns.http2.config;

import io.github.evrania.apns.http2.enums.auth.AuthMode;

public class AuthConfig {

    private final AuthMode authMode;

    private boolean jdkDefault = false;

    public AuthConfig(AuthMode authMode) {
        this.authMode = authMode;
    }

    public AuthMode getAuthMode() {
        return authMode;
    }

    public boolean isJdkDefault() {
        return jdkDefault;
    }

    public void setJdkDefault(boolean jdkDefault) {
        this.jdkDefault = jdkDefault;
    }
}
