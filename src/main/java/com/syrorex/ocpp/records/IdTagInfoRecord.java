/*
 * Holds authorization information for an id tag: an optional expiry date, an optional parent tag
 * and a status, and converts it to and from JSON. Absence is marked by sentinels set in
 * initialize: OcppConstants.UNKNOWN_DATE for the date and the empty string for the parent tag. The
 * has-methods test those sentinels so serialize can omit the fields. Status starts as
 * OcppConstants.INVALID and only changes to one of five accepted constants.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;

import java.util.Date;

public class IdTagInfoRecord {
    private Date _expiryDate;
    private String _parentIdTag;
    private String _status;

    public IdTagInfoRecord() {
        initialize();
    }

    public IdTagInfoRecord(String parentIdTag, String status) {
        initialize();
        this.setParentIdTag(parentIdTag);
        this.setStatus(status);
    }

    public IdTagInfoRecord(Date expiryDate, String parentIdTag, String status) {
        initialize();
        this.setExpiryDate(expiryDate);
        this.setParentIdTag(parentIdTag);
        this.setStatus(status);
    }

    private void initialize() {
        _expiryDate = OcppConstants.UNKNOWN_DATE;
        _parentIdTag = "";
        _status = OcppConstants.INVALID;
    }

    /**
     * Accepts expiryDate either as text, converted through OcppDateTime.valueOf, or as a number
     * that Date(long) takes as milliseconds since the epoch. Other value types and unknown names
     * are skipped.
     */
    public IdTagInfoRecord(String json) {
        initialize();

        JsonParser parser = new JsonParser(json);

        int token = parser.peekAtNextToken();
        while (token != 0) {
            JsonToken field = parser.read();
            if (field.isName("expiryDate") && field.isStringType()) {
                this.setExpiryDate(new Date(OcppDateTime.valueOf(field.getStringValue())));
            } else if (field.isName("expiryDate") && field.isNumericType()) {
                this.setExpiryDate(new Date(field.getLongValue()));
            } else if (field.isName("parentIdTag") && field.isStringType()) {
                this.setParentIdTag(field.getStringValue());
            } else if (field.isName("status") && field.isStringType()) {
                this.setStatus(field.getStringValue());
            }
            token = parser.peekAtNextToken();
        }
    }

    public boolean hasExpiryDate() {
        // Identity test: the date counts as absent only while the field holds the UNKNOWN_DATE
        // object itself, so any other Date instance, even one with the same time, counts as
        // present.
        return !(_expiryDate == OcppConstants.UNKNOWN_DATE);
    }

    public Date getExpiryDate() {
        return _expiryDate;
    }

    public boolean hasParentIdTag() {
        return !_parentIdTag.equals("");
    }

    public String getParentIdTag() {
        return _parentIdTag;
    }

    public String getStatus() {
        return _status;
    }

    public void setExpiryDate(Date value) {
        _expiryDate = value;
    }

    public void setParentIdTag(String value) {
        // The stored parent tag is what validateString returns for a limit of 20; an empty result
        // makes hasParentIdTag false, so serialize omits it.
        _parentIdTag = OcppUtils.validateString(value, 20);
    }

    public void setStatus(String value) {

        // Trimming first means a value padded with spaces still matches a constant and is stored
        // without the spaces; a null value throws NullPointerException here.
        value = value.trim();
        if (value.equals(OcppConstants.ACCEPTED)
                || value.equals(OcppConstants.BLOCKED)
                || value.equals(OcppConstants.EXPIRED)
                || value.equals(OcppConstants.INVALID)
                || value.equals(OcppConstants.CONCURRENT_TX)) {
            // Any other text is ignored and the previous status stays, so a record built with an
            // unrecognised status serializes as INVALID.
            _status = value;
        }
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addOptionalDateField("expiryDate", getExpiryDate(), this.hasExpiryDate());
        builder.addOptionalStringField("parentIdTag", getParentIdTag(), this.hasParentIdTag());
        builder.addStringField("status", getStatus());

        return builder.serialize();
    }

}
