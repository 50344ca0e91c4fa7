/*
 * Holds card reader data for one authorization as a "ccidTag" JSON record, keeping every field as
 * a string so it can be written straight back out. The byte-array setters store card data, masked
 * data and key serial number Base64-encoded, and the getters decode them. The constructors that
 * take a token or parsed JSON store text exactly as given. The card type letter decides the path:
 * getCardTypeOrdinal maps it to a number, where zero marks card data and any other value marks a
 * token-like value kept in both the token and the card data field.
 */
package com.syrorex.ocpp.extension;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Card reader data carried as a "ccidTag" record */
public class CardReaderRecord {
	// -------------------------------------------------------------------------------------------

	public static final String CHARLI_CARD = "O";
	public static final String APPLE_PAY = "A";
	public static final String WEX_CARD = "W";
	public static final String ENCRYPTED_CARD = "C";
	public static final String UNENCRYPTED_CARD = "U";
	public static final String GOGGLE_PAY = "G";
	public static final String PHONE = "P";
	public static final String NONE = "N";
	public static final String EMAIL = "E";

	/**
	 * Ordinals returned by getCardTypeOrdinal. Zero covers every letter without its own mapping,
	 * such as A, C, G, U and W. PHONE_ORDINAL equals EMAIL_ORDINAL (110), and
	 * OPCONNECT_CARD_ORDINAL works out to 120 + 10 = 130.
	 */
	private static final int DONT_SAVE_ORDINAL = 0;
	private static final int EMAIL_ORDINAL = 110;
	private static final int NONE_ORDINAL = 120;
	/**
	 * OPCONNECT_CARD shares the letter "O" with CHARLI_CARD, so both names give ordinal 130.
	 */
	public static final String OPCONNECT_CARD = CHARLI_CARD;
	private static final int PHONE_ORDINAL = EMAIL_ORDINAL;
	private static final int OPCONNECT_CARD_ORDINAL = NONE_ORDINAL + 10;

	// -------------------------------------------------------------------------------------------

	private String _ccData;
	/**
	 * Each field holds text ready for serialize: Base64 for the binary values and decimal digits
	 * for the length.
	 */
	private String _maskedData;
	private String _cardType;
	private String _decryptedDataLength;
	private String _keySerialNumber;
	private String _token;

	// -------------------------------------------------------------------------------------------

	public CardReaderRecord() { initialize(); }

	/**
	 * A record that never receives an accepted type keeps N and so reports NONE_ORDINAL, 120.
	 */
	private void initialize() {
		_ccData = "";
		_maskedData = "";
		_cardType = NONE;
		_decryptedDataLength = "";
		_keySerialNumber = "";
		_token = "";
	}

	/**
	 * A letter with ordinal zero, such as "C", treats value as plain text, so "abc" is stored as
	 * UTF-8 then Base64, giving "YWJj". Any other letter stores value unchanged as both token and
	 * card data. So does a letter setCardType rejects, because N then stays.
	 */
	public CardReaderRecord(String name, String value) {
		initialize();
		setCardType(name);
		if (getCardTypeOrdinal() == DONT_SAVE_ORDINAL) { // place plain text in CCData ...
			setCCData(value.getBytes(StandardCharsets.UTF_8));
		} else {
			setToken(value);
			_ccData = value;
		}
	}

	/**
	 * Only ordinals 110, 120 and 130 are recognised. Any other, including zero, leaves the record
	 * at its defaults and ignores value. A recognised one stores value unchanged as both token and
	 * card data, like the token path of the name-based constructor.
	 */
	public CardReaderRecord(int cardTypeOrdinal, String value) {
		initialize();
		String cardName = "";
		if (cardTypeOrdinal == EMAIL_ORDINAL)              cardName = EMAIL;
		else if (cardTypeOrdinal == NONE_ORDINAL)          cardName = NONE;
		else if (cardTypeOrdinal == OPCONNECT_CARD_ORDINAL) cardName = OPCONNECT_CARD;
		else if (cardTypeOrdinal == PHONE_ORDINAL)         cardName = PHONE;
		if (!cardName.isEmpty()) {
			setCardType(cardName);
			setToken(value);
			_ccData = value;
		}
	}

	/**
	 * Builds a record from raw reader output. The three byte arrays are Base64-encoded and the
	 * length is kept as decimal text. A type letter that setCardType rejects leaves N in place.
	 */
	public CardReaderRecord(String cardType, byte[] ccData, byte[] maskedData, int decryptedDataLength, byte[] keySerialNumber) {
		initialize();
		setCardType(cardType);
		setCCData(ccData);
		setMaskedData(maskedData);
		setDecryptedDataLength(decryptedDataLength);
		setKeySerialNumber(keySerialNumber);
	}

