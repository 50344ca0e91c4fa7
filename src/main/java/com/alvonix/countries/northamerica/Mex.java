/*
 * Describes Mexico through the ICountry interface. The constructor builds a ten-digit phone
 * pattern, a list of state entries and a single five-digit postal code pattern, then stores the
 * flag it is given. The getters hand back those fields or constants, and address verification is
 * reported as unsupported. Nothing but caller edits to the returned lists changes the object after
 * construction.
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
 * This class implements the ICountry interface for Mexico.
 * 
 */
public class Mex implements ICountry 
{
	/*****************************************************************************************
     * Instance Variables
     *****************************************************************************************/
	private final CountryEnum _country = CountryEnum.MX;
    /**
     * The currency constant is queried each time getCurrencySymbol is called; the country constant
     * is likewise read by the two code getters.
     */
    private final CurrencyEnum _currency = CurrencyEnum.MXN;
    private final Drawable _flag;
    /**
     * Pairs of regular expression and display template, filled only in the constructor.
     */
    private final ArrayList<Pair<String, String>> _phoneFormats;
    private final ArrayList<String> _subdivisions;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;    
    
    /*****************************************************************************************
     * Constructors
     *****************************************************************************************/
    public Mex(Drawable flag)
    {
    	_phoneFormats = new ArrayList<Pair<String, String>>();
    	// Ten digits with an optional single separator after the third and sixth, so
    	// "555-123-4567" and "5551234567" both match. Unlike the US pattern, parentheses are not
    	// accepted.
    	_phoneFormats.add(new Pair<String, String>("[0-9]{3}[-| ]?[0-9]{3}[-| ]?[0-9]{4}", "xxx-xxx-xxxx"));
    	
    	// Entries keep insertion order, which is not strictly sorted by code (CM comes before CH,
    	// GT before GR). A caller that needs sorted output has to sort the list itself.
    	_subdivisions = new ArrayList<String>();
        _subdivisions.add("AG - Aquascalientes");
        _subdivisions.add("BC - Baja California");
        _subdivisions.add("BS - Baja California Sur");
        _subdivisions.add("CM - Campeche");
        _subdivisions.add("CH - Chihuahua");
        _subdivisions.add("CL - Colima");
        _subdivisions.add("CO - Coahuila");
        _subdivisions.add("CS - Xhiapas");
        _subdivisions.add("DF - Mexico City");
        _subdivisions.add("DG - Durango");        
        _subdivisions.add("EM - M\u00e9xico");
        _subdivisions.add("GT - Guanajuato");
        _subdivisions.add("GR - Guerrero");
        _subdivisions.add("HG - Hidalgo");
        _subdivisions.add("JA - Jalisco");
        _subdivisions.add("MI - Michoac\u00e1n");
        _subdivisions.add("MO - Morelos");
        _subdivisions.add("NA - Nayarit");
        _subdivisions.add("NL - Nuevo Le\u00f3n");
        _subdivisions.add("OA - Oaxaca");
        _subdivisions.add("PU - Puebla");
        _subdivisions.add("QR - Quintana Roo");
        _subdivisions.add("QT - Quer\u00e9taro");
        _subdivisions.add("SI - Sinaloa");
        _subdivisions.add("SL - San Luis Potosi");
        _subdivisions.add("SO - Sonora");
        _subdivisions.add("TB - Tabasco");
        _subdivisions.add("TL - Tlaxcala");
        _subdivisions.add("TM - Tamaulipas");
        _subdivisions.add("VE - Veracruz");
        _subdivisions.add("YU - Yucat\u00e1n");
        _subdivisions.add("ZA - Zacatercas");		
    	
    	// Only one postal format exists for this country.
    	_postalCodeFormats = new ArrayList<Pair<String, String>>();
    	// Exactly five digits, such as "06000". Because the pattern works on text, leading zeros
    	// are preserved.
    	_postalCodeFormats.add(new Pair<String, String>("[0-9]{5}", "nnnnn"));
    	
    	// Kept as passed, null included; getFlag returns it unchanged.
    	_flag = flag;
    }
    
    /*****************************************************************************************
     * ICountry Interface Properties
     *****************************************************************************************/
    @Override
    public boolean supportsAddressVerificationService() 
    {
	    // A fixed false, not derived from any field.
	    return false;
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
	    // The dialing prefix is returned as a string that includes the leading plus sign.
	    return "+52";
	}
	
	@Override
    public SubdivisionEnum getSubdivisionLabel() 
	{
	    // State, not the combined state-and-territory label the US class uses.
	    return SubdivisionEnum.State;
	}

	@Override
    public ArrayList<String> getSubdivisions() 
	{
	    // The same list instance built in the constructor, so edits by one caller are visible to
	    // all later callers.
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
