package com.alvonix.opconnect.ui_extension;

import android.content.res.Resources;
import android.util.Patterns;
import android.widget.EditText;

import com.syrorex.Pair;
import com.alvonix.countries.ICountry;
import com.alvonix.countries.PostalCodeLabelEnum;
import com.alvonix.opconnect.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * An EditText validator class that validates country-specific inputs.
 */

public class EditTextValidator {
    // Form Field Constants (note these are public)
    public static final String ADDRESS_LINE1_ENTRY = "AddressLine1";
    public static final String ADDRESS_LINE2_ENTRY = "AddressLine2";
    public static final String CITY_ENTRY = "City";
    public static final String CREDIT_CARD_NUMBER_ENTRY = "CreditCardNumber";
    public static final String CVC_ENTRY = "CVC";
    public static final String EMAIL_ENTRY = "eMail";
    public static final String FIRST_NAME_ENTRY = "FirstName";
    public static final String LAST_NAME_ENTRY = "LastName";
    public static final String LOGIN_PASSWORD_ENTRY = "LoginPassword";
    public static final String NAME_ON_CARD_ENTRY = "NameOnCard";
    public static final String PASSWORD_ENTRY = "Password";
    public static final String PHONE_NUMBER_ENTRY = "PhoneNumber";
    public static final String POSTAL_CODE_ENTRY = "PostalCode";

    // Keyboard state flags.
    public static final boolean KEYBOARD_IS_CLOSED = true;
    public static final boolean KEYBOARD_ACTIVE = false;

    // Inner Class Constants
    private static final boolean OPTIONAL = false;
    private static final boolean REQUIRED = true;
    /**
     * Result codes are compared only for equality. validatePassword, validatePhoneNumber and
     * validatePostalCode return EDIT_TEXT_CHARS_GOOD on success, so all these codes must stay
     * distinct.
     */
    private static final int EDIT_TEXT_CHARS_GOOD = 17;
    private static final int NO_LOWER_CASE_CHAR = 20;
    private static final int NO_UPPER_CASE_CHAR = 21;
    private static final int NO_NUMERIC_CHAR = 22;
    private static final int NO_SPECIAL_CHAR = 23;
    private static final int STARTS_WITH_COUNTRY_CODE = 24;
    private static final int NO_PATTERN_MATCH = 25;

    // Minimum/Maximum Character Constants
    private static final int MAX_ADDRESS_LINE_SIZE = 30;
    private static final int MAX_CITY_SIZE = 20;
    private static final int MAX_CREDIT_NUMBER_SIZE = 16;
    private static final int MAX_CVC_SIZE = 4;
    private static final int MAX_FIRST_NAME_SIZE = 20;
    private static final int MAX_LAST_NAME_SIZE = 20;
    private static final int MAX_NAME_ON_CARD_SIZE = 30;
    private static final int MAX_PASSWORD_SIZE = 64;
    private static final int MIN_ADDRESS_LINE_SIZE = 2;
    private static final int MIN_CVC_SIZE = 3;
    private static final int MIN_CITY_SIZE = 2;
    private static final int MIN_CREDIT_NUMBER_SIZE = 12;
    private static final int MIN_EMAIL_SIZE = 4;
    private static final int MIN_FIRST_NAME_SIZE = 1;
    private static final int MIN_LAST_NAME_SIZE = 2;
    private static final int MIN_NAME_ON_CARD_SIZE = 3;
    private static final int MIN_PASSWORD_SIZE = 10;
    /**
     * Applied only to the login password field. New passwords are held to MIN_PASSWORD_SIZE.
     */
    private static final int OLD_MIN_PASSWORD_SIZE = 4;
    /**
     * NO_MIN and NO_MAX are sentinels that turn off one side of the length check. Every real limit
     * is positive, so they cannot collide with one.
     */
    private static final int NO_MIN = -2;
    private static final int NO_MAX = -1;
    /**
     * Used where a message id is required but its limit is switched off, so it is never passed to
     * getString.
     */
    private static final int NO_MESSAGE = 0;

    // Internal Class Objects
    private ICountry _myCountryRef;
    private HashMap<String, SizeValidator> _myHash;
    /**
     * Becomes this once getInstance has built the table. While it is null, every public method
     * skips its checks.
     */
    private EditTextValidator _instance = null;
    private Resources _myResource;

