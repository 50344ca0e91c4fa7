package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Number lookups use the second argument; EndOfValues answers to 100, not its ordinal 3.
 */
public enum UpdateTypeEnum {
	Undefined("Undefined", 0),
	DIFFERENTIAL("Differential", 1),
	
	FULL("Full", 2),
	
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, UpdateTypeEnum> _map = new HashMap<Integer, UpdateTypeEnum>();

	static {
		for (final UpdateTypeEnum ute : EnumSet.allOf(UpdateTypeEnum.class)) {
			// Built once at class load; a repeated number keeps the last-declared constant.
			_map.put(ute.getValue(), ute);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new UpdateTypeEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private UpdateTypeEnum(final String string, final int i) {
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
	public static UpdateTypeEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// Undeclared numbers give Undefined, never null.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static UpdateTypeEnum getEnumValue(final String s) {
		for (final UpdateTypeEnum ute : EnumSet.allOf(UpdateTypeEnum.class)) {
			// "full" gives FULL; null or unknown names give Undefined.
			if (ute.getName().equalsIgnoreCase(s)) {
				return ute;
			}
		}

		return Undefined;
	}

}
