package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UnitOfMeasureEnum {
    Undefined("Undefined", 0),
	WATT_HOURS("Wh", 1),
	
	KILO_WATT_HOURS("kWh", 2),
	
	VAR_HOURS("varh", 3),
	
	KILO_VAR_HOURS("kvarh", 4),
	
	WATT("W", 5),
	
	KILO_WATT("kW", 6),
	
	VOLT_AMPERE("VA", 7),
	
	KILO_VOLT_AMPERE("kVA", 8),
	
	VAR("var", 15),
	
	KILO_VAR("kvar", 16),
	
	AMPERE("A", 9),
	
	VOLTAGE("V", 10),
	
	CELSIUS("Celsius", 11),
	
	FAHRENHEIT("Fahrenheit", 12),
	
	KELVIN("K", 13),
	
	PERCENT("Percent", 14),
	
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, UnitOfMeasureEnum> _map = new HashMap<Integer, UnitOfMeasureEnum>();

	static {
		for (final UnitOfMeasureEnum uome : EnumSet.allOf(UnitOfMeasureEnum.class)) {
			_map.put(uome.getValue(), uome);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new UnitOfMeasureEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private UnitOfMeasureEnum(final String string, final int i) {
		_name = string;
		_ordinal = i;
	}

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public int getValue() {
		return _ordinal;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param i
	 *            the index
	 * @return the enum value
	 */
	public static UnitOfMeasureEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static UnitOfMeasureEnum getEnumValue(final String s) {
		for (final UnitOfMeasureEnum uome : EnumSet.allOf(UnitOfMeasureEnum.class)) {
			if (uome.getName().equalsIgnoreCase(s)) {
				return uome;
			}
		}

		return Undefined;
	}
}
