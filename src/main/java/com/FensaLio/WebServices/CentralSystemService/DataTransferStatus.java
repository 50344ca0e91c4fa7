package com.FensaLio.WebServices.CentralSystemService;

public enum DataTransferStatus
{
    ACCEPTED,
	REJECTED,
	UNKNOWN_MESSAGE_ID,
	UNKNOWN_VENDOR_ID;
	
	/**
	 * Returns enum DataTransferStatus according to a
	 * representation in a string.
	 *
	 * @param status
     *            String representation of status
	 * @return status	
	 */	
	public static DataTransferStatus fromString(String status)
	{
		// Case and surrounding spaces are ignored, so " UnknownVendorId " matches; a null argument
		// throws NullPointerException.
		status = status.toLowerCase().trim();
		switch (status)
		{
		case "accepted":
			return ACCEPTED;
		case "rejected":
			return REJECTED;
		case "unknownmessageid":
			return UNKNOWN_MESSAGE_ID;
		case "unknownvendorid":
			return UNKNOWN_VENDOR_ID;				
		// Unmatched text, such as "unknown_message_id" with underscores, yields REJECTED.
		default:
			return REJECTED;
		}	
	}
}
