/*
 * Describes a request to enable, disable, commission or decommission a station's Wi-Fi access
 * point, with a session time, and converts it to and from JSON. setWifiRequest accepts only those
 * four request codes. serialize adds all three fields or none, depending on whether a station id
 * is set.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class SetWiFiAccessPointRecord
	{
	public static final String VENDOR_ID 	= "OpConnect SetWiFiAccessPoint";

	/**
	 * Gives 300, kept as the session time whenever none is supplied, as with the two-argument
	 * constructor or JSON without SessionTime.
	 */
	private static final int DEFAULT_DURATION = 5 * 60;

	public static final int ENABLE_WIFI = 1;
	public static final int DISABLE_WIFI = 2;

	public static final int COMMISSION_WIFI = 10;
	public static final int DECOMMISION_WIFI = 20;

	private int _stationId;
	private int _wifiRequest;
	private int _sessionTime;

	private void initialize()
		{
		_stationId = -1;
		_wifiRequest = -1;
		_sessionTime = DEFAULT_DURATION;
		}

	public SetWiFiAccessPointRecord( int stationId, int wifiRequest, int sessionTime )
		{
		initialize();

		setStationId( stationId );
		setWifiRequest( wifiRequest );
		setSessionTime( sessionTime );
		}

	public SetWiFiAccessPointRecord( int stationId, int wifiRequest )
		{
		initialize();

		setStationId( stationId );
		setWifiRequest( wifiRequest );
		}

	public SetWiFiAccessPointRecord()
		{
		initialize();
		}

	public SetWiFiAccessPointRecord( String json )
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
			else if( token.isName( "WiFiRequest" ) && token.isNumericType() )
				setWifiRequest( token.getIntegerValue() );
			else if( token.isName( "SessionTime" ) && token.isNumericType() )
				setSessionTime( token.getIntegerValue() );

			peek = parser.peekAtNextToken();
			}
		}

	public int getStationId()
		{
		return _stationId;
		}

	public int getWifiRequest()
		{
		return _wifiRequest;
		}

	public int getSessionTime()
		{
		return _sessionTime;
		}

	private void setStationId( int stationId )
		{
		_stationId = stationId;
		}

	/**
	 * Any value other than 1, 2, 10 or 20 is ignored and the previous request stays, so a record
	 * given 5 keeps -1.
	 */
	private void setWifiRequest( int wifiRequest )
		{
		if( wifiRequest == ENABLE_WIFI || wifiRequest == DISABLE_WIFI ||
			wifiRequest == COMMISSION_WIFI || wifiRequest == DECOMMISION_WIFI	)
			_wifiRequest = wifiRequest;
		}

	private void setSessionTime( int sessionTime )
		{
		_sessionTime = sessionTime;
		}

	public String serialize()
		{
		JsonBuilder jsonObject = new JsonBuilder();

		// With no station id the object gets no fields at all; with one, WiFiRequest is added even
		// while it is still -1.
		if( getStationId() != -1 )
			{
			jsonObject.addIntegerField( "StationId", 	getStationId() );
			jsonObject.addIntegerField( "WiFiRequest", 	getWifiRequest() );
			jsonObject.addIntegerField( "SessionTime",	getSessionTime() );
			}

		return jsonObject.serialize();
		}
	}
