package com.syrorex.json;

import java.util.LinkedList;

/**
 * JsonParser implements the pull model for parsing JSON objects.  JsonParser stores the JSON text in a linked list of JsonToken objects.  
 * Each JsonToken corresponds to an element in the JSON text and it contains the element name and value.  Run-time extraction of the
 * element values is delegated to the individual JsonToken objects.  The contents of JsonParser is cleared using the read() method and
 * peeked at using the peekAtNextToken() method.
 */
public class JsonParser {
	
	private static final char CHAR_CLOSE_BRACE = '}';
	private static final char CHAR_CLOSE_BRACKET = ']';
	private static final char CHAR_COLON = ':';
	private static final char CHAR_COMMA = ',';

	private static final String EMPTY_FIELD = "";
	
	/** This constant is returned by the peekAtNextToken() method when there are no more elements in the list */
	public static final int LAST_TOKEN = 0;	
	
	private static final String NO_NAME = "";
	
	// Linked list of elements from the JSON text
	private LinkedList<JsonToken> _elementList = new LinkedList<JsonToken>();

	/**
	 * Creates a JsonParser that stores the JSON text into a linked list of JsonToken elements.
	 * 
	 * @param jsonText The JSON text to parse
	 */
	public JsonParser(String jsonText) {
		// Any exception ends parsing with the tokens read so far and no end marker;
		// peekAtNextToken still returns LAST_TOKEN once the list is empty, and read then returns
		// null.
		try {
			// Remove any leading and trailing props that define the outside of the JSON message
			String data = jsonText;
			// Only the text between the first "{" and the last "}" is parsed; without both, the
			// whole trimmed text is used.
			int firstProp = jsonText.indexOf(JsonConstants.OPEN_RECORD);
			int lastProp = jsonText.lastIndexOf(JsonConstants.CLOSE_RECORD);
			if (firstProp != -1 && lastProp != -1) {
				data = jsonText.substring(firstProp+1, lastProp);			
			}
			data = data.trim();
			
			while (data.length() > 0) {
				String name = NO_NAME;
				String elementValue = EMPTY_FIELD;
				int token = 0;
				int dataLength = data.length();
				
				// What type of a token does this look like?
				int firstQuote = data.indexOf(JsonConstants.QUOTE);
				int firstColon = data.indexOf(JsonConstants.COLON);
				
				// If the data does not have a label defining a JSON colon, the field cannot be parsed				
				if (firstQuote == -1 || firstColon == -1) {
					data = EMPTY_FIELD;
				}
				// See what follows the first colon
				else {
					// The name runs from the first quote to the last quote before the first colon,
					// e.g. "id" : 5 gives id.
					name = data.substring(firstQuote+1, data.lastIndexOf(JsonConstants.QUOTE, firstColon));					
					int i = firstColon+1;
					dataLength -= i;
					
					// Examine the next characters in the data (i) to determine the data type
					while (token == 0 && i < data.length()) {
						// A value is typed by its first recognised character; whitespace and any
						// other character before it are skipped, and true, false and null match in
						// any letter case.
						if (data.charAt(i) == '"') {
							token = JsonToken.STRING_TOKEN;
						}
						else if (data.charAt(i) == '{') {
							token = JsonToken.RECORD_TOKEN;
						}
						else if (data.charAt(i) == '[') {
							token = JsonToken.ARRAY_TOKEN;
						}
						else if ((data.charAt(i) >= '0' && data.charAt(i) <= '9')  || data.charAt(i) == '.' || data.charAt(i) == '-') {
							token = JsonToken.NUMERIC_TOKEN;
						}
						else if ((dataLength >= 4 && data.substring(i, i+4).equalsIgnoreCase("true")) || 
								 (dataLength >= 5 && data.substring(i, i+5).equalsIgnoreCase("false"))) {
							token = JsonToken.BOOLEAN_TOKEN;							
						}
						else if (dataLength >= 4 && data.substring(i, i+4).equalsIgnoreCase("null")) {
							token = JsonToken.NULL_TOKEN;							
						}
						else {
							i++;
							dataLength--;
						}
					}
					
					String remainingData;
					// See what the next separator is that points to the end of the element
					if (token == JsonToken.STRING_TOKEN) {
						int newDataIndex = findExtendOfString(i, data);
						if (newDataIndex != -1) {
							elementValue = data.substring(i+1, newDataIndex);
							remainingData = data.substring(newDataIndex+1);
						}
						else {
							elementValue = data.substring(i);
							remainingData = EMPTY_FIELD;
						}
					}
					else if (token == JsonToken.NUMERIC_TOKEN || token == JsonToken.BOOLEAN_TOKEN) {
						// A number or boolean runs up to the next comma and is kept as written,
						// trailing spaces included; a last field runs to the end.
						int newDataIndex = data.indexOf(JsonConstants.COMMA,i);
						if (newDataIndex != -1) {
							elementValue = data.substring(i,newDataIndex);
							remainingData = data.substring(newDataIndex+1);
						}
						else {
							elementValue = data.substring(i);
							remainingData= EMPTY_FIELD;
						}						
					}
					else if (token == JsonToken.ARRAY_TOKEN) {
						int newDataIndex = findExtendOf(i,data);
						if (newDataIndex != -1) {
							// Array and record values keep their own brackets; newDataIndex is the
							// index of the matching close.
							elementValue = data.substring(i,newDataIndex+1);
							remainingData = data.substring(newDataIndex+1);
						}
						else {
							elementValue = data.substring(i);
							remainingData= EMPTY_FIELD;
							
						}						
					}
					else if (token == JsonToken.RECORD_TOKEN) {
						int newDataIndex = findExtendOf(i,data);
						if (newDataIndex != -1) {
							elementValue = data.substring(i,newDataIndex+1);
							remainingData = data.substring(newDataIndex+1);
						}
						else {
							elementValue = data.substring(i);
							remainingData= EMPTY_FIELD;
							
						}						
					}
					else if (token == JsonToken.NULL_TOKEN){
						// A null value stores an empty literal and skips to the next comma.
						int newDataIndex = data.indexOf(JsonConstants.COMMA,i);
						if (newDataIndex != -1) {
							remainingData = data.substring(newDataIndex+1);
						}
						else {
							remainingData= EMPTY_FIELD;							
						}						
					}
					else {
						remainingData = EMPTY_FIELD; // No recognizable value follows the name
					}
					
					if (token == JsonToken.ARRAY_TOKEN) {
						// The array token is listed before its contents are parsed, so it keeps
						// its place even if parseArray stops early.
						JsonArrayToken t = new JsonArrayToken(name, token);
						_elementList.add(t);
						t.parseArray(elementValue);
					}
					else if (token == JsonToken.RECORD_TOKEN || token == JsonToken.STRING_TOKEN) {
						JsonToken t = new JsonToken(name, token, NO_NAME);
						// Strings and records are unescaped by getStringValue: a\"b becomes a"b
						// and a doubled backslash becomes one.
						t.setLiteralValue(elementValue);
						t.setLiteralValue(t.getStringValue());
						_elementList.add(t);
					}
					else {
						JsonToken t = new JsonToken(name, token, NO_NAME);
						t.setLiteralValue(elementValue);
						_elementList.add(t);
					}
					data = remainingData;
				}
				data = data.trim();
			}
			
			// Add an ending token which will be returned to the caller
			JsonArrayToken endToken = new JsonArrayToken(NO_NAME, LAST_TOKEN);
			_elementList.add(endToken);
			
		} catch (Exception e) {
			// Malformed JSON text leaves only the elements parsed so far
		}
	}
	
