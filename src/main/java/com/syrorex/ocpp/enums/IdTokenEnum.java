/*
 * Maps ID token type constants to names and integer codes 0 to 7, plus 100. Codes resolve through
 * a map and names through a scan that ignores case, both falling back to Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IdTokenEnum 
{
Undefined("Undefined",0),
CENTRAL("Central",1),
/**
 * Its name is "eMAID". Matching ignores case, so "EMAID" also resolves here.
 */
E_MAID("eMAID",2),
ISO14443("ISO14443",3),
LOCAL("Local",4),
NO_AUTHORIZATION("NoAuthorization",5),
PIN_CODE("PinCode",6),
ISO15693("ISO15693",7),
EndOfValues("EndOf",100);

private final int _ordinal;
private final String _name;

private static final Map<Integer, IdTokenEnum> _map = new HashMap<Integer, IdTokenEnum>();
static 
{
	for (IdTokenEnum ite : EnumSet.allOf(IdTokenEnum.class)) 
	{
		_map.put(ite.getValue(), ite);
	}
}
IdTokenEnum(String name, int value) 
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
 * For example, 7 gives ISO15693 and 8 gives Undefined.
 */
public static IdTokenEnum getEnumValue(int value) 
{
	if(_map.containsKey(value))
	{
		return _map.get(value);
	}
	else
	{
		return IdTokenEnum.Undefined;
	}
}
public static IdTokenEnum getEnumValue(String name) 
{
   	for (IdTokenEnum ite : EnumSet.allOf(IdTokenEnum.class)) 
	{
		if(ite.getName().equalsIgnoreCase(name))
		{
			return ite;
		}
	}
	return IdTokenEnum.Undefined;
}

}