    /**
     * Gets a singleton class instance wrapping constants for minimum and maximum character sizes
     * for processing edit texts.
     * @param resources The resources for getting the string messages.
     */
    public EditTextValidator(Resources resources) {
        // The table is built here, so validateField can be used as soon as construction returns.
        getInstance(resources);
    }

    /**
     * Fills the table only on the first call for this object. Synchronized so that two threads
     * cannot both build it.
     */
    private synchronized void getInstance(Resources resources) {
        if (_instance == null) {
            _myResource = resources;
            _myCountryRef = null;  // default

            // List of (field name, limit) pairs - go to string resources for error messages.
            _myHash = new HashMap<>();
            // Keyed by the field constants above. validateField passes any key missing from this
            // table without checking it.
            _myHash.put(ADDRESS_LINE1_ENTRY, new SizeValidator(REQUIRED, MIN_ADDRESS_LINE_SIZE,
                    MAX_ADDRESS_LINE_SIZE, R.string.errorInvalidAddressFieldSentence,
                    R.string.errorInvalidAddressFieldLongSentence));
            // Same limits as AddressLine1 but OPTIONAL. An empty second line passes, while a typed
            // one must still be 2 to 30 characters.
            _myHash.put(ADDRESS_LINE2_ENTRY, new SizeValidator(OPTIONAL, MIN_ADDRESS_LINE_SIZE,
                    MAX_ADDRESS_LINE_SIZE, R.string.errorInvalidAddressFieldSentence,
                    R.string.errorInvalidAddressFieldLongSentence));
            _myHash.put(CITY_ENTRY, new SizeValidator(REQUIRED, MIN_CITY_SIZE, MAX_CITY_SIZE,
                    R.string.errorInvalidCitySentence, R.string.errorInvalidCityLongSentence));
            _myHash.put(CREDIT_CARD_NUMBER_ENTRY, new SizeValidator(REQUIRED, MIN_CREDIT_NUMBER_SIZE,
                    MAX_CREDIT_NUMBER_SIZE, R.string.errorInvalidCardNumberSentence,
                    R.string.errorInvalidCardNumberSentence));  // Same message for both limits.
            _myHash.put(CVC_ENTRY, new SizeValidator(REQUIRED, MIN_CVC_SIZE, MAX_CVC_SIZE,
                    R.string.errorInvalidCvcSentence, R.string.errorInvalidLongCvcSentence));
            // With NO_MAX the maximum message id is never read. The address format is checked
            // later by the email pattern.
            _myHash.put(EMAIL_ENTRY, new SizeValidator(REQUIRED, MIN_EMAIL_SIZE, NO_MAX,
                    R.string.errorInvalidEmailSentence, NO_MESSAGE));  // non-country-specific constraints
            _myHash.put(FIRST_NAME_ENTRY, new SizeValidator(REQUIRED, MIN_FIRST_NAME_SIZE,
                    MAX_FIRST_NAME_SIZE, R.string.errorInvalidNameFieldSentence,
                    R.string.errorInvalidNameLongSentence));
            _myHash.put(LAST_NAME_ENTRY, new SizeValidator(REQUIRED, MIN_LAST_NAME_SIZE,
                    MAX_LAST_NAME_SIZE, R.string.errorInvalidNameFieldSentence,
                    R.string.errorInvalidNameLongSentence));
            // Login uses the lower minimum of 4, so the login field accepts 4 to 9 characters that
            // PASSWORD_ENTRY would reject.
            _myHash.put(LOGIN_PASSWORD_ENTRY, new SizeValidator(REQUIRED, OLD_MIN_PASSWORD_SIZE, MAX_PASSWORD_SIZE,
                    R.string.errorInvalidPasswordSentence, R.string.errorInvalidPasswordLongSentence));
            _myHash.put(NAME_ON_CARD_ENTRY, new SizeValidator(REQUIRED, MIN_NAME_ON_CARD_SIZE,
                    MAX_NAME_ON_CARD_SIZE, R.string.errorInvalidCardNameSentence,
                    R.string.errorInvalidCardNameLongSentence));
            _myHash.put(PASSWORD_ENTRY, new SizeValidator(REQUIRED, MIN_PASSWORD_SIZE, MAX_PASSWORD_SIZE,
                    R.string.errorInvalidPasswordSentence, R.string.errorInvalidPasswordLongSentence));
            // No size limits - country-specific formats are checked separately.
            _myHash.put(PHONE_NUMBER_ENTRY, new SizeValidator(REQUIRED, NO_MIN, NO_MAX,
                    NO_MESSAGE, NO_MESSAGE));
            _myHash.put(POSTAL_CODE_ENTRY, new SizeValidator(REQUIRED, NO_MIN, NO_MAX,
                    NO_MESSAGE, NO_MESSAGE));
            _instance = this;
        }
    }

