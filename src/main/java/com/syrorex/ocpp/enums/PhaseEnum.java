package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries a short name such as "L1-N" and a number; getValue() returns that number,
 * which is unrelated to ordinal().
 */
public enum PhaseEnum {
	Undefined("Undefined", 0),
	LEG_1("L1", 1),
	
	LEG_2("L2", 2),
	
	LEG_3("L3", 3),
	
	NEUTRAL("N", 4),
	
	LEG_1_WITH_RESPECT_TO_NEUTRAL("L1-N", 5),
	
	LEG_2_WITH_RESPECT_TO_NEUTRAL("L2-N", 6),
	
	LEG_3_WITH_RESPECT_TO_NEUTRAL("L3-N", 7),
	
	BETWEEN_LEG_1_AND_LEG_2("L1-L2", 8),
	
	BETWEEN_LEG_2_AND_LEG_3("L2-L3", 9),
	
	BETWEEN_LEG_3_AND_LEG_1("L3-L1", 10),
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, PhaseEnum> _map = new HashMap<Integer, PhaseEnum>();

	static {
		for (final PhaseEnum pe : EnumSet.allOf(PhaseEnum.class)) {
			// Declaration order decides which constant a repeated number keeps.
			_map.put(pe.getValue(), pe);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new PhaseEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private PhaseEnum(final String string, final int i) {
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
	public static PhaseEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// 11 to 99 and negatives give Undefined.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static PhaseEnum getEnumValue(final String s) {
		for (final PhaseEnum pe : EnumSet.allOf(PhaseEnum.class)) {
			// Matching ignores case, so "l2-l3" gives BETWEEN_LEG_2_AND_LEG_3, and "EndOf" gives
			// EndOfValues.
			if (pe.getName().equalsIgnoreCase(s)) {
				return pe;
			}
		}

		return Undefined;
	}

}
