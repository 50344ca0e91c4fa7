package com.syrorex.json;

import com.syrorex.Pair;
import com.syrorex.ocpp.OcppDateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * JsonBuilder manages a string of characters that defines the JSON text and provides methods to add names and
 * values to it.
 */
public class JsonBuilder {
	
	// The JSON text
	private String _json = "";
	
	// The JSON level list contains a boolean and the close symbol indicating if the first element has been processed at that level
	private LinkedList<Pair<Boolean,String>> _jsonLevel = new LinkedList<Pair<Boolean,String>>();

	/**
	 * Initializes a JsonBuilder object with the default open symbol of open record.
	 */
	public JsonBuilder() {
		startLevel(JsonConstants.OPEN_RECORD);
	}
	
	/**
	 * Initializes a JsonBuilder object with an open symbol.  The open symbol defines the type of JsonBuilder.  If the open symbol is
	 * OPEN_ARRAY, the JSON text is contained within an array otherwise it is contained within a record.
	 * 
	 * @param open The open symbol.
	 */
	public JsonBuilder(String open) {
		// Any open symbol other than "[" gives a record, and a null argument throws
		// NullPointerException from equals.
		if (open.equals(JsonConstants.OPEN_ARRAY)) {
			startLevel(JsonConstants.OPEN_ARRAY);
		}
		else {
			startLevel(JsonConstants.OPEN_RECORD);
		}
	}
	
	/**
	 * Adds a level to the JSON text by appending the open symbol.
	 * 
	 * @param open The open symbol
	 */
	private void startLevel(String open) {
		_json += open;
		
		// The close symbol is chosen by comparing with "[", so every other open symbol is closed
		// with "}".
		String close = open.equals("[") ? JsonConstants.CLOSE_ARRAY : JsonConstants.CLOSE_RECORD;
		
		// Add the level with the matching close symbol
		Pair<Boolean,String> level = new Pair<Boolean,String>(false, close);
		// A new level starts with the flag false, so the first value written inside it gets no
		// leading comma.
		_jsonLevel.add(level);
	}
	
	/**
	 * Starts a new JSON record by appending the record name and adding a record level.
	 * 
	 * @param name The record name
	 */
	public void startRecord(String name) {
		// The comma check and the name belong to the enclosing level, so they must come before the
		// new level is pushed; the nested fields then start from a fresh level.
		checkIfFirstRecordField();
		addName(name);
		
		startLevel(JsonConstants.OPEN_RECORD);
	}
	
	/**
	 * Pops back to the first occurance of the specified closing symbol starting at the most recently added level.
	 * 
	 * @param close The closing symbol to pop back to
	 */
	private void popBackToLevel(String close) {
		// Remove levels until the level symbol matches the specified close symbol
		if (!_jsonLevel.isEmpty()) {
			Pair<Boolean,String> level = _jsonLevel.peekLast();
			
			// Inner levels that do not match are closed on the way out, so closeRecord inside an
			// open array appends "]" and then "}". If no level matches, every level is closed and
			// the list is left empty.
			while (!_jsonLevel.isEmpty() && !level.getSecond().equalsIgnoreCase(close)) {
				_json += level.getSecond();
				_jsonLevel.removeLast();
				level = _jsonLevel.peekLast();
			}
			
			// Close the matching level
			if (!_jsonLevel.isEmpty() && level.getSecond().equalsIgnoreCase(close)) {
				_json += level.getSecond();
				_jsonLevel.removeLast();
			}
		}
	}
	
	/**
	 * Append a closing symbol of a record and removes the most recently added record level.
	 */
	public void closeRecord() {
		// Remove levels until the record level is also removed
		popBackToLevel(JsonConstants.CLOSE_RECORD);
	}
	
	/**
	 * Adds a new JSON array by appending the array name and updating the array level.
	 * 
	 * @param name The array name
	 */
	public void startArray(String name) {
		checkIfFirstRecordField();
		addName(name);

		startLevel(JsonConstants.OPEN_ARRAY);
	}
		
	/**
	 * Appends a closing symbol of an arry and removes the most recently added array level.
	 */
	public void closeArray() {
		// Remove levels until the array level is also removed
		popBackToLevel(JsonConstants.CLOSE_ARRAY);
	}
	
	/**
	 * Determines if the field being added is the first value in an array or record.  If it is the first value, no separator
	 * character is added, otherwise the appropriate separator based on the current record level is added to indicate a new value.
	 */
	private void checkIfFirstRecordField() {
		// Check if the field being added is the first one added at this level.
		// If it is not the first one, add a separator
		Pair<Boolean,String> level = _jsonLevel.peekLast();

		// This needs an open level: after serialize, or after the outermost level has been closed,
		// peekLast returns null. True means a value was already written at this level, so the
		// second field of {"a":1 gets a comma first.
		if (level.getFirst()) {
			_json += JsonConstants.COMMA;
		}
		else {
			level.setFirst(true);
		}
	}
	
