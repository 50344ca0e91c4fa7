/*
 * AuthCode is meant to hold one of the five user codes below, 1 to 5; its unset default of 0
 * matches none of them.
 */
package com.alvonix.api.response;

public class HomeChargerValidResponse {
    public static final int USER_IS_OWNER = 1;
    public static final int USER_STILL_OWNER = 2;
    public static final int USER_IS_AUTHORIZED = 3;
    public static final int USER_CAN_REQUEST_ACCESS = 4;
    public static final int USER_IS_BLOCKED = 5;

    public int AuthCode;
    public String StationName;
}
