package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup numbers come from the second argument; EndOfValues has ordinal() 3 but getValue() 100.
 */
public enum RecurrencyKindEnum {
	Undefined("Undefined", 0),
	DAILY("Daily", 1),
	
	WEEKLY("Weekly", 2),
	
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, RecurrencyKindEnum> _map = new HashMap<Integer, RecurrencyKindEnum>();

	static {
		for (final RecurrencyKindEnum rke : EnumSet.allOf(RecurrencyKindEnum.class)) {
			// Filled once in declaration order; a repeated number keeps the last constant.
			_map.put(rke.getValue(), rke);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new RecurrencyKindEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private RecurrencyKindEnum(final String string, final int i) {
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
	public static RecurrencyKindEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// 3 gives Undefined, not EndOfValues.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static RecurrencyKindEnum getEnumValue(final String s) {
		for (final RecurrencyKindEnum rke : EnumSet.allOf(RecurrencyKindEnum.class)) {
			// "weekly" gives WEEKLY; null or unknown names give Undefined.
			if (rke.getName().equalsIgnoreCase(s)) {
				return rke;
			}
		}

		return Undefined;
	}

}
