/*
 * Carries a connector id and one charging profile for a SetChargingProfile request, converting
 * them to and from JSON and a log line. The profile travels under the JSON key csChargingProfiles
 * as a nested record that ChargingProfileRecord parses and serializes. Java serialization stores
 * only the serialize() output. On reading, the raw JSON text is also kept in _serializedForm.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.ChargingProfileRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SetChargingProfileReq implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ACTION = "SetChargingProfile";

	private int _connectorId;
	private ChargingProfileRecord _chargingProfile;
	/**
	 * Holds the JSON text read back through Java deserialization; it stays empty for objects built
	 * by any constructor.
	 */
	private String _serializedForm;

	/**
	 * The profile argument is JSON text, which ChargingProfileRecord parses.
	 */
	public SetChargingProfileReq(int connectorId, String chargingProfile) {
		initialize();

		setConnectorId(connectorId);
		setChargingProfile(new ChargingProfileRecord(chargingProfile));
	}
	
	public SetChargingProfileReq(int connectorId, ChargingProfileRecord chargingProfile) {
		initialize();

		setConnectorId(connectorId);
		setChargingProfile(chargingProfile);
	}
	
	public SetChargingProfileReq() {
		initialize();
	}
	
	public SetChargingProfileReq(String serializedForm) {
		initialize();

		parseObject(serializedForm);
	}
	
	private void parseObject(String serializedForm) {
		JsonParser sf = new JsonParser(serializedForm);

		for (int token = sf.peekAtNextToken(); token != 0; token = sf.peekAtNextToken()) {
			JsonToken jt = sf.read();

			if (jt.isName("connectorId") && jt.isNumericType()) {
				setConnectorId(jt.getIntegerValue());
			} else if (jt.isName("csChargingProfiles") && jt.isRecordType()) {
				// A record token's text is handed to ChargingProfileRecord, replacing the empty
				// profile set by initialize; a non-record value under this key is ignored.
				setChargingProfile(new ChargingProfileRecord(jt.getStringValue()));
			}
		}
	}
	
	private void initialize() {
		_connectorId = 0;
		_serializedForm = "";
		// The profile starts as an empty record rather than null, so serialize and forLogging can
		// call methods on it even when no profile was supplied.
		_chargingProfile = new ChargingProfileRecord();
	}

	public int getConnectorId() {
		return _connectorId;
	}

	public String getSerializedForm() {
		return _serializedForm;
	}
	
	public ChargingProfileRecord getChargingProfile() {
		return _chargingProfile;
	}
	
	public void setConnectorId(int connectorId) {
		_connectorId = connectorId;
	}

	/**
	 * chargingProfile must not be null, because serialize and forLogging call methods on it.
	 */
	public void setChargingProfile(ChargingProfileRecord chargingProfile) {
		_chargingProfile = chargingProfile;
	}
	
	public String serialize() {
		JsonBuilder sf = new JsonBuilder(); 
		sf.addIntegerField("connectorId", getConnectorId());
		sf.addRecordField("csChargingProfiles", getChargingProfile().serialize());
		return sf.serialize();
	}

	public String forLogging(int mDefaultProfileID) {
		ChargingProfileRecord prof = getChargingProfile();
		// A profile whose id equals the given default id gets the "Energy Management " heading and
		// a short summary in place of its full JSON.
		String heading = prof.getProfileId() == mDefaultProfileID ? "Energy Management " : "";
		String connectorId = OcppUtils.parameterLog("connectorId", String.valueOf(getConnectorId()), true);
		String profile = "";
		
		if (prof.getProfileId() == mDefaultProfileID) {
			// The energy management profile is logged as a summary of its validity and first limit
			profile += OcppUtils.parameterLog("validFrom", OcppDateTime.valueOf(prof.getValidFrom().getTime()), false);
			profile += OcppUtils.parameterLog("validTo", OcppDateTime.valueOf(prof.getValidTo().getTime()), false);
			// Only the limit of scheduled period 0 is logged, written as the limit text, a space,
			// then the unit name.
			profile += OcppUtils.parameterLog("limit", String.valueOf(prof.getScheduledPeriod(0).getLimit()) + " " + prof.getScheduledUnits().getName(), false);
		} else {
			profile = OcppUtils.parameterLog("csChargingProfiles", getChargingProfile().serialize(), false);
		}
		return heading + OcppUtils.startMessage(ACTION, true) + 
				connectorId +
				profile +
				")";
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.serialize());
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// The JSON string is read before initialize so it can be saved in _serializedForm after
		// the defaults are set; parseObject then fills the fields from the same text.
		String serializedForm = (String)ois.readObject();
		initialize();
		_serializedForm = serializedForm;
		parseObject(serializedForm);
	}
}
