/*
 * Gathers the APNs host names for production and sandbox, the two ports and the HTTP/2 header
 * names for authorization, notification id, topic, priority and expiration.
 */
package io.github.evrania.apns.http2;

/**
 * constant
 *
 */
public class ApnsConstant {

    public static final String APNS_HOST_PRODUCTION = "api.push.apple.com";
    public static final String APNS_HOST_DEVELOPMENT = "api.sandbox.push.apple.com";
    /**
     * 443 is the standard HTTPS port; 2197 is the alternate port APNs also accepts.
     */
    public static final int APNS_DEFAULT_PORT = 443;
    public static final int APNS_ALTERNATE_PORT = 2197;
    public static final String APNS_AUTHORIZATION_HEADER = "authorization";
    public static final String APNS_NOTIFICATION_ID = "apns-id";
    public static final String APNS_NOTIFICATION_TOPIC = "apns-topic";
    public static final String APNS_NOTIFICATION_PRIORITY = "apns-priority";
    public static final String APNS_NOTIFICATION_EXPIRATION = "apns-expiration";
}
