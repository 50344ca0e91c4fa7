/*
 * Holds a station's id, firmware string and LAN state as a plain record, with a copy constructor
 * and a JSON form under the keys StationId, Firmware and LanState; resetLanState is the only way
 * to change a value after construction.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;

public class StationFirmwareRecord 
	{
		private int _stationId;
		private String _firmware;
		private int _lanState;
		
		public StationFirmwareRecord(int stationId, String firmware, int lanState)
		{
			_stationId = stationId;
			_firmware = firmware;
			_lanState = lanState;
		}
		
		public StationFirmwareRecord(StationFirmwareRecord cloneRecord)
		{
			// The firmware String is shared rather than duplicated, which is harmless because Java
			// Strings are immutable.
			_stationId = cloneRecord.getStationId();
			_firmware = cloneRecord.getStationFirmware();
			_lanState = cloneRecord.getLanState();
		}
		
		public int getStationId()
		{
			return _stationId;
		}
		
		public String getStationFirmware()
		{
			return _firmware;
		}
		
		public int getLanState()
		{
			return _lanState;
		}
		
		public void resetLanState(int lanState)
		{
			_lanState = lanState;
		}

	    public String serialize() 
	    {
		    JsonBuilder builder = new JsonBuilder();
		    builder.addIntegerField("StationId", getStationId());
		    builder.addStringField("Firmware", getStationFirmware());
		    builder.addIntegerField("LanState", getLanState());
			return builder.serialize();
	    }
	}
