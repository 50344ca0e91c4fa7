/*
 * Asks for a reservation at a station location for an email address.
 */
package com.alvonix.api.request;

public class ReservationRequest 
{
	 public String StationLocationID = null;
	 public String Email = null;
	 
	 public ReservationRequest()
	 {
		 StationLocationID	= null;
		 Email				= null;
	 }

	 public ReservationRequest(int StationLocationID, String Email)
	 {
		 // The location ID is sent as text, so 42 becomes "42".
		 this.StationLocationID	= String.valueOf(StationLocationID);
		 this.Email				= Email;
	 }
}
