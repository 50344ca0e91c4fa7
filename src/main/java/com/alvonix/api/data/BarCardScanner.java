/*
 * Parses a scanned code into a shared static map, then serves the values through typed getters and
 * can write a subset back as JSON text. The code is either a URL query string of key=value pairs
 * or a flat JSON-like object of key:value pairs. All state is static, so one parse result is
 * shared by every caller until the next parse call replaces it. parse clears the map and feeds
 * each token to parseToken, which maps known keys to one spelling and decides whether the value is
 * stored as an Integer or a String. Getters fall back to defaults or related keys when a value is
 * absent, and toJsonStream writes keys in a fixed order using a shared comma flag.
 */
package com.alvonix.api.data;

import java.util.HashMap;

public class BarCardScanner {

	private static final String H_ID      = "RadioId";
	private static final String H_MODEL   = "Model";
    private static final String H_MAKE    = "Make";
    private static final String H_PORTNUM = "PortNum";
    private static final String H_PORT    = "Port";
    private static final String H_START   = "Start";
	private static final String H_LEVEL   = "Level";
	private static final String H_NEXUS   = "NexusId";
	private static final String H_MESHID  = "MeshId";
	/**
	 * The quoted constants keep their double quotes so they match keys as they appear in JSON
	 * text, because parseToken does not strip quotes from the key part of a token.
	 */
	private static final String SERIAL    = "\"SerialNo\"";
    private static final String SSID      = "\"SSID\"";
    private static final String PASSWORD  = "\"Password\"";
    private static final String PASSCODE  = "\"passcode\"";

	private static final String SERIAL_OPC = "\"serialnumber\"";
	private static final String ID_OPC     = "\"stationid\"";

	public  static final String DEFAULT_MAKE  = "";
	public  static final String DEFAULT_COMM_MODEL = "OCPP";

	public static final String BLE_NO_CELLULAR = "BLE_NO_CELLULAR";
	public static final String BLE_WITH_CELLULAR = "BLE_WITH_CELLULAR";
	public static final String HYBRID = "HYBRID";

	/**
	 * Parsed values keyed by their canonical key spelling, holding Integer values for numeric keys
	 * and String values otherwise; created lazily by createInstance.
	 */
	private static HashMap<String, Object> _qrCard;
	private static JsonDate                _startTime;

	/**
	 * Set once toJsonStream has written a field, telling each later field to prefix a comma.
	 */
	private static boolean _jsonComma;
	/**
	 * Records whether the last parse saw a Start token.
	 */
	private static boolean _haveTime;

	/**
	 * Builds the shared state on first use, and every public entry point calls it so the map is
	 * not null afterwards; later calls do nothing, so it never resets stored values.
	 */
	private static void createInstance() {
		if( _qrCard == null ) {
			_qrCard = new HashMap<>();
			_startTime = new JsonDate();
			_jsonComma = false;
			_haveTime  = false;
		}
	}

	/**
	 * Splits one token at the first occurrence of splitStr into key and value, and ignores tokens
	 * without the separator. Known keys match case-insensitively and are replaced by the constant
	 * so later lookups by constant succeed; unknown keys are kept as written and stored as
	 * strings.
	 */
	private static void parseToken( String splitStr, String token ) {
		int index = token.indexOf(splitStr);
		if( index != -1 ) {
			String paramStr         = token.substring(0, index);
			boolean isInt           = true;
			paramStr = paramStr.trim();
			if (paramStr.equalsIgnoreCase(H_ID)) {
				paramStr = H_ID;
			} else if (paramStr.equalsIgnoreCase(H_MESHID)) {
				paramStr = H_MESHID;
			} else if (paramStr.equalsIgnoreCase(H_NEXUS)) {
				paramStr = H_NEXUS;
			} else if (paramStr.equalsIgnoreCase(H_PORT)) {
				paramStr = H_PORT;
			} else if (paramStr.equalsIgnoreCase(H_START)) {
				paramStr = H_START;
			} else if (paramStr.equalsIgnoreCase(H_LEVEL)) {
				paramStr = H_LEVEL;
			} else if (paramStr.equalsIgnoreCase(H_MODEL)) {
				paramStr = H_MODEL;
				isInt = false;
			} else if (paramStr.equalsIgnoreCase(H_PORTNUM)) {
                paramStr = H_PORTNUM;
            } else if (paramStr.equalsIgnoreCase(H_MAKE)) {
				paramStr = H_MAKE;
				isInt = false;
			} else if (paramStr.equalsIgnoreCase(SERIAL)) {
				paramStr = SERIAL;
				isInt = false;
			} else if (paramStr.equalsIgnoreCase(SSID)) {
				paramStr = SSID;
				isInt = false;
			} else if (paramStr.equalsIgnoreCase(PASSWORD)) {
				paramStr = PASSWORD;
				isInt = false;
			} else if (paramStr.equalsIgnoreCase(SERIAL_OPC)) {
				paramStr = SERIAL_OPC;
				isInt = false;
			} else if (paramStr.equalsIgnoreCase(ID_OPC)) {
				paramStr = ID_OPC;
			} else if (paramStr.equalsIgnoreCase(PASSCODE)) {
				paramStr = PASSCODE;
				isInt = false;
			} else {
				isInt = false;
			}

			// Start goes to _startTime rather than the map: text containing Date is handed to
			// JsonDate as a string, and anything else is read as a long.
			if (paramStr.equalsIgnoreCase(H_START)) {
				String valStr = token.substring(index + 1);
				if (valStr.contains("Date")) { _startTime = new JsonDate(valStr);                           }
				else                         { _startTime = new JsonDate(Long.parseLong(valStr)); }
				_haveTime = true;
			} else if (isInt) {
				String valStr = token.substring(index + 1).trim();
				// A non-numeric value for an integer key makes Integer.parseInt throw
				// NumberFormatException, which propagates out of parse and leaves the map partly
				// filled.
				int value = Integer.parseInt(valStr);
				// stationid values are translated and stored under RadioId so getParsedRadioId
				// sees them, e.g. stationid 11025 is stored as RadioId 5525.
				if (paramStr.equalsIgnoreCase(ID_OPC)) {
					value = convertRadioIdToSystemId(value);
					paramStr = H_ID;
				}
				_qrCard.put(paramStr, value);
			} else {
				String value = token.substring(index + 1).trim();
				// A value starting with a quote loses its first and last character, so "abc"
				// becomes abc.
				if( value.startsWith("\"") ) {
					value = value.substring(1, value.length() - 1);
				}
				// The passcode is unscrambled before storage, so getPassword hands back the
				// unscrambled text.
				if (paramStr.equalsIgnoreCase(PASSCODE))
					value = unscramble(value);
				_qrCard.put(paramStr, value);
			}
		}
	}

