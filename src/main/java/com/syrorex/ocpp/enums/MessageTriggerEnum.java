package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The strings are the trigger message names; number lookups use the second argument, not
 * ordinal(), so EndOfValues answers to 100.
 */
public enum MessageTriggerEnum {
	Undefined("Undefined", 0),
	BOOT_NOTIFICATION("BootNotification", 1),
	
	DIAGNOSTIC_STATUS_NOTIFICATION("DiagnosticsStatusNotification", 2),
	
	FIRMWARE_STATUS_NOTIFICATION("FirmwareStatusNotification", 3),
	
	HEARTBEAT("Heartbeat", 4),
	
	METER_VALUES("MeterValues", 5),
	
	STATUS_NOTIFICATION("StatusNotification", 6),
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, MessageTriggerEnum> _map = new HashMap<Integer, MessageTriggerEnum>();

	static {
		for (final MessageTriggerEnum mte : EnumSet.allOf(MessageTriggerEnum.class)) {
			// Built once at class load; if a number repeats, only the last constant declared with
			// it can be found by number.
			_map.put(mte.getValue(), mte);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new MessageTriggerEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private MessageTriggerEnum(final String string, final int i) {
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
	public static MessageTriggerEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// Numbers 7 to 99 and all negatives give Undefined, never null.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static MessageTriggerEnum getEnumValue(final String s) {
		for (final MessageTriggerEnum mte : EnumSet.allOf(MessageTriggerEnum.class)) {
			// "heartbeat" matches HEARTBEAT; a null argument matches nothing, so Undefined comes
			// back.
			if (mte.getName().equalsIgnoreCase(s)) {
				return mte;
			}
		}

		return Undefined;
	}
}
