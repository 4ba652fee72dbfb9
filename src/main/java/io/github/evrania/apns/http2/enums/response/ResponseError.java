/*
 * Maps the HTTP status and reason string of an error reply from the push service back to a named
 * constant. A static block runs once when the enum loads and groups every constant first by status
 * and then by lowercased reason text. getResponseError then does a two-level lookup that ignores
 * the letter case of the reason.
 */
package io.github.evrania.apns.http2.enums.response;

import java.util.HashMap;
import java.util.Map;

public enum ResponseError {

    BadCollapseId(400, "BadCollapseId"),
    BadDeviceToken(400, "BadDeviceToken"),
    BadExpirationDate(400, "BadExpirationDate"),
    BadMessageId(400, "BadMessageId"),
    BadPriority(400, "BadPriority"),
    BadTopic(400, "BadTopic"),
    DeviceTokenNotForTopic(400, "DeviceTokenNotForTopic"),
    DuplicateHeaders(400, "DuplicateHeaders"),
    IdleTimeout(400, "IdleTimeout"),
    MissingDeviceToken(400, "MissingDeviceToken"),
    MissingTopic(400, "MissingTopic"),
    PayloadEmpty(400, "PayloadEmpty"),
    TopicDisallowed(400, "TopicDisallowed"),
    BadCertificate(403, "BadCertificate"),
    BadCertificateEnvironment(403, "BadCertificateEnvironment"),
    ExpiredProviderToken(403, "ExpiredProviderToken"),
    Forbidden(403, "Forbidden"),
    InvalidProviderToken(403, "InvalidProviderToken"),
    MissingProviderToken(403, "MissingProviderToken"),
    BadPath(404, "BadPath"),
    MethodNotAllowed(405, "MethodNotAllowed"),
    Unregistered(410, "Unregistered"),
    PayloadTooLarge(413, "PayloadTooLarge"),
    TooManyProviderTokenUpdates(429, "TooManyProviderTokenUpdates"),
    TooManyRequests(429, "TooManyRequests"),
    InternalServerError(500, "InternalServerError"),
    ServiceUnavailable(503, "ServiceUnavailable"),
    Shutdown(503, "Shutdown");

    private final int code;
    private final String error;
    /**
     * Outer key is the HTTP status and inner key is the lowercased reason; for example, 403 holds
     * six entries, from BadCertificate to MissingProviderToken.
     */
    private static Map<Integer, Map<String, ResponseError>> codeMap;

    static {
        codeMap = new HashMap<>();
        for (ResponseError responseError: ResponseError.values()) {
            Map<String, ResponseError> errorMap = codeMap.get(responseError.getCode());
            // The first constant seen for a status creates its inner map, and later constants with
            // the same status reuse it; the put below stores the map either way.
            if (errorMap == null) {
                errorMap = new HashMap<>();
            }

            errorMap.put(responseError.getError().toLowerCase(), responseError);
            codeMap.put(responseError.getCode(), errorMap);
        }
    }

    ResponseError(int code, String error) {
        this.code = code;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    /**
     * Returns null when no constant has the status (for example 401) or the reason does not match
     * under it (for example 400 with "Unregistered"); a null error throws NullPointerException
     * only once the status is found.
     */
    public static ResponseError getResponseError(int code, String error) {
        Map<String, ResponseError> errorMap = codeMap.get(code);
        if (errorMap != null) {
            return errorMap.get(error.toLowerCase());
        }
        return null;
    }
}
