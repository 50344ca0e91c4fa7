/*
 * Describes Sweden for the same country interface. The constructor stores four phone patterns, one
 * postal-code pattern, an empty subdivision list and the flag drawable. The getters return those
 * objects or constants. It differs from the euro classes above in using SEK for its currency
 * symbol and "+46" as its prefix.
 */
package com.alvonix.countries.europe;

import android.graphics.drawable.Drawable;

import com.syrorex.Pair;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CurrencyEnum;
import com.alvonix.countries.ICountry;
import com.alvonix.countries.PostalCodeLabelEnum;
import com.alvonix.countries.SubdivisionEnum;

import java.util.ArrayList;

public class Swe implements ICountry {
    private final CountryEnum                  _country = CountryEnum.SE;
    /**
     * SEK rather than EUR, so getCurrencySymbol differs from the Italian and Dutch classes.
     */
    private final CurrencyEnum                 _currency = CurrencyEnum.SEK;
    private final Drawable                     _flag;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final ArrayList<Pair<String, String>>             _phoneFormats       = new ArrayList<Pair<String, String>>();
    private final ArrayList<String>                                            _subdivisions;

    /**
     * The four phone patterns run from ten digits down to seven: 3+3+2+2, 2+3+2+2, 2+3+3 and
     * 3+2+2. For example, "070-123 45 67" fits the first. getPhoneFormats returns them in the
     * order added.
     */
    public Swe(Drawable icon) {
        // Phone formats
        _phoneFormats.add(new Pair<String, String>("[0-9]{3}[-| ]?[0-9]{3}[-| ]?[0-9]{2}[-| ]?[0-9]{2}", "xxx-xxx-xx-xx"));
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{3}[-| ]?[0-9]{2}[-| ]?[0-9]{2}", "xx-xxx-xx-xx"));
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{3}[-| ]?[0-9]{3}", "xx-xxx-xxx"));
        _phoneFormats.add(new Pair<String, String>("[0-9]{3}[-| ]?[0-9]{2}[-| ]?[0-9]{2}", "xxx-xx-xx"));


        // Subdivisions (none listed)
        _subdivisions = new ArrayList<String>();


        // Postal code formats
        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        // Three digits, at least one space, then two digits. "114 55" fits, but "11455" does not.
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{3}[ ]+[0-9]{2}", "nnn nn"));


        // Flag
        _flag = icon;
    }

    @Override
    public String getShortCountryCode() {
        return _country.getAlpha2Code();
    }

    @Override
    public String getLongCountryCode() {
        return _country.getAlpha3Code();
    }

    @Override
    public String getCurrencySymbol() {
        return _currency.getSymbol();
    }

    @Override
    public ArrayList<Pair<String, String>> getPhoneFormats() {
        return _phoneFormats;
    }


    /**
     * None goes with the empty subdivision list.
     */
    @Override
    public SubdivisionEnum getSubdivisionLabel() {
        return SubdivisionEnum.None;
    }

    @Override
    public ArrayList<String> getSubdivisions() {
            return _subdivisions;
    }

    @Override
    public PostalCodeLabelEnum getPostalCodeLabel() { return PostalCodeLabelEnum.Postal; }

    @Override
    public ArrayList<Pair<String, String>> getPostalCodeFormats() {
        return _postalCodeFormats;
    }

    @Override
    public Drawable getFlag() {
        return _flag;
    }

    /**
     * Hard-coded dialling prefix, not derived from the SE constant.
     */
    @Override
    public String getPhonePrefix() {
        return "+46";
    }

    @Override
    public boolean hasProvinceCodeInPostalCode() { return false; }

    @Override
    public boolean supportsAddressVerificationService() { return false; }
}
