package com.syrorex.json;

import java.util.Locale;

/**
 * JsonToken manages a type, name, and value of a JSON element and contains the methods used for reading values.
 */
public class JsonToken {
	
	// Constants for token types
	protected static final int ARRAY_TOKEN = 50;
	/**
	 * Every type is non-zero, since the parser uses 0 both for "no type found yet" and for
	 * LAST_TOKEN.
	 */
	protected static final int BASE64_TOKEN = 40;
	protected static final int BOOLEAN_TOKEN = 10;
	protected static final int NULL_TOKEN = 70;
	protected static final int NUMERIC_TOKEN = 20;
	protected static final int RECORD_TOKEN = 60;
	protected static final int STRING_TOKEN = 30;
	
	// Constants for empty values
	private static float EMPTY_FLOAT = -1;
	/**
	 * The numeric getters return these -1 values when the text does not parse, so a stored -1
	 * looks the same as a failure.
	 */
	private static int EMPTY_INT = -1;
	private static long EMPTY_LONG = -1;
	private static String EMPTY_STRING = "";
	
	// Constants for escape sequences
	private static char BACKSPACE = 0x08;
	private static char CARRIAGE_RETURN = 0x0D;	
	private static char FORM_FEED = 0x0C;
	private static char LINE_FEED = 0x0A;
	public static char QUOTE = '"';
	public static char REVERSE_SOLIDUS = '\\';
	private static char SOLIDUS = '/';
	private static char TAB = 0x09;	
	
	// The format for converting floats to strings
	private static String FLOAT_FORMAT = "%.4f";
	
	// The list of escape sequences displayed in order in which they will appear in _escapeChars
	private static char[] _escapeChars;
	
	// The name of the element in the JSON text
	private String _name;
	
	// The type of the element in the JSON text
	private int _type;
	
	// The value of the element in the JSON text
	private String _value;
	
	/**
	 * Constructs a JsonToken object with boolean data.
	 * 
	 * @param name The name of the element in the JSON text
	 * @param jsonType The Json data type
	 * @param jsonValue The value of the element in the JSON text
	 */
	protected JsonToken(String name, int jsonType, boolean jsonValue) {
		_name = name.trim();
		_type = jsonType;
		_value = jsonValue ? "true" : "false";
	}
	
	/**
	 * Constructs a JsonToken object with float data.
	 * 
	 * @param name The name of the element in the JSON text
	 * @param jsonType The JSON data type
	 * @param jsonValue The value of the element in the JSON text
	 */
	protected JsonToken(String name, int jsonType, float jsonValue) {
		_name = name.trim();
		_type = jsonType;
		// Always four decimals with "." as separator whatever the default locale: 2f gives 2.0000
		// and 0.00004f gives 0.0000.
		_value = String.format(Locale.US, FLOAT_FORMAT, jsonValue);	
	}
	
	/**
	 * Constructs a JsonToken object with integer data.
	 * 
	 * @param name The name of the element in the JSON text
	 * @param jsonType The JSON data type
	 * @param jsonValue The value of the element in the JSON text
	 */
	protected JsonToken(String name, int jsonType, int jsonValue) {
		_name = name.trim();
		_type = jsonType;
		_value = String.valueOf(jsonValue);
	}
	
	/**
	 * Constructs a JsonToken object with long data.
	 * 
	 * @param name The name of the element in the JSON text
	 * @param jsonType The JSON data type
	 * @param jsonValue The value of the element in the JSON text
	 */
	protected JsonToken(String name, int jsonType, long jsonValue) {
		_name = name.trim();
		_type = jsonType;
		_value = String.valueOf(jsonValue);
	}
	
	/**
	 * Constructs a JsonToken object with string data.
	 * 
	 * @param name The name of the element in the JSON text
	 * @param jsonType The JSON data type
	 * @param jsonValue The value of the element in the JSON text
	 */
	protected JsonToken(String name, int jsonType, String jsonValue) {
		// Build the escape sequence array only once
		if (_escapeChars == null) {
			// _escapeChars is static and shared by all tokens; whichever of this constructor or
			// getStringValue runs first fills it.
			buildEscapeChars();
		}	
		
		_name = name.trim();
		_type = jsonType;
		// The value is trimmed before escaping, Base64 included.
		jsonValue = jsonValue.trim();
		
		if (jsonType == BASE64_TOKEN) {
			_value = jsonValue;
		}
		else {
			_value = "";
			
			// Identify any escape sequence
			for (int i = 0; i < jsonValue.length(); i++) {
				boolean foundEscapeSequence = false;
				char currentChar = jsonValue.charAt(i);

				// Each listed character is kept and gets a backslash in front: a/b becomes a\/b,
				// and a tab becomes a backslash followed by the tab itself.
				for (int j = 0; j < _escapeChars.length; j++) {
					if (currentChar == _escapeChars[j]) {
						foundEscapeSequence = true;
					}
				}
				
				if (foundEscapeSequence) {
					_value += REVERSE_SOLIDUS;
					_value += currentChar;
				}
				else {
					_value += currentChar;
				}
			}
		}		
	}
	
	/**
	 * Returns the name of the element in the JSON text.
	 * 
	 * @return The name of the element
	 */
	public String getTokenName() {
		return _name;
	}
	/**
	 * Returns the Json data type for the element in the JSON text.
	 * 
	 * @return The token type
	 */
	protected int getTokenType() {
		return _type;
	}
	
	/**
	 * Returns the value of the element in the JSON text.
	 * 
	 * @return The value of the element
	 */
	public String getTokenValue() {
		return _value;
	}
	
