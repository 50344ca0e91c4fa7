/*
 * Lists authorization error outcomes, each paired with a fixed integer running from 0 for none up
 * to 7.
 */
package com.alvonix.api.response;

public enum MobileAuthError {
    NONE(0),
    TIMEOUT(1),
    STATION_REJECT(2),
    BALANCE(3),
    RESERVED(4),
    PRIVATE_ACCESS_NOT_YET_GRANTED(5),
    BLOCKED_USER(6),
    USER_NOT_VALIDATED(7)
    ;

    private final int value;
    MobileAuthError(int val) {value = val;}
}