	/**
	 * Returns the index of the quote that ends the string opened at start. A quote ends it only
	 * when the next non-whitespace character is a comma, colon, "}" or "]", or when nothing
	 * follows, so "a"b" yields a"b. A backslash skips the character after it.
	 */
	private int findExtendOfString(int start, String data) {
		boolean foundEOS = false;
		// The appended comma lets the end of the text act as a terminator and keeps
		// charAt(start+1) in range.
		data += ",";
		
		int dataLength = data.length();
		int i = start+1;
		
		char currentChar = data.charAt(i);
		char nextChar = nextNonWhitespace(data, i+1);
		
		while(i < dataLength && !foundEOS) {
			if (currentChar == JsonToken.REVERSE_SOLIDUS) {
				i += 2;
			}
			else if (currentChar == JsonToken.QUOTE && 
					 (nextChar == CHAR_COMMA || nextChar == CHAR_COLON || nextChar == CHAR_CLOSE_BRACE || nextChar == CHAR_CLOSE_BRACKET))
			{
				foundEOS = true;
			}
			else {
				i++;
			}
			
			if (i < dataLength) {
				currentChar = data.charAt(i);
				nextChar = nextNonWhitespace(data, i+1);
			}
		}
			
		return i;
	}
		
	private char nextNonWhitespace(String data, int index) {
		while (index < data.length() && Character.isWhitespace(data.charAt(index))) {
			index++;
		}
		return index < data.length() ? data.charAt(index) : CHAR_COMMA;
	}
		
