/*
 * Holds a reservation status code, which is null until set.
 */
package com.alvonix.api.response;

public class ReservationResponse {
    public Integer Status;
}
