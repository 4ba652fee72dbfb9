/*
 * Loads a PKCS12 key store and reads from it what a certificate connection needs: the private key
 * entry and the bundle ids the certificates carry. The store password and the key entry password
 * are passed separately, and a null password fails at toCharArray.
 */
package io.github.evrania.apns.http2.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads the push certificate and its key from a PKCS12 file.
 */
public class P12Utils {

    public static KeyStore loadKeyStoreFromPKCS12File(File file, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            // A wrong store password makes KeyStore.load throw an IOException, so that case
            // reaches the caller as an IOException, not a GeneralSecurityException.
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * The bundle ids the certificates are for: the UID attribute of each certificate's subject.
     */
    public static List<String> getIdentitiesFromKeyStore(KeyStore keyStore) throws KeyStoreException, InvalidNameException {
        List<String> identities = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate certificate = keyStore.getCertificate(alias);
            // An alias with no certificate gives null, which fails this instanceof check just as a
            // non-X.509 certificate does, so both are skipped.
            if (!(certificate instanceof X509Certificate)) {
                continue;
            }
            // The RFC 2253 subject string is parsed into RDNs and the type is compared without
            // regard to case, so one certificate can add several ids or none, and the list is
            // empty when no certificate has a UID.
            LdapName subject = new LdapName(((X509Certificate) certificate).getSubjectX500Principal().getName());
            for (Rdn rdn : subject.getRdns()) {
                if ("UID".equalsIgnoreCase(rdn.getType())) {
                    identities.add(rdn.getValue().toString());
                }
            }
        }
        return identities;
    }

    public static KeyStore.PrivateKeyEntry getFirstPrivateKeyEntryFromKeyStore(KeyStore keyStore, String password) throws KeyStoreException, IOException {
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password.toCharArray());
        for (String alias : Collections.list(keyStore.aliases())) {
            // The first alias in the store's own enumeration order that holds a private key wins,
            // so with several keys the chosen one depends on that order.
            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                try {
                    return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, protection);
                } catch (GeneralSecurityException e) {
                    // A wrong key password or an unreadable entry is wrapped, so callers see only
                    // KeyStoreException or IOException.
                    throw new KeyStoreException(e);
                }
            }
        }
        throw new KeyStoreException("Key store has no private key entry!");
    }
}
