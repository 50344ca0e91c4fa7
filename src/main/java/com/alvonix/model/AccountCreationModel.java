/*
 * Holds the state of an account sign-up form and turns it to and from JSON. Every string starts
 * empty and both agreements false, with the password hidden; the JSON constructor and serialize
 * use the same opc keys, and serialize leaves out empty strings, which the constructor then
 * restores as empty. phoneNumberToBackOffice and generatedFormattedPhone build two forms of the
 * phone number from the stored prefix, number and pattern.
 */
package com.alvonix.model;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class AccountCreationModel {

    // default is to hide password but can be toggled
    private boolean _hidePassword;

    // first name in account creation
    private String _firstName;

    // last name in account creation
    private String _lastName;

    // email address in account creation
    private String _email;

    // password for account creation
    private String _password;

    // chosen phone country
    private String _phoneCountry;

    // phone prefix is governed by the phone country
    private String _phonePrefix;

    // phone number
    private String _phone;

    // phone pattern governed by phone country
    private String _phonePattern;

    // whether the user accepted the terms
    private boolean _agreedToTerms;

    // represents the not a robot checkbox selection
    private boolean _agreeNotARobot;

    /**
     * Yields an empty form: all strings empty, both agreements false, password hidden.
     */
    public AccountCreationModel() {
        super();

        initialize();

    }

    /**
     * Both constructors call this first, so fields missing from JSON keep these defaults rather
     * than null.
     */
    private void initialize() {
        _firstName = "";
        _lastName = "";
        _email = "";
        _password = "";
        _hidePassword = true;
        _phoneCountry = "";
        _phonePrefix = "";
        _phone = "";
        _phonePattern = "";
        _agreedToTerms = false;
        _agreeNotARobot = false;
    }


    /**
     * Restores a model from text produced by serialize. Tokens are read until peekAtNextToken
     * returns 0; a token is used only when both its name and its type match, so unknown keys and
     * mistyped values are skipped, and a repeated key keeps its last value.
     */
    public AccountCreationModel(String json) {
        super();

        initialize();

        JsonParser parser = new JsonParser(json);

        int tkn = parser.peekAtNextToken();
        while (tkn != 0) {

            JsonToken token = parser.read();

            if (token.isName("opcFirstName") && token.isStringType()) {
                setFirstName(token.getStringValue());
            } else if (token.isName("opcLastName") && token.isStringType()) {
                setLastName(token.getStringValue());
            } else if (token.isName("opcEmail") && token.isStringType()) {
                setEmail(token.getStringValue());
            } else if (token.isName("opcPassword") && token.isStringType()) {
                setPassword(token.getStringValue());
            } else if (token.isName("opcHidePassword") && token.isBooleanType()) {
                setHidePassword(token.getBooleanValue());
            } else if (token.isName("opcPhoneCountryCode") && token.isStringType()) {
                setPhoneCountry(token.getStringValue());
            } else if (token.isName("opcPhonePrefix") && token.isStringType()) {
                setPhonePrefix(token.getStringValue());
            } else if (token.isName("opcPhonePattern") && token.isStringType()) {
                setPhonePattern(token.getStringValue());
            } else if (token.isName("opcPhone") && token.isStringType()) {
                setPhone(token.getStringValue());
            } else if (token.isName("opcAgreeToTerms") && token.isBooleanType()) {
                setAcceptTerms(token.getBooleanValue());
            } else if (token.isName("opcAgreeNotRobot") && token.isBooleanType()) {
                setAcceptNotARobot(token.getBooleanValue());
            }

            tkn = parser.peekAtNextToken();
        }

    }

    // <editor-fold desc="Getters">

    public String getFirstName() {
        return _firstName;
    }
    public String getLastName() {
        return _lastName;
    }
    public String getEmail() {
        return _email;
    }
    public String getPassword() {
        return _password;
    }
    public boolean getHidePassword(){
        return _hidePassword;
    }

    public String getPhoneCountry() {
        return _phoneCountry;
    }
    public String getPhonePrefix() {
        return _phonePrefix;
    }
    public String getPhone() {
        return _phone;
    }
    public String getPhonePattern() {
        return _phonePattern;
    }

    public boolean hasAgreedToTerms() {
        return _agreedToTerms;
    }
    public boolean hasAgreeNotARobot() {
        return _agreeNotARobot;
    }

    // </editor-fold desc="Getters">

    // <editor-fold desc="Conditional Getters">

    public boolean hasFirstName() {
        // These checks call isEmpty on the stored value, so the setters expect non-null strings;
        // serialize uses the checks to leave out empty fields.
        return !_firstName.isEmpty();
    }

    public boolean hasLastName() {
        return !_lastName.isEmpty();
    }

    public boolean hasEmail() {
        return !_email.isEmpty();
    }
    public boolean hasPassword() {
        return !_password.isEmpty();
    }

    public boolean hasPhoneCountry() {
        return !_phoneCountry.isEmpty();
    }
    public boolean hasPhonePrefix() {
        return !_phonePrefix.isEmpty();
    }
    public boolean hasPhone() {
        return !_phone.isEmpty();
    }
    public boolean hasPhonePattern() {
        return !_phonePattern.isEmpty();
    }

    //</editor-fold desc="Conditional Getters">

    //<editor-fold desc="Setters">

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public void setPassword(String password) {
        this._password = password;
    }
    /**
     * The flag starts true, so the first call after construction shows the password, unless JSON
     * set it otherwise.
     */
    public void toggleHidePassword(){
        this._hidePassword = !_hidePassword;
    }

    /**
     * Private, so outside the JSON constructor the flag changes only through toggleHidePassword.
     */
    private void setHidePassword(boolean hidePassword){
        this._hidePassword = hidePassword;
    }

    public void setPhoneCountry(String phoneCountry) {
        this._phoneCountry = phoneCountry;
    }

    public void setPhonePrefix(String phonePrefix) {
        this._phonePrefix = phonePrefix;
    }

    public void setPhone(String phone) {
        this._phone = phone;
    }

    public void setPhonePattern(String phonePattern) {
        this._phonePattern = phonePattern;
    }

    public void setAcceptTerms(boolean acceptTerms) {
        this._agreedToTerms = acceptTerms;
    }

    public void setAcceptNotARobot(boolean acceptNotARobot) {
        this._agreeNotARobot = acceptNotARobot;
    }

    // </editor-fold desc="Setters">

    public String phoneNumberToBackOffice(){

        // the phone number may already be prepended with our prefix; strip it before rebuilding
        String localPhone = getPhone();
        String localPhonePrefix = getPhonePrefix();

        // Example: with prefix +1, the phone +1 (555) 123-4567 loses its leading +1 here, leaving
        // (555) 123-4567.
        if( localPhone.startsWith(localPhonePrefix) ) {
            localPhone = localPhone.substring(localPhonePrefix.length());
        }

        StringBuilder phoneBuild = new StringBuilder();
        // Keeps only the digits 0 to 9, dropping spaces, brackets, dashes and any plus sign, so
        // the example becomes 5551234567.
        for (int i=0; i<localPhone.length(); i++ ){
            char p = localPhone.charAt(i);
            if( p >= '0' && p <= '9' ) {
                phoneBuild.append(p);
            }
        }

        localPhone = phoneBuild.toString();

        // The prefix is added back as stored, giving +15551234567; a number stored without the
        // prefix gets it too.
        localPhone = localPhonePrefix + localPhone;

        return localPhone;

    }

    /**
     * Each dash in the pattern writes a dash and skips a dash at the same place in the number if
     * one is there; any other pattern character copies the next number character as it is, digit
     * or not. Output stops when either string runs out, so characters past the pattern are
     * dropped.
     */
    public String generatedFormattedPhone(boolean includePrefixSpace){

        // the phone number may already be prepended with our prefix; strip it before formatting
        String localPhone = getPhone();
        String localPhonePrefix = getPhonePrefix();
        String localPhonePattern = getPhonePattern();

        StringBuilder phoneBuild = new StringBuilder();

        int i=0;

        if( localPhone.startsWith(localPhonePrefix) ) {
            localPhone = localPhone.substring(localPhonePrefix.length());
        }

        // Pattern ###-###-#### with 5551234567 gives 555-123-4567; with 555-123-4567 the number's
        // own dashes at index 3 and 7 are skipped, giving the same result.
        for (int p=0; p<localPhonePattern.length() && i<localPhone.length(); p++) {
            char g = localPhonePattern.charAt(p);
            if( g == '-')   {
                phoneBuild.append("-");
                if( localPhone.charAt(i) == '-') {
                    i++;
                }
            } else {
                phoneBuild.append( localPhone.charAt(i++) );
            }
        }

        localPhone = phoneBuild.toString();

        // With the flag set, the prefix and a space lead, as in +1 555-123-4567; without it the
        // prefix is left off.
        if( includePrefixSpace)
            localPhone = localPhonePrefix + " " + localPhone;

        return localPhone;

    }

    /**
     * Writes each string field only when non-empty and all three flags always, under the keys the
     * JSON constructor reads, so that constructor can restore the model.
     */
    public String serialize() {

        JsonBuilder bld = new JsonBuilder();

        bld.addOptionalStringField("opcFirstName",getFirstName(), hasFirstName());
        bld.addOptionalStringField("opcLastName",getLastName(), hasLastName());
        bld.addOptionalStringField("opcEmail",getEmail(), hasEmail());
        bld.addOptionalStringField("opcPassword",getPassword(), hasPassword());
        bld.addBooleanField("opcHidePassword",getHidePassword());
        bld.addOptionalStringField("opcPhoneCountryCode",getPhoneCountry(), hasPhoneCountry());
        bld.addOptionalStringField("opcPhonePrefix",getPhonePrefix(), hasPhonePrefix());
        bld.addOptionalStringField("opcPhone", getPhone(), hasPhone());
        bld.addOptionalStringField("opcPhonePattern", getPhonePattern(), hasPhonePattern());
        bld.addBooleanField("opcAgreeToTerms", hasAgreedToTerms());
        bld.addBooleanField("opcAgreeNotRobot", hasAgreeNotARobot());

        return bld.serialize();

    }
}
