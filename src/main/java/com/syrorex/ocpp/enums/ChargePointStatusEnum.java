/*
 * Links each connector status constant to a status name and a one-byte code from 0x70 to 0x78,
 * with 0 for Undefined and 0xFF for EndOfValues. A Byte-keyed map built when the class loads
 * resolves codes, and names are matched without regard to case. Unknown input of either kind gives
 * Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChargePointStatusEnum {
	Undefined("Undefined",(byte)0),
	AVAILABLE("Available",(byte)0x70),
	PREPARING("Preparing",(byte)0x71),
	CHARGING("Charging",(byte)0x72),
	SUSPENDED_EVSE("SuspendedEVSE",(byte)0x73),
	SUSPENDED_EV("SuspendedEV",(byte)0x74),
	FINISHING("Finishing",(byte)0x75),
	RESERVED("Reserved",(byte)0x76),
	UNAVAILABLE("Unavailable",(byte)0x77),
	FAULTED("Faulted",(byte)0x78),
	EndOfValues("EndOf",(byte)0xFF);
	
	private final byte _ordinal;
	private final String _status;

	/**
	 * Keys are autoboxed Bytes, so a lookup must pass a byte; an Integer argument would never
	 * match.
	 */
	private static final Map<Byte, ChargePointStatusEnum> _map = new HashMap<Byte, ChargePointStatusEnum>();
	static 
	{
		for (ChargePointStatusEnum cpse : EnumSet.allOf(ChargePointStatusEnum.class)) 
		{
			_map.put(cpse.getValue(), cpse);
		}
	}
	ChargePointStatusEnum(String status, byte value) 
	{
		this._status = status;
		this._ordinal = value;
	}

	public byte getValue() 
	{
		return _ordinal;
	}
	
	public String getStatusName() {
		return _status;
	}
	
	/**
	 * Truncates to a byte first, so 0x70 and 0x170 both give AVAILABLE. 0x79 has no entry and
	 * gives Undefined.
	 */
	public static ChargePointStatusEnum getEnumValue(int value) 
	{
		if(_map.containsKey((byte) value))
		{
			return _map.get((byte) value);
		}
		else
		{
			return ChargePointStatusEnum.Undefined;
		}
	}
	public static ChargePointStatusEnum getEnumValue(String name) 
	{
		for (ChargePointStatusEnum cpse : EnumSet.allOf(ChargePointStatusEnum.class)) 
		{
			if(cpse.getStatusName().equalsIgnoreCase(name))
			{
				return cpse;
			}
		}
		return ChargePointStatusEnum.Undefined;
	}
}
