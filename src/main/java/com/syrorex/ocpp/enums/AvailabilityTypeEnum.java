/*
 * Pairs each availability constant with a display name and an integer code, and turns either one
 * back into a constant. Number lookups go through a static map keyed by code. Name lookups scan
 * the constants without regard to case. Both fall back to Undefined on a miss, so they never
 * return null.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AvailabilityTypeEnum
{
	Undefined("Undefined",0),
	INOPERATIVE("Inoperative",1),
	OPERATIVE("Operative",2),
	EndOfValues("EndOf",100);
	
	
	/**
	 * This code is separate from Enum.ordinal(). EndOfValues has Java ordinal 3 but code 100, so
	 * callers must use getValue(), not ordinal().
	 */
	private final int _ordinal;
	private final String _name;

	private static final Map<Integer, AvailabilityTypeEnum> _map = new HashMap<Integer, AvailabilityTypeEnum>();
	static 
	{
		for (AvailabilityTypeEnum ate : EnumSet.allOf(AvailabilityTypeEnum.class)) 
		{
			_map.put(ate.getValue(), ate);
		}
	}
	AvailabilityTypeEnum(String name, int value) 
	{
		this._name = name;
		this._ordinal = value;
	}

	public int getValue() 
	{
		return _ordinal;
	}
	public String getName()
	{
		return _name;
	}
	
	public static AvailabilityTypeEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return _map.get(value);
		}
		else
		{
			return AvailabilityTypeEnum.Undefined;
		}
	}
	public static AvailabilityTypeEnum getEnumValue(String name) 
	{
		for (AvailabilityTypeEnum ate : EnumSet.allOf(AvailabilityTypeEnum.class)) 
		{
			if(ate.getName().equalsIgnoreCase(name))
			{
				return ate;
			}
		}
		return AvailabilityTypeEnum.Undefined;
	}
}
