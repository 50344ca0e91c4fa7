/*
 * Builds, once per process, a shared registry that turns the selection lines read from the app's
 * string-array resource into ICountry objects, each created with a drawable resource, and keeps
 * those lines as a list for a selection UI. The first two-argument constructor call fills the
 * static instance, and every getter reads that instance. That constructor must therefore run
 * before any lookup, including lookups on objects made with the no-argument constructor. A line is
 * resolved by taking the text before its first hyphen as a country code. Two helpers map
 * subdivision and postal-label enums to fixed offsets into string arrays.
 */
package com.alvonix.countries;

import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.content.res.AppCompatResources;

import com.ambuenergy.R;
import com.alvonix.countries.africa.Zaf;
import com.alvonix.countries.asia.Ind;
import com.alvonix.countries.asia.Jpn;
import com.alvonix.countries.asia.Kor;
import com.alvonix.countries.europe.Bel;
import com.alvonix.countries.europe.Che;
import com.alvonix.countries.europe.Deu;
import com.alvonix.countries.europe.Esp;
import com.alvonix.countries.europe.Fra;
import com.alvonix.countries.europe.Gbr;
import com.alvonix.countries.europe.Ita;
import com.alvonix.countries.europe.Nld;
import com.alvonix.countries.europe.Swe;
import com.alvonix.countries.northamerica.Can;
import com.alvonix.countries.northamerica.Mex;
import com.alvonix.countries.northamerica.Usa;
import com.alvonix.countries.pacifica.Aus;
import com.alvonix.countries.pacifica.Nzl;
import com.alvonix.countries.southamerica.Arg;
import com.alvonix.countries.southamerica.Bra;
import com.alvonix.countries.southamerica.Chl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class CountryMapper {
    /**
     * Separator between the code and the rest of a line. getCountry and addCountry both split on
     * it, so both expect lines shaped like the default entry built in the constructor: a code,
     * then " - ", then a name.
     */
    private final String SPLITTER = "-";
    /**
     * Process-wide instance. The first two-argument constructor call sets it, and every instance
     * method reads it, so all objects share one map and one list.
     */
    private static CountryMapper _instance;
    /**
     * Maps a country enum to its ICountry. Only codes recognised in addCountry get an entry, and
     * HashMap.get returns null for any other key.
     */
    private HashMap<CountryEnum, ICountry>_countries;
    /**
     * Lines offered for selection. Slot 0 holds the default entry, which starts from the locale
     * and can be replaced by resetToUserSelectedCounty. The resource lines follow in resource
     * order.
     */
    private ArrayList<String> _countrySelectionList;
    /**
     * Offsets returned by getSubdivisionStringArrayOffset, where 0 means no recognised
     * subdivision. The postal offsets below reuse 0 and 1, but for a separate array.
     */
    private static final int NONE_INDEX = 0;
    private static final int AUTO_COMM_INDEX = 1;
    private static final int CANTON_INDEX = 2;
    private static final int PREFECTURE_INDEX = 3;
    private static final int PROVINCE_INDEX = 4;
    private static final int PROVINCE_CITY_INDEX = 5;
    private static final int PROVINCE_TERR_INDEX = 6;
    private static final int REGION_INDEX = 7;
    private static final int STATE_INDEX = 8;
    private static final int STATE_TERR_INDEX = 9;
    private static final int POSTAL_CODE_INDEX = 0;
    private static final int ZIP_CODE_INDEX = 1;

    /**
     * Holds no state of its own. Its methods work only after a two-argument constructor has filled
     * the static instance; before that, _instance is null.
     */
    public CountryMapper(){};
    public CountryMapper(Resources resources, Context appContext) {
        // Only the first construction fills the data. Later calls leave the existing map and list
        // untouched, and the new object just reads through _instance.
        if(_instance == null)
        {
            _instance = this;
            _countries = new HashMap<>();
            // _instance is this object at this point, so writing through it or through this
            // reaches the same fields.
            _instance._countrySelectionList = new ArrayList<>();

            ArrayList<String> countryList = new ArrayList<>();
            // The device locale's country seeds slot 0, so a default exists before the user
            // chooses. The map holds an entry for it only if the same country also appears in the
            // resource array, because only addCountry fills the map. If it does, that country
            // appears twice in the list.
            CountryEnum defaultCountry = CountryEnum.getEnumValue(Locale.getDefault().getCountry());
            String defaultText = defaultCountry.getAlpha3Code() + " - " + defaultCountry.getCountyName();
            _instance._countrySelectionList.add(defaultText);

            Collections.addAll(countryList, resources.getStringArray(R.array.countrySpinnerList));

            for (String countryLine:countryList)
            {
                // Each line is listed even when addCountry stores nothing for it. Hyphen-less
                // lines and unrecognised codes still show up for selection.
                addCountry(countryLine, appContext);

                _instance._countrySelectionList.add(countryLine);
            }
        }
    }
    public ArrayList<String> getCountrySelectionList(){return _instance._countrySelectionList;}
    public ICountry getDefaultCountry(){
        // Resolves whatever occupies slot 0. After resetToUserSelectedCounty, this returns the
        // user's choice rather than the locale's country.
        return getCountry(_instance._countrySelectionList.get(0));
    }
    public void resetToUserSelectedCounty(String selected)
    {
        // Replaces slot 0 in place and keeps the list size. remove(0) throws
        // IndexOutOfBoundsException on an empty list, but the constructor adds the default entry
        // first.
        _instance._countrySelectionList.remove(0);
        _instance._countrySelectionList.add(0,selected);
    }
    public ICountry getCountry(String countrySelection)
    {
            // Example: "JPN - Japan" splits into "JPN " and " Japan", and the trimmed first part
            // "JPN" becomes the code. A string without a hyphen is passed whole as a bare code.
            if (countrySelection.contains(SPLITTER))
            {
                String[] lineBreak = countrySelection.split(SPLITTER);
                CountryEnum countryEnum = CountryEnum.getEnumValue(lineBreak[0].trim());
                return _instance._countries.get(countryEnum);
            }
            else
            {
                CountryEnum countryEnum = CountryEnum.getEnumValue(countrySelection);
                return _instance._countries.get(countryEnum);
            }
    }
    private void addCountry(String countryLine, Context appContext)
    {
        // Lines without the separator are skipped and never get a map entry.
        if (countryLine.contains(SPLITTER))
        {
            String[] lineBreak = countryLine.split(SPLITTER);
            String countryCodeStr = lineBreak[0].trim();
            CountryEnum countryEnum   = CountryEnum.getEnumValue(countryCodeStr);

            // Turns "NZL" into "Nzl". The checks below use equalsIgnoreCase, so this recasing does
            // not change which branch matches. A line that starts with the separator leaves an
            // empty code, and charAt(0) then throws.
            countryCodeStr   = (countryCodeStr.charAt(0) + (countryCodeStr.substring(1).toLowerCase(Locale.US))); // first letter kept, rest lower-cased

            // A recognised code creates its class with the matching drawable from the app context.
            // A code matching no branch adds nothing. A repeated code replaces the earlier entry,
            // since HashMap.put overwrites.
            if (countryCodeStr.equalsIgnoreCase("ARG"))
            {
                Arg newCountry = new Arg(AppCompatResources.getDrawable(appContext, R.drawable.ar));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("AUS"))
            {
                Aus newCountry = new Aus(AppCompatResources.getDrawable(appContext, R.drawable.au));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("BEL"))
            {
                Bel newCountry = new Bel(AppCompatResources.getDrawable(appContext, R.drawable.be));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("BRA"))
            {
                Bra newCountry = new Bra(AppCompatResources.getDrawable(appContext, R.drawable.br));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("CAN"))
            {
                Can newCountry = new Can(AppCompatResources.getDrawable(appContext, R.drawable.ca));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("CHE"))
            {
                Che newCountry = new Che(AppCompatResources.getDrawable(appContext, R.drawable.ch));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("CHL"))
            {
                Chl newCountry = new Chl(AppCompatResources.getDrawable(appContext, R.drawable.cl));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("DEU"))
            {
                Deu newCountry = new Deu(AppCompatResources.getDrawable(appContext, R.drawable.de));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("ESP"))
            {
                Esp newCountry = new Esp(AppCompatResources.getDrawable(appContext, R.drawable.es));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("FRA"))
            {
                Fra newCountry = new Fra(AppCompatResources.getDrawable(appContext, R.drawable.fr));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("GBR"))
            {
                Gbr newCountry = new Gbr(AppCompatResources.getDrawable(appContext, R.drawable.gb));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("IND"))
            {
                Ind newCountry = new Ind(AppCompatResources.getDrawable(appContext, R.drawable.in));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("ITA"))
            {
                Ita newCountry = new Ita(AppCompatResources.getDrawable(appContext, R.drawable.it));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("JPN"))
            {
                Jpn newCountry = new Jpn(AppCompatResources.getDrawable(appContext, R.drawable.jp));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("KOR"))
            {
                Kor newCountry = new Kor(AppCompatResources.getDrawable(appContext, R.drawable.kr));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("MEX"))
            {
                Mex newCountry = new Mex(AppCompatResources.getDrawable(appContext, R.drawable.mx));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("NLD"))
            {
                Nld newCountry = new Nld(AppCompatResources.getDrawable(appContext, R.drawable.nl));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("NZL"))
            {
                Nzl newCountry = new Nzl(AppCompatResources.getDrawable(appContext, R.drawable.nz));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("SWE"))
            {
                Swe newCountry = new Swe(AppCompatResources.getDrawable(appContext, R.drawable.se));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("USA"))
            {
                Usa newCountry = new Usa(AppCompatResources.getDrawable(appContext, R.drawable.us));
                _instance._countries.put(countryEnum, newCountry);
            }
            else if (countryCodeStr.equalsIgnoreCase("ZAF"))
            {
                Zaf newCountry = new Zaf(AppCompatResources.getDrawable(appContext, R.drawable.za));
                _instance._countries.put(countryEnum, newCountry);
            }
        }
    }
    /**
     * Returns a fixed index from 0 to 9 for each subdivision kind. Null and any kind not listed
     * fall through to 0, because == against each constant is false.
     */
    public int getSubdivisionStringArrayOffset(SubdivisionEnum subdivision){
            if (subdivision == SubdivisionEnum.AutonomousCommunity)
            {
                return AUTO_COMM_INDEX;
            }
            else if (subdivision == SubdivisionEnum.Canton) {
                return CANTON_INDEX;
            }
            else if (subdivision == SubdivisionEnum.Prefecture) {
                return PREFECTURE_INDEX;
            }
            else if (subdivision == SubdivisionEnum.Province) {
                return PROVINCE_INDEX;
            }
            else if (subdivision == SubdivisionEnum.ProvinceCity) {
                return PROVINCE_CITY_INDEX;
            }
            else if (subdivision == SubdivisionEnum.ProvinceTerritory) {
                return PROVINCE_TERR_INDEX;
            }
            else if (subdivision == SubdivisionEnum.Region) {
                return REGION_INDEX;
            }
            else if (subdivision == SubdivisionEnum.State) {
                return STATE_INDEX;
            }
            else if (subdivision == SubdivisionEnum.StateTerritory) {
                return STATE_TERR_INDEX;
            }
            return NONE_INDEX;
    }
    /**
     * Only Zip maps to 1. Every other label, and null, gives 0.
     */
    public int getPostalStringArrayOffice(PostalCodeLabelEnum postalCode){
        if (postalCode == PostalCodeLabelEnum.Zip)
        {
            return ZIP_CODE_INDEX;
        }
        return POSTAL_CODE_INDEX;
    }
}
