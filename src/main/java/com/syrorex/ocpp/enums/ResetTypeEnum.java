package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * getValue() equals ordinal() only up to SOFT; EndOfValues has ordinal 3 but value 100.
 */
public enum ResetTypeEnum {
	Undefined("Undefined", 0),
	HARD("Hard", 1),
	
	SOFT("Soft", 2),
	
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, ResetTypeEnum> _map = new HashMap<Integer, ResetTypeEnum>();

	static {
		for (final ResetTypeEnum rte : EnumSet.allOf(ResetTypeEnum.class)) {
			// Filled once at class load; a repeated number keeps the last-declared constant.
			_map.put(rte.getValue(), rte);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new ResetTypeEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private ResetTypeEnum(final String string, final int i) {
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
	public static ResetTypeEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// Unknown numbers give Undefined, the same result as 0.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static ResetTypeEnum getEnumValue(final String s) {
		for (final ResetTypeEnum rte : EnumSet.allOf(ResetTypeEnum.class)) {
			// "soft" gives SOFT; null gives Undefined.
			if (rte.getName().equalsIgnoreCase(s)) {
				return rte;
			}
		}

		return Undefined;
	}

}
