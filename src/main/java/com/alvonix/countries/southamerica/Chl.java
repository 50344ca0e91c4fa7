package com.alvonix.countries.southamerica;

import android.graphics.drawable.Drawable;

import com.syrorex.Pair;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CurrencyEnum;
import com.alvonix.countries.ICountry;
import com.alvonix.countries.PostalCodeLabelEnum;
import com.alvonix.countries.SubdivisionEnum;

import java.util.ArrayList;

/**
 * Fixed country data for Chile. All lists are built once in the constructor.
 */
public class Chl implements ICountry {
    private final CountryEnum _country = CountryEnum.CL;
    private final CurrencyEnum _currency = CurrencyEnum.CLP;
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;

    public Chl(Drawable flag){
        _phoneFormats = new ArrayList<Pair<String, String>>();
        // Three groups of three digits make 9 in all, with an optional separator between groups,
        // e.g. 912-345-678 or 912345678.
        _phoneFormats.add(new Pair<>("[0-9]{3}[-| ]?[0-9]{3}[-| ]?[0-9]{3}", "xxx-xxx-xxx"));

        _subdivisions = new ArrayList<String>();
        // Codes are Roman numerals, except RM, which is listed first. There is no XIII entry, so
        // the count is 16 rather than numbered positions.
        _subdivisions.add("RM - Metropolitan");
        _subdivisions.add("I  - Tarapacá");
        _subdivisions.add("II  - Antofagasta");
        _subdivisions.add("III - Atacama");
        _subdivisions.add("IV - Coquimbo");
        _subdivisions.add("V - Valparaíso");
        _subdivisions.add("VI - O’Higgins");
        _subdivisions.add("VII - Maule");
        _subdivisions.add("VIII - Biobío");
        _subdivisions.add("IX - Araucanía");
        _subdivisions.add("X - Los Lagos");
        _subdivisions.add("XI - Aysén");
        _subdivisions.add("XII - Magallanes");
        _subdivisions.add("XIV - Los Ríos");
        _subdivisions.add("XV - Arica and Parinacota");
        _subdivisions.add("XVI - Ñuble");

        _postalCodeFormats = new ArrayList<Pair<String, String>>();

        // The same seven digits are accepted run together or split 3-4 by a required hyphen, e.g.
        // 8320000 or 832-0000.
        _postalCodeFormats.add(new Pair<>("[0-9]{7}", "nnnnnnn"));
        _postalCodeFormats.add(new Pair<>("[0-9]{3}-[0-9]{4}", "nnn-nnnn"));

        _flag = flag;
    }

    /**
     * Returns the ISO 3166 Alpha-2 country code standard
     */
    @Override
    public String getShortCountryCode() {
        return _country.getAlpha2Code();
    }

    /**
     * Returns the ISO 3166 Alpha-3 country code standard
     */
    @Override
    public String getLongCountryCode() {
        return _country.getAlpha3Code();
    }

    /**
     * Returns the ISO 4217 currency symbol
     */
    @Override
    public String getCurrencySymbol() {
        return _currency.getSymbol();
    }

    /**
     * Returns the list of acceptable phone numbers along with their formats
     */
    @Override
    public ArrayList<Pair<String, String>> getPhoneFormats() {
        return _phoneFormats;
    }

    /**
     * Get the Subdivision label for this country.
     */
    @Override
    public SubdivisionEnum getSubdivisionLabel() {
        // Region label, which goes with the numeral codes in the list.
        return SubdivisionEnum.Region;
    }

    /**
     * Get the list of Subdivisions for this country
     */
    @Override
    public ArrayList<String> getSubdivisions() {
        return _subdivisions;
    }

    /**
     * Get the Postal Code label for this country.
     */
    @Override
    public PostalCodeLabelEnum getPostalCodeLabel() {
        return PostalCodeLabelEnum.Postal;
    }

    /**
     * Get the list of available patterns for this Postal Code
     */
    @Override
    public ArrayList<Pair<String, String>> getPostalCodeFormats() {
        // Returns the field itself, not a copy, so a caller's edits are seen by every later
        // caller.
        return _postalCodeFormats;
    }

    /**
     * Get the flag graphic for this country
     */
    @Override
    public Drawable getFlag() {
        return _flag;
    }

    /**
     * Returns the telephone number's prefix for this country (such as "+420 212345678")
     */
    @Override
    public String getPhonePrefix() {
        // Includes the leading '+' and no separator, so callers must add any space before the
        // number.
        return "+56";
    }

    /**
     * Does this country's postal code have a province code included in it
     */
    @Override
    public boolean hasProvinceCodeInPostalCode() {
        return false;
    }

    /**
     * Does this country have an available Address Verification service
     */
    @Override
    public boolean supportsAddressVerificationService() {
        return false;
    }
}
