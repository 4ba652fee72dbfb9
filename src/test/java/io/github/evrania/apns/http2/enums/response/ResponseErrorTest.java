/*
 * Checks that the ResponseError lookup matches reason text in any case, but only together with
 * that reason's own status.
 */
package io.github.evrania.apns.http2.enums.response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ResponseErrorTest {

    @Test
    void lookupIgnoresCaseAndNeedsTheReasonsOwnStatus() {
        assertEquals(ResponseError.BadDeviceToken, ResponseError.getResponseError(400, "baddevicetoken"));
        // Unregistered belongs to 410, so pairing it with 400 gives null.
        assertNull(ResponseError.getResponseError(400, "Unregistered"));
    }
}
