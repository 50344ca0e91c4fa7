/*
 * Describes India through the shared country interface. The constructor builds one phone format
 * and two postal-code formats, leaves the region list empty and stores the caller's flag. All
 * getters return those stored objects or constants. Codes and the currency symbol come from the
 * enum values held in the fields.
 */
package com.alvonix.countries.asia;

import android.graphics.drawable.Drawable;

import com.syrorex.Pair;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CurrencyEnum;
import com.alvonix.countries.ICountry;
import com.alvonix.countries.PostalCodeLabelEnum;
import com.alvonix.countries.SubdivisionEnum;

import java.util.ArrayList;

public class Ind implements ICountry {
	
	private final CountryEnum _country = CountryEnum.IN;
    private final CurrencyEnum _currency = CurrencyEnum.INR;
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;
    
    public Ind(Drawable flag) {

        _phoneFormats = new ArrayList<Pair<String, String>>();
        // Ten digits as two groups of five, optionally split by a hyphen, a vertical bar or a
        // space, e.g. "98765 43210".
        _phoneFormats.add(new Pair<String, String>("[0-9]{5}[-| ]?[0-9]{5}", "xxxxx-xxxxx"));

        _subdivisions = new ArrayList<String>();

        // Two accepted shapes: six digits run together, such as "110001", or split three and three
        // with a required hyphen, "110-001". The space form "110 001" fits neither.
        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{6}", "nnnnnn"));
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{3}-[0-9]{3}", "nnn-nnn"));

        _flag = flag;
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
		// None goes with the empty subdivision list built in the constructor.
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
	public boolean supportsAddressVerificationService() {
		return false;
	}
	
	@Override
	public ArrayList<Pair<String, String>> getPostalCodeFormats() {
		// The same list instance is returned on every call, in the order it was filled above.
		return this._postalCodeFormats;
	}
	
	@Override
	public boolean hasProvinceCodeInPostalCode() {
		return false;
	}
	
	@Override
	public Drawable getFlag() {
		return this._flag;
	}

	@Override
	public String getPhonePrefix() {
		// Fixed dialing prefix, not taken from the country enum.
		return "+91";
	}
}
