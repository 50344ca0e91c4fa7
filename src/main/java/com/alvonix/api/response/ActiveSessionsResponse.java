/*
 * Carries one active charging session's id, receptacle, start and stop text, current, voltage,
 * cost, energy used and two flags, all defaulting to zero, empty or false.
 */
package com.alvonix.api.response;

public class ActiveSessionsResponse {
    public Integer ID = 0;
    public Integer Receptacle = 0;
    public String Start = "";
    public String Stop = "";
    public float Current = 0;
    public float Voltage = 0;
    public float Cost = 0;
    public float EnergyUsed = 0;
    public boolean haveMeterValues = false;
    public boolean haveIterativeBilling = false;
}
