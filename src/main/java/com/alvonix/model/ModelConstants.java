/*
 * Holds the JSON key names shared by the model classes, plus the empty values their has* checks
 * compare against. Parsers match stored tokens against these keys and builders write under them.
 * Changing a key's text stops fields saved under the old text from loading.
 */
package com.alvonix.model;

public class ModelConstants {
    /**
     * Compared with equals in the has* methods, so an empty field counts as unset and is left out
     * of serialized JSON.
     */
    public static final String EMPTY_STRING = "";
    /**
     * Lower bound for hasInitialAmount; only amounts strictly above it are written.
     */
    public static final float EMPTY_FLOAT = 0.00f;

    public static final String EMAIL_STR = "opcEmail";
    public static final String PASSWORD_STR = "opcPassword";
    public static final String AGREE_NOT_ROBOT_STR = "opcAgreeNotRobot";
    public static final String AGREE_TO_TERMS_STR = "opcAgreeToTerms";
    public static final String TOKEN_AUTH_ID_STR = "opcTokenAuthId";
    public static final String USER_ID_STR = "opcUserId";
    public static final String HIDE_PASSWORD_STR = "opcHidePassword";
    public static final String ERROR_MSG_STR = "opcErrorMsg";

    /**
     * ApplicationRatingModel reads and writes its installation time under this key, alongside the
     * rating keys below.
     */
    public static final String INSTALLATION_DATE_STR = "opcInstallationDate";
    public static final String LOCATION_NAME_STR = "opcLocationName";
    public static final String CONNECTOR_ID_STR = "opcConnectorId";
    public static final String STATION_NAME_STR = "opcStationName";
    public static final String RADIO_ID_STR = "opcRadioId";
    public static final String SESSION_START_TIME_STR = "opcSessionStartTime";

    public static final String BILLING_CARD_ID_STR = "opcBillingCardId";
    public static final String BILLING_POSITION_STR = "opcBillingPosition";
    public static final String SUBDIVISION_POSITION_STR = "opcSubdivisionPosition";
    public static final String MONTH_POSITION_STR = "opcMonthPosition";
    public static final String YEAR_POSITION_STR = "opcYearPosition";

    //**** Application Rating String Tags ****
    public static final String APPLICATION_RATING_POPUP_STR = "opcApplicationRatingPopup";
    /**
     * Holds the app version that was current when the rating prompt was last shown.
     */
    public static final String SOFTWARE_VERSION_STR = "opcSoftwareVersion";
    /**
     * Holds the session start counter, which ApplicationRatingModel keeps between 0 and
     * MAXIMUM_SESSIONS.
     */
    public static final String CHARGING_SESSION_STARTS_STR = "opcChargingSessionStarts";

    public static final String SESSION_IS_RATED_STR = "opcSessionIsRated";
    public static final String RATING_LIST_STR = "opcRatings";
    public static final String TRANSACTION_ID_STR = "opcTransactionId";
    public static final String START_VALIDATION_TIME_STR = "opcStartValidationTime";

    //**** Funding Profile String Tags ****
    public static final String CARD_NUMBER_STR = "opcCardNumber";
    /**
     * Holds the flag that makes displayCardNumber mask the card number.
     */
    public static final String HIDDEN_CARD_NUMBER_STR = "opcHiddenCardNumber";
    public static final String MONTH_EXPIRE_STR = "opcMonthExpire";
    public static final String YEAR_EXPIRE_STR = "opcYearExpire";
    public static final String CVC_STR = "opcCvc";
    public static final String NAME_ON_CARD_STR = "opcNameOnCard";
    /**
     * Holds the selected reload option as an integer, read back with getIntegerValue.
     */
    public static final String RELOAD_RADIO_STR = "opcReloadRadio";
    public static final String OTHER_AMOUNT_STR = "opcOtherAmount";
    public static final String INITIAL_AMOUNT_STR = "opcInitialAmount";

    public static final String PHONE_PREFIX_STR = "opcPhonePrefix";
    public static final String PHONE_COUNTRY_CODE_STR = "opcPhoneCountryCode";
    public static final String PHONE_PATTERN_STR = "opcPhonePattern";
    public static final String PHONE_STR = "opcPhone";
    public static final String FIRST_NAME_STR = "opcFirstName";
    public static final String LAST_NAME_STR = "opcLastName";

    //**** Last Billing Address String Tags ****
    public static final String BILLING_COUNTRY_CODE_STR = "opcBillingCountryCode";
    public static final String ADDRESS_LINE1_STR = "opcAddressLine1";
    public static final String ADDRESS_LINE2_STR = "opcAddressLine2";
    public static final String CITY_STR = "opcCity";
    public static final String SUBDIVISION_STR = "opcSubdivision";
    /**
     * Holds the code that LastBillingAddressModel derives from the first character of the
     * province.
     */
    public static final String PROVINCE_POSTAL_STR = "opcProvidencePostal";
    public static final String POSTAL_CODE_STR = "opcPostalCode";

    public static final String SMS_PIN_STR = "opcSmsPin";
    public static final String EMAIL_PIN_STR = "opcEmailPin";
}
