/*
 * Holds the five fields of a ReserveNow request and converts them to and from JSON text and a
 * one-line log form. Each constructor first calls initialize so every field starts from a default.
 * The constructors then either apply the given values or let parseObject overwrite only the fields
 * found in a JSON string. Java serialization goes through the same JSON form: writeObject stores
 * only the serialize() output, and readObject rebuilds the fields from that text.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class ReserveNowReq implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ACTION = "ReserveNow";

	private int _connectorId;
	private Date _expiryDate;
	private String _idTag;
	private String _parentIdTag;
	private int _reservationId;

	public ReserveNowReq(int connectorId, Date expiryDate, String idTag, int reservationId) {
		initialize();
		setConnectorId(connectorId);
		setExpiryDate(expiryDate);
		setIdTag(idTag);
		setReservationId(reservationId);
	}
	
	public ReserveNowReq() {
		initialize();
	}
	
	/**
	 * These are the values kept for any field the input omits; an empty parentIdTag makes
	 * hasParentIdTag false, so serialize leaves that key out.
	 */
	private void initialize() {
		_connectorId = 0;  
		_expiryDate = OcppConstants.UNKNOWN_DATE;
		_idTag = "";
		_parentIdTag = "";
		_reservationId = -1;
	}
	
	public ReserveNowReq(String serializedForm) {
		initialize();
		parseObject(serializedForm);
	}
	
	private void parseObject(String serializedForm) {
		JsonParser sf = new JsonParser(serializedForm);
		// Reads tokens until peekAtNextToken reports 0. Names that are not known, or that have an
		// unexpected type, are skipped, and a name that appears twice keeps the later value.
		for (int token = sf.peekAtNextToken(); token != 0; token = sf.peekAtNextToken()) {
			JsonToken jt = sf.read();
			if (jt.isName("connectorId") && jt.isNumericType()) {
				setConnectorId(jt.getIntegerValue());
			} else if (jt.isName("expiryDate") && jt.isStringType()) {
				// expiryDate is accepted either as a date string, turned into milliseconds by
				// OcppDateTime.valueOf, or, in the next branch, as a raw millisecond number.
				setExpiryDate(new Date(OcppDateTime.valueOf(jt.getStringValue())));
			} else if (jt.isName("expiryDate") && jt.isNumericType()) {
				setExpiryDate(new Date(jt.getLongValue()));
			} else if (jt.isName("idTag") && jt.isStringType()) {
				setIdTag(jt.getStringValue());
			} else if (jt.isName("parentIdTag") && jt.isStringType()) {
				setParentIdTag(jt.getStringValue());
			} else if (jt.isName("reservationId") && jt.isNumericType()) {
				setReservationId(jt.getIntegerValue());
			}
		}
	}
	
	public int getConnectorId() {
		return _connectorId;
	}

	public Date getExpiryDate() {
		return _expiryDate;
	}
	
	public String getIdTag() {
		return _idTag;
	}
	
	public boolean hasParentIdTag() {
		return !_parentIdTag.equals("");
	}
	
	public String getParentIdTag() {
		return _parentIdTag;
	}

	public int getReservationId() {
		return _reservationId;
	}

	private void setConnectorId(int connectorId) {
		_connectorId = connectorId; 
	}
	
	private void setExpiryDate(Date expiryDate) {
		_expiryDate = expiryDate;
	}
	
	private void setIdTag(String idTag) {
		// idTag and parentIdTag both pass through OcppUtils.validateString with 20 as the second
		// argument, so the stored text is whatever that call returns rather than the raw input.
		_idTag = OcppUtils.validateString(idTag, 20);
	}
	
	public void setParentIdTag(String parentIdTag) {
		_parentIdTag = OcppUtils.validateString(parentIdTag, 20);
	}
	
	private void setReservationId(int reservationId) {
		_reservationId = reservationId; 
	}

	public String serialize() {
		JsonBuilder sf = new JsonBuilder(); 
		sf.addIntegerField("connectorId", getConnectorId());
		sf.addDateField("expiryDate", getExpiryDate());
		sf.addStringField("idTag", getIdTag());
		// parentIdTag is written only when hasParentIdTag is true, so an empty value produces no
		// key at all.
		sf.addOptionalStringField("parentIdTag", getParentIdTag(), hasParentIdTag());
		sf.addIntegerField("reservationId", getReservationId());
		return sf.serialize();
	}

	public String forLogging() {
		// Only the first entry passes true as the last argument to parameterLog; every later entry
		// passes false.
		String connectorId = OcppUtils.parameterLog("connectorId", String.valueOf(getConnectorId()), true);
		// getExpiryDate must not return null here, because getTime is called on it.
		String expiryDate = OcppUtils.parameterLog("expiryDate", OcppDateTime.valueOf(getExpiryDate().getTime()), false);
		String idTag = OcppUtils.quotedParameterLog("idTag", getIdTag(), false);
		String parentIdTag = OcppUtils.optionalQuotedParameterLog("parentIdTag", getParentIdTag(), false, hasParentIdTag());
		String reservationId = OcppUtils.parameterLog("reservationId", String.valueOf(getReservationId()), false);
		return OcppUtils.startMessage(ACTION, true) +
				connectorId + 
				expiryDate + 
				idTag + 
				parentIdTag +
				reservationId + 
				")";
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.serialize());
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Deserialization does not run this class's constructors, so initialize restores the
		// defaults before parsing; without it, fields absent from the stored JSON would be left at
		// 0 or null.
		initialize();
		parseObject((String)ois.readObject());
	}	
}
