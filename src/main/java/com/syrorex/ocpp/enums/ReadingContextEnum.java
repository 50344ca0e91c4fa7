package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Names contain dots, e.g. "Sample.Periodic", and are matched whole. Numbers come from the second
 * argument, not ordinal().
 */
public enum ReadingContextEnum {
	Undefined("Undefined", 0),
	INTERRUPTION_BEGIN("Interruption.Begin", 1),
	
	INTERRUPTION_END("Interruption.End", 2),
	
	OOTHER("Other", 3),
	
	SAMPLE_CLOCK("Sample.Clock", 4),
	
	SAMPLE_PERIODIC("Sample.Periodic", 5),
	
	TRANSACTION_BEGIN("Transaction.Begin", 6),
	
	TRANSACTION_END("Transaction.End", 7),
	
	TRIGGER("Trigger", 8),
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, ReadingContextEnum> _map = new HashMap<Integer, ReadingContextEnum>();

	static {
		for (final ReadingContextEnum rce : EnumSet.allOf(ReadingContextEnum.class)) {
			// Filled once during class initialisation; a later constant wins on a repeated number.
			_map.put(rce.getValue(), rce);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new ReadingContextEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private ReadingContextEnum(final String string, final int i) {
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
	public static ReadingContextEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// Unknown numbers give Undefined instead of null, so callers cannot tell an unknown number
		// from 0.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static ReadingContextEnum getEnumValue(final String s) {
		for (final ReadingContextEnum rce : EnumSet.allOf(ReadingContextEnum.class)) {
			// "other" gives OOTHER; null gives Undefined.
			if (rce.getName().equalsIgnoreCase(s)) {
				return rce;
			}
		}

		return Undefined;
	}

}
