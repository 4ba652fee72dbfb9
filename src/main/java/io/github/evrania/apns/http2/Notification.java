package io.github.evrania.apns.http2;

import io.github.evrania.apns.http2.enums.notification.DeliveryPriority;

/**
 * One push: the device token, the payload and the optional apns headers. Setters return this so
 * calls can be chained.
 */
public class Notification {

    /**
     * device token
     */
    private String token;

    /**
     * payload, built to JSON when the request is written
     */
    private PayloadBuilder payload;

    /**
     * apns-topic; when null a certificate connection sends its own bundle id
     */
    private String topic;

    /**
     * apns-expiration in epoch seconds; null sends no header
     */
    private Integer expiration;

    /**
     * apns-priority; null sends no header
     */
    private Integer priority;

    public String getToken() {
        return token;
    }

    public Notification setToken(String token) {
        this.token = token;
        return this;
    }

    public PayloadBuilder getPayload() {
        return payload;
    }

    /**
     * Keeps the builder itself rather than a copy, so one builder given to several notifications
     * is shared by them.
     */
    public Notification setPayload(PayloadBuilder payload) {
        this.payload = payload;
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public Notification setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public Integer getExpiration() {
        return expiration;
    }

    /**
     * Takes seconds since the epoch, not milliseconds; an Integer caps the value at 2147483647.
     */
    public Notification setExpiration(Integer expiration) {
        this.expiration = expiration;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Only the numeric value is stored, so getPriority returns an Integer. A null argument throws
     * NullPointerException, so leave the priority unset to send no header.
     */
    public Notification setPriority(DeliveryPriority priority) {
        this.priority = priority.getPriority();
        return this;
    }
}
