/*
 * Carries a SendLocalList request (a list version, an update type and an ordered list of
 * authorization records) and converts it to and from JSON and a log line. Constructors start from
 * defaults through initialize. The JSON constructor and readObject then let parseObject fill the
 * fields, building one AuthorizationDataRecord per record element of the localAuthorizationList
 * array. Records can also be appended after construction, and Java serialization stores only the
 * serialize() output.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.UpdateTypeEnum;
import com.syrorex.ocpp.records.AuthorizationDataRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SendLocalListReq implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ACTION = "SendLocalList";

	private int _listVersion;
	/**
	 * Insertion order is kept and is the order that serialize and forLogging write; duplicates are
	 * allowed.
	 */
	private ArrayList<AuthorizationDataRecord> _localAuthorizationList;
	private UpdateTypeEnum _updateType;
	
	public SendLocalListReq(int listVersion, UpdateTypeEnum updateType) {
		initialize();
		setListVersion(listVersion);
		setUpdateType(updateType);
	}
	
	public SendLocalListReq() {
		initialize();
	}
	
	/**
	 * listVersion -1 and UpdateTypeEnum.Undefined are kept when the input lacks those fields. The
	 * list starts empty rather than null, so size and add work at once.
	 */
	private void initialize() {
		_listVersion = -1;
		_localAuthorizationList = new ArrayList<AuthorizationDataRecord>();
		_updateType = UpdateTypeEnum.Undefined;
	}
	
	public SendLocalListReq(String serializedForm) {
		initialize();
		parseObject(serializedForm);
	}
	
	private void parseObject(String serializedForm) {
		JsonParser jp = new JsonParser(serializedForm);
		for (int token = jp.peekAtNextToken(); token != 0; token = jp.peekAtNextToken()) {
			JsonToken jt = jp.read();
			if (jt.isName("listVersion") && jt.isNumericType()) {
				setListVersion(jt.getIntegerValue());
			} else if (jt.isName("updateType") && jt.isStringType()) {
				setUpdateType(UpdateTypeEnum.getEnumValue(jt.getStringValue()));
			} else if (jt.isName("localAuthorizationList") && jt.isArrayType()) {
				// The cast relies on the isArrayType check above, and the array token is then read
				// with the same peek-until-0 loop as the outer object.
				JsonParser.JsonArrayToken jat = (JsonParser.JsonArrayToken)jt;
				for (int aToken = jat.peekAtNextToken(); aToken != 0; aToken = jat.peekAtNextToken()) {
					JsonToken aJt = jat.read();
					// Only record elements are used; each record's text goes to the
					// AuthorizationDataRecord constructor, and elements of other types are
					// skipped.
					if (aJt.isRecordType()) {
						addAuthorizationList(new AuthorizationDataRecord(aJt.getStringValue()));
					}
				}
			}
		}
	}
	
	public int getListVersion() {
		return _listVersion;
	}
	
	public int getAuthorizationListSize() {
		return _localAuthorizationList.size();
	}
	
	/**
	 * Returns null, instead of throwing, when index is at or beyond the list size.
	 */
	public AuthorizationDataRecord getAuthorizationList(int index) {
		if (index >= getAuthorizationListSize()) {
			return null;
		}
		return _localAuthorizationList.get(index);
	}

	public UpdateTypeEnum getUpdateType() {
		return _updateType;
	}

	private void setListVersion(int listVersion) {
		_listVersion = listVersion;
	}
	public void addAuthorizationList(AuthorizationDataRecord localAuthorizationList) {
		_localAuthorizationList.add(localAuthorizationList);
	}
	private void setUpdateType(UpdateTypeEnum updateType) {
		_updateType = updateType;
	}
	
	public String serialize() {
		JsonBuilder sf = new JsonBuilder(); 
		sf.addIntegerField("listVersion", getListVersion());
		int size = getAuthorizationListSize();
		// An empty list leaves the localAuthorizationList key out entirely. Otherwise each
		// record's JSON is joined with commas; for example, two records r1 and r2 give "r1,r2",
		// and addArrayField receives that text without brackets.
		if (size > 0) {
			String contents = "";
			for (int token = 0; token < size; token++) {
				if (token > 0) {
					contents += ",";
				}
				contents += getAuthorizationList(token).serialize();
			}
			sf.addArrayField("localAuthorizationList", contents);
		}
		// getUpdateType must not return null, because getName is called on it.
		sf.addStringField("updateType", getUpdateType().getName());
		return sf.serialize();
	}

	public String forLogging() {
		String listVersion = OcppUtils.parameterLog("listVersion", String.valueOf(getListVersion()), true);
    	int size = getAuthorizationListSize(); 
    	String value = "";
    	// Unlike serialize, the log text adds its own square brackets, giving "[r1,r2]" for two
    	// records. For an empty list, the optional log entry receives an empty value and false.
    	if (size > 0) {
    		value += "[";
			for (int token = 0; token < size; token++) {
				if (token > 0) {
					value += ",";
				}
				value += getAuthorizationList(token).serialize();
			}
    		value += "]";
    	}
    	String localAuthorizationList = OcppUtils.optionalParameterLog("localAuthorizationList", value, false, size > 0);
    	String updateType = OcppUtils.parameterLog("updateType", getUpdateType().getName(), false);
		return OcppUtils.startMessage(ACTION, true) + 
				listVersion +
				localAuthorizationList +
				updateType +
				")";
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.serialize());
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Deserialization bypasses the constructors, so initialize must create the empty list
		// before parseObject adds records to it.
		initialize();
		parseObject((String)ois.readObject());
	}	
}
