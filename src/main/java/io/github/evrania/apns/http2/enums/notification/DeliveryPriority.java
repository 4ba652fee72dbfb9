package io.github.evrania.apns.http2.enums.notification;

/**
 * getPriority gives the value for the apns-priority header: 10 or 5.
 */
public enum DeliveryPriority {

    /**
     * Send the push message immediately
     * <p>
     * Notifications with this priority must trigger an alert, sound, or badge on the target device.
     * It is an error to use this priority for a push notification that contains only the content-available key.
     */
    IMMEDIATE(10),

    /**
     * Send the push message at a time that takes into account power considerations for the device
     * <p>
     * Notifications with this priority might be grouped and delivered in bursts.
     * They are throttled, and in some cases are not delivered.
     */
    CONSERVE_POWER(5);

    private final int priority;

    DeliveryPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
