/*
 * Carries the reset type of a Reset request and converts it to and from JSON and a log line, with
 * Java serialization storing only the JSON text. Every constructor starts from the HARD default,
 * which parsing replaces only when a string "type" field is present.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.ResetTypeEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ResetReq implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ACTION = "Reset";

	private ResetTypeEnum _type;
	
	public ResetReq(ResetTypeEnum type) {
		initialize();
		setType(type);
	}
	
	public ResetReq() {
		initialize();
	}
	
	private void initialize() {
		_type = ResetTypeEnum.HARD;
	}
	
	public ResetReq(String serializedForm) {
		initialize();
		parseObject(serializedForm);
	}
	
	private void parseObject(String serializedForm) {
		JsonParser sf = new JsonParser(serializedForm);
		for (int token = sf.peekAtNextToken(); token != 0; token = sf.peekAtNextToken()) {
			JsonToken jt = sf.read();
			if (jt.isName("type") && jt.isStringType()) {
				// The type text is mapped through ResetTypeEnum.getEnumValue, and whatever that
				// returns is stored unchanged.
				setType(ResetTypeEnum.getEnumValue(jt.getStringValue()));
			}
		}
	}
	
	public ResetTypeEnum getType() {
		return _type;
	}

	/**
	 * type must not be null, because serialize and forLogging call getName on it.
	 */
	public void setType(ResetTypeEnum type) {
		_type = type;
	}
	
	public String serialize() {
		JsonBuilder sf = new JsonBuilder(); 
		sf.addStringField("type", getType().getName());
		return sf.serialize();
	}
	
	public String forLogging(String prefix) {
		// The last argument is true only when prefix is empty; a non-empty prefix is written
		// before the type.
		String type = OcppUtils.parameterLog("type", getType().getName(), prefix.isEmpty());
		return OcppUtils.startMessage(ACTION, true) +
				prefix +
				type + 
				")";
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.serialize());
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Resets to HARD before parsing, because deserialization does not run the constructors.
		initialize();
		parseObject((String)ois.readObject());
	}	
}
