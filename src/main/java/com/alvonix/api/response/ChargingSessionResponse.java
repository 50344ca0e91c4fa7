/*
 * Wraps an approval code and an id tag, and reads the code's flag bits through isApproved and
 * hasConfigChange; the no-argument constructor sets the code to 0 and the tag to null.
 */
package com.alvonix.api.response;

public class ChargingSessionResponse {

    public static int APPROVED = 1;
    public static int CONFIG_CHANGE = 2;
    public static int DISAPPROVED = 0;

    public int approve;
    public String idTag;

    public ChargingSessionResponse() {
        approve = DISAPPROVED;
        idTag = null;
    }

    public ChargingSessionResponse(int approve, String idTag) {
        this.approve = approve;
        this.idTag = idTag;
    }

    // approve is a bit field: bit 0 = approved, bit 1 = configuration change pending
    public boolean isApproved() {
        // The code is masked, not compared whole, so approve = 3 reads as approved with a config
        // change, 2 as not approved with a change pending, and 0 as neither.
        return (approve & ChargingSessionResponse.APPROVED) == ChargingSessionResponse.APPROVED;
    }

    public boolean hasConfigChange() {
        return (approve & ChargingSessionResponse.CONFIG_CHANGE) == ChargingSessionResponse.CONFIG_CHANGE;
    }
}
