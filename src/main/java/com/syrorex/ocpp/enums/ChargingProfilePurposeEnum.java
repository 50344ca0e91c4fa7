/*
 * Maps charging profile purpose constants to display names and integer codes 0 to 3, plus 100. A
 * map resolves codes, a scan that ignores case resolves names, and misses give Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChargingProfilePurposeEnum {

	/**
	 * Undefined and EndOfValues are both in the lookup map. getEnumValue(100) and
	 * getEnumValue("EndOf") therefore return EndOfValues, not Undefined.
	 */
	Undefined("Undefined",0),
	CHARGE_POINT_MAX_PROFILE("ChargePointMaxProfile",1),
	TX_DEFAULT_PROFILE("TxDefaultProfile",2),
	TX_PROFILE("TxProfile",3),
	EndOfValues("EndOf",100);
	
	private final int _ordinal;
	private final String _name;
	
	private static final Map<Integer, ChargingProfilePurposeEnum> _map = new HashMap<Integer, ChargingProfilePurposeEnum>();
	static 
	{
		for (ChargingProfilePurposeEnum cppe : EnumSet.allOf(ChargingProfilePurposeEnum.class)) 
		{
			_map.put(cppe.getValue(), cppe);
		}
	}
	ChargingProfilePurposeEnum(String name, int value) 
	{
		this._name = name;
		this._ordinal = value;
	}
	
	public int getValue() {
		return _ordinal;
	}
	public String getName() {
		return _name;
	}
	
	public static ChargingProfilePurposeEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return _map.get(value);
		}
		else
		{
			return ChargingProfilePurposeEnum.Undefined;
		}
	}
	/**
	 * "txprofile" gives TX_PROFILE. The identifier "TX_PROFILE" does not match, because the
	 * display name has no underscore.
	 */
	public static ChargingProfilePurposeEnum getEnumValue(String name) 
	{
	   	for (ChargingProfilePurposeEnum cppe : EnumSet.allOf(ChargingProfilePurposeEnum.class)) 
		{
			if(cppe.getName().equalsIgnoreCase(name))
			{
				return cppe;
			}
		}
		return ChargingProfilePurposeEnum.Undefined;
	}
}
