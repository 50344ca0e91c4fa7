/*
 * Holds a back-end account reply: user id, error text, validation start time, email and SMS pin
 * statuses and billing card id. Each field starts at a sentinel, and each has check tests for a
 * value above it, which decides what serialize writes. The JSON constructor reads the same keys,
 * taking a token only when name and type match, and resetModel puts every field back to its
 * sentinel.
 */
package com.alvonix.model;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class AccountResponseModel {

    private int _userId;
    private long _startValidationTime;
    private String _errorMsg;
    private int _emailPinStatus;
    private int _smsPinStatus;
    private int _billingCardId;

    /**
     * Sentinels meaning not set; the user id uses -2 so that BAD_USER_ID, -1, still counts as
     * present.
     */
    private static final int EMPTY_USER_ID = -2;
    private static final int EMPTY_INT = -1;
    private static final long EMPTY_TIME = 0L;


    /**
     * Above EMPTY_USER_ID, so hasUserId is true for it and serialize writes it.
     */
    public static final int BAD_USER_ID = -1;

    /**
     * All three are above EMPTY_INT, so even PENDING_STATUS, 0, counts as present for both pin
     * checks.
     */
    public static final int SENT_STATUS = 1;
    public static final int RESPONDED_STATUS = 2;
    public static final int PENDING_STATUS = 0;

    public AccountResponseModel() {
        super();
        initialize();
    }

    private void initialize()
    {
        _userId = EMPTY_USER_ID;
        _errorMsg = "";
        _startValidationTime = EMPTY_TIME;
        _emailPinStatus = EMPTY_INT;
        _smsPinStatus = EMPTY_INT;
        _billingCardId = EMPTY_INT;
    }

    public AccountResponseModel(String json) {
        super();
        initialize();

        JsonParser parser = new JsonParser(json);

        int tkn = parser.peekAtNextToken();
        // Reads until peekAtNextToken returns 0; unknown keys and wrong types are skipped, and a
        // repeated key keeps its last value.
        while (tkn != 0) {

            JsonToken token = parser.read();

            if (token.isName("opcUserId") && token.isNumericType()) {
                setUserId(token.getIntegerValue());
            } else if (token.isName("opcErrorMsg") && token.isStringType()) {
                setErrorMsg(token.getStringValue());
            } else if (token.isName("opcStartValidationTime") && token.isNumericType()) {
                setStartValidationTime(token.getLongValue());
            } else if (token.isName("opcEmailPin") && token.isNumericType()) {
                setEmailPinStatus(token.getIntegerValue());
            } else if (token.isName("opcSmsPin") && token.isNumericType()) {
                setSmsPinStatus(token.getIntegerValue());
            } else if (token.isName("opcBillingCardId") && token.isNumericType()) {
                setBillingCardId(token.getIntegerValue());
            }

            tkn = parser.peekAtNextToken();
        }
    }

    // <editor-fold desc="Getters">

    public int getUserId(){
        return _userId;
    }

    public String getErrorMsg(){
        return _errorMsg;
    }

    public long getStartValidationTime(){
        return _startValidationTime;
    }

    public int getEmailPinStatus(){
        return _emailPinStatus;
    }

    public int getSmsPinStatus(){
        return _smsPinStatus;
    }

    public int getBillingCardId(){
        return _billingCardId;
    }

    // </editor-fold desc="Getters">

    // <editor-fold desc="Conditional Getters">

    public boolean hasUserId(){
        // Any id above -2 counts, so BAD_USER_ID and 0 are both treated as set.
        return _userId > EMPTY_USER_ID;
    }

    public boolean hasErrorMsg(){
        return !_errorMsg.isEmpty();
    }

    public boolean hasStartValidationTime(){
        // Only a time above 0 counts; 0 or a negative value is treated as absent.
        return (_startValidationTime > EMPTY_TIME);
    }

    public boolean hasEmailPinStatus(){
        return _emailPinStatus > EMPTY_INT;
    }

    public boolean hasSmsPinStatus(){
        return _smsPinStatus > EMPTY_INT;
    }

    public boolean hasBillingCardId(){
        return _billingCardId > EMPTY_INT;
    }

    // </editor-fold desc="Conditional Getters">

    // <editor-fold desc="Setters">

    public void setUserId(int id){
        _userId = id;
    }

    public void setStartValidationTime(long time){
        _startValidationTime = time;
    }

    public void setErrorMsg(String msg){
        // null or empty becomes empty, anything else is trimmed; a message of only spaces trims to
        // empty, so hasErrorMsg is then false.
        _errorMsg = (msg != null && !msg.isEmpty()) ? msg.trim() : "";
    }

    public void setEmailPinStatus(int status){
        _emailPinStatus = status;
    }

    public void setSmsPinStatus(int status){
        _smsPinStatus = status;
    }

    public void setBillingCardId(int cardId){
        _billingCardId = cardId;
    }

    // </editor-fold desc="Setters>">

    public void resetModel()
    {
        // Gives the same defaults the constructors start from, so no field set earlier is written
        // by serialize.
        initialize();
    }

    public String serialize() {

        JsonBuilder bld = new JsonBuilder();

        // Each field is written only when its has check passes, so sentinel values never reach the
        // output.
        bld.addOptionalIntegerField("opcUserId", getUserId(), hasUserId() );
        bld.addOptionalStringField("opcErrorMsg", getErrorMsg(), hasErrorMsg());
        bld.addOptionalLongField("opcStartValidationTime", getStartValidationTime(), hasStartValidationTime());
        bld.addOptionalIntegerField("opcEmailPin", getEmailPinStatus(), hasEmailPinStatus());
        bld.addOptionalIntegerField("opcSmsPin", getSmsPinStatus(), hasSmsPinStatus());
        bld.addOptionalIntegerField("opcBillingCardId", getBillingCardId(), hasBillingCardId());

        return bld.serialize();
    }


}
