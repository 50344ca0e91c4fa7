/*
 * Holds an Authorize request in one of three shapes and converts it to and from JSON. The shapes
 * are a card reader record under "idTag", a structured idToken with optional EVSE ids and
 * certificate hash data, or a plain idTag string. Parsing fills whichever fields the JSON carries.
 * serialize picks one shape by priority: card reader data first, then the idToken record, then the
 * plain string. It adds chargeBoxIdentity whenever that is non-empty. forLogging builds a one-line
 * summary with the plain idTag masked, and Java serialization round-trips through the same JSON
 * text.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.HashAlgorithmEnum;
import com.syrorex.ocpp.enums.IdTokenEnum;
import com.syrorex.ocpp.extension.CardReaderRecord;
import com.syrorex.ocpp.records.IdTokenRecord;
import com.syrorex.ocpp.records.OCSPRequestDataRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class AuthorizeReq implements Serializable {
	// -------------------------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	// increment for each revision of the object's class is is used by java for serialization
	// only increment it if the new class is not compatible with the old one: ie, if old classes
	// will fail when trying to deserialize it

	public static final String ACTION = "Authorize";

	/**
	 * The cap is applied by addCertificateHash; entries read by parseObject are added without it.
	 */
	public static final int MAX_CERTIFICATE_HASH_SIZE = 4;

	// -------------------------------------------------------------------------------------------

	private String _idToken;
	/**
	 * Empty strings and null lists or records mean absent, and the has methods test exactly that.
	 */
	private CardReaderRecord _cardReader;
	private String _chargeBoxIdentity;
	private ArrayList<Integer> _evseId;
	private IdTokenRecord _idTokenType;
	private ArrayList<OCSPRequestDataRecord> _certificateHash;

	// -------------------------------------------------------------------------------------------

	public AuthorizeReq() { initialize(); }

	private void initialize() {
		_idToken = "";
		_cardReader = null;
		_chargeBoxIdentity = "";
		_evseId = null;
		_idTokenType = null;
		_certificateHash = null;
	}

	public AuthorizeReq(String value) {
		initialize();
		parseObject(value);
	}

	/**
	 * Top-level names are matched on both name and type. "idTag" as a string sets the plain token,
	 * and as a record it builds a CardReaderRecord, which in turn looks for a nested "ccidTag"
	 * record. EVSE ids take numbers or numeric strings and drop anything else. Only record entries
	 * of the hash array are kept.
	 */
	private void parseObject(String value) {
		JsonParser jsonParser = new JsonParser(value);
		for (int tokenType = jsonParser.peekAtNextToken(); tokenType != 0; tokenType = jsonParser.peekAtNextToken()) {
			JsonToken jsonToken = jsonParser.read();
			if (jsonToken.isName("idTag") && jsonToken.isStringType()) {
				setIdToken(jsonToken.getStringValue());
			} else if (jsonToken.isName("idTag") && jsonToken.isRecordType()) {
				setCardReaderData(new CardReaderRecord(jsonToken.getStringValue()));
			} else if (jsonToken.isName("evseId") && jsonToken.isArrayType()) {
				JsonParser.JsonArrayToken jsonTokenArray = (JsonParser.JsonArrayToken)jsonToken;
				for (tokenType = jsonTokenArray.peekAtNextToken(); tokenType != 0; tokenType = jsonTokenArray.peekAtNextToken()) {
					jsonToken = jsonTokenArray.read();
					if (jsonToken.isNumericType()) {
						addEvseId(jsonToken.getIntegerValue());
					} else if (jsonToken.isStringType()) {
						try {
							addEvseId(Integer.parseInt(jsonToken.getStringValue()));
						} catch(Exception e1) {
						}
					}
				}
			} else if (jsonToken.isName("idToken") && jsonToken.isRecordType()) {
				_idTokenType = new IdTokenRecord(jsonToken.getStringValue());
			} else if (jsonToken.isName("15118CertificationHashDatum") && jsonToken.isArrayType()) {
				JsonParser.JsonArrayToken jsonTokenArray = (JsonParser.JsonArrayToken)jsonToken;
				for (tokenType = jsonTokenArray.peekAtNextToken(); tokenType != 0; tokenType = jsonTokenArray.peekAtNextToken()) {
					jsonToken = jsonTokenArray.read();
					if (jsonToken.isRecordType()) {
						OCSPRequestDataRecord ocspRequestData = new OCSPRequestDataRecord(jsonToken.getStringValue());
						if (_certificateHash == null) { _certificateHash = new ArrayList<OCSPRequestDataRecord>(); }
						_certificateHash.add(ocspRequestData);
					}
				}
			} else if (jsonToken.isName("chargeBoxIdentity") && jsonToken.isStringType()) {
				setChargeBoxIdentity(jsonToken.getStringValue());
			}
		}
	}

	// State Access Methods ----------------------------------------------------------------------

	public boolean hasIdToken() { return !_idToken.equals(""); }

	public String getIdToken() { return _idToken; }

	/**
	 * Replaces all but the last four characters with asterisks, so "12345678" becomes "****5678".
	 * A token of four or fewer characters is returned whole, and an empty one gives "".
	 */
	private String getIdTokenForLogging() {
		int idTagLength = _idToken.length();
		String idTagStr = "";
		if (hasIdToken()) {
			if (idTagLength > 4) {
				for (int i = 0; i < (idTagLength - 4); i += 1) { idTagStr += "*";}
				idTagStr += _idToken.substring(idTagLength - 4);
			} else {
				idTagStr = _idToken;
			}
		}
		return idTagStr;
	}

	public boolean hasCardReaderData() { return (_cardReader != null); }

	public CardReaderRecord getCardReaderData() { return _cardReader; }

	public boolean hasChargeBoxIdentity() { return !_chargeBoxIdentity.equals(""); }

	public String getChargeBoxIdentity() { return _chargeBoxIdentity; }

	public int getEvseIdSize() { return (hasEvseId() ? _evseId.size() : 0); }

	public int getEvseId(int index) {
		// Returns -1 when no ids are present or the index is negative or at or past the size.
		return ((hasEvseId() && (index >= 0 && index < getEvseIdSize())) ? _evseId.get(index).intValue() : -1);
	}

	public boolean hasEvseId() { return (_evseId != null); }

	public IdTokenRecord getIdTokenType() { return _idTokenType; }

	public boolean hasIdTokenType() { return (_idTokenType != null); }

	public int getCertificateHashSize() { return (hasCertificateHash() ? _certificateHash.size() : 0); }

	public OCSPRequestDataRecord getCertificateHash(int index) {
		// Returns null for an index at or beyond the size, which includes any index of zero or
		// more when no list exists.
		return ((index < getCertificateHashSize()) ? _certificateHash.get(index) : null);
	}

	public boolean hasCertificateHash() { return (_certificateHash != null); }

	// State Change Methods ----------------------------------------------------------------------

	public void setIdToken(String value) { _idToken = OcppUtils.validateString(value, 20); }

	public void setCardReaderData(CardReaderRecord value) { _cardReader = value; }

	public void setChargeBoxIdentity(String value) {
		// Like setIdToken, this passes the value through OcppUtils.validateString with 20 and
		// stores whatever that returns.
		_chargeBoxIdentity = OcppUtils.validateString(value, 20);
	}

	public void addEvseId(int value) {
		if (!hasEvseId()) { _evseId = new ArrayList<Integer>(); }
		_evseId.add(value);
	}

	public void setIdTokenType(String idToken, IdTokenEnum value) {
		_idTokenType = new IdTokenRecord(idToken, value);
	}

	public void addCertificateHash(HashAlgorithmEnum hashAlgorithm, String issuerNameHash, String issuerKeyHash, String serialNumber) {
		OCSPRequestDataRecord ocspRequestData = new OCSPRequestDataRecord(hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber);
		if (_certificateHash == null) { _certificateHash = new ArrayList<OCSPRequestDataRecord>(); }
		// Additions past MAX_CERTIFICATE_HASH_SIZE are ignored without error, so a fifth call
		// still leaves four entries.
		if (getCertificateHashSize() < MAX_CERTIFICATE_HASH_SIZE) { _certificateHash.add(ocspRequestData); }
	}

	// Serialization Methods ---------------------------------------------------------------------

	public String serialize() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		// Card reader data takes priority over everything else. evseId and the hash array are
		// written only in the idToken branch. The plain idTag string is written only when neither
		// object is set, even if it is empty.
		if (hasCardReaderData()) {
			jsonBuilder.addRecordField("idTag", getCardReaderData().serialize());
		} else if (hasIdTokenType()) {
			jsonBuilder.addOptionalIntegerArrayField("evseId", _evseId, hasEvseId());
			jsonBuilder.addRecordField("idToken", getIdTokenType().serialize());
			if (hasCertificateHash()) {
				// Entries are written as unnamed records in list order.
				jsonBuilder.startArray("15118CertificationHashDatum");
				int size = getCertificateHashSize();
				for (int i = 0; i < size; i += 1) {
					jsonBuilder.addRecordField(getCertificateHash(i).serialize());
				}
				jsonBuilder.closeArray();
			}
		} else {
			jsonBuilder.addStringField("idTag", getIdToken());
		}
		jsonBuilder.addOptionalStringField("chargeBoxIdentity", getChargeBoxIdentity(), hasChargeBoxIdentity());
		return jsonBuilder.serialize();
	}

	public String forLogging() {  // returns masked string ...
		String idTagStr = "";
		String cardTypeStr = "";
		// addSeparator is handed to the card type and chargeBoxIdentity fields and cleared once
		// one of them produces text, so the field after it is logged without one.
		boolean addSeparator = true;
		if (hasCardReaderData()) {
			cardTypeStr = OcppUtils.optionalParameterLog("cardType", getCardReaderData().getCardType(), addSeparator, hasCardReaderData());
			addSeparator = (cardTypeStr.isEmpty());
		} else if (hasIdTokenType()) {
			idTagStr = OcppUtils.quotedParameterLog("idToken", getIdTokenType().getIdToken(), addSeparator);
			cardTypeStr = OcppUtils.quotedParameterLog("type", getIdTokenType().getIdTokenType().getName(), false);
		}
		String chargeBoxStr = OcppUtils.optionalParameterLog("chargeBoxIdentity", getChargeBoxIdentity(), addSeparator, hasChargeBoxIdentity());
		if (addSeparator && !chargeBoxStr.isEmpty()) { addSeparator = false; }
		// The masked idTag is logged only when cardTypeStr is empty, so it is left out whenever a
		// card type or idToken type was logged.
		String idToken = OcppUtils.optionalParameterLog("idTag", getIdTokenForLogging(), addSeparator, cardTypeStr.isEmpty());
		return (OcppUtils.startMessage("Authorize", true) + cardTypeStr + chargeBoxStr + idToken + ")");
	}

	// serialized object Methods -----------------------------------------------------------------

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(serialize());
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		initialize();
		// initialize runs first because deserialization does not call this class's constructors.
		// Parsing then rebuilds the fields from the stored JSON text.
		parseObject((String)stream.readObject());
	}

	// -------------------------------------------------------------------------------------------
}
