package io.github.evrania.apns.http2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

/**
 * payload builder
 *
 */
public class PayloadBuilder {

    /**
     * container of payload elements at the root of the dictionary
     */
    private final Map<String, Object> root;

    /**
     * container of payload elements under the key "aps" of the root dictionary
     */
    private final Map<String, Object> aps;

    /**
     * container of alert elements under the key "alert" of the aps dictionary
     */
    private final Map<String, Object> alert;

    {
        // Three separate maps are merged only in build, so setters may be called in any order.
        root = new HashMap<>();
        aps = new HashMap<>();
        alert = new HashMap<>();
    }

    /**
     * set custom sound path
     *
     * @param sound sound
     * @return payload builder
     */
    public PayloadBuilder sound(String sound) {
        // Passing null removes the key, so the field is left out of the JSON rather than sent as
        // null.
        if (sound != null) {
            this.aps.put("sound", sound);
        } else {
            this.aps.remove("sound");
        }
        return this;
    }

    /**
     * The Notification Content app extension uses this key to display custom UI
     * <p>
     * Specify the string that identifies the appropriate UNNotificationCategory object
     * registered by your app delegate’s willFinishLaunchingWithOptions method.
     *
     * @param category category
     * @return payload builder
     */
    public PayloadBuilder category(String category) {
        if (category != null) {
            this.aps.put("category", category);
        } else {
            this.aps.remove("category");
        }
        return this;
    }

    /**
     * set badge number
     *
     * @param badge badge number
     * @return payload builder
     */
    public PayloadBuilder badge(int badge) {
        // Zero is stored and sent as is; unlike the string setters there is no way to remove the
        // key.
        this.aps.put("badge", badge);
        return this;
    }

    /**
     * set alert body
     *
     * @param body alert message
     * @return payload builder
     */
    public PayloadBuilder alertBody(String body) {
        // A null body is still stored, so it stays in the alert map.
        this.alert.put("body", body);
        return this;
    }

    /**
     * set alert title
     *
     * @param title alert title
     * @return payload builder
     */
    public PayloadBuilder alertTitle(String title) {
        this.alert.put("title", title);
        return this;
    }

    /**
     * set alert subtitle
     *
     * @param subtitle alert subtitle
     * @return payload builder
     */
    public PayloadBuilder alertSubtitle(String subtitle) {
        this.alert.put("subtitle", subtitle);
        return this;
    }

    /**
     * set custom field
     *
     * @param key   key of the field
     * @param value value of the field
     * @return payload builder
     */
    public PayloadBuilder customField(String key, Object value) {
        // A custom key named "aps" is replaced by the built aps dictionary in build.
        this.root.put(key, value);
        return this;
    }

    /**
     * set mutable-content
     * <p>
     * A Boolean value that indicates that the content of the notification can be modified mutated
     * before it is displayed, using a Notification Service app extension.
     *
     * @param mutableContent mutable-content
     * @return payload builder
     */
    public PayloadBuilder mutableContent(boolean mutableContent) {
        // The flag goes out as the number 1, not as a boolean; false removes it entirely.
        if (mutableContent) {
            this.aps.put("mutable-content", 1);
        } else {
            this.aps.remove("mutable-content");
        }
        return this;
    }

    /**
     * set content-available
     * <p>
     * Provide this key with a value of 1 to initiate a background update
     *
     * @param contentAvailable content-available
     * @return payload builder
     */
    public PayloadBuilder contentAvailable(boolean contentAvailable) {
        // Same 1-or-absent encoding as mutable-content.
        if (contentAvailable) {
            this.aps.put("content-available", 1);
        } else {
            this.aps.remove("content-available");
        }
        return this;
    }

    /**
     * build payload
     *
     * @return payload
     */
    public String build() {
        // Copies are built so that adding "alert" and "aps" never changes the builder's own maps;
        // build can be called many times and the builder reused.
        final Map<String, Object> rootClone = new HashMap<>(root.size());
        rootClone.putAll(root);

        final Map<String, Object> apsClone = new HashMap<>(aps.size());
        apsClone.putAll(aps);

        final Map<String, Object> alertClone = new HashMap<>(alert.size());
        alertClone.putAll(alert);
        // alert is always present, even as an empty object when no alert field was set.
        apsClone.put("alert", alertClone);

        rootClone.put("aps", apsClone);

        // Circular-reference detection is turned off so a shared value object is written in full
        // each time instead of as a reference marker.
        return JSON.toJSONString(rootClone, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public String toString() {
        // Builds the payload again on every call.
        return build();
    }
}
