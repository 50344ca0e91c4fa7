package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration MessageFormatEnum.
 */
public enum MessageFormatEnum {
	/**
	 * Number lookups use the second argument, not ordinal(), so EndOfValues answers to 100
	 * wherever it is declared.
	 */
	Undefined("Undefined", 0),
	ACSII("ASCII", 1),
	
	HTML("HTML", 2),
	
	URI("URI", 3),
	
	UFT8("UTF8", 4),
	
	
	EndOfValues("EndOf", 100);

	/**
	 * Map.
	 */
	private static final Map<Integer, MessageFormatEnum> _map = new HashMap<Integer, MessageFormatEnum>();

	static {
		for (final MessageFormatEnum mfe : EnumSet.allOf(MessageFormatEnum.class)) {
			// Built once at class load in declaration order; if a number repeats, the last
			// constant declared with it is kept.
			_map.put(mfe.getValue(), mfe);
		}
	}

	private final String _name;

	private final int _ordinal;

	/**
	 * Instantiates a new MessageFormatEnum.
	 * 
	 * @param string
	 *            the string
	 * @param i
	 *            the i
	 */
	private MessageFormatEnum(final String string, final int i) {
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
	public static MessageFormatEnum getEnumValue(final int i) {
		if (_map.containsKey(i))
			return _map.get(i);

		// Undeclared numbers such as 5 give Undefined, never null.
		return Undefined;
	}

	/**
	 * Gets the enum value.
	 * 
	 * @param s
	 *            the name
	 * @return the enum value
	 */
	public static MessageFormatEnum getEnumValue(final String s) {
		for (final MessageFormatEnum mfe : EnumSet.allOf(MessageFormatEnum.class)) {
			// Case is ignored, so "utf8" gives UFT8; a null or unknown name gives Undefined.
			if (mfe.getName().equalsIgnoreCase(s)) {
				return mfe;
			}
		}

		return Undefined;
	}

}
