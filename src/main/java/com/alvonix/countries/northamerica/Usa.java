/*
 * Describes the United States through the ICountry interface. The constructor builds a phone
 * pattern that allows a parenthesised area code, a list of states, the federal district and
 * territories, and two ZIP code patterns, then stores the given flag. The getters return those
 * fields or constants, with the postal label set to Zip and the subdivision label to
 * StateTerritory. The lists are exposed directly, so callers share them.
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
 * This class implements the ICountry interface for the United States.
 * 
 */
public class Usa implements ICountry 
{
	/*****************************************************************************************
     * Instance Variables
     *****************************************************************************************/
	private final CountryEnum _country = CountryEnum.US;
    /**
     * The currency and country enum constants are read on each call to the symbol and code
     * getters.
     */
    private final CurrencyEnum _currency = CurrencyEnum.USD;
    private final Drawable _flag;
    /**
     * Each pair is a regular expression followed by a display template. All three lists are
     * populated once, in the constructor.
     */
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;    
    
    /*****************************************************************************************
     * Constructors
     *****************************************************************************************/
    public Usa(Drawable flag)
    {
    	_phoneFormats = new ArrayList<Pair<String, String>>();
    	// The opening and closing parentheses are each optional on their own, so "(555) 123-4567",
    	// "555-123-4567" and "5551234567" match. So does "(555 123 4567", because the pattern does
    	// not tie the two parentheses together.
    	_phoneFormats.add(new Pair<String, String>("[(]?[0-9]{3}[)]?[-| ]?[0-9]{3}[-| ]?[0-9]{4}", "xxx-xxx-xxxx"));
    	
    	// Entries keep insertion order, which is close to but not strictly alphabetical by code
    	// (AL precedes AK). The list also covers DC and territories such as GU, PR and VI, which
    	// is why the label is StateTerritory.
    	_subdivisions = new ArrayList<String>();
    	_subdivisions.add("AL - Alabama");
    	_subdivisions.add("AK - Alaska");
    	_subdivisions.add("AR - Arkansas");
    	_subdivisions.add("AS - America Samoa");
    	_subdivisions.add("AZ - Arizona");
    	_subdivisions.add("CA - California");
    	_subdivisions.add("CO - Colorado");
    	_subdivisions.add("CT - Connecticut");
    	_subdivisions.add("DC - District of Columbia");
    	_subdivisions.add("DE - Delaware");
    	_subdivisions.add("FL - Florida");
    	_subdivisions.add("GA - Georgia");
    	_subdivisions.add("GU - Guam");
    	_subdivisions.add("HI - Hawaii");
    	_subdivisions.add("IA - Iowa");
    	_subdivisions.add("ID - Idaho");
    	_subdivisions.add("IL - Illinois");
    	_subdivisions.add("IN - Indiana");
    	_subdivisions.add("KS - Kansas");
    	_subdivisions.add("KY - Kentucky");
    	_subdivisions.add("LA - Louisiana");
    	_subdivisions.add("MA - Massachusetts");
    	_subdivisions.add("MD - Maryland");
    	_subdivisions.add("ME - Maine");
    	_subdivisions.add("MI - Michigan");
    	_subdivisions.add("MN - Minnesota");
    	_subdivisions.add("MO - Missouri");
    	_subdivisions.add ("MP - Northern Mariana Islands");
    	_subdivisions.add("MS - Mississippi");
    	_subdivisions.add("MT - Montana");
    	_subdivisions.add("NC - North Carolina");
    	_subdivisions.add("ND - North Dakota");
    	_subdivisions.add("NE - Nebraska");
    	_subdivisions.add("NH - New Hampshire");
    	_subdivisions.add("NJ - New Jersey");
    	_subdivisions.add("NM - New Mexico");
    	_subdivisions.add("NV - Nevada");
    	_subdivisions.add("NY - New York");
    	_subdivisions.add("OH - Ohio");
    	_subdivisions.add("OK - Oklahoma");
    	_subdivisions.add("OR - Oregon");
    	_subdivisions.add("PA - Pennsylvania");
        _subdivisions.add("PR - Puerto Rico");
        _subdivisions.add("RI - Rhode Island");
        _subdivisions.add("SC - South Carolina");
        _subdivisions.add("SD - South Dakota");
        _subdivisions.add("TN - Tennessee");
        _subdivisions.add("TX - Texas");
        _subdivisions.add("UT - Utah");
        _subdivisions.add("VA - Virginia");
        _subdivisions.add("VI - US Virgin Islands");
        _subdivisions.add("VT - Vermont");
        _subdivisions.add("WA - Washington");
        _subdivisions.add("WI - Wisconsin");
        _subdivisions.add("WV - West Virgina");
        _subdivisions.add("WY - Wyoming");
        
        // Two ZIP formats are kept in this order: the five-digit form first, then the nine-digit
        // form.
        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{5}", "nnnnn"));
        // The hyphen is mandatory here, so "12345-6789" matches this pattern. "123456789" matches
        // neither this nor the five-digit form.
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{5}-[0-9]{4}", "nnnnn-nnnn"));
    	
    	// Stored unchecked, so a null flag is simply returned by getFlag.
    	_flag = flag;
    }
    
    /*****************************************************************************************
     * ICountry Interface Properties
     *****************************************************************************************/
    @Override
    public boolean supportsAddressVerificationService() 
    {
	    // A constant true, independent of any field.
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
	    return _phoneFormats;
	}

	@Override
    public String getPhonePrefix() 
	{
	    // The dialing prefix is returned with the plus sign included.
	    return "+1";
	}
	
	@Override
    public SubdivisionEnum getSubdivisionLabel() 
	{
	    return SubdivisionEnum.StateTerritory;
	}

	@Override
    public ArrayList<String> getSubdivisions() 
	{
	    // The list instance itself, not a copy, so changes a caller makes persist for every later
	    // caller.
	    return _subdivisions;
	}

	@Override
    public PostalCodeLabelEnum getPostalCodeLabel() 
	{
	    // Zip rather than Postal, matching the nine-digit "nnnnn-nnnn" template above.
	    return PostalCodeLabelEnum.Zip;
	}
	
	@Override
    public ArrayList<Pair<String, String>> getPostalCodeFormats() 
	{
	    // The shared list is returned, so a caller must not remove entries if other code depends
	    // on both formats.
	    return _postalCodeFormats;
	}

	@Override
	public boolean hasProvinceCodeInPostalCode() {
		return false;
	}

	@Override
    public Drawable getFlag() 
	{
	    // Returns the drawable handed to the constructor, unchanged.
	    return _flag;
	}
}