	/**
	 * Returns the index of the bracket that closes the one at start, or -1 when nesting is
	 * unbalanced. Quoted text is skipped, so brackets inside strings are not counted; for
	 * {"a":[1]} starting at 0 the result is 8.
	 */
	private int findExtendOf(int start, String data) {
		data += " ";
		int i = -1;
		char firstCharOfData = data.charAt(start);
		char stopChar = '{' == firstCharOfData ? '}' : ']';
		int recordCount = 0;
		int arrayCount = 0;
		
		start = start+1;
		int dataLength = data.length();
						
		char currentChar = data.charAt(start);
		int currentIndex = start;
			
		while(currentIndex < dataLength && currentChar != stopChar) {
		
			// Skip over nested records and arrays
			do {
				// The do loop always consumes at least one character and keeps going while any
				// nested record or array is open.
				if (currentChar == JsonToken.QUOTE) {
					currentIndex = findExtendOfString(currentIndex, data);
				}
				else if (currentChar == '{') {
					recordCount++;
				}
				else if (currentChar == '}') {
					recordCount--;
				}
				else if (currentChar == '[') {
					arrayCount++;
				}
				else if (currentChar == ']') {
					arrayCount--;
				}
						
				currentIndex++;
				if (currentIndex < dataLength) {
					currentChar = data.charAt(currentIndex);
				}
			} while(currentIndex < dataLength && (recordCount != 0 || arrayCount != 0));			
		}
		
		if (recordCount == 0 && arrayCount == 0) {
			i = currentIndex;
		}
		
		return i;
	}
	
	/**
	 * Returns the JSON value for the first available JsonToken object in the linked list without removing it.
	 * 
	 * @return First available JSON value
	 */
	public int peekAtNextToken() {
		if (_elementList.peek() != null) {
			return _elementList.peek().getTokenType();
		}
		else {
			return LAST_TOKEN;
		}
	}
	
	/**
	 * Returns the first available JsonToken object in the linked list and removes it from the list.
	 * 
	 * @return The first available JsonToken object in the list
	 */
	public JsonToken read() {
		if (_elementList.peek() != null) {
			return _elementList.pollFirst();
		}
		return null;
			
	}
	
	/**
	 * JsonArrayToken is the derived class that handles arrays of JSON data.  Array data is stored in a linked list of JsonToken 
	 * objects.
	 */
	public class JsonArrayToken extends JsonToken {
		// The linked list of JSON data
		protected LinkedList<JsonToken> _arrayElementList = new LinkedList<JsonToken>();

		/**
		 * Constructs a JsonArrayToken as a JsonToken object.
		 * 
		 * @param name The array name
		 * @param type The JSON data type
		 */
		protected JsonArrayToken(String name, int type) {
			super(name, type, NO_NAME);
		}