	/**
	 * Loops until peekAtNextToken reports 0 and reads fields only from inside a "ccidTag" record;
	 * tokens outside it and non-string fields inside it are skipped. Values are stored exactly as
	 * found, so CCData, maskedData and KSN must already be Base64 for the getters to decode them.
	 * cardType still passes through setCardType's filter.
	 */
	public CardReaderRecord(String value) {
		initialize();
		JsonParser jsonParser = new JsonParser(value);
		for (int tokenType = jsonParser.peekAtNextToken(); tokenType != 0; tokenType = jsonParser.peekAtNextToken()) {
			JsonToken jsonToken = jsonParser.read();
			if (jsonToken.isName("ccidTag") && jsonToken.isRecordType()) {
				JsonParser parser = new JsonParser(jsonToken.getStringValue());
				for (tokenType = parser.peekAtNextToken(); tokenType != 0; tokenType = parser.peekAtNextToken()) {
					jsonToken = parser.read();
					if (jsonToken.isStringType()) {
						if (jsonToken.isName("CCData")) {
							_ccData = jsonToken.getStringValue();
						} else if (jsonToken.isName("maskedData")) {
							_maskedData = jsonToken.getStringValue();
						} else if (jsonToken.isName("cardType")) {
							setCardType(jsonToken.getStringValue());
						} else if (jsonToken.isName("decryptedDataLen")) {
							_decryptedDataLength = jsonToken.getStringValue();
						} else if (jsonToken.isName("KSN")) {
							_keySerialNumber = jsonToken.getStringValue();
						} else if (jsonToken.isName("Token")) {
							setToken(jsonToken.getStringValue());
						}
					}
				}
			}
		}
	}

	// State Access Methods ----------------------------------------------------------------------

	public byte[] getCCData() { return Base64.getDecoder().decode(_ccData); }

	/**
	 * Like getCCData, this throws IllegalArgumentException from the Base64 decoder when the stored
	 * text is not valid Base64.
	 */
	public byte[] getMaskedData() { return Base64.getDecoder().decode(_maskedData); }

	public String getCardType() { return _cardType; }

	/**
	 * The lookup ignores case, so "p" or "P" gives 110, "o" gives 130, and "C" falls through to 0.
	 */
	public int getCardTypeOrdinal() {
		int ordinal = DONT_SAVE_ORDINAL;
		String cardType = getCardType();
		if (cardType.equalsIgnoreCase(PHONE))              ordinal = PHONE_ORDINAL;
		else if (cardType.equalsIgnoreCase(EMAIL))         ordinal = EMAIL_ORDINAL;
		else if (cardType.equalsIgnoreCase(OPCONNECT_CARD)) ordinal = OPCONNECT_CARD_ORDINAL;
		else if (cardType.equalsIgnoreCase(NONE))          ordinal = NONE_ORDINAL;
		return ordinal;
	}

	/**
	 * Integer.valueOf throws NumberFormatException while the field still holds the empty default
	 * or parsed text that is not a number.
	 */
	public int getDecryptedDataLength() { return Integer.valueOf(_decryptedDataLength); }

	public String getKeySerialNumber() { return _keySerialNumber; }

	public boolean hasToken() { return !_token.isEmpty(); }

	public String getToken() { return _token; }

	// State Change Methods ----------------------------------------------------------------------

	public void setCCData(byte[] value) { _ccData = Base64.getEncoder().encodeToString(value); }

	public void setMaskedData(byte[] value) {
		_maskedData = Base64.getEncoder().encodeToString(value);
	}

	/**
	 * Accepts only the listed letters, compared case-sensitively except W, which also accepts "w".
	 * Any other value is ignored and the previous type stays.
	 */
	public void setCardType(String value) {
		if (value.equals(APPLE_PAY) || value.equals(ENCRYPTED_CARD) || value.equals(GOGGLE_PAY) ||
		    value.equals(NONE)      || value.equals(CHARLI_CARD)      || value.equals(PHONE) ||
		    value.equals(UNENCRYPTED_CARD) || value.equalsIgnoreCase(WEX_CARD)) {
			_cardType = value;
		}
	}

	public void setDecryptedDataLength(int value) {
		_decryptedDataLength = String.valueOf(value);
	}

	public void setKeySerialNumber(byte[] value) {
		_keySerialNumber = Base64.getEncoder().encodeToString(value);
	}

	/**
	 * Private, so only the constructors set a token.
	 */
	private void setToken(String value) { _token = value; }

	// Serialization Methods ---------------------------------------------------------------------

	public String serialize() {
		// Writes the five fields without Token. toString adds Token when one is set, so only its
		// output carries the token back through the parsing constructor.
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.startRecord("ccidTag");
		jsonBuilder.addStringField("CCData",  _ccData);
		jsonBuilder.addStringField("maskedData",  _maskedData);
		jsonBuilder.addStringField("cardType",  _cardType);
		jsonBuilder.addStringField("decryptedDataLen",  _decryptedDataLength);
		jsonBuilder.addStringField("KSN",  _keySerialNumber);
		jsonBuilder.closeRecord();
		return jsonBuilder.serialize();
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.startRecord("ccidTag");
		jsonBuilder.addStringField("CCData",  _ccData);
		jsonBuilder.addStringField("maskedData",  _maskedData);
		jsonBuilder.addStringField("cardType",  _cardType);
		jsonBuilder.addStringField("decryptedDataLen",  _decryptedDataLength);
		jsonBuilder.addStringField("KSN",  _keySerialNumber);
		jsonBuilder.addOptionalStringField("Token", getToken(), hasToken());
		jsonBuilder.closeRecord();
		return jsonBuilder.serialize();
	}
}
