package com.alvonix.api.data;

import com.alvonix.opconnect.UTCDateConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Class to represent a JSON date object in Microsoft .NET JavaScript object notation
 *  format:
 *  
 *  "\/Date(<millisecond epoch time>)\/"
 *  or
 *  "\/Date(<millisecond epoch time><+/-><four digit time zone adjustment, military time>)\/"
 */
public class JsonDate {
	// Date format constants
	private static final long MINS_IN_MS = 60000;
	private static final long HRS_IN_MS = 3600000;
	private static final long DAY_IN_MS = 86400000;
	private static final Date EMPTY_TIME = null;

	// Data members
	private long _epochTime;
	private long _timeZone;
	private Date _date;

	// Local calling methods

	/**
	 * Initialization method to set the date information to a default value.
	 */
	private void initialize() {
		// Set the internal values to a default value
		_epochTime = 0;
		_timeZone = 0;
		// A null _date marks an empty time; toString writes it as the bare token null.
		_date = EMPTY_TIME;
	}

	// Ctor methods

	/**
	 * Ctor to build the date information from a date string formatted as
	 * described in the class description.
	 * 
	 * @param timeDateString
	 */
	@SuppressWarnings( "deprecation" )
	public JsonDate(String timeDateString) {
		// Initialize the object variables to a default value
		initialize();

		// Strip the Microsoft .NET JSON Date, with an optional time zone offset.
		if ((timeDateString != null) && (!timeDateString.equalsIgnoreCase("null"))) {
			// Remove all leading and trailing spaces
			timeDateString = timeDateString.trim();

			// The epoch digits lie between the first "(" and the first ")".
			int startIndex = timeDateString.indexOf("(");
			int stopIndex = timeDateString.indexOf(")");
			String timeDate = "";
			String timeDateSubTime = "";
			// A "-" is looked for first; "+" is searched only when no "-" exists. For
			// "\/Date(1700000000000-0500)\/" this splits "1700000000000" from "-0500".
			int delimContainsIdx = timeDateString.indexOf("-");
			if (-1 == delimContainsIdx) {
				delimContainsIdx = timeDateString.indexOf("+");
			}
			long dateTime;
			if (-1 == delimContainsIdx) {
				// Get the time. It has no time zone information.
				timeDate = timeDateString.substring(startIndex + 1, stopIndex);
				_epochTime = Long.parseLong(timeDate);
				_timeZone = 0;
				dateTime = _epochTime;
			} else {
				// Get the time. Looks like the time contains time zone information.
				timeDate = timeDateString.substring(startIndex + 1, delimContainsIdx);

				// The time zone element, including its sign.
				timeDateSubTime = timeDateString.substring(delimContainsIdx, stopIndex);

				// The epoch time element is in milliseconds.
				_epochTime = Long.parseLong(timeDate);

				// The time zone element is military time based on GMT, + or -, e.g.
				// "0500" is 5 hours from GMT.
				_timeZone = Long.parseLong(timeDateSubTime.substring(1));

				// Knowing that the epoch is in UTC and the time zone is
				// pulled from UTC then the offset must increase the date.

				// The offset will be absolute value, and sign the offset if needed.
				if (timeDateString.charAt(delimContainsIdx) == '-') {
					// The sign is applied separately because substring(1) dropped it before
					// parsing.
					_timeZone *= -1;
				}

				// Convert the hhmm time zone offset to milliseconds.
				long timeZoneInHours = (((_timeZone / 100) * 60) + (_timeZone % 100)) * 60;
				// Worked example: "-0530" gives _timeZone -530, then (-5*60 + -30)*60 = -19800
				// seconds, and *1000 = -19,800,000 ms. Java truncating division keeps both parts
				// negative.
				long timeZoneOffsetInMS = timeZoneInHours * 1000;
				// Only the Date is shifted; _epochTime keeps the raw value, so toString writes
				// back the original epoch and offset.
				dateTime = _epochTime + timeZoneOffsetInMS;
			}

			_date = new Date( dateTime );
		}
	}

	
	// Ctor methods

	/**
	 * Ctor to build the date information from the current time.
	 */
	protected JsonDate()
	{
		_date = new Date();
		DateFormat df = new SimpleDateFormat( "Z" );
		_epochTime = _date.getTime();
		String tz = df.format( _epochTime );
		// The "Z" pattern yields text like "-0500", stored as -500 in the same hhmm form the
		// string ctor parses. Here _date is not shifted by the offset.
		_timeZone = Long.parseLong( tz.substring( 1 ) );

		if ( '-' == tz.charAt( 0 ) )
		{
			_timeZone *= -1;
		}
	}

