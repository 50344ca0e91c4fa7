package com.alvonix.api.data;

import com.alvonix.opconnect.UTCDateConverter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Class used to hold the session data. */
public class SessionData 
{
	// Possible cost that is set only when the session ends. If the cost 
	// is undefined the session is still active.
	public final static float COST_UNDEFINED = -1.0f;
	
	
	// Date format constants
	private static final long MINS_IN_MS = 60000;
	private static final long HRS_IN_MS = 3600000;
	private static final long DAY_IN_MS = 86400000;

	
	// The session's start time.
	public String StartTime;
	
	// The session's end time.
	public String EndTime;
	
	// The switch station name.
	public String StationName;
	
	// The connector number.
	public int ConnectorId;
	
	// The number of Kilowatt Hours drawn during the session.
	public float Energy;
	
	// The cost of the charge session.
	public float Cost = COST_UNDEFINED;
	
	// Transaction record ID.
	public int SessionId;
	
	/**
	 * Method to return the date in the medium date format.
	 * 
	 * @param dateStr
	 *            Date string to format.
	 * @return Medium date in the default locale format.
	 */
	public String getFormattedDate(String dateStr)
	{
		// Get the time stored in a string
		JsonDate jsonDate = new JsonDate(dateStr);

		// Get the date
		DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM );
		// Formatting in UTC prints the value from utcTimeToLocalTime as is, with no further shift
		// by the default zone.
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		// A null or "null" dateStr leaves the JsonDate's Date null, so getTime throws
		// NullPointerException.
		return dateFormat.format( UTCDateConverter.utcTimeToLocalTime( jsonDate.getDate().getTime() ));
	}
	
	/**
	 * Method to return the date in MMM DD format, e.g. Jan 1.
	 * 
	 * 
	 * @param dateStr
	 *            Date string to format.
	 * @return Short date in US format.
	 */
	public String getFormattedMonthDay(String dateStr)
	{
		return UTCDateConverter.utcTimeToHistoryString( new JsonDate(dateStr).getDate().getTime() );
	}
	
	/** Method returns a formatted energy string with two decimal places. */
	public String getFormattedEnergy()
	{
		return String.format( Locale.US, "%.02f kWh", Energy );
	}
	
	/** Method returns a formatted time string, "hh:mm am/pm". */
	public String getFormattedStartTime()
	{
		// Get the time stored in a string
		JsonDate jsonDate = new JsonDate(StartTime);

		long milliseconds = UTCDateConverter.utcTimeToLocalTime( jsonDate.getDate().getTime() );

		milliseconds %= DAY_IN_MS;

		int hours = (int) (milliseconds / HRS_IN_MS);
		milliseconds -= (hours * HRS_IN_MS);
		int minutes = (int) (milliseconds / MINS_IN_MS);

		// (hours + 11) % 12 + 1 maps 0 to 12, 12 to 12 and 13 to 1. The hour is zero-padded,
		// unlike JsonDate.getFormattedTime.
		String localTimeString = String.format( Locale.US, "%02d:%02d ", (hours + 11) % 12 + 1, minutes);
		
		if ( hours >= 12 )
		{
			localTimeString += "PM";
		}
		else
		{
			localTimeString += "AM";
		}

		return localTimeString;	
	}

	/** Method returns a formatted duration string. */
	public String getFormattedDuration()
	{
		// A null EndTime means the session is still running, so "active" is returned.
		String durationString = null;
		
		// Get the time stored in a string
		if ( null != EndTime )
		{
			// StartTime must parse to a date, or getTime on the null Date throws.
			JsonDate jsonDate = new JsonDate(StartTime);
			Date startTime = jsonDate.getDate();
			   
			jsonDate = new JsonDate(EndTime);
			Date endTime = jsonDate.getDate();
	    
			// Get the difference in time.
			long diff = endTime.getTime() - startTime.getTime();
	    
			// The difference is not wrapped at a day, so hours can exceed 24. Example: 5,400,000
			// ms gives 1 h 30 min and the singular "hr", because only hours above 1 get "hrs".
			int hours = (int) (diff / HRS_IN_MS);
			diff -= (hours * HRS_IN_MS);
			int minutes = (int) (diff / MINS_IN_MS);

			durationString = String.format( Locale.US, "%02d:%02d ", hours, minutes);
			
			if ( hours > 1 )
			{
				durationString += " hrs";
			}
			else
			{
				durationString += " hr";
			}
		}
		else
		{
			durationString = "active";
		}

		return durationString;	
	}
}
