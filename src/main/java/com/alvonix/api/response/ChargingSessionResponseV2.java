/*
 * Holds a plain approval result with an error code, a queued-configuration flag, an id tag and a
 * token auth id; each getter returns its matching field.
 */
package com.alvonix.api.response;

public class ChargingSessionResponseV2 {
    public boolean Approved = false;
    public int Error = 0;
    public boolean ConfigQueued = false;
    public String idTag = null;
    public int TokenAuthId = 0;

    public boolean isApproved() { return Approved; }
    public int getError() { return Error; }
    public boolean isConfigQueued() { return ConfigQueued; }
}
