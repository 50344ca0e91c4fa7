package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * Request to upload diagnostics to a location. Optional fields use -1 or
 * OcppConstants.UNKNOWN_DATE to mean unset, and serialize and forLogging omit them in that state.
 */
public class GetDiagnosticsReq implements Serializable
{

	private static final long serialVersionUID = 1L;

	public final static String ACTION = "GetDiagnostics";
	
	/** The location where the data will be sent to.  Set using setLocation(URI). */
	private String _location;
	/** The number of times upload retries when an upload fails. */
	private int _retries;
	/** The interval in seconds after which a retry may be attempted. */
	private int _retryInterval;
	/** A time indicating the begin of the time interval from which the logs data should be retrieved. */
	private Date _startTime;
	/** A time indicating the end of the time interval from which the logs data should be retrieved. */
	private Date _stopTime;

	public GetDiagnosticsReq(URI location) 
	{
		initialize();		
		setLocation(location);
	}	
	
	private void initialize() 
	{
		_location = "";
		_retries = -1;
		// Because -1 is the unset marker, calling setRetries(-1) or setRetryInterval(-1) makes
		// that field indistinguishable from absent.
		_retryInterval = -1;
		_startTime = OcppConstants.UNKNOWN_DATE;
		_stopTime = OcppConstants.UNKNOWN_DATE;		
	}

	public GetDiagnosticsReq(String jsonObject)
	{
		initialize();		
		parseObject(jsonObject);
	}

	private void parseObject(String jsonObject)
	{
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();
			
			if (nameValuePair.isName("location") && nameValuePair.isStringType())
			{
				// The text is stored as received without URI parsing. Malformed text is therefore
				// kept and re-serialized, and getLocation returns null for it.
				_location = nameValuePair.getStringValue();
			}
			else if (nameValuePair.isName("retries") && nameValuePair.isNumericType())
			{
				setRetries(nameValuePair.getIntegerValue());
			}
			else if (nameValuePair.isName("retryInterval") && nameValuePair.isNumericType())
			{
				setRetryInterval(nameValuePair.getIntegerValue());
			}
			else if (nameValuePair.isName("startTime") && nameValuePair.isStringType())
			{
				// Times are accepted either as date text parsed by OcppDateTime or as a number of
				// milliseconds since the epoch.
				setStartTime(new Date(OcppDateTime.valueOf(nameValuePair.getStringValue())));
			}
			else if (nameValuePair.isName("startTime") && nameValuePair.isNumericType())
			{
				setStartTime(new Date(nameValuePair.getLongValue()));
			}
			else if (nameValuePair.isName("stopTime") && nameValuePair.isStringType())
			{
				setStopTime(new Date(OcppDateTime.valueOf(nameValuePair.getStringValue())));
			}
			else if (nameValuePair.isName("stopTime") && nameValuePair.isNumericType())
			{
				setStopTime(new Date(nameValuePair.getLongValue()));
			}
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}
	
	/**
	 * @return A URI of where the diagnostics file is sent to, or null if the location is not a valid URI.
	 */
	public URI getLocation()
	{
		try
		{
			return new URI(_location);
		} 
		catch (URISyntaxException e)
		{
			// A malformed location yields null rather than an exception.
			return null;
		}
	}

	public boolean hasRetries()
	{
		return _retries != -1;
	}
	
	public int getRetries()
	{
		return _retries;
	}

	/**
	 * @return true if "retryInterval" field has a value; otherwise, false;
	 */
	public boolean hasRetryInterval()
	{
		return _retryInterval != -1;
	}	
	
	/**
	 * @return The interval in seconds after which a retry may be attempted.  
	 */
	public int getRetryInterval()
	{
		return _retryInterval;
	}
	
	/**
	 * @return true if "startTime" field has a value; otherwise, false;
	 */
	public boolean hasStartTime()
	{
		// This is a reference comparison. Only the UNKNOWN_DATE instance itself counts as unset,
		// and an equal but distinct Date counts as set.
		return _startTime != OcppConstants.UNKNOWN_DATE;
	}	
	
	/**
	 * @return A time indicating the begin of the time interval from which the logs data should be retrieved.  Optional.
	 */
	public Date getStartTime()
	{
		return _startTime;
	}

	/**
	 * @return true if "stopTime" field has a value; otherwise, false;
	 */
	public boolean hasStopTime()
	{
		return _stopTime != OcppConstants.UNKNOWN_DATE;
	}	
	
	/**
	 * @return A time indicating the end of the time interval from which the logs data should be retrieved.  Optional.
	 */
	public Date getStopTime()
	{
		return _stopTime;
	}
	
	private void setLocation(URI location)
	{
		// location must not be null, because toString is called on it.
		_location = location.toString();
	}
	
	public void setRetries(int retries)
	{
		_retries = retries;
	}
	
	/**
	 * @param retryInterval - The interval in seconds after which a retry may be attempted.
	 */
	public void setRetryInterval(int retryInterval)
	{
		_retryInterval = retryInterval;
	}
	
	/**
	 * @param startTime - A time indicating the begin of the time interval from which the logs data should be retrieved.
	 */
	public void setStartTime(Date startTime)
	{
		// Passing OcppConstants.UNKNOWN_DATE clears the field.
		_startTime = startTime;
	}
	
	/**
	 * @param stopTime - A time indicating the end of the time interval from which the logs data should be retrieved.
	 */
	public void setStopTime(Date stopTime)
	{
		_stopTime = stopTime;
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		builder.addStringField("location", _location);
		builder.addOptionalIntegerField("retries", this.getRetries(), this.hasRetries());
		builder.addOptionalIntegerField("retryInterval", this.getRetryInterval(), this.hasRetryInterval());
		builder.addOptionalDateField("startTime", this.getStartTime(), this.hasStartTime());
		builder.addOptionalDateField("stopTime", this.getStopTime(), this.hasStopTime());
		
		return builder.serialize();
	}
	
	public String forLogging()
	{
		String locationLog = OcppUtils.parameterLog("location", _location, true);
		String retriesLog = OcppUtils.optionalParameterLog("retries", String.valueOf(this.getRetries()), false, this.hasRetries());
		String retryIntervalLog = OcppUtils.optionalParameterLog("retryInterval", String.valueOf(this.getRetryInterval()), false, this.hasRetryInterval());
		// getTime runs even when the field is unset, so the unset marker must be a real Date.
		String startTimeLog = OcppUtils.optionalParameterLog("startTime", OcppDateTime.valueOf(this.getStartTime().getTime()), false, this.hasStartTime());
		String stopTimeLog = OcppUtils.optionalParameterLog("stopTime", OcppDateTime.valueOf(this.getStopTime().getTime()), false, this.hasStopTime());
		
		// Construct the entire message now.
		return OcppUtils.startMessage(ACTION, true) + 
				locationLog +
				retriesLog + 
				retryIntervalLog + 
				startTimeLog + 
				stopTimeLog +
				")";				
	}	
	
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		// Defaults must be restored first, since custom deserialization leaves the dates null and
		// the ints at 0.
		initialize();

		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);
	}
}