	/**
	 * Returns the value of the element in the JSON text
	 * 
	 * @return The value of the element
	 */
	protected String getLiteralValue() {
		return _value;
	}
	
	/**
	 * Assigns the element's literal value.
	 * 
	 * @param newValue The new literal value of the element
	 */
	protected void setLiteralValue(String newValue) {
		// Sets the text without escaping; the parser stores raw text this way.
		_value = newValue;
	}
	
	/**
	 * Returns the element's value as a boolean.
	 * 
	 * @return The value as a boolean
	 */
	public boolean getBooleanValue() {
		// Any letter case of "true" is true; everything else, "1" included, is false.
		return _value.equalsIgnoreCase("true");
	}
	
	/**
	 * Returns the element's value as a float.
	 * 
	 * @return The value as a float
	 */
	public float getFloatValue() {
		float floatValue = EMPTY_FLOAT;
		
		try {
			floatValue = Float.valueOf(_value);
		} catch(NumberFormatException e) {			
		}
		
		return floatValue; 
	}
	
	/**
	 * Returns the element's value as an int.
	 * 
	 * @return The value as an int
	 */
	public int getIntegerValue() {
		int intValue = EMPTY_INT;
		
		try {
			// Integer.valueOf accepts no decimals or spaces, so "1.5000" or " 2" returns -1, as
			// does a value beyond the int range.
			intValue = Integer.valueOf(_value);			
		} catch(NumberFormatException e) {	
		}
			
		return intValue;
	}
	
	/**
	 * Returns the element's value as a long.
	 * 
	 * @return The value as a long
	 */
	public long getLongValue() {
		long longValue = EMPTY_LONG;
		
		try {
			longValue = Long.valueOf(_value);			
		} catch(NumberFormatException e) {	
		}
			
		return longValue;
	}
	
	/**
	 * Returns the element's value as a string.  
	 * 
	 * @return The value as a string
	 */
	public String getStringValue() {
		String newValue = EMPTY_STRING;
		
		// Build the escape character array only once
		if (_escapeChars == null) {
			buildEscapeChars();
		}	
		
		char previousChar, currentChar, nextChar;
		previousChar = currentChar = nextChar = ' ';		
		
		// Single backslashes are dropped and a doubled one keeps one, then the result is trimmed:
		// a\\\"b becomes a\"b.
		for (int i=0; i < _value.length(); ) {
			previousChar = currentChar;
			currentChar = _value.charAt(i);
			nextChar = (i+1 < _value.length()) ? _value.charAt(i+1) : ' ';
			i++;
			
			if (currentChar != REVERSE_SOLIDUS) {
				newValue += currentChar;
			}
			else {
				if (previousChar != REVERSE_SOLIDUS && currentChar == REVERSE_SOLIDUS && nextChar == REVERSE_SOLIDUS) {
					newValue += currentChar;
					i++;
					// Clearing currentChar stops the skipped backslash from counting as
					// previousChar, so four backslashes give two.
					currentChar = ' ';
				}
					
			}
		}
		return newValue.trim();
	}
	
	/**
	 * Returns the element's value as a Base64 encoded string.
	 * 
	 * @return The value as a Base64 string
	 */
	public String getBase64StringValue() {
		return getLiteralValue();
	}
	
	/**
	 * Determines if the element is an array.
	 * 
	 * @return True if the element is an array, false otherwise
	 */
	public boolean isArrayType() {
		return (_type == ARRAY_TOKEN);
	}
	
	/**
	 * Determines if the element is boolean.
	 * 
	 * @return True if the element is boolean, false otherwise
	 */
	public boolean isBooleanType() {
		return (_type == BOOLEAN_TOKEN);
	}
	
	/**
	 * Determines if the element is a null value.
	 * 
	 * @return True if the element is a null value, false otherwise
	 */
	public boolean isNullType() {
		return (_type == NULL_TOKEN);
	}
	
	/**
	 * Determines if the element is numeric.
	 * 
	 * @return True if the element is numeric, false otherwise
	 */
	public boolean isNumericType() {
		return (_type == NUMERIC_TOKEN);
	}
	
	/**
	 * Determines if the element is a record.
	 * 
	 * @return True if the element is a record, false otherwise
	 */
	public boolean isRecordType() {
		return (_type == RECORD_TOKEN);
	}
	
	/**
	 * Determines if the element is a string.
	 * 
	 * @return True if the element is a string, false otherwise
	 */
	public boolean isStringType() {
		// Base64 tokens also count as strings.
		return (_type == STRING_TOKEN || _type == BASE64_TOKEN);
	}
	
	/**
	 * Determines if the element's name equals the specified name.
	 * 
	 * @param name The name to match to the element's name
	 * @return True if the parameter name equals the element name, false otherwise
	 */
	public boolean isName(String name) {
		// Names match in any letter case.
		return (_name.equalsIgnoreCase(name)); 
	}
	
	/**
	 * Defines the list of  JSON escape characters.  Escape characters are any characters that will be identified in this list.
	 */
	private static void buildEscapeChars() {
		_escapeChars = new char[8];
		_escapeChars[0] = QUOTE;
		_escapeChars[1] = REVERSE_SOLIDUS;
		_escapeChars[2] = SOLIDUS;
		_escapeChars[3] = BACKSPACE;
		_escapeChars[4] = FORM_FEED;
		_escapeChars[5] = LINE_FEED;
		_escapeChars[6] = CARRIAGE_RETURN;
		_escapeChars[7] = TAB;
	}
}
