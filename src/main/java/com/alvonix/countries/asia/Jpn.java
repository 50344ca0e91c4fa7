/*
 * Describes Japan through the shared country interface. The constructor builds three phone
 * layouts, a 47-name prefecture list and one postal-code format, and stores the caller's flag. The
 * getters return those stored lists and the flag as they are, along with constant labels and
 * flags. Codes and the currency symbol are delegated to the enum values in the fields. The lists
 * are shared with callers rather than copied, so edits made through a getter persist in the
 * instance.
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

public class Jpn implements ICountry {
	
	private final CountryEnum _country = CountryEnum.JP;
    private final CurrencyEnum _currency = CurrencyEnum.JPY;
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    private final Drawable _flag;
    
    public Jpn(Drawable flag) {

        // The three ten-digit layouts differ only in where the separators fall. As a whole-string
        // match, "03-1234-5678" fits only the first, while the bare "0312345678" fits all three. A
        // caller that takes the first matching entry therefore gets the 2-4-4 layout for
        // unseparated input.
        _phoneFormats = new ArrayList<Pair<String, String>>();
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{4}[-| ]?[0-9]{4}", "xx-xxxx-xxxx"));
        _phoneFormats.add(new Pair<String, String>("[0-9]{3}[-| ]?[0-9]{3}[-| ]?[0-9]{4}", "xxx-xxx-xxxx"));
        _phoneFormats.add(new Pair<String, String>("[0-9]{4}[-| ]?[0-9]{2}[-| ]?[0-9]{4}", "xxxx-xx-xxxx"));

        // The 47 names are in alphabetical order by their unaccented spelling. A plain code-point
        // sort would move "Ōita" and "Ōsaka" after "Yamanashi". The macron letters sit directly in
        // the literals, so the source must be compiled with the encoding it is saved in.
        _subdivisions = new ArrayList<String>();
        _subdivisions.add("Aichi");
        _subdivisions.add("Akita");
        _subdivisions.add("Aomori");
        _subdivisions.add("Chiba");
        _subdivisions.add("Ehime");
        _subdivisions.add("Fukui");
        _subdivisions.add("Fukuoka");
        _subdivisions.add("Fukushima");
        _subdivisions.add("Gifu");
        _subdivisions.add("Gunma");
        _subdivisions.add("Hiroshima");
        _subdivisions.add("Hokkaido");
        _subdivisions.add("Hyōgo");
        _subdivisions.add("Ibaraki");
        _subdivisions.add("Ishikawa");
        _subdivisions.add("Iwate");
        _subdivisions.add("Kagawa");
        _subdivisions.add("Kagoshima");
        _subdivisions.add("Kanagawa");
        _subdivisions.add("Kōchi");
        _subdivisions.add("Kumamoto");
        _subdivisions.add("Kyōto");
        _subdivisions.add("Mie");
        _subdivisions.add("Miyagi");
        _subdivisions.add("Miyazaki");
        _subdivisions.add("Nagano");
        _subdivisions.add("Nagasaki");
        _subdivisions.add("Nara");
        _subdivisions.add("Niigata");
        _subdivisions.add("Ōita");
        _subdivisions.add("Okayama");
        _subdivisions.add("Okinawa");
        _subdivisions.add("Ōsaka");
        _subdivisions.add("Saga");
        _subdivisions.add("Saitama");
        _subdivisions.add("Shiga");
        _subdivisions.add("Shimane");
        _subdivisions.add("Shizuoka");
        _subdivisions.add("Tochigi");
        _subdivisions.add("Tokushima");
        _subdivisions.add("Tōkyō");
        _subdivisions.add("Tottori");
        _subdivisions.add("Toyama");
        _subdivisions.add("Wakayama");
        _subdivisions.add("Yamagata");
        _subdivisions.add("Yamaguchi");
        _subdivisions.add("Yamanashi");
        
        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        // The hyphen is required: "100-0001" matches, "1000001" does not.
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{3}-[0-9]{4}", "nnn-nnnn"));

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
		// Prefecture pairs with the non-empty list built in the constructor.
		return SubdivisionEnum.Prefecture;
	}
	
	@Override
	public ArrayList<String> getSubdivisions() {
		// Returns the live list, so sorting or editing it from outside changes this object.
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
		// Fixed string, independent of the country enum.
		return "+81";
	}

}
