/*
 * Lists currencies by their ISO 4217 alphabetic code, numeric code and minor-unit digits, plus a
 * display symbol and an English entity name. When the class loads, a static block indexes every
 * constant by its numeric code. getEnumValue finds a constant by alphabetic code with a
 * case-insensitive scan that falls back to USD.
 */
package com.alvonix.countries;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CurrencyEnum
{
    /**
     * Arguments follow the constructor's order: alphabetic code, numeric code, minor unit, symbol
     * and entity name. A symbol can be a CurrencySign constant or one joined with plain text, as
     * in ANG.
     */
    AED("AED",784,2,"AED","United Arab Emirates dirham"),
    AFN("AFN", 971,2,CurrencySign.AFGHANI_SIGN,"Afhan afghani"),
    /**
     * Symbols repeat across currencies ("L", "$", "kr" and "K" each appear several times). Only
     * the alphabetic or numeric code identifies a constant.
     */
    ALL("ALL",8,2,"L","Albanian lek"),
    AMD("AMD",51,2,CurrencySign.DRAM_SIGN,"Armenian dram"),
    ANG("ANG",532,2,"NA" + CurrencySign.SMALL_LETTER_F_WITH_HOOK,"Netherlands Antillean guilder"),
    AOA("AOA",973,2,"Kz","Angolan kwanza"),
    ARS("ARS",32,2,"$","Argentine peso"),
    AUD("AUD",36,2,"A$","Australian dollar"),
    AWG("AWG",533,2,"Afl.","Aruban florin"),
    AZN("AZN",944,2,CurrencySign.MANAT_SIGN,"Azerbijani manat"),
    BAM("BAM",977,2,"KM","Bosnia and Herzegovina convertible mark"),
    BBD("BBD",52,2,"Bds$","Barbados dollar"),
    BDT("BDT",50,2,CurrencySign.TAKA_SIGN,"Bangladeshi taka"),
    BGN("BGN",975,2,CurrencySign.CYRILLIC_CAPITAL_LETTER_EL + "B.","Bulgarian lev"),
    /**
     * The minor unit is the count of fractional digits. With 3 here, 1234 minor units of BHD
     * display as 1.234, against 2 digits for the bulk of entries and 0 for JPY.
     */
    BHD("BHD",48,3,"BD","Bahraini dinar"),
    BIF("BIF",108,0,"FBu","Burundian franc"),
    BMD("BMD",60,2,"BD$","Bermudian dollar"),
    BND("BND",96,2,"B$","Brunei dollar"),
    BOB("BOB",68,2,"Bs","Boliviano"),
    BRL("BRL",986,2,"R$","Brazilian real"),
    BSD("BSD",44,2,"B$","Bahamian dollar"),
    BTN("BTN",64,2,"Nu.","Bhutanese ngultrum"),
    BWP("BWP",72,2,"P","Botswana pula"),
    BYP("BYN",933,2,"Br","Belarusian ruble"),
    BZD("BZD",84,2,"BZ$","Belize dollar"),
    CAD("CAD",124,2,"CA$","Canadian dollar"),
    CDF("CDF",976,2,"FC","Congolese franc"),
    CHF("CHF",756,2,"CHF","Swiss franc"),
    CLP("CLP",152,0,"CLP$","Chilean peso"),
    CNY("CNY",156,2,CurrencySign.YUAN_SIGN,"Chinese yuan"),
    COP("COP",170,2,"COL$","Colombian peso"),
    CRC("CRC",188,2,CurrencySign.COLON_SIGN,"Costa Rican colon"),
    CUP("CUP",192,2,"$MN","Cuban peso"),
    CVE("CVE",132,2,"Esc","Cape Verdean escudo"),
    CZK("CZK",203,2,"K" + CurrencySign.SMALL_LETTER_C_WITH_CARON,"Czech koruna"),
    DJF("DJF",262,0,"Fdj","Djiboutian franc"),
    DKK("DKK",208,2,"kr.","Danish krone"),
    DOP("DOP",214,2,"RD$","Dominican peso"),
    DZD("DZD",12,2,"DA","Algerian dinar"),
    EGP("EGP",818,2,"E" + CurrencySign.POUND_SIGN,"Egyptian pound"),
    ERN("ERN",232,2,"Nkf","Eritean nakfa"),
    ETB("ETB",230,2,"Br","Ethiopian birr"),
    EUR("EUR",978,2,CurrencySign.EURO_SIGN,"Euro"),
    FJD("FJD",242,2,"FJ$","Fiji dollar"),
    FKP("FKP",238,2,"FK"+CurrencySign.POUND_SIGN,"Falkland Island pound"),
    GBP("GBP",826,2,CurrencySign.POUND_SIGN,"Pound Sterling"), //Great Britain
    GEL("GEL",981,2,CurrencySign.LARI_SIGN,"Georgian lari"),
    GHS("GHS",936,2,"GH"+CurrencySign.CEDI_SIGN,"Ghanaian cedi"),
    GIP("GIP",292,2,CurrencySign.POUND_SIGN,"Gibraltar pound"),
    GMD("GMD",270,2,"D","Gambian dalasi"),
    GNF("GNF",324,0,"FG","Guinean franc"),
    CTQ("GTQ",320,2,"Q","Guatemalan quetzal"),
    GYD("GYD",328,2,"G$","Guyanese dollar"),
    HKD("HKD",344,2,"HK$","Hong Kong dollar"),
    HNL("HNL",340,2,"L","Honduran lempira"),
    HRK("HRK",191,2,"kn","Croatian kuna"),
    HTG("HTG",332,2,"G","Haitian gourde"),
    HUF("HUF",348,2,"Ft","Hungarian forint"),
    IDR("IDR",360,2,"Rp","Indonesian rupiah"),
    ILS("ILS",376,2,CurrencySign.NEW_SHEQEL_SIGN,"Israeli new shekel"),
    INR("INR",356,2,CurrencySign.INDIAN_RUPEE_SIGN,"Indian rupee"),
    IQD("IQD",368,3,"IQD.","Iraqi dinar"),
    IRR("IRR",364,2,CurrencySign.RIAL_SIGN,"Iranian rial"),
    ISK("ISK",352,0,"kr","Icelandic krona"),
    JMD("JMD",388,2,"J$","Jamaican dollar"),
    JOD("JOD",400,3,"JD","Joranian dinar"),
    JPY("JPY",392,0,CurrencySign.YEN_SIGN,"Japanese yen"),
    KES("KES",404,2,"Ksh","Kenyan shilling"),
    KGS("KGS",417,2,CurrencySign.SOM_SIGN,"Kyrgyzstani som"),
    KHR("KHR",116,2,CurrencySign.KHMER_CURRENCY_RIEL,"Cambodian riel"),
    KMF("KMF",174,0,"CF","Comoro franc"),
    KPW("KPW",408,2,CurrencySign.WON_SIGN,"North Korean won"),
    KRW("KRW",410,0,CurrencySign.WON_SIGN,"South Korean won"),
    KWD("KWD",414,3,"KD","Kuwaiti dinar"),
    KYD("KYD",136,2,"CI$","Cayman Islands dollar"),
    KZT("KZT",398,2,CurrencySign.TENGE_SIGN,"Kazakhstani tenge"),
    LAK("LAK",418,2,CurrencySign.KIP_SIGN,"Lao kep"),
    LBP("LBP",422,2,"LL","Lebanese pound"),
    LKR("LKR",144,2,CurrencySign.RUPEE_SIGN,"Sri Lankan rupee"),
    LRD("LRD",430,2,"L$","Liberian dollar"),
    LSL("LSL",426,2,"M","Lesotho loti"),
    LYD("LYD",434,3,"LD","Libyan dinar"),
    MAD("MAD",504,2,"DH","Moroccan dirham"),
    MDL("MDL",498,2,"L","Moldovan leu"),
    MGA("MGA",969,2,"Ar","Malagasy ariary"),
    MKD("MKD",807,2,"den","Macedonian denar"),
    MMK("MMK",104,2,"K","Myanmar kyat"),
    MNT("MNT",496,2,CurrencySign.TUGRIK_SIGN,"Mongoliean togrog"),
    MOP("MOP",446,2,"MOP$","Macanese pataca"),
    MRU("MRU",929,2,"UM","Mauritanian ouguiya"),
    MUR("MUR",480,2,CurrencySign.RUPEE_SIGN,"Maurtian rupee"),
    MVR("MVR",462,2,"Rf","Maldivian rufiyaa"),
    MWK("MWK",454,2,"K","Malawain kwacha"),
    MXN("MXN",484,2,"Mex$","Mexican peso"),
    MYR("MYR",458,2,"RM","Malaysian ringgit"),
    MZN("MZN",943,2,"MT","Mozambican metical"),
    NAD("NAD",516,2,"N$","Nambian dollar"),
    NGN("NGN",566,2,CurrencySign.NAIRA_SIGN,"Nigerian naira"),
    NIO("NIO",558,2,"C$","Nicaraguan cordoba"),
    NOK("NOK",578,2,"kr","Norwegian krone"),
    NPR("NPR",524,2,CurrencySign.RUPEE_SIGN,"Nepalese rupee"),
    NZD("NZD",554,2,"NZ$","New Zealand dollar"),
    OMR("OMR",512,3,"R.O.","Omani rial"),
    PAB("PAB",590,2,"B/.","Panamanian balboa"),
    PEN("PEN",604,2,"S/","Peruvian sol"),
    PGK("PGK",598,2,"K","Papua New Guinean kina"),
    PHP("PHP",608,2,CurrencySign.PISO_SIGN,"Philippine peso"),
    PKR("PKR",586,2,CurrencySign.RUPEE_SIGN,"Pakistani rupee"),
    PLN("PLN",985,2,"z" + CurrencySign.SMALL_LETTER_L_WITH_BAR,"Polish zloty"),
    PYG("PYG",600,0,CurrencySign.GUARANI_SIGN, "Paraguqyan guarani"),
    QAR("QAR",634,2,"QR","Qatari riyal"),
    RON("RON",946,2,"L","Romanian leu"),
    RSD("RSD",941,2,"din","Serbian dinar"),
    RUB("RUB",643,2,CurrencySign.RUBLE_SIGN,"Russian ruble"),
    RWF("RWF",646,0,"FRw","Rwandan franc"),
    SAR("SAR",682,2,"SAR","Saudi riyal"),
    SBD("SBD",90,2,"SI$","Solomon Island dollar"),
    SCR("SCR",690,2,"SCR","Seychelles rupee"),
    SDG("SDG",938,2,CurrencySign.POUND_SIGN+"SD","Sudanese pound"),
    SEK("SEK",752,2,"kr","Swedish krona"),
    SGD("SGD",702,2,"S$","Singapore dollar"),
    SHP("SHP",654,2,CurrencySign.POUND_SIGN,"Saint Helena pound"),
    SLL("SLL",694,2,"Le","Sierra Leonean leone"),
    SOS("SOS",706,2,"Sh.So.","Somali shilling"),
    SRD("SRD",968,2,"Sr$","Surinamese dollar"),
    SSP("SSP",728,2,"SS"+CurrencySign.POUND_SIGN,"South Sudanese pound"),
    STN("STN",930,2,"Db","Sao Tome and Principe dobra"),
    SVC("SVC",222,2,CurrencySign.COLON_SIGN,"Salvadorian colon"),
    SYP("SYP",760,2,CurrencySign.POUND_SIGN + "S","Syrian pound"),
    SZL("SZL",748,2,"E","Swazi lilangeni"),
    THB("THB",764,2,CurrencySign.BAHT_SIGN,"Thai baht"),
    TJS("TJS",972,2,"SM","Tajikistani somoni"),
    TMT("TMT",934,2,"T","Turkenistan manat"),
    TND("TND",788,3,"DT","Tunisian dinar"),
    TOP("TOP",776,2,"T$","Tongan paanga"),
    TRY("TRY",949,2,CurrencySign.LIRA_SIGN,"Turkish lira"),
    TTD("TTD",780,2,"TT$","Trinidad and Tobago dollar"),
    TWD("TWD",901,2,"NT$","New Taiwan dollar"),
    TZS("TZS",834,2,"TSh","Tanzanian shilling"),
    UAH("UAH",980,2,CurrencySign.HRYVNIA_SIGN ,"Ukrainian hryvnia"),
    UGX("UGX",800,0,"USh","Ugandan shilling"),
    USD("USD",840,2,"$","United States dollar"),
    UYU("UYU",858,2,"$U","Uraguayan peso"),
    UZS("UZS",860,2,"so" + CurrencySign.MODIFIER_TURNED_COMMA + "m","Uzbekistan som"),
    VES("VES",928,2,"Bs.S.","Venezuelan bolivar soberano"),
    VND("VND",704,0,CurrencySign.DONG_SIGN,"Vietnamese dong"),
    VUV("VUV",548,0,"VT","Vanuatu vatu"),
    WST("WST",882,2,"WS$","Samoan tala"),
    XAF("XAF",950,0,"FCFA","CFA franc BEAC"),
    XCD("XCD",951,2,"EC$","East Caribbean dollar"),
    XOF("XOF",952,0,"CFA","CFA franc BCEAO"),
    XPF("XPF",953,0,"F","CFP franc (franc Pacifique)"),
    YER("YER",886,2,"YR","Yemani rial"),
    ZAR("ZAR",710,2,"R","South African rand"),
    ZMW("ZMW",967,2,"K","Zambian kwacha"),
    ZWL("ZWL",932,2,"Z$","Zimbabwean dollar");

    /**
     * All fields are final and set once by the constructor, so each constant's data is fixed from
     * class load on.
     */
    private final String _alphabeticCode;
    private final int    _numericCode;
    private final int _minorUnit;
    private final String _symbol;
    private final String _entity;

    /**
     * Index by numeric code, filled in the static block below with keys from getNumericCode. If
     * two constants shared a code, the later one in declaration order would replace the earlier.
     */
    private static final Map<Integer, CurrencyEnum> _map = new HashMap<>();
    static {
        // Enum constants initialise before later static initialisers, so this loop sees every
        // constant. The constructor must not touch _map, because _map is still null while the
        // constants are built. EnumSet.allOf iterates in declaration order.
        for (CurrencyEnum element : EnumSet.allOf(CurrencyEnum.class)) {
            _map.put(element.getNumericCode(),element);
        }
    }

    /**
     * Stores the values as given, with no checks on code format, range or uniqueness.
     */
    CurrencyEnum(String alphaCode, int numCode, int minorUnit,String symbol,String entity)
    {
        _alphabeticCode = alphaCode;
        _numericCode    = numCode;
        _minorUnit      = minorUnit;
        _symbol         = symbol;
        _entity         = entity;
    }
    public String getAlphabeticCode(){return _alphabeticCode;}
    /**
     * The numeric code is an int, so the leading zeros of the three-digit form are lost: ALL
     * stores 8, not 008. Format with zero padding if the three-digit form is needed.
     */
    public int getNumericCode(){return _numericCode;}
    public int getMinorUnit(){return _minorUnit;}
    public String getSymbol(){return _symbol;}
    public String getEntity(){return _entity;}
    /**
     * Scans all constants in declaration order and returns the first whose alphabetic code
     * matches, ignoring case, so "eur" returns EUR. The match uses the code string, not the
     * constant name. No match, including null input, yields USD, because equalsIgnoreCase(null)
     * returns false.
     */
    public static CurrencyEnum getEnumValue(String value)
    {
        for (CurrencyEnum element : EnumSet.allOf(CurrencyEnum.class)) {
            if (element.getAlphabeticCode().equalsIgnoreCase(value))
            {
                return element;
            }
        }
        // A caller cannot tell a miss from a real USD request by the result alone. To detect a
        // miss, compare the input with the result's getAlphabeticCode.
        return CurrencyEnum.USD;
    }
}
