/*
 * Holds a station's identity and version details and converts them to and from a flat JSON object.
 * One constructor takes all seven values directly. The other walks the tokens of a JSON text and
 * stores each recognised name through its setter. serialize writes the same seven names that the
 * parsing constructor looks for.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

/**
 * ConfigurationAvailabilityRecord - This record consists of the hardware and software versions
 *  of the station.
 */
public class ConfigurationAvailabilityRecord {

	/**
	 * Not referenced inside this class.
	 */
	public static final String VENDOR_ID   = "OpConnect ConfigurationAvailability";
    
    private int _stationId;
    private int _imageVersion;
    private int _configurationState;
    private String _UID;
    private String _linuxVersion;
    private String _buildVersion;
    private String _hardwareSerialNumber;
    
    public ConfigurationAvailabilityRecord(int stationId, int imageVersion, int configurationState,
			String uID, String linuxVersion, String buildVersion, String hardwareSerialNumber) {
		super();
		_stationId = stationId;
		_imageVersion = imageVersion;
		_configurationState = configurationState;
		_UID = uID;
		_linuxVersion = linuxVersion;
		_buildVersion = buildVersion;
		_hardwareSerialNumber = hardwareSerialNumber;

	}
    
	/**
	 * Fields that are absent, or whose value has the wrong JSON type, keep their Java defaults: 0
	 * for the ints and null for the strings.
	 */
	public ConfigurationAvailabilityRecord(String dataBuffer) {
		JsonParser parser;
		parser = new JsonParser(dataBuffer);
		
		int recordToken = parser.peekAtNextToken();
		
		// Each pass consumes exactly one token with read, so the loop advances until
		// peekAtNextToken returns 0. Names it does not recognise are read and dropped.
		while (recordToken != 0) {
			
			JsonToken token = parser.read();
			// Both the name and the value type must match. For example, "StationId":"12" as a
			// string is skipped and leaves the id at 0. Note that the JSON name
			// "ConfigurationStateID" fills the configurationState field.
			if (token.isName("StationId") && token.isNumericType())
				setStationId(token.getIntegerValue());
			else if (token.isName("ImageVersion") && token.isNumericType())
				setImageVersion(token.getIntegerValue());
			else if (token.isName("ConfigurationStateID") && token.isNumericType())
				setConfigurationState(token.getIntegerValue());
			else if (token.isName("UID") && token.isStringType())
				setUID(token.getStringValue());
			else if (token.isName("LinuxVersion") && token.isStringType())
				setLinuxVersion(token.getStringValue());
			else if (token.isName("BuildVersion") && token.isStringType())
				setBuildVersion(token.getStringValue());
			else if (token.isName("HardwareSerialNumber") && token.isStringType())
				setHardwareSerialNumber(token.getStringValue());	
	
			recordToken = parser.peekAtNextToken();
		}
	}
	
	public int getStationId() {
		return _stationId;
	}

	public void setStationId(int stationId) {
		_stationId = stationId;
	}
	
	public int getImageVersion() {
		return _imageVersion;
	}

	public void setImageVersion(int imageVersion) {
		_imageVersion = imageVersion;
	}
	
	public int getConfigurationState() {
		return _configurationState;
	}

	public void setConfigurationState(int configurationState) {
		_configurationState = configurationState;
	}
	
	public String getUID() {
		return _UID;
	}

	public void setUID(String uID) {
		_UID = uID;
	}
	
	public String getLinuxVersion() {
		return _linuxVersion;
	}

	public void setLinuxVersion(String linuxVersion) {
		_linuxVersion = linuxVersion;
	}
	
	public String getBuildVersion() {
		return _buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		_buildVersion = buildVersion;
	}
	
	public String getHardwareSerialNumber() {
		return _hardwareSerialNumber;
	}

	public void setHardwareSerialNumber(String hardwareSerialNumber) {
		_hardwareSerialNumber = hardwareSerialNumber;
	}

	/**
	 * All seven fields are written on every call, including unset defaults. The names match those
	 * accepted by the parsing constructor, including "ConfigurationStateID".
	 */
	public String serialize() {
		String json;

		JsonBuilder builder = new JsonBuilder();

		builder.addIntegerField("StationId", getStationId());
		builder.addIntegerField("ImageVersion", getImageVersion());
		builder.addIntegerField("ConfigurationStateID", getConfigurationState());
		builder.addStringField("UID", getUID());
		builder.addStringField("LinuxVersion", getLinuxVersion());
		builder.addStringField("BuildVersion", getBuildVersion());
		builder.addStringField("HardwareSerialNumber", getHardwareSerialNumber());
		
		json = builder.serialize();

		return json;
	}
    
}
