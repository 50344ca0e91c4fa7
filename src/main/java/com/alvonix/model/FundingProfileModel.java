/*
 * Holds the payment-card and reload-amount entries of a funding form and round-trips them through
 * JSON. The string constructor starts from defaults and overrides each field whose key and type
 * match; serialize writes the fields back, leaving out empty optional ones. When the hide flag is
 * set, displayCardNumber masks all but the last four characters. cardWasAcceptedByBackOffice uses
 * that mask to replace the stored number and drops the CVC and name. Fields missing from the JSON
 * keep the defaults set by initialize.
 */
package com.alvonix.model;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class FundingProfileModel {
    public static final boolean INITIAL_FUNDING_NEEDED = true;

    /**
     * Values stored in _reloadOptionSelected to identify the selected reload radio choice;
     * DEFAULT_RADIO_SELECT is the starting value.
     */
    public static final int HALF_RADIO_SELECT = 30;
    public static final int DEFAULT_RADIO_SELECT = 31;
    public static final int TWICE_RADIO_SELECT = 32;
    public static final int TRIPLE_RADIO_SELECT = 33;
    public static final int OTHER_RADIO_SELECT = 34;


    private String _cardNumber;
    private boolean _hideCardNumber;
    private String _expireMonth;
    private String _expireYear;
    private String _cvc;
    private String _nameOnCard;
    private int    _reloadOptionSelected;
    private String _otherAmount;
    private float  _initialAmount;

    public FundingProfileModel() {
        initialize();
    }

    /**
     * Shared by both constructors so a JSON string missing some keys still yields a complete
     * model. The number starts hidden and the amount starts at zero, which hasInitialAmount treats
     * as absent.
     */
    private void initialize() {
        _cardNumber = "";
        _hideCardNumber = true;
        _expireMonth = "01";
        _expireYear = "2022";
        _cvc = "";
        _nameOnCard = "";
        _reloadOptionSelected = DEFAULT_RADIO_SELECT;
        _otherAmount = "";
        _initialAmount = 00.00f;
    }

    public FundingProfileModel(String fundingProfileStr) {
        initialize();

        JsonParser parser = new JsonParser(fundingProfileStr);

        // Only tokens whose key and type both match change a field; anything else is read and
        // ignored, so unknown keys do not stop parsing.
        int curToken = parser.peekAtNextToken();
        while(curToken != 0) {     // 0 marks the end of the input
            JsonToken token = parser.read();

            if (token.isName(ModelConstants.CARD_NUMBER_STR) && token.isStringType()) {
                setCardNumber(token.getStringValue());
            } else if(token.isName(ModelConstants.HIDDEN_CARD_NUMBER_STR) && token.isBooleanType()) {
                setHiddenCardNumber(token.getBooleanValue());
            } else if (token.isName(ModelConstants.MONTH_EXPIRE_STR) && token.isStringType()) {
                setExpireMonth(token.getStringValue());
            } else if(token.isName(ModelConstants.YEAR_EXPIRE_STR) && token.isStringType()) {
                setExpireYear(token.getStringValue());
            } else if (token.isName(ModelConstants.CVC_STR) && token.isStringType()) {
                setCvc(token.getStringValue());
            } else if(token.isName(ModelConstants.NAME_ON_CARD_STR) && token.isStringType()) {
                setNameOnCard(token.getStringValue());
            } else if (token.isName(ModelConstants.RELOAD_RADIO_STR) && token.isNumericType()) {
                setReloadOptionSelected(token.getIntegerValue());
            } else if(token.isName(ModelConstants.OTHER_AMOUNT_STR) && token.isStringType()) {
                setOtherAmount(token.getStringValue());
            } else if (token.isName(ModelConstants.INITIAL_AMOUNT_STR) && token.isNumericType()) {
                setInitialAmount(token.getFloatValue());
            }

            curToken = parser.peekAtNextToken();
        }
    }

    public String getCardNumber() {
        return _cardNumber;
    }

    public boolean isHiddenCardNumber() {
        return _hideCardNumber;
    }

    public String getExpireMonth() {
        return _expireMonth;
    }

    public String getExpireYear() {
        return _expireYear;
    }

    public String getCvc() {
        return _cvc;
    }

    public String getNameOnCard() {
        return _nameOnCard;
    }

    public int getReloadOptionSelected() {
        return _reloadOptionSelected;
    }

    public String getOtherAmount() {
        return _otherAmount;
    }

    public float getInitialAmount() {
        return _initialAmount;
    }

    /**
     * The has* checks treat an empty string as not entered, and serialize uses them to omit those
     * fields.
     */
    public boolean hasCardNumber() { return !_cardNumber.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasCvc() { return !_cvc.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasNameOnCard() { return !_nameOnCard.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasOtherAmount() { return !_otherAmount.equals(ModelConstants.EMPTY_STRING); }

    /**
     * The check is strictly greater than zero, so a zero or negative amount is left out of the
     * JSON.
     */
    public boolean hasInitialAmount() { return _initialAmount > ModelConstants.EMPTY_FLOAT; }

    public void setCardNumber(String cardNumber) {
        this._cardNumber = cardNumber;
    }

    public void setHiddenCardNumber(boolean hiddenCardNumber) {
        this._hideCardNumber = hiddenCardNumber;
    }

    public void setExpireMonth(String expireMonth) {
        this._expireMonth = expireMonth;
    }

    public void setExpireYear(String expireYear) {
        this._expireYear = expireYear;
    }

    public void setCvc(String cvc) {
        this._cvc = cvc;
    }

    public void setNameOnCard(String nameOnCard) {
        this._nameOnCard = nameOnCard;
    }

    public void setReloadOptionSelected(int reloadOptionSelected) {
        this._reloadOptionSelected = reloadOptionSelected;
    }

    public void setOtherAmount(String otherAmount) {
        this._otherAmount = otherAmount;
    }

    public void setInitialAmount(float initialAmount) {
        this._initialAmount = initialAmount;
    }

    /**
     * When hidden, keeps the last four characters and replaces the rest with stars. Example:
     * "123456789" has offset 5 and becomes "*****6789". A number of four characters or fewer has
     * offset 0 and is returned unchanged.
     */
    public String displayCardNumber() {
        StringBuilder secure = new StringBuilder();

        String card = getCardNumber();
        int lastDigitOffset = 0;
        if(card.length() > 4){
            lastDigitOffset = card.length() - 4;
        }

        if(isHiddenCardNumber()) {
            for (int index = 0; index < lastDigitOffset; ++index) {
                secure.append('*');
            }
            secure.append(card.substring(lastDigitOffset));
        }
        else {
            secure = new StringBuilder(card);
        }

        return secure.toString();
    }

    /**
     * Month followed by the year from its third character on, so a four-digit year contributes
     * only its last two digits. A year shorter than two characters makes substring throw.
     */
    public String getExpirationForBackOffice() {
        return getExpireMonth() + getExpireYear().substring(2);
    }

    /**
     * The hide flag is set before masking so displayCardNumber always masks here. Afterwards the
     * stored number holds only stars and the last four characters, and calling this again leaves
     * it the same.
     */
    public void cardWasAcceptedByBackOffice() {
        _hideCardNumber = true;
        setCardNumber(displayCardNumber());
        _cvc = "";      //Clear fields that are not kept once the card is accepted
        _nameOnCard = "";
    }

    /**
     * The hide flag, expiry month, expiry year and reload choice are always written. Card number,
     * CVC, name, other amount and initial amount are written only when their has* check passes.
     * The string constructor restores omitted fields to their defaults.
     */
    public String serialize()
    {
        JsonBuilder builder = new JsonBuilder();

        builder.addOptionalStringField(ModelConstants.CARD_NUMBER_STR, getCardNumber(), hasCardNumber());
        builder.addBooleanField(ModelConstants.HIDDEN_CARD_NUMBER_STR, isHiddenCardNumber());
        builder.addStringField(ModelConstants.MONTH_EXPIRE_STR, getExpireMonth());
        builder.addStringField(ModelConstants.YEAR_EXPIRE_STR, getExpireYear());
        builder.addOptionalStringField(ModelConstants.CVC_STR, getCvc(), hasCvc());
        builder.addOptionalStringField(ModelConstants.NAME_ON_CARD_STR, getNameOnCard(), hasNameOnCard());
        builder.addIntegerField(ModelConstants.RELOAD_RADIO_STR, getReloadOptionSelected());
        builder.addOptionalStringField(ModelConstants.OTHER_AMOUNT_STR, getOtherAmount(), hasOtherAmount());
        builder.addOptionalFloatField(ModelConstants.INITIAL_AMOUNT_STR, getInitialAmount(), hasInitialAmount());

        return builder.serialize();
    }
}
