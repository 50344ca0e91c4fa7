/*
 * Maps diagnostics status constants to display names and integer codes. Both lookups return
 * Undefined when nothing matches, so callers never receive null.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DiagnosticsStatusEnum 
{
Undefined("Undefined",0),
IDLE("Idle",1),
UPLOADED("Uploaded",2),
/**
 * Name lookup matches the string "UploadFailed" given here, not the identifier.
 */
UPLOADED_FAILED("UploadFailed",3),
UPLOADING("Uploading",4),
EndOfValues("EndOf",100);

private final int _ordinal;
private final String _name;

private static final Map<Integer, DiagnosticsStatusEnum> _map = new HashMap<Integer, DiagnosticsStatusEnum>();
static 
{
	for (DiagnosticsStatusEnum dse : EnumSet.allOf(DiagnosticsStatusEnum.class)) 
	{
		_map.put(dse.getValue(), dse);
	}
}
DiagnosticsStatusEnum(String name, int value) 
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
 * A code with no entry, such as 5, gives Undefined.
 */
public static DiagnosticsStatusEnum getEnumValue(int value) 
{
	if(_map.containsKey(value))
	{
		return _map.get(value);
	}
	else
	{
		return Undefined;
	}
}
public static DiagnosticsStatusEnum getEnumValue(String name) 
{
   	for (DiagnosticsStatusEnum dse : EnumSet.allOf(DiagnosticsStatusEnum.class)) 
	{
		if(dse.getName().equalsIgnoreCase(name))
		{
			return dse;
		}
	}
	return Undefined;
}
}
