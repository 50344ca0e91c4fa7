/*
 * Holds one configuration key with a read-only flag and an optional value, and converts it to and
 * from JSON. The key and flag are fixed at construction because their setters are private, while
 * the value can still be changed through setValue. An empty value means none and is left out of
 * the serialized JSON, while key and readonly are always written.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

public class KeyValueRecord {

    private String _key;
    private String _value;
    private boolean _readOnly;

    public KeyValueRecord(String key, boolean readOnly) {
        initialize();
        this.setKey(key);
        this.setReadOnly(readOnly);
    }

    private void initialize() {
        _key = "";
        _readOnly = false;
        _value = "";
    }

    /**
     * The flag is read from the lowercase name readonly, the same name serialize writes. A JSON
     * object without key leaves the key as the empty string from initialize.
     */
    public KeyValueRecord(String json) {
        initialize();

        JsonParser parser = new JsonParser(json);

        int token = parser.peekAtNextToken();
        while (token != 0) {
            JsonToken field = parser.read();
            if (field.isName("key") && field.isStringType()) {
                this.setKey(field.getStringValue());
            } else if (field.isName("readonly") && field.isBooleanType()) {
                this.setReadOnly(field.getBooleanValue());
            } else if (field.isName("value") && field.isStringType()) {
                this.setValue(field.getStringValue());
            }

            token = parser.peekAtNextToken();
        }
    }

    public String getKey() {
        return _key;
    }

    public boolean isReadOnly() {
        return _readOnly;
    }

    public boolean hasValue() {
        // Example: after setValue with an empty string, hasValue is false and serialize omits
        // value.
        return !_value.equals("");
    }

    public String getValue() {
        return _value;
    }

    private void setKey(String key) {
        // Limits are 50 for the key and 500 for the value, each applied by validateString before
        // storing.
        _key = OcppUtils.validateString(key, 50);
    }

    private void setReadOnly(boolean value) {
        _readOnly = value;
    }

    public void setValue(String value) {
        _value = OcppUtils.validateString(value, 500);
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addStringField("key", getKey());
        builder.addBooleanField("readonly", isReadOnly());
        builder.addOptionalStringField("value", getValue(), hasValue());

        return builder.serialize();
    }
}
