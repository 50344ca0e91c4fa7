/*
 * Describes Canada to the rest of the program through the ICountry interface. The constructor
 * fills three fixed lists (phone patterns, province and territory entries, postal code patterns)
 * and stores the flag drawable it is given. Every getter then returns either one of those fields
 * or a constant. After construction the object changes only if a caller edits a returned list.
 */
package com.alvonix.countries.northamerica;

import android.graphics.drawable.Drawable;

import com.syrorex.Pair;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CurrencyEnum;
import com.alvonix.countries.ICountry;
import com.alvonix.countries.PostalCodeLabelEnum;
import com.alvonix.countries.SubdivisionEnum;

import java.util.ArrayList;

/**
 * This class represents the country of Canada.
 * 
 */
public class Can implements ICountry 
{
	/*****************************************************************************************
     * Instance Variables
     *****************************************************************************************/
	private final CountryEnum _country = CountryEnum.CA;
    /**
     * Country and currency are fixed enum constants. The code and symbol getters ask them on every
     * call rather than caching strings.
     */
    private final CurrencyEnum _currency = CurrencyEnum.CAD;
    private final Drawable _flag;
    /**
     * Each pair holds a regular expression first and a display template second. These lists are
     * created once, in the constructor.
     */
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;    
    
    /*****************************************************************************************
     * Constructors
     *****************************************************************************************/
    public Can(Drawable flag)
    {
    	_phoneFormats = new ArrayList<Pair<String, String>>();
    	// One optional separator may follow the third and sixth digits, so "555-123-4567", "555
    	// 123 4567" and "5551234567" all match the whole pattern.
    	_phoneFormats.add(new Pair<String, String>("[0-9]{3}[-| ]?[0-9]{3}[-| ]?[0-9]{4}", "xxx-xxx-xxxx"));
    	
    	// Each entry is a two-letter code, " - ", then a name. Entries are returned in the order
    	// added, which here is alphabetical by code.
    	_subdivisions = new ArrayList<String>();
		_subdivisions.add("AB - Alberta");
		_subdivisions.add("BC - British Columbia");
		_subdivisions.add("MB - Manitoba");
		_subdivisions.add("NB - New Brunswick");
		_subdivisions.add("NL - Newfoundland and Labrador");
		_subdivisions.add("NS - Nova Scotia");
		_subdivisions.add("NT - Northwest Territories");
		_subdivisions.add("NU - Nunavut");
		_subdivisions.add("ON - Ontario");
		_subdivisions.add("PE - Prince Edward Island");
		_subdivisions.add("QC - Quebec");
		_subdivisions.add("SK - Saskatchewan");
		_subdivisions.add("YT - Yukon");
    	
		_postalCodeFormats = new ArrayList<Pair<String, String>>();
        // Six characters alternating letter and digit with no space. The letter classes accept
        // either case, so "a1b2c3" matches.
        _postalCodeFormats.add(new Pair<String, String>("[A-Z|a-z]{1}[0-9]{1}[A-Z|a-z]{1}[0-9]{1}[A-Z|a-z]{1}[0-9]{1}", "AnAnAn"));
        // The same three-and-three shape, with one or more spaces between the halves, so "A1B 2C3"
        // and "A1B  2C3" both match.
        _postalCodeFormats.add(new Pair<String, String>("[A-Z|a-z]{1}[0-9]{1}[A-Z|a-z]{1}[ ]+[0-9]{1}[A-Z|a-z]{1}[0-9]{1}", "AnA nAn"));
        
    	// Stored exactly as passed, with no null check, so getFlag returns null if null was given.
    	_flag = flag;
    }
    
    /*****************************************************************************************
     * ICountry Interface Properties
     *****************************************************************************************/
    @Override
    public boolean supportsAddressVerificationService() 
    {
	    return true;
    }
    
    /*****************************************************************************************
     * ICountry Interface Method Implementations
     *****************************************************************************************/
	@Override
    public String getShortCountryCode() 
	{
	    return _country.getAlpha2Code();
	}

	@Override
    public String getLongCountryCode() 
	{
	    return _country.getAlpha3Code();
	}
	
	@Override
    public String getCurrencySymbol() 
	{
	    return _currency.getSymbol();
	}

	@Override
    public ArrayList<Pair<String, String>> getPhoneFormats() 
	{
	    // Returns the field itself, not a copy. A caller that edits the list changes it for every
	    // later caller of this object; the same holds for the subdivision and postal code getters.
	    return _phoneFormats;
	}

	@Override
    public String getPhonePrefix() 
	{
	    return "+1";
	}
	
	@Override
    public SubdivisionEnum getSubdivisionLabel() 
	{
	    return SubdivisionEnum.ProvinceTerritory;
	}

	@Override
    public ArrayList<String> getSubdivisions() 
	{
	    return _subdivisions;
	}

	@Override
    public PostalCodeLabelEnum getPostalCodeLabel() 
	{
	    return PostalCodeLabelEnum.Postal;
	}
	
	@Override
    public ArrayList<Pair<String, String>> getPostalCodeFormats() 
	{
	    return _postalCodeFormats;
	}

	@Override
	public boolean hasProvinceCodeInPostalCode() {
		return false;
	}

	@Override
    public Drawable getFlag() 
	{
	    return _flag;
	}
}
