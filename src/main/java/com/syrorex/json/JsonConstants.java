package com.syrorex.json;

/**
 * The JsonConstants class contains symbols shared between JsonBuilder and JsonParser.
 */
public class JsonConstants {
	/** Symbol used in JSON to end an array */
	public static final String CLOSE_ARRAY = "]";
	
	/** Symbol used in JSON to end a record */
	public static final String CLOSE_RECORD = "}";
	
	/** Symbol used in JSON to separate a name field from a value field */
	public static final String COLON = ":"; 
	
	/** Symbol used in JSON to separate multiple value fields in a record or array */
	public static final String COMMA = ","; 
	
	/** Symbol used in JSON to begin an array */
	public static final String OPEN_ARRAY = "["; 
	
	/** Symbol used in JSON to begin a record */
	public static final String OPEN_RECORD = "{";
	
	/** Symbol used in JSON to identify beginning and end of a string */
	public static final String QUOTE = "\"";
	
	/** Symbol used in JSON to identify an escape sequence */
	public static final String REVERSE_SOLIDUS = "\\";
}
