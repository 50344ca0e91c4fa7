/*
 * Holds the result of an id token authorization and converts it to and from JSON. Its parts are a
 * status, an optional cache expiry time, an optional charging priority, up to two language codes,
 * an optional group token and an optional personal message. initialize sets every field to a
 * sentinel that its has-method reads as absent. serialize always writes status and writes each
 * other field only when its has-method is true. The nested group token and personal message are
 * handled by GroupIdTokenRecord and MessageContentRecord, whose own serialize output is embedded
 * as a record field.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.IdTokenEnum;
import com.syrorex.ocpp.enums.MessageFormatEnum;

import java.util.Date;

public class IdTokenInfoRecord {

    private String _status;
    private Date _cacheEpiryDateTime;
    /**
     * A separate flag is needed because 0 is a valid priority, so the value alone cannot tell an
     * absent priority from a set one.
     */
    private boolean _hasChargingPriority;
    private int _chargingPriority;
    private String _language1;
    private String _language2;
    private GroupIdTokenRecord _groupIdToken;
    private MessageContentRecord _personalMessage;

    /**
     * Inclusive bounds, checked by setChargingPriority.
     */
    private static final int MINIMUM_CHARGING_PRIORITY = -9;
    private static final int MAXIMUM_CHARGING_PRIORITY = 9;

    public IdTokenInfoRecord() {
        initialize();
    }

    private void initialize() {
        _status = OcppConstants.UNKNOWN;
        _cacheEpiryDateTime = OcppConstants.UNKNOWN_DATE;
        _hasChargingPriority = false;
        _chargingPriority = 0;
        _language1 = "";
        _language2 = "";
        _groupIdToken = null;
        _personalMessage = null;
    }

    /**
     * Fields are read until peekAtNextToken returns 0. Order matters for language2, which is only
     * kept when language1 has already been set, so a JSON object that lists language2 first loses
     * it.
     */
    public IdTokenInfoRecord(String json) {
        initialize();

        JsonParser parser = new JsonParser(json);

        int token = parser.peekAtNextToken();
        while (token != 0) {
            JsonToken field = parser.read();
            if (field.isName("status") && field.isStringType()) {
                this.setStatus(field.getStringValue());
            } else if (field.isName("cacheExpiryDateTime") && field.isStringType()) {
                this.setCacheExpiryDate(new Date(OcppDateTime.valueOf(field.getStringValue())));
            } else if (field.isName("cacheExpiryDateTime") && field.isNumericType()) {
                this.setCacheExpiryDate(new Date(field.getLongValue()));
            } else if (field.isName("chargingPriority") && field.isNumericType()) {
                this.setChargingPriority(field.getIntegerValue());
            } else if (field.isName("chargingPriority") && field.isStringType()) {
                try {
                    this.setChargingPriority(Integer.parseInt(field.getStringValue()));
                } catch (Exception ex) {
                    // a non-numeric priority is ignored
                }
            } else if (field.isName("language1") && field.isStringType()) {
                this.setLanguage1(field.getStringValue());
            } else if (field.isName("language2") && field.isStringType()) {
                this.setLanguage2(field.getStringValue());
            } else if (field.isName("groupIdToken") && field.isRecordType()) {
                // The nested object text from getStringValue is parsed again by the nested
                // record's own JSON constructor.
                _groupIdToken = new GroupIdTokenRecord(field.getStringValue());
            } else if (field.isName("personalMessage") && field.isRecordType()) {
                _personalMessage = new MessageContentRecord(field.getStringValue());
            }

            token = parser.peekAtNextToken();
        }
    }

    public String getStatus() {
        return _status;
    }

    public boolean hasCacheExpiryDate() {
        // Identity comparison with the UNKNOWN_DATE sentinel: only that exact object means absent.
        return !(_cacheEpiryDateTime == OcppConstants.UNKNOWN_DATE);
    }

    public Date getCacheExpiryDate() {
        return _cacheEpiryDateTime;
    }

    public boolean hasChargingPriority() {
        return _hasChargingPriority;
    }

    public int getChargingPriority() {
        return _chargingPriority;
    }

    public boolean hasLanguage1() {
        return !_language1.isEmpty();
    }

    public String getLanguage1() {
        return _language1;
    }

    public boolean hasLanguage2() {
        return !_language2.isEmpty();
    }

    public String getLanguage2() {
        return _language2;
    }

    public boolean hasGroupIdToken() {
        return !(_groupIdToken == null);
    }

    public GroupIdTokenRecord getGroupIdToken() {
        return _groupIdToken;
    }

    public boolean hasPersonalMessage() {
        return !(_personalMessage == null);
    }

    public MessageContentRecord getPersonalMessage() {
        return _personalMessage;
    }

    public void setStatus(String status) {
        // Trims before matching against the ten accepted constants. Unmatched text leaves the
        // status unchanged, which is UNKNOWN unless an earlier call set another value; null throws
        // on trim.
        status = status.trim();
        if (status.equals(OcppConstants.ACCEPTED)
                || status.equals(OcppConstants.BLOCKED)
                || status.equals(OcppConstants.CONCURRENT_TX)
                || status.equals(OcppConstants.EXPIRED)
                || status.equals(OcppConstants.INVALID)
                || status.equals(OcppConstants.NO_CREDIT)
                || status.equals(OcppConstants.NOT_ALLOWED_TYPE_EVSE)
                || status.equals(OcppConstants.NOT_AT_THIS_LOCATION)
                || status.equals(OcppConstants.NOT_AT_THIS_TIME)
                || status.equals(OcppConstants.UNKNOWN)) {
            _status = status;
        }
    }

    public void setCacheExpiryDate(Date date) {
        _cacheEpiryDateTime = date;
    }

    public void setChargingPriority(int priority) {
        // Example: -9 and 9 are stored and mark the priority as present, while 10 or -10 is
        // ignored and the earlier value and flag remain.
        if (priority >= MINIMUM_CHARGING_PRIORITY && priority <= MAXIMUM_CHARGING_PRIORITY) {
            _chargingPriority = priority;
            _hasChargingPriority = true;
        }
    }

    public void setLanguage1(String value) {
        _language1 = OcppUtils.validateString(value, 8);
    }

    public void setLanguage2(String value) {
        // Example: with language1 "en", "EN" is rejected by the case-insensitive comparison while
        // "fr" is stored; with language1 empty nothing is stored at all.
        value = OcppUtils.validateString(value, 8);
        if (this.hasLanguage1() && !value.equalsIgnoreCase(getLanguage1())) {
            _language2 = value;
        }
    }

    public void setGroupIdToken(String token, IdTokenEnum type) {
        // Replaces any existing group token with a new one built by the two-argument constructor.
        _groupIdToken = new GroupIdTokenRecord(token, type);
    }

    public void setPersonalMessage(MessageFormatEnum format, String language, String content) {
        _personalMessage = new MessageContentRecord();
        _personalMessage.setFormat(format);
        // An empty language leaves the message language unset, so it is omitted from the message
        // JSON; a null language throws NullPointerException at isEmpty.
        if (!language.isEmpty()) {
            _personalMessage.setLanguage(language);
        }
        _personalMessage.setContent(content);
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addStringField("status", this.getStatus());
        builder.addOptionalDateField("cacheExpiryDateTime", getCacheExpiryDate(), this.hasCacheExpiryDate());
        builder.addOptionalIntegerField("chargingPriority", getChargingPriority(), this.hasChargingPriority());
        builder.addOptionalStringField("language1", getLanguage1(), this.hasLanguage1());
        builder.addOptionalStringField("language2", getLanguage2(), this.hasLanguage2());
        if (this.hasGroupIdToken()) {
            builder.addRecordField("groupIdToken", getGroupIdToken().serialize());
        }
        if (this.hasPersonalMessage()) {
            builder.addRecordField("personalMessage", getPersonalMessage().serialize());
        }
        // Closes the record after the last field and before the text is produced.
        builder.closeRecord();

        return builder.serialize();
    }

}
