/*
 * Supplies fixed address and phone data for the country CountryEnum.CH through ICountry. The
 * constructor fills the format lists once and stores the given flag; each getter then returns
 * either one of those stored objects or a constant. The two country codes and the currency symbol
 * are looked up from the enums on every call rather than cached.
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

public class Che implements ICountry {

    private final CountryEnum _country;
    private final CurrencyEnum _currency;
    /**
     * Each pair holds a regular expression and its display mask; the getters return these lists
     * themselves, so every caller shares the same instances.
     */
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;

    public Che(Drawable flag) {

        this._country = CountryEnum.CH;
        this._currency = CurrencyEnum.CHF;
        this._phoneFormats = new ArrayList<>();
        // Stays empty, which matches the None subdivision label.
        this._subdivisions = new ArrayList<>();
        this._postalCodeFormats = new ArrayList<>();

        // Matches ten digits grouped 3-3-2-2, where each gap may be a dash, a pipe or a space, or
        // nothing; for example 044 668 18 00 and 0446681800 both match.
        this._phoneFormats.add(new Pair<>("[0-9]{3}[-| ]?[0-9]{3}[-| ]?[0-9]{2}[-| ]?[0-9]{2}", "xxx-xxx-xx-xx"));

        // Exactly four digits, e.g. 8001, with no province part, as hasProvinceCodeInPostalCode
        // reports.
        this._postalCodeFormats.add(new Pair<>("[0-9]{4}", "nnnn"));

        this._flag = flag;

    }

    @Override
    public String getShortCountryCode() {
        return this._country.getAlpha2Code();
    }

    @Override
    public String getLongCountryCode() {
        return this._country.getAlpha3Code();
    }

    @Override
    public String getCurrencySymbol() {
        return this._currency.getSymbol();
    }

    @Override
    public ArrayList<Pair<String, String>> getPhoneFormats() {
        return this._phoneFormats;
    }

    @Override
    public SubdivisionEnum getSubdivisionLabel() {
        return SubdivisionEnum.None;
    }

    @Override
    public ArrayList<String> getSubdivisions() {
        return this._subdivisions;
    }

    @Override
    public PostalCodeLabelEnum getPostalCodeLabel() {
        return PostalCodeLabelEnum.Postal;
    }

    @Override
    public ArrayList<Pair<String, String>> getPostalCodeFormats() {
        return this._postalCodeFormats;
    }

    @Override
    public Drawable getFlag() {
        return this._flag;
    }

    @Override
    public String getPhonePrefix() {
        // The phone format above matches only the national digits, without this prefix.
        return "+41";
    }

    @Override
    public boolean hasProvinceCodeInPostalCode() {
        return false;
    }

    @Override
    public boolean supportsAddressVerificationService() {
        return false;
    }
}
