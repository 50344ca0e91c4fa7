/*
 * Holds a fixed table of countries and territories, where each constant carries an English short
 * name, a two-letter code, a three-letter code, a numeric code and an integer currency symbol
 * placement value. Each constant's constructor stores its five arguments in final fields, and
 * plain getters return them. After all constants exist, a static block builds a map from numeric
 * code to constant. getEnumValue resolves a two- or three-letter code string to a constant by a
 * case-insensitive scan in declaration order, and it returns US when nothing matches.
 */
package com.alvonix.countries;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Every constant passes its arguments in the same order: English short name, alpha-2 code, alpha-3
 * code, numeric code, then the currency symbol placement value; the constant's own name is its
 * alpha-2 code.
 */
public enum CountryEnum
{
    // Stores the Country & Territories list recomended by
    // ISO 3166 standard for country codes
    
    AF("Afghanistan", "AF", "AFG", 4, 200),
    AX("Aland Islands", "AX", "ALA", 248, 210),
    AL("Albania", "AL", "ALB", 8, 210),
    DZ("Algeria", "DZ", "DZA", 12, 210),
    AS("American Somoa", "AS", "ASM", 16, 100),
    AD("Andorra", "AD", "AND", 20, 210),
    AO("Angola", "AO", "AGO", 24, 200),
    AI("Anguilla", "AI", "AIA", 660, 210),
    AQ("Antarctica", "AQ", "ATA", 10, 100),
    AG("Antigua and Barbuda", "AG", "ATG", 28, 100),
    AR("Argentina", "AR", "ARG", 32, 100),
    AM("Armenia", "AM", "ARM", 51, 200),
    AW("Aruba", "AW", "ABW", 533, 200),
    AU("Australia", "AU", "AUS", 36, 100),
    AT("Austria", "AT", "AUT", 40, 210),
    AZ("Azerbaijan", "AZ", "AZE", 31, 200),
    BS("Bahamas", "BS", "BHS", 44, 100),
    BH("Bahrian", "BH", "BHR", 48, 200),
    BD("Bangladesh", "BD", "BGD", 50, 100),
    BB("Barbados", "BB", "BRB", 52, 100), 
    BY("Belarus", "BY", "BLR", 112, 210),
    BE("Belgium", "BE", "BEL", 56, 110),
    BZ("Belize", "BZ", "BLZ", 84, 200),
    BJ("Benin", "BJ", "BEN", 204, 200),
    BM("Bermuda", "BM", "BMU", 60, 100),
    BT("Bhutan", "BT", "BTN", 64, 100),
    BO("Bolivia (Plurinational State of)", "BO", "BOL", 68, 100),
    BQ("Bonaire, Sint Eustatius and Saba", "BQ", "BES", 535, 100),
    BA("Bosnia and Herzegovina", "BA", "BIH", 70, 210),
    BW("Botswana", "BW", "BWA", 72, 200),
    BV("Bouvet Island", "BV", "BVT", 74, 210),
    BR("Brazil", "BR", "BRA", 76, 100),
    IO("British Indian Ocean Territory", "IO", "IOT", 86, 100),
    BN("Brunei Darussalam", "BN", "BRN", 96, 100),
    BG("Bulgaria", "BG", "BGR", 100, 210),
    BF("Burkina Faso", "BF", "BFA", 854, 200),
    BI("Burundi", "BI", "BDI", 108, 200),
    CV("Cabo Verde", "CV", "CPV", 132, 300),
    KH("Cambodia", "KH", "KHM", 116, 200),
    CM("Cameroon", "CM", "CMR", 120, 200),
    CA("Canada", "CA", "CAN", 124, 100),
    KY("Cayman Islands", "KY", "CYM", 136, 100),
    CF("Central African Republic", "CF", "CAF", 140, 200),
    TD("Chad", "TD", "TCD", 148, 200),
    CL("Chile", "CL", "CHL", 152, 200),
    CN("China", "CN", "CHN", 156, 100),
    CX("Christmas Island", "CX", "CXR", 162, 100),
    CC("Cocos (Keeling) Islands", "CC", "CCK", 166, 100),
    CO("Colombia", "CO", "COL", 170, 100),
    KM("Comoros", "KM", "COM", 174, 200),
    CG("Congo", "CG", "COG", 178, 200),
    CD("Congo, Democratic Republic of the", "CD", "COD", 180, 200),
    CK("Cook Islands", "CK", "COK", 184, 100),
    CR("Costa Rica", "CR", "CRI", 188, 100),
    CI("Cote d'Ivoire", "CI", "CIV", 384, 200),
    HR("Croatia", "HR", "HRV", 191, 210),
    CU("Cuba", "CU", "CUB", 192, 100),
    CW("Curacao", "CW", "CUW", 531, 100),
    CY("Cyprus", "CY", "CYP", 196, 100),
    CZ("Czechia", "CZ", "CZE", 203, 210),
    DK("Denmark", "DK", "DNK", 208, 210),
    DJ("Djibouti", "DJ", "DJI", 262, 200),
    DM("Dominica", "DM", "DMA", 212, 100),
    DO("Dominican Republic", "DO", "DOM", 214, 100),
    EC("Ecuador", "EC", "ECU", 218, 100),
    EG("Egypt", "EG", "EGY", 818, 100),
    SV("El Salvador", "SV", "SLV", 222, 100),
    GQ("Equatorial Guinea", "GQ", "GNQ", 226, 200),
    ER("Eritrea", "ER", "ERI", 232, 200),
    EE("Estonia", "EE", "EST", 233, 210),
    SZ("Eswatini", "SZ", "SWZ", 748, 100),
    ET("Ethiopia", "ET", "ETH", 231, 200),
    FK("Falkland Islands (Malvinas)", "FK", "FLK", 238, 100),
    FO("Faroe Islands", "FO", "FRO", 234, 210),
    FJ("Fiji", "FJ", "FJI", 242, 100),
    FI("Finland", "FI", "FIN", 246, 210),
    FR("France", "FR", "FRA", 250, 210),
    GF("French Guiana", "GF", "GUF", 254, 210),
    PF("French Polynesia", "PF", "PYF", 258, 210),
    TF("French Southern Territories", "TF", "ATF", 260, 210),
    GA("Gabon", "GA", "GAB", 266, 200),
    GM("Gambia", "GM", "GMB", 270, 200),
    GE("Georgia", "GE", "GEO", 268, 200),
    DE("Germany", "DE", "DEU", 276, 210),
    GH("Ghana", "GH", "GHA", 288, 100),
    GI("Gibralter", "GI", "GIB", 292, 100),
    GR("Greece", "GR", "GRC", 300, 210),
    GL("Greenland", "GL", "GRL", 304, 200),
    GD("Grenada", "GD", "GRD", 308, 100),
    GP("Guadeloupe", "GP", "GLP", 312, 200),
    GU("Guam", "GU", "GUM", 315, 100),
    GT("Guatemala", "GT", "GTM", 320, 100),
    GG("Guernsey", "GG", "GGY", 831, 100),
    GN("Guinea", "GN", "GIN", 324, 200),
    GW("Guinea-Bissau", "GW", "GNB", 624, 200),
    GY("Guyana", "GY", "GUY", 328, 100),
    HT("Haiti", "HT", "HTI", 332, 200),
    HM("Heard Island and McDonald Islands", "HM", "HMD", 334, 100),
    VA("Holy See", "VA", "VAT", 336, 210),
    HN("Honduras", "HN", "HND", 340, 100),
    HK("Hong Kong", "HK", "HKG", 344, 100),
    HU("Hungary", "HU", "HUN", 348, 210),
    IS("Iceland", "IS", "ISL", 352, 210),
    IN("India", "IN", "IND", 356, 100),
    ID("Indonesia", "ID", "IDN", 360, 100),
    IR("Iran (Islamic Republic of)", "IR", "IRN", 364, 200),
    IQ("Iraq", "IQ", "IRQ", 368, 200),
    IE("Ireland", "IE", "IRL", 372, 110),
    IM("Isle of Man", "IM", "IMN", 833, 100),
    IL("Israel", "IL", "ISR", 376, 100),
    IT("Italy", "IT", "ITA", 380, 210),
    JM("Jamaica", "JM", "JAM", 388, 100),
    JP("Japan", "JP", "JPN", 392, 100),
    JE("Jersey", "JE", "JEY", 832, 100),
    JO("Jordan", "JO", "JOR", 400, 200),
    KZ("Kazakhstan", "KZ", "KAZ", 398, 200),
    KE("Kenya", "KE", "KEN", 404, 210),
    KI("Kiribati", "KI", "KIR", 296, 100),
    KP("Korea (Democratic People's Republic of)", "KP", "PRK", 408, 100),
    KR("Korea, Republic of", "KR", "KOR", 410, 100),
    KW("Kuwait", "KW", "KWT", 414, 200),
    KG("Kyrgyzstan", "KG", "KGZ", 417, 200),
    LA("Loa People's Democratic Republic", "LA", "LAO", 418, 200),
    LV("Latvia", "LV", "LVA", 428, 110),
    LB("Lebanon", "LB", "LBN", 422, 100),
    LS("Lesotho", "LS", "LSO", 426, 100),
    LR("Liberia", "LR", "LBR", 430, 100),
    LY("Libya", "LY", "LBY", 434, 200),
    LI("Liechtenstein", "LI", "LIE", 438, 210),
    LT("Lithuania", "LT", "LTU", 440, 200),
    LU("Luxembourg", "LU", "LUX", 442, 110),
    MO("Macao", "MO", "MAC", 446, 100),
    MG("Madagascar", "MG", "MDG", 450, 200),
    MW("Malawi", "MW", "MWI", 454, 100),
    MY("Malaysia", "MY", "MYS", 458, 100),
    MV("Maldives", "MV", "MDV", 462, 100),
    ML("Mali", "ML", "MLI", 466, 200),
    MT("Malta", "MT", "MLT", 470, 100),
    MH("Marshall Islands", "MH", "MHL", 584, 100),
    MQ("Martinique", "MQ", "MTQ", 474, 210),
    MR("Mauritania", "MR", "MRT", 478, 210),
    MU("Mauritius", "MU", "MUS", 480, 100),
    YT("Mayotte", "YT", "MYT", 175, 210),
    MX("Mexico", "MX", "MEX", 484, 100),
    FM("Micronesia (Federated States of)", "FM", "FSM", 583, 100),
    MD("Moldova, Republic of", "MD", "MDA", 498, 200),
    MC("Monaco", "MC", "MCO", 492, 210),
    MN("Mongolia", "MN", "MNG", 496, 100),
    ME("Montenegro", "ME", "MNE", 499, 100),
    MS("Montserrat", "MS", "MSR", 500, 100),
    MA("Morocco", "MA", "MAR", 504, 200),
    MZ("Mozambique", "MZ", "MOZ", 508, 200),
    MM("Myanmar", "MM", "MMR", 104, 100),
    NA("Namibia", "NA", "NAM", 515, 100),
    NR("Nauru", "NR", "NRU", 520, 100),
    NP("Nepal", "NP", "NPL", 524, 100),
    NL("Neatherlands", "NL", "NLD", 528, 210),
    NC("New Caledonia", "NC", "NCL", 540, 210),
    NZ("New Zealand", "NZ", "NZL", 554, 100),
    NI("Nicaragua", "NI", "NIC", 558, 100),  
    NE("Niger", "NE", "NER", 562, 200),
    NG("Nigeria", "NG", "NGA", 566, 100),
    NU("Niue", "NU", "NIU", 570, 100),
    NF("Norfolk Island", "NF", "NFK", 574, 100),
    MK("North Macedonia", "MK", "MKD", 807, 210),
    MP("Northern Mariana Islands", "MP", "MNP", 580, 100),
    NO("Norway", "NO", "NOR", 578, 210),
    OM("Oman", "OM", "OMN", 512, 200),
    PK("Pakistan", "PK", "PAK", 586, 100),
    PW("Palau", "PW", "PLW", 585, 100),
    PS("Palestine, State of", "PS", "PSE", 275, 100),
    PA("Panama", "PA", "PAN", 591, 100),
    PG("Papua New Guinea", "PG", "PNG", 598, 100),
    PY("Paraguay", "PY", "PRY", 600, 200),
    PE("Peru", "PE", "PER", 604, 200),
    PH("Philippines", "PH", "PHL", 608, 100),
    PN("Pitcairn", "PN", "PCN", 612, 100),
    PL("Poland", "PL", "POL", 616, 200),
    PT("Portugal", "PT", "PRT", 620, 210),
    PR("Puerto Rico", "PR", "PRI", 630, 100),
    QA("Qatar", "QA", "QAT", 634, 200),
    RE("Reunion", "RE", "REU", 638, 210),
    RO("Romania", "RO", "ROU", 642, 210),
    RU("Russia Federation", "RU", "RUS", 643, 200),
    RW("Rwanda", "RW", "RWA", 646, 200),
    BL("Saint Barthelemy", "BL", "BLM", 652, 210),
    SH("Saint Helena, Ascension and Tristan da Cunha", "SH", "SHN", 654, 100),
    KN("Saint Kitts and Nevis", "KN", "KNA", 659, 100),
    LC("Saint Lucia", "LC", "LCA", 662, 100),
    MF("Saint Martin", "MF", "MAF", 663, 210),
    PM("Saint Pierre and Miquelon", "PM", "SPM", 666, 210),
    VC("Saint Vincent and the Grenadines", "VC", "VCT", 670, 100),
    WS("Samoa", "WS", "WSM", 882, 100),
    SM("San Marino", "SM", "SMR", 674, 210),
    ST("Sao Tome and Principe", "ST", "STP", 678, 200),
    SA("Saudi Arabia", "SA", "SAU", 682, 200),
    SN("Senegal", "SN", "SEN", 686, 200),
    RS("Serbia", "RS", "SRB", 688, 200),
    SC("Seychelles", "SC", "SYC", 690, 200),
    SL("Sierra Leone", "SL", "SLE", 694, 200),
    SG("Singapore", "SG", "SGP", 702, 100),
    SX("Sint Maarten (Dutch part)", "SX", "SXM", 534, 100),
    SK("Slovakia", "SK", "SVK", 703, 210),
    SI("Slovenia", "SI", "SVN", 705, 210),
    SB("Solomon Islands", "SB", "SLB", 90, 100),
    SO("Somalia", "SO", "SOM", 706, 200),
    ZA("South Africa", "ZA", "ZAF", 710, 100),
    GS("South Georgia and the South Sandwich Islands", "GS", "SGS", 239, 100),
    SS("South Sudan", "SS", "SSD", 728, 200),
    ES("Spain", "ES", "ESP", 724, 200),
    LK("Sri Lanka", "LK", "LKA", 144, 100),
    SD("Sudan", "SD", "SDN", 729, 200),
    SR("Suriname", "SR", "SUR", 740, 100),
    SJ("Svalbard and Jan Mayen", "SJ", "SJM", 744, 210),
    SE("Sweden", "SE", "SWE", 752, 210),
    CH("Switzerland", "CH", "CHE", 756, 200),
    SY("Syrian Arab Republic", "SY", "SYR", 760, 200),
    TW("Taiwan, Province of China", "TW", "TWN", 158, 100),
    TJ("Tajikistan", "TJ", "TJK", 762, 200),
    TZ("Tanzania, United Republic of", "TZ", "TZA", 834, 200),
    TH("Thailand", "TH", "THA", 764, 100),
    TL("Timor-Leste", "TL", "TLS", 626, 100),
    TG("Togo", "TG", "TGO", 768, 200),
    TK("Tokelau", "TK", "TKL", 772, 100),
    TO("Tonga", "TO", "TON", 776, 100),
    TT("Trinidad and Tobago", "TT", "TTO", 780, 100),
    TN("Tunisia", "TN", "TUN", 788, 200),
    TR("Turkey", "TR", "TUR", 792, 100),
    TM("Turkmenistan", "TM", "TKM", 795, 200),
    TC("Turks and Caicos Islands", "TC", "TCA", 796, 100),
    TV("Tuvalu", "TV", "TUV", 798, 100),
    UG("Uganda", "UG", "UGA", 800, 210),
    UA("Ukraine", "UA", "UKR", 804, 100),
    AE("United Arab Emirates", "AE", "ARE", 784, 200),
    GB("United Kingdom", "GB", "GBR", 826, 100),
    /**
     * getEnumValue returns this constant for any code it cannot match, so removing or renaming US
     * also changes that fallback and breaks the return at the end of the lookup.
     */
    US("United States", "US", "USA", 840, 100),
    UM("United States Minor Outlaying Islands", "UM", "UMI", 581, 100),
    UY("Uruguay", "UY", "URY", 858, 100),
    UZ("Uzbekistan", "UZ", "UZB", 860, 200),
    VU("Vanuatu", "VU", "VUT", 548, 200),
    VE("Venezuela (Bolivarian Republic of)", "VE", "VEN", 862, 200),
    VN("Viet Nam", "VN", "VNM", 704, 200),
    VG("Virgin Islands (British)", "VG", "VGB", 92, 100),
    VI("Vigin Islands (U.S.)", "VI", "VIR", 850, 100),
    WF("Wallis and Futuna", "WF", "WLF", 876, 210),
    EH("Western Sahara", "EH", "ESH", 732, 200),
    YE("Yemen", "YE", "YEM", 887, 200),
    ZM("Zambia", "ZM", "ZMB", 894, 100),
    /**
     * Last constant; the semicolon closes the list. EnumSet.allOf yields constants in this
     * declaration order, which decides the first match in getEnumValue and which constant the map
     * keeps when a numeric code repeats.
     */
    ZW("Zimbabwe", "ZW", "ZWE", 716, 100);