    /**
     * This is common class that uses an internal singleton object, though it is not itself a
     * singleton class to allow for multiple views. Therefore, we want to treat this less like a
     * typical singleton and more like a static class. Updates the country used for the
     * country-specific checks.
     * @param countryReference A interface wrapping the current country (or null).
     */
    public void setCountryReference(ICountry countryReference) {
        // A null country turns off the phone and postal format checks. Those fields then only need
        // to be non-empty.
        if (_instance != null) {
            _instance._myCountryRef = countryReference;
        }
    }

    /**
     * Test for validity using size constraints and country-specific number/letter formats.
     * This method compares the size and pattern matching and sets the text field error if necessary
     * before returning the respective result.
     * @param key One of the field form constants defined above in this class.
     * @param editText The view resides here - this method can produce side effects such as
     *                 setting the error on the view to make the error flag icon appear.
     * @param showErrors If set to false, generate no errors (for text resetting).
     * @return True if text passes any constraints (or the field is unknown), false otherwise.
     */
    public boolean validateField(String key, EditText editText, boolean showErrors) {
        boolean isValid = true;
        // Cleared first so an error from an earlier call never survives, even when showErrors is
        // false.
        editText.setError(null);  // Reset to no error

        // We cannot do any matching until we make sure that the instance has been
        // retrieved (check against the hash map).
        if (_instance != null) {
            SizeValidator validator = _instance._myHash.get(key);
            if (validator != null) {
                String text;
                // Get text content based on selector - credit card number form modified...
                if (key.equals(CREDIT_CARD_NUMBER_ENTRY)) {
                    // Card numbers are measured on their digits only, so separators typed between
                    // groups do not count toward the 12 to 16 limit.
                    text = getNumericCharactersOnly(editText);
                } else {
                    // Trimmed, so surrounding spaces do not count toward the length and a blank
                    // entry counts as empty.
                    text = editText.getText().toString().trim();
                }

                // Required Check
                if (validator._isRequired && text.isEmpty()) {
                    if (showErrors) {
                        editText.setError(_instance._myResource
                                .getString(R.string.errorFieldIsRequiredSentence));
                    }
                    isValid = false;
                    // Can even stop evaluation if it failed since no test means nothing else
                    // will work either (so only actual characters get checked).
                }
                // An empty OPTIONAL field skips the length checks, but a non-empty one is still
                // checked. Minimum is tested before maximum, so at most one length error is set.
                if (isValid && (validator._isRequired || !text.isEmpty())) {
                    // Minimum Check
                    if (validator._minimumLimit != NO_MIN &&
                            text.length() < validator._minimumLimit) {
                        if (showErrors) {
                            editText.setError(_instance._myResource
                                    .getString(validator._minimumMessageReference));
                        }
                        isValid = false;
                    } else
                    // Maximum Check
                    if (validator._maximumLimit != NO_MAX &&
                            text.length() > validator._maximumLimit) {
                        if (showErrors) {
                            editText.setError(_instance._myResource
                                    .getString(validator._maximumMessageReference));
                        }
                        isValid = false;
                    }
                }

                // Format checks run only when the length checks passed, so the field shows one
                // error at a time.
                if (isValid) {
                    // Credit Check - use Luhn algorithm to check for validity.
                    if (key.equals(CREDIT_CARD_NUMBER_ENTRY) && !validateCardNumber(text)) {
                        if (showErrors) {
                            editText.setError(_instance._myResource
                                    .getString(R.string.errorInvalidCardNumberSentenceTwo));
                        }
                        return false;
                    } else
                    // Email Check
                    if (key.equals(EMAIL_ENTRY)
                            && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                        if (showErrors) {
                            editText.setError(_instance._myResource
                                    .getString(R.string.errorInvalidEmailSentence));
                        }
                        return false;
                    } else
                    // Validate Password
                    if (key.equals(PASSWORD_ENTRY)) {
                        int testResult = validatePassword(text);
                        if (testResult != EDIT_TEXT_CHARS_GOOD) {
                            // For specific characters, set the error in the text field.
                            if (showErrors) {
                                // Messages follow validatePassword's order, so only the first
                                // missing kind is reported. NO_SPECIAL_CHAR falls into the last
                                // branch.
                                if (testResult == NO_LOWER_CASE_CHAR) {
                                    editText.setError(_instance._myResource
                                            .getString(R.string.errorPasswordLowerCaseSentence));
                                } else if (testResult == NO_UPPER_CASE_CHAR) {
                                    editText.setError(_instance._myResource
                                            .getString(R.string.errorPasswordUpperCaseSentence));
                                } else if (testResult == NO_NUMERIC_CHAR) {
                                    editText.setError(_instance._myResource
                                            .getString(R.string.errorPasswordNumberSentence));
                                } else {  // remaining value
                                    // Special character fail...most combos tested by now.
                                    editText.setError(_instance._myResource
                                            .getString(R.string.errorPasswordSpecialSentence));
                                }
                            }
                            isValid = false;
                        }
                    } else
                    // Validate Phone Number - requires country support
                    if (key.equals(PHONE_NUMBER_ENTRY)) {
                        // Without a country reference, any non-empty phone number passes.
                        if (_instance._myCountryRef != null) {
                            Pair<Integer, String> returnValue = validatePhoneNumber(text);
                            if (returnValue.getFirst() != EDIT_TEXT_CHARS_GOOD) {
                                // We know we failed - lets look at the reason to figure out
                                // our message, but if we hit the "no pattern match" case, we
                                // need to get the expected formats from the process method.
                                if (showErrors) {
                                    if (returnValue.getFirst() == STARTS_WITH_COUNTRY_CODE) {
                                        editText.setError(_instance._myResource
                                                .getString(R.string.errorPhoneHasCountryCodeSentence));
                                    } else {
                                        // For NO_PATTERN_MATCH, the second value is the
                                        // comma-separated list of the country's example formats,
                                        // appended after the message.
                                        editText.setError(_instance._myResource
                                                .getString(R.string.errorPhoneNumberBadFormatSentence)
                                                + " " + returnValue.getSecond());
                                    }
                                }
                                isValid = false;
                            }
                        }
                    } else
                    // Validate Zip Code/Postal Code
                    if (key.equals(POSTAL_CODE_ENTRY)) {
                        if (_instance._myCountryRef != null) {
                            Pair<Integer, String> returnValue = validatePostalCode(text);
                            if (returnValue.getFirst() != EDIT_TEXT_CHARS_GOOD) {
                                if (showErrors) {
                                    String errorMessage;
                                    // If we have a failure, we need a reference to the
                                    // localized name for Zip/Postal Code
                                    if (_instance._myCountryRef.getPostalCodeLabel() ==
                                            PostalCodeLabelEnum.Postal) {
                                        // Picks the postal-code or zip-code wording from the
                                        // country's label. Any label other than Postal gets the
                                        // zip wording.
                                        errorMessage = _instance._myResource.
                                                getString(R.string.errorPostalCodeBadFormatSentence);
                                    } else {
                                        errorMessage = _instance._myResource.
                                                getString(R.string.errorZipCodeBadFormatSentence);
                                    }
                                    editText.setError(errorMessage + " " + returnValue.getSecond());
                                }
                                isValid = false;
                            }
                        }
                    }  // end if instance onto the field comparison
                }
            }
        }
        return isValid;
    }

