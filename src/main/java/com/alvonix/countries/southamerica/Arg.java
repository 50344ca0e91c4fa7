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
 * Fixed country data for Argentina. All lists are built once in the constructor.
 */
public class Arg implements ICountry {
    private final CountryEnum _country = CountryEnum.AR;
    private final CurrencyEnum _currency = CurrencyEnum.ARS;
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;

    public Arg(Drawable flag){
        _phoneFormats = new ArrayList<Pair<String, String>>();
        // Groups of two, four and four digits make 10 in all, with an optional separator between
        // groups, e.g. 11-1234-5678 or 1112345678.
        _phoneFormats.add(new Pair<>("[0-9]{2}[-| ]?[0-9]{4}[-| ]?[0-9]{4}", "xx-xxxx-xxxx"));

        _subdivisions = new ArrayList<String>();
        _subdivisions.add("A - Salta");
        _subdivisions.add("B - Buenos Aires");
        _subdivisions.add("C - City of Buenos Aires");
        _subdivisions.add("D - San Luis");
        _subdivisions.add("E - Entre Ríos");
        _subdivisions.add("F - La Rioja");
        _subdivisions.add("G - Santiago del Estero");
        _subdivisions.add("H - Chaco");
        _subdivisions.add("J - San Juan");
        _subdivisions.add("K - Catamarca");
        _subdivisions.add("L - La Pampa");
        _subdivisions.add("M - Mendoza");
        _subdivisions.add("N - Misiones");
        _subdivisions.add("P - Formosa");
        _subdivisions.add("Q - Neuquén");
        _subdivisions.add("R - Rio Negro");
        _subdivisions.add("S - Santa Fe");
        _subdivisions.add("T - Tucumán");
        _subdivisions.add("U - Chubut");
        _subdivisions.add("V - Tierra del Fuego");
        _subdivisions.add("W - Corrientes");
        _subdivisions.add("X - Córdoba");
        _subdivisions.add("Y - Jujuy");
        _subdivisions.add("Z - Santa Cruz");

        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        // Four digits followed by three letters, matching the mask "nnnnAAA", e.g. 1234ABC.
        // Lowercase letters are accepted as well as uppercase.
        _postalCodeFormats.add(new Pair<>("[0-9]{4}[A-Z|a-z]{3}", "nnnnAAA"));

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
        // Province label, which goes with the lettered list built in the constructor.
        return SubdivisionEnum.Province;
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
        return "+54";
    }

    /**
     * Does this country's postal code have a province code included in it
     */
    @Override
    public boolean hasProvinceCodeInPostalCode() {
        // A fixed answer for this country: it returns true whatever postal code is entered.
        return true;
    }

    /**
     * Does this country have an available Address Verification service
     */
    @Override
    public boolean supportsAddressVerificationService() {
        return false;
    }
}
