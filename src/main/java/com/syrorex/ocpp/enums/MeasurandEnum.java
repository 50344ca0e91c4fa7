/*
 * Maps measurand constants to dotted display names and integer codes. Codes resolve through a map
 * filled when the class loads. Names resolve by comparing the whole dotted string without regard
 * to case. Either lookup returns Undefined on a miss.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MeasurandEnum {

	/**
	 * Codes run without gaps from 0 to 22, then jump to 100 for EndOfValues. getEnumValue with 23
	 * through 99 gives Undefined.
	 */
	Undefined("Undefined",0),
	CURRENT_EXPORT("Current.Export",1),
	CURRENT_IMPORT("Current.Import",2),
	CURRENT_OFFERED("Current.Offered",3),
	ENERGY_ACTIVE_EXPORT_REGISTER("Energy.Active.Export.Register",4),
	ENERGY_ACTIVE_IMPORT_REGISTER("Energy.Active.Import.Register",5),
	ENERGY_REACTIVE_EXPORT_REGISTER("Energy.Reactive.Export.Register",6),
	ENERGY_REACTIVE_IMPORT_REGISTER("Energy.Reactive.Import.Register",7),
	ENERGY_ACTIVE_EXPORT_INTERVAL("Energy.Active.Export.Interval",8),
	ENERGY_ACTIVE_IMPORT_INTERVAL("Energy.Active.Import.Interval",9),
	ENERGY_REACTIVE_EXPORT_INTERVAL("Energy.Reactive.Export.Interval",10),
	ENERGY_REACTIVE_IMPORT_INTERVAL("Energy.Reactive.Import.Interval",11),
	FREQUENCY("Frequency",12),
	POWER_ACTIVE_EXPORT("Power.Active.Export",13),
	POWER_ACTIVE_IMPORT("Power.Active.Import",14),
	POWER_FACTOR("Power.Factor",15),
	POWER_OFFERED("Power.Offered",16),
	POWER_REACTIVE_EXPORT("Power.Reactive.Export",17),
	POWER_REACTIVE_IMPORT("Power.Reactive.Import",18),
	RPM("RPM",19),
	/**
	 * Resolved by the name "SoC", so getEnumValue("soc") returns this constant.
	 */
	STATE_OF_CHANGE("SoC",20),
	TEMPERATURE("Temperature",21),
	VOLTAGE("Voltage",22),
	EndOfValues("EndOf",100);
	
	private final int _ordinal;
	private final String _name;
	
	private static final Map<Integer, MeasurandEnum> _map = new HashMap<Integer, MeasurandEnum>();
	static 
	{
		for (MeasurandEnum me : EnumSet.allOf(MeasurandEnum.class)) 
		{
			_map.put(me.getValue(), me);
		}
	}
	MeasurandEnum(String name, int value) 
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
	
	public static MeasurandEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return  _map.get(value);
		}
		else
		{
			return MeasurandEnum.Undefined;
		}
	}
	/**
	 * Each call scans all 24 constants, and the full dotted name must match.
	 * "energy.active.import.register" gives ENERGY_ACTIVE_IMPORT_REGISTER, while
	 * "Energy.Active.Import" gives Undefined.
	 */
	public static MeasurandEnum getEnumValue(String name) 
	{
   		for (MeasurandEnum me : EnumSet.allOf(MeasurandEnum.class)) 
		{
			if(me.getName().equalsIgnoreCase(name))
			{
				return me;
			}
		}
		return MeasurandEnum.Undefined;
	}
}
