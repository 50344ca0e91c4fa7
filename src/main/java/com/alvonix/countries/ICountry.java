package com.alvonix.countries;

import android.graphics.drawable.Drawable;

import com.syrorex.Pair;

import java.util.ArrayList;

/**
 * Describes one country's codes, currency symbol, phone and postal formats, subdivisions and flag.
 */
public interface ICountry {
	/** Returns the country capable of representing Alpha2 code (IS0 3166) 
	 * Format: AA
	 * where A = letter from alphabet
	 * **/
	public String getShortCountryCode();
	/** Returns the country capable of representing Alpha3 code (IS0 3166) 
	 * Format: AAA
	 * where A = letter from alphabet
	 * **/
	public String getLongCountryCode();
	public String getCurrencySymbol();
	/**
	 * In the shown implementations each pair holds a regular expression first and a display mask
	 * second.
	 */
	public ArrayList<Pair<String, String>> getPhoneFormats();
	/**
	 * Returned with the leading plus sign, e.g. "+81".
	 */
	public String getPhonePrefix();
	public SubdivisionEnum getSubdivisionLabel();
	/**
	 * Empty when the subdivision label is None.
	 */
	public ArrayList<String> getSubdivisions();
	public PostalCodeLabelEnum getPostalCodeLabel();
	public boolean supportsAddressVerificationService();
	public ArrayList<Pair<String, String>> getPostalCodeFormats();
	public boolean hasProvinceCodeInPostalCode();
	public Drawable getFlag();
}
