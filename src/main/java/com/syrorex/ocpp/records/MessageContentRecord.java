/*
 * Holds a message as a format, an optional language code and content text, and converts it to and
 * from JSON. initialize sets format to MessageFormatEnum.Undefined and both strings to empty. The
 * JSON constructor, and callers such as IdTokenInfoRecord.setPersonalMessage, then apply values
 * through the setters. serialize always writes format and content, and writes language only when
 * it is non-empty.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.MessageFormatEnum;

public class MessageContentRecord {
    private MessageFormatEnum _format;
    private String _language;
    private String _content;

    public MessageContentRecord() {
        initialize();
    }

    private void initialize() {
        _format = MessageFormatEnum.Undefined;
        _language = "";
        _content = "";
    }

    public MessageContentRecord(String json) {
        initialize();

        JsonParser parser = new JsonParser(json);

        int token = parser.peekAtNextToken();
        while (token != 0) {
            JsonToken field = parser.read();
            if (field.isName("format") && field.isStringType()) {
                // Format text is mapped to the enum by MessageFormatEnum.getEnumValue; fields with
                // other names or value types are read and skipped.
                this.setFormat(MessageFormatEnum.getEnumValue(field.getStringValue()));
            } else if (field.isName("language") && field.isStringType()) {
                this.setLanguage(field.getStringValue());
            } else if (field.isName("content") && field.isStringType()) {
                this.setContent(field.getStringValue());
            }

            token = parser.peekAtNextToken();
        }
    }

    public MessageFormatEnum getFormat() {
        return _format;
    }

    public boolean hasLanguage() {
        return !_language.isEmpty();
    }

    public String getLanguage() {
        return _language;
    }

    public String getContent() {
        return _content;
    }

    public void setFormat(MessageFormatEnum format) {
        _format = format;
    }

    public void setLanguage(String value) {
        // The stored values are what validateString returns, for a limit of 8 for language and 512
        // for content.
        _language = OcppUtils.validateString(value, 8);
    }

    public void setContent(String value) {
        _content = OcppUtils.validateString(value, 512);
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        // getName is called on the format, so it must be non-null here.
        builder.addStringField("format", getFormat().getName());
        builder.addOptionalStringField("language", getLanguage(), this.hasLanguage());
        builder.addStringField("content", getContent());

        return builder.serialize();
    }
}
