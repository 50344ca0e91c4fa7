/*
 * Describes Italy for a country-lookup interface. The constructor fills fixed lists of phone
 * patterns, province names and a postal-code pattern, and stores the given flag drawable. After
 * that, every getter returns either one of those stored objects or a constant. The country codes
 * come from the IT enum constant and the currency symbol from EUR. The dialling prefix is the
 * literal "+39", and both capability flags are fixed at false. Nothing changes after construction
 * except through the lists the getters hand out.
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

public class Ita implements ICountry {
    private final CountryEnum                  _country = CountryEnum.IT;
    private final CurrencyEnum                 _currency = CurrencyEnum.EUR;
    private final Drawable                     _flag;
    private final ArrayList<Pair<String, String>> _postalCodeFormats;
    /**
     * Created at its declaration rather than in the constructor. Each entry pairs a regular
     * expression with a display mask in which x marks a digit.
     */
    private final ArrayList<Pair<String, String>>             _phoneFormats       = new ArrayList<Pair<String, String>>();
    /**
     * Filled in the constructor with strings of the form "code - name": a two-letter province
     * code, a spaced hyphen, then a name.
     */
    private final ArrayList<String>                                            _subdivisions;

    /**
     * The icon is stored without a null check, so getFlag returns exactly what is passed here,
     * null included. Every final field is assigned once in this body or at its declaration.
     */
    public Ita(Drawable icon) {
        // Phone formats
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{3}[-| ]?[0-9]{6}", "xx-xxx-xxxxxx"));
        // Both phone patterns share a two-digit group and a three-digit group, each followed by an
        // optional separator from the class [-| ]. They differ only in the last group, six or
        // seven digits. So "06 123 456789" fits the first (2+3+6 = 11 digits) and "06-123-4567890"
        // fits the second (12 digits).
        _phoneFormats.add(new Pair<String, String>("[0-9]{2}[-| ]?[0-9]{3}[-| ]?[0-9]{7}", "xx-xxx-xxxxxxx"));


        // Provinces
        _subdivisions = new ArrayList<String>();
        // 104 entries follow, added in alphabetical order of their two-letter code.
        // getSubdivisions returns them in this same order.
        _subdivisions.add("AG - Agrigento");
        _subdivisions.add("AL - Alessandria");
        _subdivisions.add("AN - Ancona");
        _subdivisions.add("AO - Aosta");
        _subdivisions.add("AP - Ascoli Piceno");
        _subdivisions.add("AQ - L’Aquila");
        _subdivisions.add("AR - Arezzo");
        _subdivisions.add("AT - Asti");
        _subdivisions.add("AV - Avellino");
        _subdivisions.add("BA - Bari");
        _subdivisions.add("BG - Bergamo");
        _subdivisions.add("BI - Biella");
        _subdivisions.add("BL - Belluno");
        _subdivisions.add("BN - Bevenento");
        _subdivisions.add("BO - Bologna");
        _subdivisions.add("BR - Brindisi");
        _subdivisions.add("BS - Brescia");
        _subdivisions.add("BT - Barletta-Andria-Trani");
        _subdivisions.add("BZ - South Tyrol");
        _subdivisions.add("CA - Cagliari");
        _subdivisions.add("CB - Campobasso");
        _subdivisions.add("CE - Caserta");
        _subdivisions.add("CH - Chieti");
        _subdivisions.add("CL - Caltanissetta");
        _subdivisions.add("CN - Cuneo");
        _subdivisions.add("CO - Como");
        _subdivisions.add("CR - Cremona");
        _subdivisions.add("CS - Cosenza");
        _subdivisions.add("CT - Catania");
        _subdivisions.add("CZ - Catanzaro");
        _subdivisions.add("EN - Enna");
        _subdivisions.add("FC - Forli-Cesena");
        _subdivisions.add("FG - Foggia");
        _subdivisions.add("FI - Florence");
        _subdivisions.add("FM - Fermo");
        _subdivisions.add("FR - Frosinone");
        _subdivisions.add("GE - Genoa");
        _subdivisions.add("GO - Gorizia");
        _subdivisions.add("GR - Grosseto");
        _subdivisions.add("IM - Imperia");
        _subdivisions.add("IS - Isernia");
        _subdivisions.add("KR - Crotone");
        _subdivisions.add("LC - Lecco");
        _subdivisions.add("LE - Leece");
        _subdivisions.add("LI - Livorno");
        _subdivisions.add("LO - Lodi");
        _subdivisions.add("LT - Latina");
        _subdivisions.add("LU - Lucca");
        _subdivisions.add("MB - Monza and Brianza");
        _subdivisions.add("MC - Macerata");
        _subdivisions.add("MI - Milan");
        _subdivisions.add("MO - Modena");
        _subdivisions.add("MS - Massa and Carrara");
        _subdivisions.add("MT - Matera");
        _subdivisions.add("NA - Naples");
        _subdivisions.add("NO - Novara");
        _subdivisions.add("NU - Nuoro");
        _subdivisions.add("OR - Oristano");
        _subdivisions.add("PA - Palermo");
        _subdivisions.add("PC - Piacenza");
        _subdivisions.add("PD - Padua");
        _subdivisions.add("PE - Pescara");
        _subdivisions.add("PG - Perugia");
        _subdivisions.add("PI - Pisa");
        _subdivisions.add("PN - Prodenone");
        _subdivisions.add("PO - Prato");
        _subdivisions.add("PR - Parma");
        _subdivisions.add("PT - Pistoia");
        _subdivisions.add("PU - Pesaro and Urbino");
        _subdivisions.add("PV - Pavia");
        _subdivisions.add("PZ - Porenza");
        _subdivisions.add("RA - Ravenna");
        _subdivisions.add("RC - Reggio Calabria");
        _subdivisions.add("RE - Reggio Emilia");
        _subdivisions.add("RG - Ragusa");
        _subdivisions.add("RI - Rieti");
        _subdivisions.add("RM - Rome");
        _subdivisions.add("RN - Rimini");
        _subdivisions.add("RO - Rovigo");
        _subdivisions.add("SA - Salerno");
        _subdivisions.add("SI - Siena");
        _subdivisions.add("SO - Sondrio");
        _subdivisions.add("SP - La Spezia");
        _subdivisions.add("SR - Syracuse");
        _subdivisions.add("SS - Sassari");
        _subdivisions.add("SU - South Sardinia");
        _subdivisions.add("SV - Savona");
        _subdivisions.add("TA - Taranto");
        _subdivisions.add("TE - Teramo");
        _subdivisions.add("TN - Trento");
        _subdivisions.add("TO - Turin");
        _subdivisions.add("TP - Trapani");
        _subdivisions.add("TR - Terni");
        _subdivisions.add("TS - Trieste");
        _subdivisions.add("TV - Treviso");
        _subdivisions.add("UD - Udine");
        _subdivisions.add("VA - Varese");
        _subdivisions.add("VB - Verbano-Cusio-Ossola");
        _subdivisions.add("VC - Vercelli");
        _subdivisions.add("VE - Venice");
        _subdivisions.add("VI - Vicenza");
        _subdivisions.add("VR - Verona");
        _subdivisions.add("VT - Viterbo");
        _subdivisions.add("VV - Vibo Valentia");


        // Postal code formats
        _postalCodeFormats = new ArrayList<Pair<String, String>>();
        // The only postal pattern is exactly five digits, shown as the mask nnnnn; "00184" fits
        // it.
        _postalCodeFormats.add(new Pair<String, String>("[0-9]{5}", "nnnnn"));


        // Flag
        _flag = icon;
    }

    /**
     * Read from the IT constant rather than stored as text, as is the three-letter code below.
     */
    @Override
    public String getShortCountryCode() {
        return _country.getAlpha2Code();
    }


    @Override
    public String getLongCountryCode() {
        return _country.getAlpha3Code();
    }

    /**
     * Comes from the EUR constant, which the Netherlands class below also uses, so both report the
     * same symbol.
     */
    @Override
    public String getCurrencySymbol() {
        return _currency.getSymbol();
    }

    /**
     * Returns the internal list itself rather than a copy. A caller that adds or removes entries
     * changes what every later call sees.
     */
    @Override
    public ArrayList<Pair<String, String>> getPhoneFormats() {
        return _phoneFormats;
    }


    /**
     * Province pairs with the province names filled in above.
     */
    @Override
    public SubdivisionEnum getSubdivisionLabel() { return SubdivisionEnum.Province; }

    @Override
    public ArrayList<String> getSubdivisions() {
        return _subdivisions;
    }

    @Override
    public PostalCodeLabelEnum getPostalCodeLabel() { return PostalCodeLabelEnum.Postal; }

    /**
     * Returns the same list instance on every call; its one entry is the five-digit pattern.
     */
    @Override
    public ArrayList<Pair<String, String>> getPostalCodeFormats() {
        return _postalCodeFormats;
    }


    @Override
    public Drawable getFlag() {
        return _flag;
    }

    /**
     * Hard-coded here rather than taken from the country constant.
     */
    @Override
    public String getPhonePrefix() {
        return "+39";
    }


    /**
     * Constant false; the postal pattern holds only digits and no province letters.
     */
    @Override
    public boolean hasProvinceCodeInPostalCode() { return false; }

    /**
     * Constant false, independent of anything given to the constructor.
     */
    @Override
    public boolean supportsAddressVerificationService() { return false; }
}
