/*
 * Maps measurement location constants to short names and integer codes. Codes resolve through a
 * map, and names through a scan that ignores case. Misses give Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LocationEnum {

	Undefined("Undefined",0),
	BODY("Body",1),
	CABLE("Cable",2),
	/**
	 * Looked up by the name "EV", so "ev" matches but "ElectricVehicle" gives Undefined.
	 */
	ELECTRIC_VEHICLE("EV",3),
	INLET("Inlet",4),
	OUTLET("Outlet",5),
	EndOfValues("EndOf",100);
	
	private final int _ordinal;
	private final String _name;
	
	private static final Map<Integer, LocationEnum> _map = new HashMap<Integer, LocationEnum>();
	static 
	{
		for (LocationEnum le : EnumSet.allOf(LocationEnum.class)) 
		{
			_map.put(le.getValue(), le);
		}
	}
	LocationEnum(String name, int value) 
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
	 * Codes 1 to 5 give BODY through OUTLET. 6 to 99 give Undefined.
	 */
	public static LocationEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return _map.get(value);
		}
		else
		{
			return LocationEnum.Undefined;
		}
	}
	public static LocationEnum getEnumValue(String name) 
	{
	   	for (LocationEnum le : EnumSet.allOf(LocationEnum.class)) 
		{
			if(le.getName().equalsIgnoreCase(name))
			{
				return le;
			}
		}
		return LocationEnum.Undefined;
	}
}
