/*
 * Maps firmware status constants to display names and integer codes 0 to 7, plus 100. Codes
 * resolve through a static map, and names through a scan that ignores case. Misses give Undefined.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FirmwareStatusEnum {
	
Undefined("Undefined",0),	
DOWNLOADED("Downloaded",1),
DOWNLOAD_FAILED("DownloadFailed",2),
DOWNLOADING("Downloading",3),
IDLE("Idle",4),
INSTALLATION_FAILED("InstallationFailed",5),
INSTALLING("Installing",6),	
INSTALLED("Installed",7),	
EndOfValues("EndOf",100);

private final int _ordinal;
private final String _name;

/**
 * Keyed by code. If two constants ever shared a code, the later one in declaration order would
 * overwrite the earlier, since EnumSet iterates in that order.
 */
private static final Map<Integer, FirmwareStatusEnum> _map = new HashMap<Integer, FirmwareStatusEnum>();
static 
{
	for (FirmwareStatusEnum fse : EnumSet.allOf(FirmwareStatusEnum.class)) 
	{
		_map.put(fse.getValue(), fse);
	}
}
FirmwareStatusEnum(String name, int value) 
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

public static FirmwareStatusEnum getEnumValue(int value) 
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
/**
 * "installationfailed" gives INSTALLATION_FAILED. Partial names such as "Install" give Undefined.
 */
public static FirmwareStatusEnum getEnumValue(String name) 
{
   	for (FirmwareStatusEnum fse : EnumSet.allOf(FirmwareStatusEnum.class)) 
	{
		if(fse.getName().equalsIgnoreCase(name))
		{
			return fse;
		}
	}
	return Undefined;
}
}
