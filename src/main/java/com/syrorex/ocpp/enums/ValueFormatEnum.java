package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * "SignedData" must be given whole, in any case. Numbers come from the second argument, so
 * EndOfValues is 100.
 */
public enum ValueFormatEnum {
	Undefined("Undefined", 0),
	RAW("Raw", 1),
	
	SIGNED_DATA("SignedData", 2),
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, ValueFormatEnum> _map = new HashMap<Integer, ValueFormatEnum>();

	static {
		for (final ValueFormatEnum vfe : EnumSet.allOf(ValueFormatEnum.class)) {
			// Filled once; a repeated number would keep only the last constant.
			_map.put(vfe.getValue(), vfe);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new ValueFormatEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private ValueFormatEnum(final String string, final int i) {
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
	public static ValueFormatEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// 3 to 99 and negatives give Undefined.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static ValueFormatEnum getEnumValue(final String s) {
		for (final ValueFormatEnum vfe : EnumSet.allOf(ValueFormatEnum.class)) {
			// "raw" gives RAW; null gives Undefined since equalsIgnoreCase(null) is false.
			if (vfe.getName().equalsIgnoreCase(s)) {
				return vfe;
			}
		}

		return Undefined;
	}

}