	/**
	 * Appends a name to the JSON text
	 * 
	 * @param name The name to append to the JSON text
	 */
	private void addName(String name) {
		// A name already wrapped in quotes is copied as is; any other name is wrapped. Characters
		// inside the name are copied unchanged.
		if (name.startsWith(JsonConstants.QUOTE) && name.endsWith(JsonConstants.QUOTE)) {
			_json += name;
		}
		else {
		_json += JsonConstants.QUOTE + name + JsonConstants.QUOTE;
		}
		_json += JsonConstants.COLON;
	}
	
	/**
	 * Appends a non-name portion to the JSON text.  The openSymbol identifies the characters that must be present to denote the
	 * start of the value text.  If that symbol is not the present at the start of the value text, it will be added.  The same
	 * rules apply with the closeSymbol to denote the end of the value text.  
	 * 
	 * @param openSymbol The symbols to add to the start of the JSON text
	 * @param value The JSON text
	 * @param closeSymbol The symbols to add to the end of the JSON text
	 */
	private void append(String openSymbol, String value, String closeSymbol) {
		// Only the first and last characters are checked after trimming: "[1,2]" is kept, "1,2"
		// becomes "[1,2]", an empty value becomes "[]", and "[1],[2]" is kept unchanged.
		String s = value.trim();
		if (s.startsWith(openSymbol) && s.endsWith(closeSymbol)) {
			_json += s;
		}
		else {
			_json += openSymbol + s + closeSymbol;
		}
	}
	
	/**
	 * Appends a numeric array field to the JSON text.
	 * 
	 * @param name The array name
	 * @param arraySize The number of array values
	 * @param array The array values
	 */
	public void addArrayField(String name, int arraySize, float[] array) {
		checkIfFirstRecordField();
		addName(name);
		
		String arrayStr = "";
		
		// arraySize, not array.length, bounds the loop: a larger size throws
		// ArrayIndexOutOfBoundsException, and a smaller one writes only the first arraySize
		// values.
		for(int i = 0; i < arraySize; i++) {
			if (!arrayStr.isEmpty()) {
				arrayStr += JsonConstants.COMMA;
			}
			
			// Get float values formatted as expected for JSON
			JsonToken t = new JsonToken("", JsonToken.NUMERIC_TOKEN, array[i]);
			// Each value goes through JsonToken's float formatting, so 1.5f is written as 1.5000.
			arrayStr += t.getLiteralValue();
		}

		append(JsonConstants.OPEN_ARRAY, arrayStr, JsonConstants.CLOSE_ARRAY);
	}
	
	/**
	 * Appends a JSON array field to the JSON text.
	 * 
	 * @param name The array name
	 * @param value The JSON array value
	 */
	public void addArrayField(String name, String value) {
		checkIfFirstRecordField();
		addName(name);
		
		append(JsonConstants.OPEN_ARRAY, value, JsonConstants.CLOSE_ARRAY);
	}
	
	/**
	 * Appends a string array field to the JSON text.
	 * 
	 * @param name The array name
	 * @param values The array values
	 */
	public void addArrayField(String name, ArrayList<String> values) {
		checkIfFirstRecordField();
		addName(name);
		
		String arrayStr = "";
		
		for (String s : values) {
			if (!arrayStr.isEmpty()) {
				arrayStr += JsonConstants.COMMA;
			}
			arrayStr += JsonConstants.QUOTE + s + JsonConstants.QUOTE;
		}
		
		append(JsonConstants.OPEN_ARRAY, arrayStr, JsonConstants.CLOSE_ARRAY);
	}
	
	/**
	 * Appends a numeric array of integers to the JSON text if the isArrayPresent parameter is true.
	 * 
	 * @param name The array name
	 * @param values The array values
	 * @param isArrayPresent Determines if the array should be added
	 */
	public void addOptionalIntegerArrayField(String name, ArrayList<Integer> values, boolean isArrayPresent) {
		// When isArrayPresent is false nothing is written, no comma is used up and values is never
		// read. An empty list is written as "[]".
		if (isArrayPresent) {
			checkIfFirstRecordField();
			addName(name);

			String arrayStr = "";

			for (Integer i : values) {
				if (!arrayStr.isEmpty()) {
					arrayStr += JsonConstants.COMMA;
				}
				arrayStr += i;
			}

			append(JsonConstants.OPEN_ARRAY, arrayStr, JsonConstants.CLOSE_ARRAY);
		}
	}
	
	/**
	 * Appends a JSON array without a name.
	 * 
	 * @param value The array JSON text value
	 */
	public void addArrayField(String value) {
		// No name is written, so this is meant for elements inside an array level.
		checkIfFirstRecordField();
		append(JsonConstants.OPEN_ARRAY, value, JsonConstants.CLOSE_ARRAY);
	}
	
	/**
	 * Appends a boolean field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The boolean value
	 */
	public void addBooleanField(String name, boolean value) {
		checkIfFirstRecordField();
		addName(name);
		JsonToken t = new JsonToken(name, JsonToken.BOOLEAN_TOKEN, value);
		_json += t.getLiteralValue();
	}
	
