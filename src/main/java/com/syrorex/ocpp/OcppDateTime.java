package com.syrorex.ocpp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between epoch milliseconds and the OCPP dateTime text, e.g. "2010-01-01T00:00:00Z" (UTC).
 */
public class OcppDateTime
{
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// date, time, optional seconds and fraction, optional zone ("Z" or +hh:mm); no zone means UTC
	private static final Pattern DATE_TIME = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

	/**
	 * Formats epoch milliseconds as an OCPP dateTime in UTC, to the second.
	 */
	public static String valueOf(long epochMs)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(UTC);
		return format.format(new Date(epochMs));
	}

	/**
	 * Parses an OCPP dateTime into epoch milliseconds.
	 * @return the time, or 0 when the text is not a dateTime
	 */
	public static long valueOf(String dateTime)
	{
		if (dateTime == null)
			return 0;

		Matcher matcher = DATE_TIME.matcher(dateTime.trim());
		if (!matcher.matches())
			return 0;

		Calendar calendar = Calendar.getInstance(UTC, Locale.US);
		calendar.clear();
		calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
				Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
				Integer.parseInt(matcher.group(5)), (matcher.group(6) == null) ? 0 : Integer.parseInt(matcher.group(6)));

		long epochMs = calendar.getTimeInMillis();

		String fraction = matcher.group(7);
		if (fraction != null)
			epochMs += Integer.parseInt((fraction + "00").substring(0, 3));

		String zone = matcher.group(8);
		if ((zone != null) && !zone.equalsIgnoreCase("Z"))
		{
			String digits = zone.substring(1).replace(":", "");
			int minutes = Integer.parseInt(digits.substring(0, 2)) * 60;
			if (digits.length() > 2)
				minutes += Integer.parseInt(digits.substring(2));
			epochMs -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
		}

		return epochMs;
	}
}