    // Use a Map to get the corresponding enum via the Numeric key
    private static final Map<Integer, CountryEnum> _map = new HashMap<Integer, CountryEnum>();
    /**
     * Runs once during class initialization, after every constant has been constructed, so each
     * numeric code is already set when it is read here.
     */
    static
    {
        // EnumSet.allOf iterates in declaration order, and put replaces an existing key, so if two
        // constants share a numeric code, the later one stays in the map.
        for (CountryEnum ce : EnumSet.allOf(CountryEnum.class))
            _map.put(ce.getNumericCode(), ce);
    }


    // class variables
    private final String _englishShortName;
    /**
     * Two-letter code, compared case-insensitively in getEnumValue when the input string has
     * length 2.
     */
    private final String _alpha_2_code;
    /**
     * Three-letter code, compared case-insensitively in getEnumValue when the input string has
     * length 3.
     */
    private final String _alpha_3_code;
    /**
     * Numeric code, kept as an int; it is also the key under which the static block stores this
     * constant.
     */
    private final int _numericCode;
    /**
     * Stored and returned exactly as given; no code in this enum reads or interprets the value.
     */
    private final int _currencySymbolPlacement;


    
    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialization, before the static block. Arguments are stored without checks, so a null
     * alpha code would only surface as a NullPointerException when getEnumValue calls
     * equalsIgnoreCase on it.
     */
    CountryEnum(String englishShortName, String alpha2Code, String alpha3Code, int numericCode,
                int currencySymbolPlacement)
    {
        _englishShortName = englishShortName;
        _alpha_2_code = alpha2Code;
        _alpha_3_code = alpha3Code;
        _numericCode = numericCode;
        _currencySymbolPlacement = currencySymbolPlacement;

    }