	/**
	 * Appends a DateTime field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The DateTime value
	 */
	public void addDateField(String name, Date value) {
		checkIfFirstRecordField();
		addName(name);
		// The date is written as a quoted OcppDateTime built from epoch milliseconds; a null value
		// throws NullPointerException at getTime.
		_json += JsonConstants.QUOTE + OcppDateTime.valueOf(value.getTime()) + JsonConstants.QUOTE;
	}
	
	/**
	 * Appends a float field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The float value
	 */
	public void addFloatField(String name, float value) {
		checkIfFirstRecordField();
		addName(name);
		// Floats are written with four decimals and a "." separator whatever the default locale,
		// e.g. 3.14159f becomes 3.1416.
		JsonToken t = new JsonToken(name, JsonToken.NUMERIC_TOKEN, value);
		_json += t.getLiteralValue();
	}
	
	/**
	 * Appends an integer field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The int value
	 */
	public void addIntegerField(String name, int value) {
		checkIfFirstRecordField();
		addName(name);
		JsonToken t = new JsonToken(name, JsonToken.NUMERIC_TOKEN, value);
		_json += t.getLiteralValue();
	}
	
	/**
	 * Appends a long field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The long value
	 */
	public void addLongField(String name, long value) {
		checkIfFirstRecordField();
		addName(name);
		JsonToken t = new JsonToken(name, JsonToken.NUMERIC_TOKEN, value);
		_json += t.getLiteralValue();
	}
	
	/**
	 * Appends a boolean field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The boolean value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalBooleanField(String name, boolean value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addBooleanField(name, value);
		}
	}
	
	/**
	 * Appends a DateTime field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The DateTime value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalDateField(String name, Date value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addDateField(name, value);
		}
	}
	
	/**
	 * Appends a float field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The float value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalFloatField(String name, float value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addFloatField(name, value);
		}
	}
	
	/**
	 * Appends an integer field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The int value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalIntegerField(String name, int value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addIntegerField(name, value);
		}
	}
	
	/**
	 * Appends a long field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The long value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalLongField(String name, long value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addLongField(name, value);
		}
	}
	
	/**
	 * Appends a string field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The string value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalStringField(String name, String value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addStringField(name, value);
		}
	}
	
	/**
	 * Appends a Base64 string field to the JSON text if the isFieldPresent parameter is true.
	 * 
	 * @param name The field name
	 * @param value The base64 string value
	 * @param isFieldPresent Determines if the field should be added
	 */
	public void addOptionalBase64StringField(String name, String value, boolean isFieldPresent) {
		if (isFieldPresent) {
			addBase64StringField(name, value);
		}
	}
	
	/**
	 * Appends a JSON record field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The JSON record value
	 */
	public void addRecordField(String name, String value) {
		checkIfFirstRecordField();
		addName(name);
		
		// Same wrapping rule as for arrays: "{...}" is kept, anything else gets braces.
		append(JsonConstants.OPEN_RECORD, value, JsonConstants.CLOSE_RECORD);
	}
	
	/**
	 * Appends a JSON record field without a name to the JSON text.
	 * 
	 * @param value The JSON record value
	 */
	public void addRecordField(String value) {
		checkIfFirstRecordField();
		append(JsonConstants.OPEN_RECORD, value, JsonConstants.CLOSE_RECORD);
	}
	
	/**
	 * Appends a string field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The string value
	 */
	public void addStringField(String name, String value) {
		checkIfFirstRecordField();
		addName(name);
		// The value is trimmed, and each quote, backslash, slash or listed control character gets
		// a backslash in front, so a"b is written as "a\"b" including the outer quotes.
		JsonToken t = new JsonToken(name, JsonToken.STRING_TOKEN, value);
		
		_json += JsonConstants.QUOTE + t.getLiteralValue() + JsonConstants.QUOTE;
	}
	
	/**
	 * Appends a Base64 string field to the JSON text.
	 * 
	 * @param name The field name
	 * @param value The Base64 string value
	 */
	public void addBase64StringField(String name, String value) {
		checkIfFirstRecordField();
		addName(name);
		// Base64 text is trimmed but not escaped.
		JsonToken t = new JsonToken(name, JsonToken.BASE64_TOKEN, value);
		
		_json += JsonConstants.QUOTE + t.getLiteralValue() + JsonConstants.QUOTE;
	}
	
	/**
	 * Serializes the JSON text to a string.  This method will add any missing closing symbols such as close braces to ensure the
	 * JSON text is valid.
	 * 
	 * @return The JSON text
	 */
	public String serialize() {
		// Levels are closed innermost first and the list is emptied. After startRecord("a") and
		// addIntegerField("b", 1) the result is {"a":{"b":1}}. A second call adds nothing, but
		// field methods then have no level to use.
		while(!_jsonLevel.isEmpty()) {
			Pair<Boolean,String> level = _jsonLevel.peekLast();
			_json += level.getSecond();
			_jsonLevel.removeLast();
		}
		
		return _json;
	}
}
