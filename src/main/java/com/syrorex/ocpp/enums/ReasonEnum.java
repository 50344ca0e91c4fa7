package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * getEnumValue(String) compares the strings such as "EVDisconnected" and "DeAuthorized", not the
 * constant names.
 */
public enum ReasonEnum {
	Undefined("Undefined", 0),
	EMERGENCY_STOP("EmergencyStop", 1),
	
	EV_DISCONNECT("EVDisconnected", 2),
	
	HARD_RESET("HardReset", 3),
	
	LOCAL("Local", 4),
	
	OTHER("Other", 5),
	
	POWER_LOSS("PowerLoss", 6),
	
	REBOOT("Reboot", 7),
	
	REMOTE("Remote", 8),
	
	SOFT_RESET("SoftReset", 9),
	
	UNLOCK_COMMAND("UnlockCommand", 10),
	
	DEAUTHORIZED("DeAuthorized", 11),
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, ReasonEnum> _map = new HashMap<Integer, ReasonEnum>();

	static {
		for (final ReasonEnum re : EnumSet.allOf(ReasonEnum.class)) {
			// A later constant overwrites an earlier one with the same number here.
			_map.put(re.getValue(), re);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new ReasonEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private ReasonEnum(final String string, final int i) {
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
	public static ReasonEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// 12 to 99 give Undefined, as does any negative number.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static ReasonEnum getEnumValue(final String s) {
		for (final ReasonEnum re : EnumSet.allOf(ReasonEnum.class)) {
			// Case is ignored, so "deauthorized" gives DEAUTHORIZED; null or unknown names give
			// Undefined.
			if (re.getName().equalsIgnoreCase(s)) {
				return re;
			}
		}

		return Undefined;
	}

}
