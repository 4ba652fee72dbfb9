package io.github.evrania.apns.http2;

/**
 * The push service's reply: the HTTP status, and for an error the reason and, for an unregistered
 * token, the time it was last valid in epoch milliseconds.
 */
public class NotificationResponse {

    /**
     * The HTTP status; 200 means the push was accepted.
     */
    private int code;
    private String reason;
    /**
     * A Long rather than a long, so a reply without a timestamp can leave it null.
     */
    private Long timestamp;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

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
