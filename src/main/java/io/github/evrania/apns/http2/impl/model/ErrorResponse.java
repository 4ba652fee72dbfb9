package io.github.evrania.apns.http2.impl.model;

/**
 * JSON body of an error reply: {"reason":"BadDeviceToken"}, with a timestamp for an unregistered
 * token.
 */
public class ErrorResponse {

    private String reason;
    /**
     * Null unless the reply carries one, which only an unregistered token's reply does.
     */
    private Long timestamp;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
