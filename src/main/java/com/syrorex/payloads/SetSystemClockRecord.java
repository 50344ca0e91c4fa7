/*
 * Holds a station id and a system time for setting a station's clock, and converts them to and
 * from JSON. Unset values are marked by -1 for the station and by the OcppConstants.UNKNOWN_DATE
 * instance for the time; serialize checks both markers as field flags. The JSON constructor
 * accepts SystemTime either as a date string or as a number.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;

import java.util.Date;

public class SetSystemClockRecord
	{
	public static final String VENDOR_ID 		= "OpConnect SetSystemClock";

	private int _stationId;
	private Date _systemTime;

	private void initialize()
		{
		_stationId = -1;
		_systemTime = OcppConstants.UNKNOWN_DATE;
		}

	public SetSystemClockRecord( int stationId, Date systemTime )
		{
		initialize();

		setStationId( stationId );
		setSystemTime( systemTime );
		}

	public SetSystemClockRecord()
		{
		initialize();
		}

	/**
	 * SystemTime given as a string goes through OcppDateTime.valueOf; given as a number it is
	 * passed to Date(long) as milliseconds since the epoch. Tokens with any other name or value
	 * type are skipped.
	 */
	public SetSystemClockRecord( String json )
		{
		initialize();

		JsonParser parser = new JsonParser( json );

		// a token type of 0 marks the end of the data
		int peek = parser.peekAtNextToken();
		while( peek != 0 )
			{
			JsonToken token = parser.read();

			if( token.isName( "StationId" ) && token.isNumericType() )
				setStationId( token.getIntegerValue() );
			else if( token.isName( "SystemTime" ) && token.isStringType() )
				setSystemTime( new Date( OcppDateTime.valueOf( token.getStringValue() ) ) );
			else if( token.isName( "SystemTime" ) && token.isNumericType() )
				setSystemTime( new Date( token.getLongValue() ) );

			peek = parser.peekAtNextToken();
			}
		}

	private boolean hasStationId()
		{
		return _stationId != -1;
		}

	public int getStationId()
		{
		return _stationId;
		}

	private boolean hasSystemTime()
		{
		// Compares references, so only the UNKNOWN_DATE instance itself counts as unset; any other
		// Date, even one with the same value, is flagged for output.
		return _systemTime != OcppConstants.UNKNOWN_DATE;
		}

	public Date getSystemTime()
		{
		return _systemTime;
		}

	private void setStationId( int stationId )
		{
		_stationId = stationId;
		}

	private void setSystemTime( Date systemTime )
		{
		_systemTime = systemTime;
		}

	public String serialize()
		{
		JsonBuilder jsonObject = new JsonBuilder();

		jsonObject.addOptionalIntegerField( "StationId", 	getStationId(),   hasStationId() );
		jsonObject.addOptionalDateField(	"SystemTime",	getSystemTime(),  hasSystemTime() );

		return jsonObject.serialize();
		}
	}
