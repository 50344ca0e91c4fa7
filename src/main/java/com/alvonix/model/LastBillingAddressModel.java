/*
 * Keeps the last billing address as seven string fields that start empty and round-trip through
 * JSON; empty fields are left out on write and come back empty on read.
 * updateFromMembershipAddress copies a MembershipProfile address into the model field by field and
 * picks the state or province source by country. For countries whose CountryMapper entry calls for
 * it, it derives a one-character province postal code; otherwise it clears that code. It returns
 * whether any field changed, so callers can skip re-serializing when nothing differs.
 */
package com.alvonix.model;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.alvonix.api.data.MembershipProfile;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CountryMapper;
import com.alvonix.countries.ICountry;

public class LastBillingAddressModel {
    private String _billingCountry;
    private String _address1;
    private String _address2;
    private String _city;
    private String _subdivision;
    private String _provincePostalCode;
    private String _postalCode;

    public LastBillingAddressModel() {
        initialize();
    }

    /**
     * Every field starts as EMPTY_STRING, so the has* checks and equals comparisons never meet
     * null from this method.
     */
    private void initialize() {
        _billingCountry = ModelConstants.EMPTY_STRING;
        _address1 = ModelConstants.EMPTY_STRING;
        _address2 = ModelConstants.EMPTY_STRING;
        _city = ModelConstants.EMPTY_STRING;
        _subdivision = ModelConstants.EMPTY_STRING;
        _provincePostalCode = ModelConstants.EMPTY_STRING;
        _postalCode = ModelConstants.EMPTY_STRING;
    }

    public LastBillingAddressModel(String lastBillingAddressStr) {
        initialize();

        JsonParser parser = new JsonParser(lastBillingAddressStr);

        // A field changes only when both the key and the value type match; other tokens are
        // skipped.
        int curToken = parser.peekAtNextToken();
        while(curToken != 0) {     // 0 marks the end of the input
            JsonToken token = parser.read();

            if (token.isName(ModelConstants.BILLING_COUNTRY_CODE_STR) && token.isStringType()) {
                setBillingCountry(token.getStringValue());
            } else if(token.isName(ModelConstants.ADDRESS_LINE1_STR) && token.isStringType()) {
                setAddressLine1(token.getStringValue());
            } else if (token.isName(ModelConstants.ADDRESS_LINE2_STR) && token.isStringType()) {
                setAddressLine2(token.getStringValue());
            } else if(token.isName(ModelConstants.CITY_STR) && token.isStringType()) {
                setCity(token.getStringValue());
            } else if (token.isName(ModelConstants.SUBDIVISION_STR) && token.isStringType()) {
                setSubdivision(token.getStringValue());
            } else if(token.isName(ModelConstants.PROVINCE_POSTAL_STR) && token.isStringType()) {
                setProvincePostalCode(token.getStringValue());
            }  else if(token.isName(ModelConstants.POSTAL_CODE_STR) && token.isStringType()) {
                setPostalCode(token.getStringValue());
            }

            curToken = parser.peekAtNextToken();
        }
    }

    public String getBillingCountry() {
        return _billingCountry;
    }

    public String getAddressLine1() {
        return _address1;
    }

    public String getAddressLine2() {
        return _address2;
    }

    public String getCity() {
        return _city;
    }

    public String getSubdivision() {
        return _subdivision;
    }

    public String getProvincePostalCode() {
        return _provincePostalCode;
    }

    public String getPostalCode() {
        return _postalCode;
    }

