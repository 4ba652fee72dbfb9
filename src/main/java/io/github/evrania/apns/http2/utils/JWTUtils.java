package io.github.evrania.apns.http2.utils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the provider token for token-based authentication.
 */
public class JWTUtils {

    /**
     * An ES256 JWT signed with the .p8 key (PEM PKCS#8, EC P-256), with the key id in its header
     * and the team id and the time it was issued in its claims.
     */
    public static String createJWT(File privateKeyFile, String keyId, String teamId) throws IOException, GeneralSecurityException {
        // LinkedHashMap keeps the keys in insertion order, so the encoded JSON always comes out
        // the same.
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "ES256");
        header.put("kid", keyId);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", teamId);
        // Seconds, as a JWT iat requires. ApnsStubServer refuses a token 3600 seconds old or
        // older, so a token has to be renewed within the hour.
        claims.put("iat", System.currentTimeMillis() / 1000);

        // Base64url without padding, as JWS requires for all three parts.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString(JSON.toJSONBytes(header)) + "." + encoder.encodeToString(JSON.toJSONBytes(claims));

        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(loadPrivateKey(privateKeyFile));
        // The signature covers exactly the two encoded parts, joined by a dot, as they are sent.
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + encoder.encodeToString(derToJose(signature.sign()));
    }

    private static PrivateKey loadPrivateKey(File privateKeyFile) throws IOException, GeneralSecurityException {
        // Strips the BEGIN/END lines and all whitespace, leaving only the base64 body of the
        // PKCS#8 key.
        String pem = new String(Files.readAllBytes(privateKeyFile.toPath()), StandardCharsets.US_ASCII);
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        // A key that is not EC PKCS#8 throws a GeneralSecurityException here.
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * A JWS ES256 signature is r and s as two 32-byte numbers, where the JDK gives a DER sequence.
     */
    private static byte[] derToJose(byte[] der) {
        byte[] jose = new byte[64];
        // SEQUENCE, its length (one byte, or 0x81 and one byte), then INTEGER r and INTEGER s
        int offset = der[1] == (byte) 0x81 ? 3 : 2;
        for (int i = 0; i < 2; i++) {
            // Each INTEGER has a one-byte length. A 33-byte value has a leading sign byte, which
            // is skipped; a shorter value is right-aligned behind zeros. For example, length 33
            // copies 32 bytes from start+1 to jose[i*32], and length 31 copies 31 bytes to
            // jose[i*32+1].
            int length = der[offset + 1];
            int start = offset + 2;
            int skip = Math.max(0, length - 32);
            System.arraycopy(der, start + skip, jose, i * 32 + 32 - (length - skip), length - skip);
            offset = start + length;
        }
        return jose;
    }
}
