package com.syrorex.ocpp;

/**
 * Builders for the forLogging() texts of the OCPP messages, e.g. "StartTransaction.req(connectorId=1, idTag=\"ABC\")",
 * and normalization of the OCPP CiString values.
 */
public class OcppUtils
{
	/** The payload answered to a CALL that is not handled. */
	public static final String REJECTED_RESPONSE = "{\"status\":\"" + OcppConstants.REJECTED + "\"}";

	private static final String SEPARATOR = ", ";

	/**
	 * Starts the log text of a message; the caller appends the parameters and ")".
	 */
	public static String startMessage(String action, boolean isRequest)
	{
		return action + (isRequest ? ".req(" : ".conf(");
	}

	/**
	 * Returns "name=value", led by a separator unless it is the first parameter.
	 */
	public static String parameterLog(String name, String value, boolean first)
	{
		return (first ? "" : SEPARATOR) + name + "=" + value;
	}

	/**
	 * Returns "name="value"", led by a separator unless it is the first parameter.
	 */
	public static String quotedParameterLog(String name, String value, boolean first)
	{
		return parameterLog(name, "\"" + value + "\"", first);
	}

	/**
	 * As parameterLog(), or "" when the parameter is not present.
	 */
	public static String optionalParameterLog(String name, String value, boolean first, boolean present)
	{
		return present ? parameterLog(name, value, first) : "";
	}

	/**
	 * As quotedParameterLog(), or "" when the parameter is not present.
	 */
	public static String optionalQuotedParameterLog(String name, String value, boolean first, boolean present)
	{
		return present ? quotedParameterLog(name, value, first) : "";
	}

	/**
	 * Normalizes a CiString value: null becomes "" and the text is cut to the maximum length.
	 */
	public static String validateString(String value, int maxLength)
	{
		if (value == null)
			return "";
		return (value.length() > maxLength) ? value.substring(0, maxLength) : value;
	}
}
