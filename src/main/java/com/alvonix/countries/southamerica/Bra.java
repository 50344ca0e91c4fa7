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
 * Fixed country data for Brazil. All lists are built once in the constructor.
 */
public class Bra implements ICountry {
    private final CountryEnum _country = CountryEnum.BR;
    private final CurrencyEnum _currency = CurrencyEnum.BRL;
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;

    public Bra(Drawable flag){
        _phoneFormats = new ArrayList<Pair<String, String>>();
        // Groups of two, four and four digits make 10 in all, with an optional separator between
        // groups, e.g. 11-2345-6789.
        _phoneFormats.add(new Pair<>("[0-9]{2}[-| ]?[0-9]{4}[-| ]?[0-9]{4}", "xx-xxxx-xxxx"));
        // Here the middle group is a literal 9 followed by four digits, giving 11 digits in all,
        // e.g. 11-91234-5678. A five-digit middle group must start with 9.
        _phoneFormats.add(new Pair<>("[0-9]{2}[-| ]?9[0-9]{4}[-| ]?[0-9]{4}", "xx-xxxxx-xxxx"));

        _subdivisions = new ArrayList<String>();
        // 26 entries; each two-letter code comes before " - ".
        _subdivisions.add("AC - Acre");
        _subdivisions.add("AM - Amazonas");
        _subdivisions.add("AL - Alagoas");
        _subdivisions.add("AP - Amapá");
        _subdivisions.add("BA - Bahia");
        _subdivisions.add("CE - Ceará");
        _subdivisions.add("DF - Distrito Federal");
        _subdivisions.add("ES - Espírinto Santo");
        _subdivisions.add("GO - Goiás");
        _subdivisions.add("MA - Maranhão");
        _subdivisions.add("MG - Minas Gerais");
        _subdivisions.add("MS - Mato Grosso do Sul");
        _subdivisions.add("MT - Mato Grosso");
        _subdivisions.add("PA - Pará");
        _subdivisions.add("PB - Paraíba");
        _subdivisions.add("PE - Pernambuco");
        _subdivisions.add("PI - Piauí");
        _subdivisions.add("PR - Paraná");
        _subdivisions.add("RJ - Rio del Janeiro");
        _subdivisions.add("RN - Rio Grande do Norte");
        _subdivisions.add("RO - Rondônia");
        _subdivisions.add("RS - Rio Grande do Sul");
        _subdivisions.add("SC - Santa Catarina");
        _subdivisions.add("SE - Sergipe");
        _subdivisions.add("SP - São Paulo");
        _subdivisions.add("TO - Tocantins");

        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        // Either eight digits with a required hyphen after the fifth, e.g. 01310-100, or five
        // digits alone, e.g. 01310.
        _postalCodeFormats.add(new Pair<>("[0-9]{5}-[0-9]{3}", "nnnnn-nnn"));
        _postalCodeFormats.add(new Pair<>("[0-9]{5}", "nnnnn"));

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
        // Returns the field itself, not a copy, so a caller's edits are seen by every later
        // caller.
        return _phoneFormats;
    }

    /**
     * Get the Subdivision label for this country.
     */
    @Override
    public SubdivisionEnum getSubdivisionLabel() {
        return SubdivisionEnum.State;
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
        return "+55";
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
