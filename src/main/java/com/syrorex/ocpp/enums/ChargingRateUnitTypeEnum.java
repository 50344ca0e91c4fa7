/*
 * Maps charging rate unit constants to single-letter unit names and integer codes. Codes resolve
 * through a map, and names through a scan that ignores case. Unknown input gives Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChargingRateUnitTypeEnum {

	Undefined("Undefined",0),
	WATTS("W",1),
	AMPERES("A",2),
	EndOfValues("EndOf",100);
	
	private final int _ordinal;
	private final String _name;
	
	private static final Map<Integer, ChargingRateUnitTypeEnum> _map = new HashMap<Integer, ChargingRateUnitTypeEnum>();
	static 
	{
		for (ChargingRateUnitTypeEnum crute : EnumSet.allOf(ChargingRateUnitTypeEnum.class)) 
		{
			_map.put(crute.getValue(), crute);
		}
	}
	ChargingRateUnitTypeEnum(String name, int value) 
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
	 * 1 gives WATTS, 2 gives AMPERES and 100 gives EndOfValues. Every other code gives Undefined.
	 */
	public static ChargingRateUnitTypeEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return _map.get(value);
		}
		else
		{
			return ChargingRateUnitTypeEnum.Undefined;
		}
	}
	/**
	 * Names are single letters, so "w" gives WATTS and "Watts" gives Undefined.
	 */
	public static ChargingRateUnitTypeEnum getEnumValue(String name) 
	{
	   	for (ChargingRateUnitTypeEnum crute : EnumSet.allOf(ChargingRateUnitTypeEnum.class)) 
		{
			if(crute.getName().equalsIgnoreCase(name))
			{
				return crute;
			}
		}
		return ChargingRateUnitTypeEnum.Undefined;
	}
}
