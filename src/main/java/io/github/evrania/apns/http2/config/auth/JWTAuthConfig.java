package io.github.evrania.apns.http2.config.auth;

import io.github.evrania.apns.http2.config.AuthConfig;
import io.github.evrania.apns.http2.enums.auth.AuthMode;

import java.io.File;

/**
 * Token-based authentication: the key id and team id go with the private key file. The CA file is
 * kept next to them for the TLS setup.
 */
public class JWTAuthConfig extends AuthConfig {

    /**
     * the CA file
     */
    private final File caFile;

    /**
     * the file path of the private key
     */
    private final File privateKeyFile;

    /**
     * the key id of the private key
     */
    private final String keyId;

    /**
     * the team id
     */
    private final String teamId;

    /**
     * No argument is checked here, so a null or missing file only shows up when it is used.
     */
    public JWTAuthConfig(File caFile, File privateKeyFile, String keyId, String teamId) {
        super(AuthMode.JWT);
        this.caFile = caFile;
        this.privateKeyFile = privateKeyFile;
        this.keyId = keyId;
        this.teamId = teamId;
    }

    public File getCaFile() {
        return caFile;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getTeamId() {
        return teamId;
    }
}
