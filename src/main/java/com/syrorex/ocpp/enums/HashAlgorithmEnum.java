/*
 * Maps hash algorithm constants to names and integer codes. Codes resolve through a static map,
 * and names through a scan that ignores case. Misses give Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum HashAlgorithmEnum 
{
	Undefined("Undefined",0),
	SHA256("SHA256",1),
	SHA384("SHA384",2),
	SHA512("SHA512",3),
	EndOfValues("EndOf",100);
	
private final int _ordinal;
private final String _name;

private static final Map<Integer, HashAlgorithmEnum> _map = new HashMap<Integer, HashAlgorithmEnum>();
static 
{
	for (HashAlgorithmEnum hae : EnumSet.allOf(HashAlgorithmEnum.class)) 
	{
		_map.put(hae.getValue(), hae);
	}
}
HashAlgorithmEnum(String name, int value) 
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
 * 1, 2 and 3 give SHA256, SHA384 and SHA512. Any other code except 100 gives Undefined.
 */
public static HashAlgorithmEnum getEnumValue(int value) 
{
	if(_map.containsKey(value))
	{
		return _map.get(value);
	}
	else
	{
		return HashAlgorithmEnum.Undefined;
	}
}
/**
 * "sha256" gives SHA256. A hyphenated form such as "SHA-256" gives Undefined, since matching
 * ignores only case.
 */
public static HashAlgorithmEnum getEnumValue(String name) 
{
   	for (HashAlgorithmEnum hae : EnumSet.allOf(HashAlgorithmEnum.class)) 
	{
		if(hae.getName().equalsIgnoreCase(name))
		{
			return hae;
		}
	}
	return HashAlgorithmEnum.Undefined;
}
}
