/*
 * Maps charging profile kind constants to display names and integer codes. Codes resolve through a
 * map built when the class loads, and names through a scan that ignores case. Misses give
 * Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChargingProfileKindEnum {

	Undefined("Undefined",0),
	ABSOLUTE("Absolute",1),
	RECURRING("Recurring",2),
	RELATIVE("Relative",3),
	EndOfValues("EndOf",100);
	
	private final int _ordinal;
	private final String _name;
	
	private static final Map<Integer, ChargingProfileKindEnum> _map = new HashMap<Integer, ChargingProfileKindEnum>();
	static 
	{
		for (ChargingProfileKindEnum cpke : EnumSet.allOf(ChargingProfileKindEnum.class)) 
		{
			_map.put(cpke.getValue(), cpke);
		}
	}
	
	ChargingProfileKindEnum(String name, int value) 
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
	
	/**
	 * For example, 3 gives RELATIVE and 4 gives Undefined.
	 */
	public static ChargingProfileKindEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return _map.get(value);
		}
		else
		{
			return ChargingProfileKindEnum.Undefined;
		}
	}
	/**
	 * Scans in declaration order and returns the first match, so "absolute" and "ABSOLUTE" both
	 * give ABSOLUTE. An unknown or null name gives Undefined.
	 */
	public static ChargingProfileKindEnum getEnumValue(String name) 
	{
	   	for (ChargingProfileKindEnum cpke : EnumSet.allOf(ChargingProfileKindEnum.class)) 
		{
			if(cpke.getName().equalsIgnoreCase(name))
			{
				return cpke;
			}
		}
		return ChargingProfileKindEnum.Undefined;
	}
}