    /**
     * Returns the English short name exactly as written in the constant's table entry.
     */
    public String getCountyName()
    {
        return _englishShortName;
    }


    /**
     * Returns the two-letter code as stored, which is upper case in every entry of the table.
     */
    public String getAlpha2Code()
    {
        return _alpha_2_code;
    }


    /**
     * Returns the three-letter code as stored, also upper case in every entry of the table.
     */
    public String getAlpha3Code()
    {
        return _alpha_3_code;
    }


    /**
     * Because the value is an int, leading zeros are not kept: AF yields 4 rather than a padded
     * three-digit form, and any caller that needs a fixed width must pad it.
     */
    public int getNumericCode()
    {
        return _numericCode;
    }


    /**
     * Returns the fifth constructor argument unchanged, for example 100 for US and 210 for FR.
     */
    public int getCurrentSymbolPlacement()
    {
        return _currencySymbolPlacement;
    }


    /**
     * Resolves a code string to a constant. A null code throws NullPointerException at the first
     * length check. An empty string, or any length other than 2 or 3, passes through every
     * constant without a comparison and ends with US.
     */
    public static CountryEnum getEnumValue(String code)
    {
        
        // search the enum by loopingm instead of using map
        for (CountryEnum ce : EnumSet.allOf(CountryEnum.class))
        {
            // The length is tested inside the loop, once per constant, so the same branch is taken
            // on every pass. Example: "gb" has length 2, fails against each earlier constant's
            // alpha-2 code, and matches GB because equalsIgnoreCase ignores case.
            if (code.length() == 2)
            {
                if (ce.getAlpha2Code().equalsIgnoreCase(code))
                    return ce;
            }
            else
            {
                // Example: "deu" has length 3, skips the alpha-2 branch, and matches DE here on
                // its alpha-3 code, so both "DE" and "deu" return the same constant.
                if (code.length() == 3)
                {
                    // The first constant in declaration order whose alpha-3 code matches is
                    // returned, and the scan stops there.
                    if (ce.getAlpha3Code().equalsIgnoreCase(code))
                        return ce;
                }
            }

        }

        // Reached when no constant matched, for example "XX" or "ABCD". The result is the same
        // constant a real "US" or "usa" input returns, so a caller cannot tell the two cases apart
        // from the return value alone.
        return US; // defaulting to US
    }
}