	/**
	 * Reverses the input in alternating chunks of two and three characters, then appends the
	 * reversed leftover. For example abcdefg splits into ab, cde, fg and gives baedcgf; abcd
	 * splits into ab and cd and gives badc; empty input gives empty output.
	 */
	private static String unscramble(String value) {
		int len = value.length();
		boolean firsTwoReversed = true;
		StringBuilder builder = new StringBuilder();
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < len; i++) {
			chars.append(value.charAt(i));
			if (firsTwoReversed && chars.length() == 2) {
				builder.append(chars.reverse().toString());
				firsTwoReversed = false;
				chars = new StringBuilder();
			} else if (!firsTwoReversed && chars.length() == 3) {
				builder.append(chars.reverse().toString());
				firsTwoReversed = true;
				chars = new StringBuilder();
			}

		}
		builder.append(chars.reverse().toString());

		return builder.toString();
	}

	/**
	 * Replaces the previous result by clearing the map and time flag, then picks the format by the
	 * first character. For input starting with {, the text from the first to the last double quote
	 * is split on commas and each piece on its first colon; otherwise everything after the first ?
	 * is split on & and each piece on its first =. Input with neither leaves the map empty, so
	 * getters return defaults and toJsonStream returns null.
	 */
	public static void parse( String urlStr ) {
		createInstance();
		_haveTime = false;
		_qrCard.clear();
		if( urlStr.startsWith("{") ) {
			int startIndex = urlStr.indexOf("\"");
			int endIndex   = urlStr.lastIndexOf("\"");
			if( startIndex != -1 && endIndex != -1 ) {
				String[] tokenArr = urlStr.substring(startIndex, endIndex + 1).split(",");
				for( String s : tokenArr ) {
					parseToken(":", s.trim());
                }
			}
		} else {
			int startIndex = urlStr.indexOf('?');
			if( startIndex != -1 ) {
				String[] tokenArr = urlStr.substring(startIndex + 1).split("&");
				for( String s : tokenArr ) {
					parseToken("=", s);
                }
				// Only the query-string branch resets the start time when no Start token was
				// present; the JSON branch keeps whatever _startTime held before.
				if( !_haveTime ) {
					_startTime = new JsonDate();
                }
			}
		}
	}

	/**
	 * Returns -1 when the key is missing or mapped to null, so -1 serves as the not-present marker
	 * for every integer getter.
	 */
	private static int getIntegerValue( String key ) {
		if( _qrCard != null && _qrCard.containsKey(key) ) {
			Object obj = _qrCard.get(key);
			if( obj != null ) {
				return (Integer) obj;
			}
		}
		return -1;
	}

	private static String getStringValue( String key ) {
		if( _qrCard != null && _qrCard.containsKey(key) ) {
			return (String) _qrCard.get(key);
		}
		return "";
	}

	public static int getParsedRadioId() {
		createInstance();
		return getIntegerValue(H_ID);
	}

	/**
	 * Falls back to the radio id when no MeshId was parsed, returning -1 only when neither is
	 * present.
	 */
	public static int getParsedMeshId() {
		createInstance();
		int id = getIntegerValue(H_MESHID);
		if( id == -1 ) { id = getIntegerValue(H_ID); }
		return id;
	}

	/**
	 * Same fallback to the radio id as getParsedMeshId.
	 */
	public static int getParsedNexusId() {
		createInstance();
		int id = getIntegerValue(H_NEXUS);
		if( id == -1 ) { id = getIntegerValue(H_ID); }
		return id;
	}

    /**
     * Defaults to port 1 when PortNum was not parsed.
     */
    public static int getParsedPortNum() {
        createInstance();
        int portNum = getIntegerValue(H_PORTNUM);
        if (portNum == -1) { portNum = 1; }
        return portNum;
    }

	public static String getParsedModel() {
		createInstance();
		String model = getStringValue(H_MODEL);
		if( model.isEmpty() ) {
			model = DEFAULT_COMM_MODEL;
		}
		return model;
	}

	public static String getParsedMake() {
		createInstance();
		String make = getStringValue(H_MAKE);
		if( make.isEmpty() ) {
			make = DEFAULT_MAKE;
		}
		return make;
	}

	/**
	 * Prefers SerialNo and falls back to serialnumber when SerialNo is absent or empty.
	 */
	public static String getSerialNumber() {
		createInstance();
		String serSerial = getStringValue(SERIAL);
		if (serSerial.isEmpty())
			serSerial = getStringValue(SERIAL_OPC);
		return serSerial;
	}

    public static String getSSID() {
        createInstance();
		return getStringValue(SSID);
	}

    /**
     * Prefers Password and falls back to passcode when Password is absent or empty.
     */
    public static String getPassword() {
        createInstance();
		String password = getStringValue(PASSWORD);
		if (password.isEmpty())
			password = getStringValue(PASSCODE);
		return password;
	}

	/**
	 * Emits "key":value for one integer key, with a leading comma when a field was already
	 * written. RadioId, MeshId and NexusId go through their getters, so MeshId and NexusId inherit
	 * the radio id fallback; other keys are read from the map directly. A value of -1 emits
	 * nothing and leaves the comma flag unchanged.
	 */
	private static String jsonStreamIntValue( String keyStr ) {
		int id;
		String retStr = "";
		if( keyStr.equalsIgnoreCase(H_ID) ) {
			id = getParsedRadioId();
		} else if( keyStr.equalsIgnoreCase(H_MESHID) ) {
			id = getParsedMeshId();
		} else if( keyStr.equalsIgnoreCase(H_NEXUS) ) {
			id = getParsedNexusId();
		} else {
			Object idObj;
			if( _qrCard.containsKey(keyStr) ) {
				idObj = _qrCard.get(keyStr);
				if( idObj != null ) {
					id = (Integer) idObj;
				} else {
					id = -1;
				}
			} else {
				id = -1;
			}
		}
		if( id != -1 ) {
			if( _jsonComma ) { retStr += ","; }
			retStr += "\"" + keyStr + "\":";
			retStr += String.valueOf(id);
			_jsonComma = true;
		}
		return retStr;
	}

	/**
	 * Emits "key":"value" only when the key is present, writing the stored value between quotes as
	 * it stands.
	 */
	private static String jsonStreamStringValue( String keyStr ) {
		String retStr = "";
		if( _qrCard.containsKey(keyStr) ) {
			if( _jsonComma ) { retStr += ","; }
			retStr += "\"" + keyStr + "\":\"";
			retStr = retStr + _qrCard.get(keyStr) + "\"";
			_jsonComma = true;
		}
		return retStr;
	}

	/**
	 * Resets the comma flag, then writes fields in a fixed order with Start always present. After
	 * parsing x?RadioId=7&Port=2 it gives
	 * {"RadioId":7,"MeshId":7,"NexusId":7,"Port":2,"Start":...} with Start taken from
	 * _startTime.toString(). Level, Model and PortNum are left out because they were not parsed,
	 * and an empty map gives the text null.
	 */
	public static String toJsonStream() {
		String retStr;
		createInstance();
		_jsonComma = false;
		if( _qrCard.isEmpty() ) {
			retStr = "null";
		} else {
			retStr = "{";
			retStr += jsonStreamIntValue(H_ID);
			retStr += jsonStreamIntValue(H_MESHID);
			retStr += jsonStreamIntValue(H_NEXUS);
			retStr += jsonStreamIntValue(H_PORT);
			// Start is written unconditionally, so it does its own comma check and sets the flag
			// for the fields after it.
			if(_jsonComma) { retStr += ","; }
			retStr += "\"" + H_START + "\":";
			retStr += _startTime.toString();
			_jsonComma = true;
			retStr += jsonStreamIntValue(H_LEVEL);
			retStr += jsonStreamStringValue(H_MODEL);
            retStr += jsonStreamIntValue(H_PORTNUM);
			retStr += "}";
		}
		return retStr;
	}

	/**
	 * Maps a few known radio ids onto their system ids; other ids pass through unchanged.
	 */
	private static int convertRadioIdToSystemId(int id) {
		if (id == 5523){
			return 23;
		}else
			if (id == 5524){
			return 24;
			}else if(id == 11025){
			return 5525;
			}else if(id == 11026){
			return 5526;
			}else if(id == 11027){
			return 5527;
			}
		return  id;

	}

}