    /**
     * Given a field name and edittext for a phone number, compare which formats the number
     * in the edittext field matches.
     * @param key One of the field form constants defined above in this class.
     * @param editText The view holding the phone number.
     * @return The example format the phone number matches, or an empty string if none.
     */
    public String getMatchingPhonePattern(String key, EditText editText) {
        // Stays empty when the key is not the phone field, no country is set, or no format
        // matches.
        String result = "";

        if (_instance != null && key.equals(PHONE_NUMBER_ENTRY)) {
            if (_instance._myCountryRef != null) {
                StringBuilder errorMessage = new StringBuilder();
                boolean failedPatternTest;
                String phoneNumber = editText.getText().toString().trim();
                // matches() requires the whole number to fit the regex, not just a part of it.
                // Each regex is compiled again on every call.
                for (Pair<String, String> format : _instance._myCountryRef.getPhoneFormats()) {
                    // First item is regex for check, second is human-readable format example
                    failedPatternTest = !Pattern.compile(
                            format.getFirst()).matcher(phoneNumber).matches();
                    if (errorMessage.length() > 0) {
                        errorMessage.append(", ");
                    }
                    errorMessage.append(format.getSecond());
                    // Later matches overwrite earlier ones, so when several formats fit, the last
                    // one in the country's list is returned.
                    if (!failedPatternTest) {
                        result = format.getSecond();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Given a input data stream, strip all non-digit characters. Used primarily to validate
     * credit card numbers.
     * @param editText The object containing the character data.
     * @return String containing digits only.
     */
    public String getNumericCharactersOnly(EditText editText) {
        String inputString = editText.getText().toString().trim();
        // Sized by character count. Only ASCII digits are copied and each is one UTF-8 byte, so
        // the digits always fit.
        byte[] outputData = new byte[inputString.length()];
        int index = 0;

        byte[] inputData = inputString.getBytes(StandardCharsets.UTF_8);
        for (byte aData : inputData) {
            // Bytes of multi-byte UTF-8 characters are negative as Java bytes, so only ASCII '0'
            // to '9' pass and digits of other scripts are dropped. For example, "4111 1111-1111
            // 1111" becomes "4111111111111111".
            if (aData >= '0' && aData <= '9') {
                outputData[index] = aData;
                index++;
            }
        }

        // New string with new (smaller) size
        return new String(outputData, 0, index, StandardCharsets.UTF_8);
    }

    /**
     * A class used to contain constraints for edit text fields.
     */
    static class SizeValidator {
        private final boolean _isRequired;

        private final int _minimumLimit;
        private final int _minimumMessageReference;
        private final int _maximumLimit;
        private final int _maximumMessageReference;

        /**
         * Limits are character counts. NO_MIN or NO_MAX turns a side off, and that side's message
         * id is then never read.
         */
        protected SizeValidator(boolean required, int minimumLimit, int maximumLimit,
                                int minimumMessageReference, int maximumMessageReference) {
            _isRequired = required;

            // Minimum length message
            _minimumLimit = minimumLimit;
            _minimumMessageReference = minimumMessageReference;

            // Maximum length message
            _maximumLimit = maximumLimit;
            _maximumMessageReference = maximumMessageReference;
        }
    }

    /**
     * Credit card validation method using the Luhn algorithm.
     * @param cardNumber The card number digits.
     * @return True if the number has a valid length and checksum.
     */
    private boolean validateCardNumber(String cardNumber) {
        // Example: 4111111111111111 gives 8 from the undoubled ones, 14 from seven doubled ones
        // and 8 from the doubled 4. The sum is 30, so the number passes.
        boolean alternate = false;
        int sum = 0;
        int numDigits;

        // Length is rechecked here so the method holds on its own, not only after validateField's
        // checks.
        if (cardNumber.length() < MIN_CREDIT_NUMBER_SIZE || cardNumber.length() > MAX_CREDIT_NUMBER_SIZE)
            return false;
        // validateField passes text already reduced to ASCII digits by getNumericCharactersOnly.
        char[] ccNumber = cardNumber.toCharArray();
        // Runs from the rightmost (check) digit leftward. That digit is kept as is and every
        // second digit after it is doubled.
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            // Step 1 - get value of number
            try {
                numDigits = Character.getNumericValue(ccNumber[i]);
            } catch (Exception e) {
                return false;  // bad character
            }

            // Step 2 - double every second digit in the sequence
            if (alternate) {
                numDigits *= 2;
            }

            // Step 3 - two digits in value after doubling? add the digits together
            if (numDigits > 9) {
                // A doubled digit is 10 to 18, so its digit sum equals the value minus 9. For
                // example, 7 doubles to 14, giving 1 + 4 = 5.
                char[] digits = Integer.toString(numDigits).toCharArray();
                numDigits = 0;
                for (char aDigit : digits) {
                    numDigits += Character.getNumericValue(aDigit);
                }
            }

            // Invert last digit for an alternating check
            alternate = !alternate;

            // Sum all values of multiples
            sum += numDigits;
        }

        // Divide by 10 and any remainder means false.
        return ((sum % 10) == 0);
    }

    /**
     * Password must contain an upper case, lower case, numeric and special character.
     * @param password The password text.
     * @return EDIT_TEXT_CHARS_GOOD on passing grade, otherwise the code of the missing character kind.
     */
    private int validatePassword(String password) {
        int passwordStatus = 0;
        int i;

        // Counts per kind: [0] lower case, [1] upper case, [2] digit, [3] anything else. The first
        // kind missing in that order decides the result, so an empty string reports
        // NO_LOWER_CASE_CHAR.
        int[] charList = new int[4];

        for (i = 0; i < password.length(); i++) {
            char character = password.charAt(i);

            // Only ASCII ranges count as letters or digits. Accented letters, spaces and other
            // scripts all count as special characters.
            if (character >= 'a' && character <= 'z') {
                charList[0]++;
            } else if (character >= 'A' && character <= 'Z') {
                charList[1]++;
            } else if (character >= '0' && character <= '9') {
                charList[2]++;
            } else {
                charList[3]++;
            }
        }

        // EDIT_TEXT_CHARS_GOOD means all character kinds are present
        if (charList[0] < 1) passwordStatus = NO_LOWER_CASE_CHAR;
        else if (charList[1] < 1) passwordStatus = NO_UPPER_CASE_CHAR;
        else if (charList[2] < 1) passwordStatus = NO_NUMERIC_CHAR;
        else if (charList[3] < 1) passwordStatus = NO_SPECIAL_CHAR;
        else passwordStatus = EDIT_TEXT_CHARS_GOOD;

        return passwordStatus;
    }

    /**
     * A private method to validate that input corresponds to a phone number (country-specific)
     * during user events.
     * @param phoneNumber The number in the edit text field.
     * @return a pair containing the state of the field and the list of viable formats.
     */
    private Pair<Integer, String> validatePhoneNumber(String phoneNumber) {
        // Starts as success with an empty format list. Only a failure fills either value.
        Pair<Integer, String> returnValue = new Pair<>(EDIT_TEXT_CHARS_GOOD, "");

        // Make sure the phone number has no country code
        if (phoneNumber.startsWith(_instance._myCountryRef.getPhonePrefix())) {
            // The prefix check comes first, so a number starting with the country code is reported
            // as such even if a format would also match.
            returnValue.setFirst(STARTS_WITH_COUNTRY_CODE);
        } else {
            // Check for a match against any of the country's formats.
            boolean formatMatched = false;
            StringBuilder errorMessage = new StringBuilder();
            // One full match among the formats is enough. All examples are still collected for the
            // message in case none match. A country with no formats fails every number with an
            // empty list.
            for (Pair<String, String> format : _instance._myCountryRef.getPhoneFormats()) {

                // First item is regex for check, second is human-readable format example
                boolean formatMismatch = !Pattern.compile(format.getFirst()).matcher(phoneNumber).matches();
                if (errorMessage.length() > 0) {
                    errorMessage.append(", ");
                }
                errorMessage.append(format.getSecond());
                if (!formatMismatch)
                    formatMatched = true;
            }

            // Phone Format Failure
            if (!formatMatched) {
                returnValue.setFirst(NO_PATTERN_MATCH);
                returnValue.setSecond(errorMessage.toString());
            }
        }
        return returnValue;
    }

    /**
     * A private method to validate that input corresponds to a postal code (country-specific)
     * during user events.
     * @param postalCode The zip/postal code in the edit text field.
     * @return a pair containing the state of the field and the list of viable formats.
     */
    private Pair<Integer, String> validatePostalCode(String postalCode) {
        // Same matching as validatePhoneNumber but without the country-code check. A country with
        // no postal formats fails every code it is given.
        Pair<Integer, String> returnValue = new Pair<>(EDIT_TEXT_CHARS_GOOD, "");

            // Check for a match against any of the country's formats.
            boolean formatMatched = false;
            StringBuilder errorMessage = new StringBuilder();
            for (Pair<String, String> format : _instance._myCountryRef.getPostalCodeFormats()) {
                // First item is regex for check, second is human-readable format example
                boolean formatMismatch = !Pattern.compile(format.getFirst()).matcher(postalCode).matches();
                if (errorMessage.length() > 0) {
                    errorMessage.append(", ");
                }
                errorMessage.append(format.getSecond());
                if (!formatMismatch)
                    formatMatched = true;
            }

            // Postal Code Format Failure
            if (!formatMatched) {
                returnValue.setFirst(NO_PATTERN_MATCH);
                returnValue.setSecond(errorMessage.toString());
            }
        return returnValue;
    }
}
