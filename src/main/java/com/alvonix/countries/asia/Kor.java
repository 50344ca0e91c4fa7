/*
 * Describes South Korea through the shared country interface. The constructor builds two phone
 * layouts, a 17-name region list and one postal-code format, and keeps the caller's flag. Each
 * getter returns one of those stored objects or a constant. Codes and the currency symbol are
 * delegated to the enum values held in the fields.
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

public class Kor implements ICountry {
	
	private final CountryEnum _country = CountryEnum.KR;
    private final CurrencyEnum _currency = CurrencyEnum.KRW;
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;
    
    public Kor(Drawable flag) {

        // Both layouts start with two digits. The first takes a four-digit middle group (ten
        // digits, "02-1234-5678"), the second a three-digit one (nine digits, "02-123-4567"), so
        // the digit count alone tells them apart.
        _phoneFormats = new ArrayList<Pair<String, String>>();
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{4}[-| ]?[0-9]{4}", "xx-xxxx-xxxx"));
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{3}[-| ]?[0-9]{4}", "xx-xxx-xxxx"));

        // The 17 names are listed alphabetically, with "North" and "South" sorted as part of the
        // name. The mixed entries are why the label below is ProvinceCity.
        _subdivisions = new ArrayList<String>();
        _subdivisions.add("Busan");
        _subdivisions.add("Daegu");
        _subdivisions.add("Daejeon");
        _subdivisions.add("Gangwon");
        _subdivisions.add("Gwangju");
        _subdivisions.add("Gyeonggi");
        _subdivisions.add("Incheon");
        _subdivisions.add("Jeju");
        _subdivisions.add("North Chungcheong");
        _subdivisions.add("North Gyeongsang");
        _subdivisions.add("North Jeolla");
        _subdivisions.add("Sejong");
        _subdivisions.add("Seoul");
        _subdivisions.add("South Chungcheong");
        _subdivisions.add("South Gyeongsang");
        _subdivisions.add("South Jeolla");
        _subdivisions.add("Ulsan");
        
        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        // Five digits with no separator, e.g. "06236". A leading zero is significant, so the code
        // must be kept as a string.
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{5}", "nnnnn"));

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
		// This label describes the non-empty list above, so callers can title a region picker with
		// it.
		return SubdivisionEnum.ProvinceCity;
	}
	
	@Override
	public ArrayList<String> getSubdivisions() {
		// The internal list is returned directly, so outside edits persist.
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
		// Fixed dialing prefix, not derived from the enum field.
		return "+82";
	}

}
