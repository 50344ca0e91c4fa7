package com.FensaLio.WebServices.CentralSystemService;

public enum RegistrationStatus
{
    ACCEPTED,
	PENDING,
	REJECTED;
	
	/**
	 * Returns enum RegistrationStatus according to a
	 * representation in a string.
	 *
	 * @param status
     *            String representation of status
	 * @return status	
	 */	
	public static RegistrationStatus fromString(String status)
	{
		status = status.toLowerCase().trim();
		switch (status)
		{
		case "accepted":
			return ACCEPTED;
		case "pending":
			return PENDING;
		case "rejected":
			return REJECTED;			
		// Unmatched text gives REJECTED, the same as "rejected"; null throws NullPointerException
		// because case folding runs first.
		default:
			return REJECTED;
		}	
	}
}
