/*
 * TLS authentication settings: a PKCS12 file and its password, with the mode fixed to
 * AuthMode.TLS. Both fields are final and stored without checks, so a null file or password is
 * kept as is.
 */
package io.github.evrania.apns.http2.config.auth;

import io.github.evrania.apns.http2.config.AuthConfig;
import io.github.evrania.apns.http2.enums.auth.AuthMode;

import java.io.File;

public class TLSAuthConfig extends AuthConfig {

    /**
     * the file path of the PKCS12 licence
     */
    private final File licenceFile;

    /**
     * the password of the PKCS12 licence
     */
    private final String password;

    public TLSAuthConfig(File licenceFile, String password) {
        super(AuthMode.TLS);
        this.licenceFile = licenceFile;
        this.password = password;
    }

    public File getLicenceFile() {
        return licenceFile;
    }

    public String getPassword() {
        return password;
    }
}
