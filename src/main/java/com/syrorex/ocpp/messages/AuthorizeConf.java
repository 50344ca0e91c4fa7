/*
 * Holds the reply to an Authorize request in one of two layouts: one carrying only idTagInfo, or
 * one with idTokenInfo plus optional certificationStatus and evseId entries. The layout is chosen
 * by whether _idTokenInfo is null, and every getter, setter and serialize branch on that test.
 * Instances are built from JSON text by parseObject and turned back into JSON by serialize. Java
 * serialization stores that JSON string, and readObject rebuilds the object by parsing it again.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.CertificateStatusEnum;
import com.syrorex.ocpp.records.IdTagInfoRecord;
import com.syrorex.ocpp.records.IdTokenInfoRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AuthorizeConf implements Serializable {
	// -------------------------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	// increment for each revision of the object's class is is used by java for serialization
	// only increment it if the new class is not compatible with the old one: ie, if old classes
	// will fail when trying to deserialize it

	public static final String ACTION = "Authorize" + OcppConstants.RESPONSE_STR;

	// -------------------------------------------------------------------------------------------

	private IdTagInfoRecord _idTagInfo;
	/**
	 * Undefined stands for an absent status, which is how hasCertificateStatus and serialize
	 * decide whether to emit the field.
	 */
	private CertificateStatusEnum _certificateStatus;
	/**
	 * Stays null until the first addEvseId call, so a missing field can be told apart from one
	 * that was sent.
	 */
	private ArrayList<Integer> _evseId;
	private IdTokenInfoRecord _idTokenInfo;

	// -------------------------------------------------------------------------------------------

	public AuthorizeConf() { initialize(); }

	/**
	 * Leaves _idTokenInfo null, so the object starts in the idTagInfo layout until parsing finds
	 * an idTokenInfo record.
	 */
	private void initialize() {
		_idTagInfo = new IdTagInfoRecord();
		_certificateStatus = CertificateStatusEnum.Undefined;
		_evseId = null;
		_idTokenInfo = null;
	}

	public AuthorizeConf(String value) {
		initialize();
		parseObject(value);
	}

	private void parseObject(String value) {
		JsonParser jsonParser = new JsonParser(value);
		// Walks top-level tokens until peekAtNextToken returns 0; names it does not know, or known
		// names with an unexpected value type, are read and dropped.
		for (int tokenType = jsonParser.peekAtNextToken(); tokenType != 0; tokenType = jsonParser.peekAtNextToken()) {
			JsonToken jsonToken = jsonParser.read();
			if (jsonToken.isName("idTagInfo") && jsonToken.isRecordType()) {
				_idTagInfo = new IdTagInfoRecord(jsonToken.getStringValue());
			} else if (jsonToken.isName("certificationStatus") && jsonToken.isStringType()) {
				// The key is spelled certificationStatus here and in serialize, so both stay in
				// step.
				setCertificateStatus(CertificateStatusEnum.getEnumValue(jsonToken.getStringValue())); 
			} else if (jsonToken.isName("evseId") && jsonToken.isArrayType()) {
				JsonParser.JsonArrayToken jsonTokenArray = (JsonParser.JsonArrayToken)jsonToken;
				// Reuses tokenType for the inner array loop, which is harmless because the outer
				// loop peeks afresh after it.
				for (tokenType = jsonTokenArray.peekAtNextToken(); tokenType != 0; tokenType = jsonTokenArray.peekAtNextToken()) {
					jsonToken = jsonTokenArray.read();
					if (jsonToken.isNumericType()) {
						addEvseId(jsonToken.getIntegerValue());
					} else if (jsonToken.isStringType()) {
						try {
							// Numeric strings are accepted as well: "3" adds 3, while "x" throws
							// and is skipped without adding anything.
							addEvseId(Integer.parseInt(jsonToken.getStringValue()));
						} catch(Exception e1) {
						}
					}
				}
			} else if (jsonToken.isName("idTokenInfo") && jsonToken.isRecordType()) {
				// Setting this switches the whole object to the idTokenInfo layout whatever the
				// field order, so if both records arrive the idTagInfo one is ignored by the
				// getters.
				_idTokenInfo = new IdTokenInfoRecord(jsonToken.getStringValue());
			}
		}
	}

	// State Access Methods ----------------------------------------------------------------------

	public boolean isOcpp1_6() { return (_idTokenInfo == null); }

	public Date getExpiryDate() { return (isOcpp1_6() ? _idTagInfo.getExpiryDate() : _idTokenInfo.getCacheExpiryDate()); }

	public String getParentIdTag() {
		// In the idTokenInfo layout the parent tag comes from the group token, with an empty
		// string when there is none.
		return (isOcpp1_6() ? _idTagInfo.getParentIdTag() :
		                      (_idTokenInfo.hasGroupIdToken() ? _idTokenInfo.getGroupIdToken().getIdToken() : "")); 
	}

	public String getStatus() {
		return (isOcpp1_6() ? _idTagInfo.getStatus() : _idTokenInfo.getStatus());
	}

	public boolean hasCertificateStatus() {
		return ((isOcpp1_6()) ? false : (_certificateStatus != CertificateStatusEnum.Undefined));
	}

	public CertificateStatusEnum getCertificateStatus() {
		return ((isOcpp1_6()) ? CertificateStatusEnum.Undefined : _certificateStatus);
	}

	public int getEvseIdSize() {
		// The idTagInfo layout reports no ids even if some were added.
		return ((isOcpp1_6()) ? 0 : (hasEvseId() ? _evseId.size() : 0));
	}

	public int getEvseId(int index) {
		// Returns -1 both when no list exists and when the index is out of range, e.g. with ids
		// [1, 2], index 2 yields -1.
		return ((hasEvseId() && (index >= 0 && index < getEvseIdSize())) ? _evseId.get(index).intValue() : -1);
	}

	public boolean hasEvseId() { return ((isOcpp1_6()) ? false : (_evseId != null)); }

	public IdTokenInfoRecord getIdTokenInfo() { return _idTokenInfo; }

	// State Change Methods ----------------------------------------------------------------------

	public void setExpiryDate(Date value) {
		if (isOcpp1_6()) {
			_idTagInfo.setExpiryDate(value);
		} else {
			_idTokenInfo.setCacheExpiryDate(value);
		}
	}

	public void setParentIdTag(String value) {
		if (isOcpp1_6()) {
			_idTagInfo.setParentIdTag(value);
		} else {
			// Writes into the group token held by _idTokenInfo.
			_idTokenInfo.getGroupIdToken().setIdToken(value);
		}
	}

	public void setStatus(String value) {
		if (isOcpp1_6()) {
			_idTagInfo.setStatus(value);
		} else {
			_idTokenInfo.setStatus(value);
		}
	}

	public void setCertificateStatus(CertificateStatusEnum value) {
		_certificateStatus = value;
	}

	public void addEvseId(int value) {
		// The list is created lazily so hasEvseId stays false until an id is actually added.
		if (_evseId == null) { _evseId = new ArrayList<Integer>(); }
		_evseId.add(value);
	}

	// Serialization Methods ---------------------------------------------------------------------

	public String serialize() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		if (isOcpp1_6()) {
			jsonBuilder.addRecordField("idTagInfo", _idTagInfo.serialize());
		} else {
			// Skipped unless the status is something other than Undefined.
			jsonBuilder.addOptionalStringField("certificationStatus", getCertificateStatus().getName(), hasCertificateStatus());
			jsonBuilder.addOptionalIntegerArrayField("evseId", _evseId, hasEvseId());
			jsonBuilder.addRecordField("idTokenInfo", getIdTokenInfo().serialize());
		}
		return jsonBuilder.serialize();
	}

	public String forLogging() {
		// Both values go through the layout-aware getters, so the log reads the same fields in
		// either layout.
		String status = OcppUtils.parameterLog("status", getStatus(), true);
		String parentIdTag = OcppUtils.quotedParameterLog("parentIdTag", getParentIdTag(), false);
		return (OcppUtils.startMessage("Authorize", false) + status + parentIdTag + ")");
	}

	// serialized object Methods -----------------------------------------------------------------

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The JSON text is the whole serialized form, so only what serialize emits survives a
		// round trip.
		stream.writeObject(serialize());
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Java deserialization does not run this class's constructors, so initialize must restore
		// the defaults before parsing.
		initialize();
		parseObject((String)stream.readObject());
	}

	// -------------------------------------------------------------------------------------------
}
