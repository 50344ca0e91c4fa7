/*
 * Holds the charge point's BootNotification request: two required strings, model and vendor, and
 * seven optional identification strings. An object comes either from the two-argument constructor
 * or from parsing a JSON string. Both paths start from initialize, which sets every field to an
 * empty string, and both store values only through the setters, so each value passes through
 * OcppUtils.validateString with its length limit. An empty string means absent: the has methods
 * test for it, serialize uses them to leave optional members out, and forLogging uses them for the
 * two optional fields it logs.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

public class BootNotificationReq 
{
	/**
	 * Action name that forLogging passes to OcppUtils.startMessage at the start of the log line.
	 */
	public static final String ACTION = "BootNotification";

	//Fields
	private String _chargeBoxSerialNumber;	//CiString25Type, 0..1
	private String _chargePointModel; 		//CiString20Type, 1..1
	private String _chargePointSerialNumber;//CiString25Type, 0..1
	private String _chargePointVendor;		//CiString20Type, 1..1
	private String _firmwareVersion;		//CiString50Type, 0..1
	private String _iccid;			//CiString20Type, 0..1
	private String _imsi;						//CiString20Type, 0..1
	private String _meterSerialNumber;		//CiString25Type, 0..1
	private String _meterType;				//CiString25Type, 0..1
	
	/**
	 * Builds an outgoing request from the two required values, so every optional field stays empty
	 * and serialize leaves it out. initialize must run first so the optional fields are not null
	 * when hasField calls equals on them.
	 */
	public BootNotificationReq(String chargePointModel, String chargePointVendor)
	{
		initialize();
		setChargePointModel(chargePointModel);
		setChargePointVendor(chargePointVendor);
	}
	
	private void initialize() 
	{
		_chargeBoxSerialNumber = "";
		_chargePointModel = "";
		_chargePointSerialNumber = "";
		_chargePointVendor = "";
		_firmwareVersion = "";
		_iccid = "";
		_imsi = "";
		_meterSerialNumber = "";
		_meterType = "";
	}
	
	/**
	 * Parses the JSON token by token. Each string token whose name matches a field goes through
	 * that field's setter. Tokens with other names or non-string values are skipped, and fields
	 * missing from the JSON keep the empty string from initialize, so a message without
	 * chargePointModel yields an empty model. If a name appears twice, the later value wins.
	 */
	public BootNotificationReq(String jsonString)
	{
		initialize();
		JsonParser p = new JsonParser(jsonString);
		
		int token = p.peekAtNextToken();
		// The loop ends when peekAtNextToken returns 0, so read is only called after a nonzero
		// peek.
		while (token != 0)
		{
			JsonToken jt = p.read();
			if (jt.isStringType()) /* All the fields are String. */
			{
				if (jt.isName("chargeBoxSerialNumber"))
					setChargeBoxSerialNumber(jt.getStringValue());
				else if (jt.isName("chargePointModel"))
					setChargePointModel(jt.getStringValue());
				else if (jt.isName("chargePointSerialNumber"))
					setChargePointSerialNumber(jt.getStringValue());
				else if (jt.isName("chargePointVendor"))
					setChargePointVendor(jt.getStringValue());
				else if (jt.isName("firmwareVersion"))
					setFirmwareVersion(jt.getStringValue());
				else if (jt.isName("iccid"))
					setICCID(jt.getStringValue());
				else if (jt.isName("imsi"))
					setIMSI(jt.getStringValue());
				else if (jt.isName("meterSerialNumber"))
					setMeterSerialNumber(jt.getStringValue());
				else if (jt.isName("meterType"))
					setMeterType(jt.getStringValue());
			}
			
			token = p.peekAtNextToken();
		}
	}
	
	/**
	 * A field counts as present when it differs from the empty string. A null field would make
	 * equals throw, which is why both constructors call initialize first.
	 */
	private boolean hasField(String field)
	{
		return !field.equals("");
	}
	
	public boolean hasChargeBoxSerialNumber() 
	{
		return hasField(_chargeBoxSerialNumber);
	}

	/**
	 * CiString25Type, 0..1
	 * @return the ChargeBoxSerialNumber
	 */
	public String getChargeBoxSerialNumber() 
	{
		return _chargeBoxSerialNumber;
	}

	/**
	 * CiString20Type, 1..1
	 * @return the ChargePointModel
	 */
	public String getChargePointModel() 
	{
		return _chargePointModel;
	}

	public boolean hasChargePointSerialNumber() 
	{
		return hasField(_chargePointSerialNumber);
	}
	
	/**
	 * CiString25Type, 0..1
	 * @return the ChargePointSerialNumber
	 */
	public String getChargePointSerialNumber() 
	{
		return _chargePointSerialNumber;
	}

	/**
	 * CiString20Type, 1..1
	 * @return the ChargePointVendor
	 */
	public String getChargePointVendor() 
	{
		return _chargePointVendor;
	}

	public boolean hasFirmwareVersion() 
	{
		return hasField(_firmwareVersion);
	}
	
	/**
	 * CiString50Type, 0..1
	 * @return the FirmwareVersion
	 */
	public String getFirmwareVersion() 
	{
		return _firmwareVersion;
	}

	public boolean hasICCID() 
	{
		return hasField(_iccid);
	}
	
	/**
	 * CiString20Type, 0..1
	 * @return the ICCID
	 */
	public String getICCID() 
	{
		return _iccid;
	}

	public boolean hasIMSI() 
	{
		return hasField(_imsi);
	}
	
	/**
	 * CiString20Type, 0..1
	 * @return the IMSI
	 */
	public String getIMSI() 
	{
		return _imsi;
	}

	public boolean hasMeterSerialNumber() 
	{
		return hasField(_meterSerialNumber);
	}
	
	/**
	 * CiString25Type, 0..1
	 * @return the MeterSerialNumber
	 */
	public String getMeterSerialNumber() 
	{
		return _meterSerialNumber;
	}

	public boolean hasMeterType() 
	{
		return hasField(_meterType);
	}
	
	/**
	 * CiString25Type, 0..1
	 * @return the MeterType
	 */
	public String getMeterType() 
	{
		return _meterType;
	}

	/**
	 * CiString25Type,0..1
	 * @param chargeBoxSerialNumber the ChargeBoxSerialNumber to set
	 */
	public void setChargeBoxSerialNumber(String chargeBoxSerialNumber) 
	{
		// Every setter routes its value through OcppUtils.validateString with the length of the
		// field's CiString type, here 25. Constructor values and parsed values therefore get the
		// same treatment.
		_chargeBoxSerialNumber = OcppUtils.validateString(chargeBoxSerialNumber, 25);
	}

	/**
	 * CiString20Type,1..1
	 * @param chargePointModel the ChargePointModel to set
	 */
	public void setChargePointModel(String chargePointModel) 
	{
		// The model limit is 20, matching the CiString20Type noted on the field.
		_chargePointModel = OcppUtils.validateString(chargePointModel, 20);
	}

	/**
	 * CiString25Type,0..1
	 * @param chargePointSerialNumber the ChargePointSerialNumber to set
	 */
	public void setChargePointSerialNumber(String chargePointSerialNumber) 
	{
		_chargePointSerialNumber = OcppUtils.validateString(chargePointSerialNumber, 25);
	}

	/**
	 * CiString20Type,1..1
	 * @param chargePointVendor the ChargePointVendor to set
	 */
	public void setChargePointVendor(String chargePointVendor) 
	{
		_chargePointVendor = OcppUtils.validateString(chargePointVendor, 20);
	}

	/**
	 * CiString50Type,0..1
	 * @param firmwareVersion the FirmwareVersion to set
	 */
	public void setFirmwareVersion(String firmwareVersion) 
	{
		// Firmware version has the largest limit, 50.
		_firmwareVersion = OcppUtils.validateString(firmwareVersion, 50);
	}

	/**
	 * CiString20Type,0..1
	 * @param iccid the ICCID to set
	 */
	public void setICCID(String iccid) 
	{
		_iccid = OcppUtils.validateString(iccid, 20);
	}

	/**
	 * CiString20Type,0..1
	 * @param imsi the IMSI to set
	 */
	public void setIMSI(String imsi) 
	{
		_imsi = OcppUtils.validateString(imsi, 20);
	}

	/**
	 * CiString25Type,0..1
	 * @param meterSerialNumber the MeterSerialNumber to set
	 */
	public void setMeterSerialNumber(String meterSerialNumber) 
	{
		_meterSerialNumber = OcppUtils.validateString(meterSerialNumber, 25);
	}

	/**
	 * CiString25Type,0..1
	 * @param meterType the MeterType to set
	 */
	public void setMeterType(String meterType) 
	{
		_meterType = OcppUtils.validateString(meterType, 25);
	}
	
	/**
	 * Model and vendor are written unconditionally, even when empty. Each optional field is
	 * written only when its has method returns true; for example, an ICCID of "" leaves the iccid
	 * member out entirely.
	 */
	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		
		//the fields are listed in alphabetical order
		jb.addOptionalStringField("chargeBoxSerialNumber", getChargeBoxSerialNumber(), hasChargeBoxSerialNumber());
		jb.addStringField("chargePointModel", getChargePointModel());
		jb.addOptionalStringField("chargePointSerialNumber", getChargePointSerialNumber(), hasChargePointSerialNumber());
		jb.addStringField("chargePointVendor", getChargePointVendor());
		jb.addOptionalStringField("firmwareVersion", getFirmwareVersion(), hasFirmwareVersion());
		jb.addOptionalStringField("iccid", getICCID(), hasICCID());
		jb.addOptionalStringField("imsi", getIMSI(), hasIMSI());
		jb.addOptionalStringField("meterSerialNumber", getMeterSerialNumber(), hasMeterSerialNumber());
		jb.addOptionalStringField("meterType", getMeterType(), hasMeterType());
		
		return jb.serialize();
	}
	
	/**
	 * Logs only model, charge point serial number, vendor and firmware version; the box serial,
	 * ICCID, IMSI and meter fields never appear. The two required fields are always logged, and
	 * the two optional ones depend on their has flag. Only the first parameter passes true as its
	 * third argument.
	 */
	public String forLogging()
	{
		String model = OcppUtils.quotedParameterLog("chargePointModel", getChargePointModel(), true);
		String serial = OcppUtils.optionalQuotedParameterLog("chargePointSerialNumber", getChargePointSerialNumber(), false, hasChargePointSerialNumber());
		String vendor = OcppUtils.quotedParameterLog("chargePointVendor", getChargePointVendor(), false);
		String firmware = OcppUtils.optionalQuotedParameterLog("firmwareVersion", getFirmwareVersion(), false, hasFirmwareVersion());
		
		return OcppUtils.startMessage(ACTION, true)+ model + serial + vendor + firmware + ")";
	}
}
