/*
 * Parses the JSON from PayloadBuilder.build() to check that standard fields land under aps and
 * aps.alert, custom fields at the root, and that cleared values drop their keys.
 */
package io.github.evrania.apns.http2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PayloadBuilderTest {

    @Test
    void buildsAlertBadgeSoundFlagsAndCustomFields() {
        PayloadBuilder builder = new PayloadBuilder()
                .alertTitle("Title").alertSubtitle("Sub").alertBody("Body")
                .badge(3).sound("ping.aiff")
                .mutableContent(true).contentAvailable(true)
                .customField("orderId", 42)
                .customField("aps", "replaced");

        JSONObject root = JSON.parseObject(builder.build());
        assertEquals(42, root.getIntValue("orderId"));
        JSONObject aps = root.getJSONObject("aps");
        JSONObject alert = aps.getJSONObject("alert");
        assertEquals("Title", alert.getString("title"));
        assertEquals("Sub", alert.getString("subtitle"));
        assertEquals("Body", alert.getString("body"));
        assertEquals(3, aps.getIntValue("badge"));
        assertEquals("ping.aiff", aps.getString("sound"));
        // The flags are expected as the number 1, not the boolean true.
        assertEquals(1, aps.get("mutable-content"));
        assertEquals(1, aps.get("content-available"));
    }

    @Test
    void nullSoundAndFalseFlagsLeaveTheirKeysOut() {
        PayloadBuilder builder = new PayloadBuilder().sound("ping.aiff").mutableContent(true).contentAvailable(true);
        // Setting sound to null and the flags to false after enabling them must remove the keys
        // rather than write null or false.
        builder.sound(null).mutableContent(false).contentAvailable(false);

        JSONObject aps = JSON.parseObject(builder.build()).getJSONObject("aps");
        assertFalse(aps.containsKey("sound"));
        assertFalse(aps.containsKey("mutable-content"));
        assertFalse(aps.containsKey("content-available"));
        // With no alert text set, alert is still written, as an empty object.
        assertEquals(0, aps.getJSONObject("alert").size());
    }
}
