/*
 * Static helpers for the SOAP layer that keep no state: convertToHeader wraps a value as a
 * namespaced header element, and the two date methods write and read xsd:dateTime text in UTC.
 */
package com.obdafen.soap.android;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class Helper
{
	public static Element convertToHeader(Object value, String namespace, String name)
	{
		Element header = new Element().createElement(namespace, name);
		// NullNilElement is matched by identity and gives an element with xsi:nil="true" and no
		// text, while a plain null gives an empty element.
		if (value == SoapPrimitive.NullNilElement)
		{
			header.setAttribute(SoapEnvelope.XSI, "nil", "true");
		}
		else if (value != null)
		{
			header.addChild(Node.TEXT, value.toString());
		}
		return header;
	}

	// xsd:dateTime as sent to the central system: UTC with milliseconds.
	public static DateFormat getDateTimeFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	// Reads an xsd:dateTime: any number of fraction digits, and "Z", "+hh:mm" or no zone (taken as UTC).
	public static Date ConvertFromWebService(String strDate)
	{
		if (strDate == null)
		{
			return null;
		}
		String value = strDate.trim();
		String zone = "+0000";
		// For "2015-10-01T12:30:00.5+02:00" the zone branch sets zone to "+0200", the fraction
		// step sets millis to "500", and the text parsed is "2015-10-01T12:30:00.500+0200".
		if (value.endsWith("Z"))
		{
			value = value.substring(0, value.length() - 1);
		}
		else if (value.length() > 19 && (value.charAt(value.length() - 6) == '+' || value.charAt(value.length() - 6) == '-'))
		{
			zone = value.substring(value.length() - 6).replace(":", "");
			value = value.substring(0, value.length() - 6);
		}
		String millis = "000";
		int dot = value.indexOf('.');
		if (dot >= 0)
		{
			// Fraction digits are padded and then cut to three, so ".5" gives 500 and ".123456"
			// gives 123.
			millis = (value.substring(dot + 1) + "000").substring(0, 3);
			value = value.substring(0, dot);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		try
		{
			return format.parse(value + "." + millis + zone);
		}
		catch (ParseException e)
		{
			// Text that still fails the fixed pattern, such as a time without seconds, yields null
			// instead of an exception.
			return null;
		}
	}
}