    /**
     * An empty field counts as not set, and serialize omits it.
     */
    public boolean hasBillingCountry() { return !_billingCountry.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasAddressLine1() { return !_address1.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasAddressLine2() { return !_address2.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasCity() { return !_city.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasSubdivision() { return !_subdivision.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasProvincePostalCode() { return !_provincePostalCode.equals(ModelConstants.EMPTY_STRING); }

    public boolean hasPostalCode() { return !_postalCode.equals(ModelConstants.EMPTY_STRING); }

    public void setBillingCountry(String billingCountry) {
        this._billingCountry = billingCountry;
    }

    public void setAddressLine1(String address1) {
        this._address1 = address1;
    }

    public void setAddressLine2(String address2) {
        this._address2 = address2;
    }

    public void setCity(String city) {
        this._city = city;
    }

    public void setSubdivision(String subdivision) {
        this._subdivision = subdivision;
    }

    public void setProvincePostalCode(String provincePostalCode) {
        this._provincePostalCode = provincePostalCode;
    }

    public void setPostalCode(String postalCode) {
        this._postalCode = postalCode;
    }

    /**
     * A null profile value leaves the matching field untouched. A differing non-null value
     * replaces the field and sets the returned flag. Equal values change nothing.
     */
    public boolean updateFromMembershipAddress(MembershipProfile membershipProfile) {
        boolean addressWasUpdated = false;

        CountryMapper countryMapper = new CountryMapper();

        // Looked up from the stored country first and again after the country changes, so the
        // province-postal rule below follows the country that ends up stored.
        ICountry country = countryMapper.getCountry(getBillingCountry());

        String membershipCountryCode = membershipProfile.getCountryCode();
        if(membershipCountryCode != null) {
            if (!getBillingCountry().equals(membershipCountryCode)) {
                setBillingCountry(membershipCountryCode);
                addressWasUpdated = true;

                country = countryMapper.getCountry(getBillingCountry());
            }
        }

        if(membershipProfile.getAddress1() != null) {
            String membershipAddr = membershipProfile.getAddress1();
            if (!getAddressLine1().equals(membershipAddr)) {
                setAddressLine1(membershipAddr);
                addressWasUpdated = true;
            }
        }

        if(membershipProfile.getAddress2() != null) {
            String membershipAddr = membershipProfile.getAddress2();
            if (!getAddressLine2().equals(membershipAddr)) {
                setAddressLine2(membershipAddr);
                addressWasUpdated = true;
            }
        }

        if(membershipProfile.getCity() != null) {
            String membershipCity = membershipProfile.getCity();
            if (!getCity().equals(membershipCity)) {
                setCity(membershipCity);
                addressWasUpdated = true;
            }
        }

        // Defaults to the stored code, so the comparison below changes nothing unless a new
        // province was set.
        String membershipProvincePostal = getProvincePostalCode();
        // For US the subdivision comes from getST. For any other country, or for US when getST is
        // null, the province is used instead.
        if(getBillingCountry().equals(CountryEnum.US.getAlpha2Code()) && membershipProfile.getST() != null) {
            String membershipState = membershipProfile.getST();
            if (!getSubdivision().equals(membershipState)) {
                setSubdivision(membershipState);
                addressWasUpdated = true;
            }
        }
        else if(membershipProfile.getProvince() != null) {
            String membershipProvince = membershipProfile.getProvince();
            if (!getSubdivision().equals(membershipProvince)) {
                setSubdivision(membershipProvince);
                if(country.hasProvinceCodeInPostalCode()) {
                    // Takes the first character of the new province, so "ON" gives "O". An empty
                    // province gives an empty code instead of letting substring throw.
                    membershipProvincePostal = hasSubdivision() ? getSubdivision().substring(0, 1) : ModelConstants.EMPTY_STRING;
                }
                addressWasUpdated = true;
            }
        }

        // For countries flagged by hasProvinceCodeInPostalCode the derived code is stored. For all
        // others any leftover code is cleared, which also counts as an update.
        if(country.hasProvinceCodeInPostalCode()) {
            if (!getProvincePostalCode().equals(membershipProvincePostal)) {
                setProvincePostalCode(membershipProvincePostal);
                addressWasUpdated = true;
            }
        }
        else {      //clear the provincePostalCode
            if(hasProvincePostalCode()) {
                setProvincePostalCode(ModelConstants.EMPTY_STRING);
                addressWasUpdated = true;
            }
        }

        // The postal code is compared and copied last, independent of the country rules above.
        if(membershipProfile.getZip() != null) {
            String membershipPostalCode = membershipProfile.getZip();
            if (!getPostalCode().equals(membershipPostalCode)) {
                setPostalCode(membershipPostalCode);
                addressWasUpdated = true;
            }
        }

        return addressWasUpdated;
    }

    /**
     * Each field is written only when non-empty, so the string constructor reads an omitted field
     * back as empty.
     */
    public String serialize()
    {
        JsonBuilder builder = new JsonBuilder();

        builder.addOptionalStringField(ModelConstants.BILLING_COUNTRY_CODE_STR, getBillingCountry(), hasBillingCountry());
        builder.addOptionalStringField(ModelConstants.ADDRESS_LINE1_STR, getAddressLine1(), hasAddressLine1());
        builder.addOptionalStringField(ModelConstants.ADDRESS_LINE2_STR, getAddressLine2(), hasAddressLine2());
        builder.addOptionalStringField(ModelConstants.CITY_STR, getCity(), hasCity());
        builder.addOptionalStringField(ModelConstants.SUBDIVISION_STR, getSubdivision(), hasSubdivision());
        builder.addOptionalStringField(ModelConstants.PROVINCE_POSTAL_STR, getProvincePostalCode(), hasProvincePostalCode());
        builder.addOptionalStringField(ModelConstants.POSTAL_CODE_STR, getPostalCode(), hasPostalCode());

        return builder.serialize();
    }
}
