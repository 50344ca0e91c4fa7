/*
 * Holds an identifier token string, its IdTokenEnum type and an optional AdditionalInfoRecord, and
 * converts them to and from JSON. Every constructor first calls initialize, so fields start as an
 * empty token, the Undefined type and no additional info; the others then overwrite what they are
 * given. serialize always writes idToken and type, and writes additionalInfo only when one is
 * present.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.IdTokenEnum;

public class GroupIdTokenRecord {

    private String _idToken;
    private IdTokenEnum _type;
    /**
     * Null means absent; hasAdditionalInfo and serialize both test for null.
     */
    private AdditionalInfoRecord _additionalInfo;

    public GroupIdTokenRecord() {
        initialize();
    }

    private void initialize() {
        _idToken = "";
        _type = IdTokenEnum.Undefined;
        _additionalInfo = null;
    }

    public GroupIdTokenRecord(String idToken, IdTokenEnum type) {
        initialize();
        this.setIdToken(idToken);
        this.setIdTokenType(type);
    }

    /**
     * Reads fields until peekAtNextToken returns 0. A field is used only when both its name and
     * its value kind match, so others are skipped, and a repeated name lets the later value win.
     */
    public GroupIdTokenRecord(String json) {
        initialize();

        JsonParser parser = new JsonParser(json);

        int token = parser.peekAtNextToken();
        while (token != 0) {
            JsonToken field = parser.read();
            if (field.isName("idToken") && field.isStringType()) {
                this.setIdToken(field.getStringValue());
            } else if (field.isName("type") && field.isStringType()) {
                this.setIdTokenType(IdTokenEnum.getEnumValue(field.getStringValue()));
            } else if (field.isName("additionalInfo") && field.isRecordType()) {
                // The nested record is built from this field's string value, not through
                // addAdditionalInfo.
                _additionalInfo = new AdditionalInfoRecord(field.getStringValue());
            }
            token = parser.peekAtNextToken();
        }

    }

    public String getIdToken() {
        return _idToken;
    }

    public IdTokenEnum getIdTokenType() {
        return _type;
    }

    public boolean hasAdditionalInfo() {
        return !(_additionalInfo == null);
    }

    public AdditionalInfoRecord getAdditionalInfo() {
        return _additionalInfo;
    }

    public void setIdToken(String value) {
        // Every token, including one read from JSON, passes through OcppUtils.validateString with
        // a limit of 36.
        _idToken = OcppUtils.validateString(value, 36);
    }

    public void setIdTokenType(IdTokenEnum value) {
        _type = value;
    }

    /**
     * Replaces any existing additional info instead of keeping both.
     */
    public void addAdditionalInfo(String additionalIdToken, String type) {
        _additionalInfo = new AdditionalInfoRecord();
        _additionalInfo.setAdditionalIdToken(additionalIdToken);
        _additionalInfo.setType(type);
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addStringField("idToken", getIdToken());
        // A type that was never set is written as the name of IdTokenEnum.Undefined.
        builder.addStringField("type", getIdTokenType().getName());
        if (hasAdditionalInfo()) {
            builder.addRecordField("additionalInfo", getAdditionalInfo().serialize());
        }

        return builder.serialize();
    }
}