		/**
		 * The kind of the first recognised element decides how the whole array is read, so every
		 * element is assumed to share it.
		 */
		protected void parseArray(String arrayText) {
			try {
				// Remove any leading and trailing props that define the outside of the JSON array
				String data = arrayText;
				int firstProp = arrayText.indexOf(JsonConstants.OPEN_ARRAY);
				int lastProp = arrayText.lastIndexOf(JsonConstants.CLOSE_ARRAY);
				if (firstProp != -1 && lastProp != -1) {
					data = arrayText.substring(firstProp+1, lastProp);			
				}
				data = data.trim();

				while (data.length() > 0) {
					int dataLength = data.length();
					int i = 0;
					int token = 0;

					// Examine the next characters in the data (i) to determine the data type
					while (token == 0 && i < data.length()) {
						if (data.charAt(i) == '"') {
							token = JsonToken.STRING_TOKEN;
						}
						else if (data.charAt(i) == '{') {
							token = JsonToken.RECORD_TOKEN;
						}
						else if (data.charAt(i) == '[') {
							token = JsonToken.ARRAY_TOKEN;
						}
						else if ((data.charAt(i) >= '0' && data.charAt(i) <= '9')  || data.charAt(i) == '.') {
							token = JsonToken.NUMERIC_TOKEN;
						}
						else if ((dataLength >= 4 && data.substring(i, i+4).equalsIgnoreCase("true")) || 
								(dataLength >= 5 && data.substring(i, i+5).equalsIgnoreCase("false"))) {
							token = JsonToken.BOOLEAN_TOKEN;							
						}
						else if (dataLength >= 4 && data.substring(i, i+4).equalsIgnoreCase("null")) {
							token = JsonToken.NULL_TOKEN;							
						}
						else {
							i++;
							dataLength--; 
						}
					}

					int newDataIndex;
					int tempIndex;
					String elementValue;
					JsonToken element;
					
					// See what the next separator is
					if (token == JsonToken.STRING_TOKEN) {
						// Each quoted string is taken in turn; escape sequences stay as written
						// here, unlike top-level strings.
						while (data.length() > 0) {
							newDataIndex = data.indexOf(JsonConstants.QUOTE);

							if (newDataIndex == -1) {
								data = EMPTY_FIELD;
							}
							else {
								tempIndex = findExtendOfString(newDataIndex, data);

								elementValue = data.substring(newDataIndex+1, tempIndex);
								element = new JsonToken(NO_NAME, token, NO_NAME);
								element.setLiteralValue(elementValue);
								_arrayElementList.add(element);

								data = data.substring(tempIndex+1);
							}
						}
					}
					else if (token == JsonToken.NUMERIC_TOKEN || token == JsonToken.BOOLEAN_TOKEN) {
						// Numbers and booleans are split at every comma and stored as written,
						// spaces included.
						String[] values = data.split(",");

						for (String val : values) {
							JsonToken t = new JsonToken(NO_NAME, token, NO_NAME);
							t.setLiteralValue(val);
							_arrayElementList.add(t);
						}
						data = "";
					}
					else if (token == JsonToken.ARRAY_TOKEN) {
						while (data.length() > 0) {
							newDataIndex = data.indexOf(JsonConstants.OPEN_ARRAY);

							if (newDataIndex == -1) {
								data = EMPTY_FIELD;
							}
							else {
								tempIndex = findExtendOf(newDataIndex,data);

								elementValue = data.substring(newDataIndex, tempIndex+1);
								// Nested arrays are parsed recursively into their own token lists.
								JsonArrayToken arrayElement = new JsonArrayToken(NO_NAME, token);
								_arrayElementList.add(arrayElement);
								arrayElement.parseArray(elementValue);

								data = data.substring(tempIndex+1);
							}						
						}
					}
					else if (token == JsonToken.RECORD_TOKEN) {
						while (data.length() > 0) {
							newDataIndex = data.indexOf(JsonConstants.OPEN_RECORD);

							if (newDataIndex == -1) {
								data = EMPTY_FIELD;
							}
							else {							
								tempIndex = findExtendOf(newDataIndex,data);

								elementValue = data.substring(newDataIndex, tempIndex+1);
								// Records are kept as raw text with their braces, so they can be
								// given to a new JsonParser.
								element = new JsonToken(NO_NAME, token, NO_NAME);
								element.setLiteralValue(elementValue);
								_arrayElementList.add(element);

								data = data.substring(tempIndex+1);
							}						
						}
					}
					else if (token == JsonToken.NULL_TOKEN) {
						// Unlike a top-level null, an array null stores the literal "null";
						// parsing then resumes after the next comma, so later elements are typed
						// afresh.
						JsonToken t = new JsonToken(NO_NAME, token, "null");
						_arrayElementList.add(t);
						int nextComma = data.indexOf(CHAR_COMMA, i);
						data = (nextComma != -1) ? data.substring(nextComma+1).trim() : "";
					}
					else {
						data = "";
					}
				} 

				// Add an ending token which will be returned to the caller
				JsonArrayToken endToken = new JsonArrayToken(NO_NAME, LAST_TOKEN);
				_arrayElementList.add(endToken);
			} catch (Exception e) {
				// Malformed array text leaves only the elements parsed so far
			}
		}
		
		/**
		 * Returns the JSON value for the first available JsonToken object in the array linked list without removing it.
		 * 
		 * @return First available JSON value
		 */
		public int peekAtNextToken() {	
			if (_arrayElementList.peek() != null) {
				return _arrayElementList.peek().getTokenType();
			}
			else {
				return LAST_TOKEN;
			}
		}
		
		/**
		 * Returns the first available JsonToken object in the array linked list and removes it from the list.
		 * 
		 * @return The first available JsonToken object in the array list
		 */
		public JsonToken read() {
			if (_arrayElementList.peek() != null) {
				return _arrayElementList.pollFirst();
			}
			return null;
		}
	}
}
