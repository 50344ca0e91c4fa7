/*
 * Carries the status of a reply to a SendLocalList request and converts it to and from JSON and a
 * log line; Java serialization stores only the JSON text. Both the default constructor and a parse
 * that finds no usable status leave the status at OcppConstants.NOT_SUPPORTED.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SendLocalListConf implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ACTION = SendLocalListReq.ACTION + OcppConstants.RESPONSE_STR;

	private String _status;
	
	public SendLocalListConf() {
		initialize();
		// This sets the same value initialize already set, so a fresh reply reports NOT_SUPPORTED.
		setStatus(OcppConstants.NOT_SUPPORTED);
	}
	
	private void initialize() {
		_status = OcppConstants.NOT_SUPPORTED;
	}
	
	public SendLocalListConf(String serializedForm) {
		initialize();
		parseObject(serializedForm);
	}
	
	private void parseObject(String serializedForm) {
		JsonParser sf = new JsonParser(serializedForm);
		for (int token = sf.peekAtNextToken(); token != 0; token = sf.peekAtNextToken()) {
			JsonToken jt = sf.read();
			if (jt.isName("status") && jt.isStringType()) {
				setStatus(jt.getStringValue());
			}
		}
	}
	
	public String getStatus() {
		return _status;
	}
	
	public void setStatus(String status) {
		// status must not be null. After trimming, only ACCEPTED, FAILED, NOT_SUPPORTED and
		// VERSION_MISMATCH are stored, and any other text leaves the current status unchanged.
		status = status.trim();
		if (status.equals(OcppConstants.ACCEPTED) ||
			status.equals(OcppConstants.FAILED) ||
			status.equals(OcppConstants.NOT_SUPPORTED) ||
			status.equals(OcppConstants.VERSION_MISMATCH)) {
			_status = status;
		}
	}

	public String serialize() {
		JsonBuilder sf = new JsonBuilder(); 
		sf.addStringField("status", getStatus());
		return sf.serialize();
	}
	
	public String forLogging() {
		String status = OcppUtils.parameterLog("status", getStatus(), true);
		// The log line starts from the request's action name with false as the second argument,
		// while the request class passes true.
		return OcppUtils.startMessage(SendLocalListReq.ACTION, false) +
				status + 
				")";
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.serialize());
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Deserialization skips the constructors, so initialize restores NOT_SUPPORTED before the
		// stored JSON is parsed.
		initialize();
		parseObject((String)ois.readObject());
	}	
}
