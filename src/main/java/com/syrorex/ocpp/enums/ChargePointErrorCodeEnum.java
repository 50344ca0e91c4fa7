/*
 * Maps charge point error constants to an error name, a one-byte code and a flag. The flag is true
 * for the codes 0x80 to 0x8F and false for Undefined and EndOfValues. A map keyed by Byte resolves
 * codes, a scan that ignores case resolves names, and both return Undefined on a miss.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChargePointErrorCodeEnum 
{
	Undefined("Undefined",false,(byte)0),
	CONNECTOR_LOCK_FAILURE("ConnectorLockFailure",true,(byte)0x80),
	EV_COMMUNICATION_FAILURE("EVCommunicationFailure",true,(byte)0x81),
	GROUND_FAILURE("GroundFailure",true,(byte)0x82),
	HIGH_TEMPERATURE("HighTemperature",true,(byte)0x83),
	INTERNAL_ERROR("InternalError",true,(byte)0x84),
	LOCAL_LIST_CONFLICT("LocalListConflict",true,(byte)0x85),
	NO_ERROR("NoError",true,(byte)0x86),
	OTHER_ERROR("OtherError",true,(byte)0x87),
	OVER_VOLTAGE("OverVoltage",true,(byte)0x88),
	POWER_METER_FAILURE("PowerMeterFailure",true,(byte)0x89),
	POWER_SWITCH_FAILURE("PowerSwitchFailure",true,(byte)0x8A),
	READER_FAILURE("ReaderFailure",true,(byte)0x8B),
	RESET_FAILURE("ResetFailure",true,(byte)0x8C),
	UNDER_VOLTAGE("UnderVoltage",true,(byte)0x8D),
	WEAK_SIGNAL("WeakSignal",true,(byte)0x8E),
	OVER_CURRENT_FAILURE("OverCurrentFailure",true,(byte)0x8F),		
	
	EndOfValues("EndOf",false,(byte)0xFF);

/**
 * Stored as a signed byte, so 0x80 is held as -128 and the 0xFF of EndOfValues as -1.
 */
private final byte _ordinal;
private final boolean _ocppDefined;
private final String _error;

private static final Map<Byte, ChargePointErrorCodeEnum> _map = new HashMap<Byte, ChargePointErrorCodeEnum>();
static 
{
	for (ChargePointErrorCodeEnum cpece : EnumSet.allOf(ChargePointErrorCodeEnum.class)) 
	{
		_map.put(cpece.getValue(), cpece);
	}
}
ChargePointErrorCodeEnum(String error, boolean ocppDefined, byte value) 
{
	this._error = error;
	this._ocppDefined= ocppDefined;
	this._ordinal = value;
}



public byte getValue() {
	return _ordinal;
}

/**
 * False only for Undefined and EndOfValues.
 */
public boolean isOcppChargePointError() {
	return _ocppDefined;
}

public String getErrorName() {
	return _error;
}

/**
 * Narrows to byte before the lookup, so only the low eight bits count. For example, 128, -128 and
 * 384 (0x180) all give CONNECTOR_LOCK_FAILURE, and 255 or -1 give EndOfValues. The cast is needed
 * because the map's keys are boxed Bytes, and an Integer key would never equal them.
 */
public static ChargePointErrorCodeEnum getEnumValue(int value) 
{
	
	if(_map.containsKey((byte) value))
	{
		return _map.get((byte) value);
	}
	else
	{
		return ChargePointErrorCodeEnum.Undefined;
	}
}

public static ChargePointErrorCodeEnum getEnumValue(String name) 
{
	for (ChargePointErrorCodeEnum cpece : EnumSet.allOf(ChargePointErrorCodeEnum.class)) 
	{
		if(cpece.getErrorName().equalsIgnoreCase(name))
		{
			return cpece;
		}
	}
	return ChargePointErrorCodeEnum.Undefined;
}
}