	/**
	 * Ctor to build the date information from the local epoch time.
	 * 
	 * @param utcTimeDate
	 */
	@SuppressWarnings( "deprecation" )
	public JsonDate(long utcTimeDate)
	{
		// Work with the date format
		DateFormat dateFormat = new SimpleDateFormat( "Z" );
		    // Set the value
		_epochTime = utcTimeDate;
		_date = new Date( utcTimeDate );
		// The offset is taken for the default zone at this instant, so daylight time is reflected.
		String offset = dateFormat.format( _epochTime );
		_timeZone = Long.parseLong( offset.substring( 1 ));

		if ( '-' == offset.charAt( 0 ) )
		{
			_timeZone *= -1;
		}
	}


	// Local class methods

	/**
	 * Method to return the current date and time as a Date object.
	 * 
	 * @return The date and time as a Date
	 */
	public Date getDate() {
		return _date;
	}

	/**
	 * Method to return the date information from the object as a string.
	 * 
	 * @return The date information as a string
	 */
	@SuppressWarnings( "deprecation" )
	protected String getDateString() {
		DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM );
		return dateFormat.format(_date);
	}

	/**
	 * Method to return the time information from the object as a string.
	 * 
	 * @return The time information as a string
	 */
	@SuppressWarnings( "deprecation" )
	protected String getTimeString() {
		DateFormat timeFormat = DateFormat.getTimeInstance( DateFormat.LONG );
		return timeFormat.format(_date);
	}

	/**
	 * Method returns the date information in the short date format.
	 */
	public String getFormattedDate() {
		DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
		return dateFormat.format(_date);
	}

	/**
	 * Method returns the time information in HH:MM am/pm format.
	 */
	public String getFormattedTime() {
		String timeString = "";
		long milliseconds = UTCDateConverter.utcTimeToLocalTime( _date.getTime() );

		// Only the time of day is kept. Example: 49,500,000 ms is 13 h with 2,700,000 ms left,
		// which is 45 min and prints " 1:45 PM".
		milliseconds %= DAY_IN_MS;

		int hours = (int) (milliseconds / HRS_IN_MS);
		milliseconds -= (hours * HRS_IN_MS);
		int minutes = (int) (milliseconds / MINS_IN_MS);

		String am_pmSpec = "AM";

		if (hours >= 12) {
			// Convert from military time
			am_pmSpec = "PM";

			// Hour 0 is left as 0, so times after midnight print as " 0:MM AM", while hour 12
			// prints as 12 PM.
			if (hours > 12) {
				hours -= 12;
			}
		}
		// "%2d" pads a single-digit hour with a space, not a zero.
		timeString = String.format(Locale.US, "%2d:%02d %s", hours, minutes, am_pmSpec);
		
		return timeString;
	}

	/**
	 * Method to merge a copy of the basic JSonDate passed into this one.
	 * 
	 * @param jsonDate
	 *            JsonDate to copy into the current view.
	 */
	@SuppressWarnings( "deprecation" )
	protected void merge(JsonDate jsonDate) {
		// If the data is valid, copy it
		if ((jsonDate != null) && (jsonDate.getDate() != EMPTY_TIME)) {
			// Copy the all the native date information
			_epochTime = jsonDate._epochTime;
			_timeZone = jsonDate._timeZone;
			// This shares the source's Date instance rather than copying it.
			_date = jsonDate.getDate();
		}
	}

	/**
	 * Method shall return the class as a Microsoft JSon date, formatted as:
	 * "\/Date(<epoch time in milliseconds>(+/-)<Military time zone offset>).
	 * 
	 * @return Returns the date as a Microsoft JSon formatted date.
	 */
	@Override
	public String toString()
	{
		// Create a string with the current date object
		String json = "";

		if (_date == EMPTY_TIME)
		{
			json = "null";
		}
		else
		{
			String dateString;

			// Build the leading portion of the JSON date format.
			json = "\"\\/Date(";
			// This writes the raw _epochTime, not the offset-shifted Date.
			dateString = String.valueOf( _epochTime );
			json += dateString;
			
			// If the time zone is non-zero, add the time zone information
			if ( _timeZone != 0 )
			{
				// A zero offset omits the sign and digits entirely.
				if ( _timeZone > 0 )
				{
					json += "+";
				}
				else
				{
					json += "-";
				}
				
				// Account for the absolute value and leading zeros
				long timeZone = Math.abs( _timeZone );
				
				// Pads the absolute offset to four digits: 500 becomes "0500" and 30 becomes
				// "0030".
				if ( timeZone < 10 )
				{
					json += "000";
				}
				else if ( timeZone < 100 )
				{
					json += "00";
				}
				else if ( timeZone < 1000 )
				{
					json += "0";
				}
				
				// Add the absolute value
				dateString = String.valueOf( timeZone );
				json += dateString;
			}
			
			// Build the remainder of the JSON date format.
			json += ")\\/\"";
		}
		
		return json;
	}
}
