package com.syrorex.ocpp;

import java.util.Date;

/**
 * Status values as spelled on the OCPP wire, and shared markers.
 */
public class OcppConstants
{
	/** Marks a date that was never set; compare with == against this instance. */
	public static final Date UNKNOWN_DATE = new Date(0);

	/** Appended to a request action to name its response. */
	public static final String RESPONSE_STR = "Response";

	public static final String ACCEPTED = "Accepted";
	public static final String REJECTED = "Rejected";
	public static final String FAILED = "Failed";
	public static final String NOT_SUPPORTED = "NotSupported";
	public static final String REBOOT_REQUIRED = "RebootRequired";
	public static final String SCHEDULED = "Scheduled";
	public static final String VERSION_MISMATCH = "VersionMismatch";
	public static final String UNKNOWN = "Unknown";
	public static final String UNKNOWN_MESSAGE_ID = "UnknownMessageId";
	public static final String UNKNOWN_VENDOR_ID = "UnknownVendorId";

	// Authorization status
	public static final String BLOCKED = "Blocked";
	public static final String EXPIRED = "Expired";
	public static final String INVALID = "Invalid";
	public static final String CONCURRENT_TX = "ConcurrentTx";
	public static final String NO_CREDIT = "NoCredit";
	public static final String NOT_ALLOWED_TYPE_EVSE = "NotAllowedTypeEVSE";
	public static final String NOT_AT_THIS_LOCATION = "NotAtThisLocation";
	public static final String NOT_AT_THIS_TIME = "NotAtThisTime";

	// Reservation status
	public static final String OCCUPIED = "Occupied";
	public static final String FAULTED = "Faulted";
	public static final String UNAVAILABLE = "Unavailable";
}
