/*
 * One pricing tier: a length in hours and the cost applied during it.
 */
package com.alvonix.api.response;

public class TimeSpanTier {
    public int hourLength;
    public float cost;
}
