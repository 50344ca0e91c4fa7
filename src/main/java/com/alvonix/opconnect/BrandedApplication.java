/*
 * Supplies per-brand strings, images, colours, legal texts, money defaults, map fallbacks and
 * currency formatting for one Android app that can present itself as any of several brands. Each
 * constructor call writes its state into one static shared object, so every instance reads the
 * brand, resources, theme, country and currency stored there, and the latest constructor call
 * decides the brand. Resources and theme arrive through getTitle, getTabNameAndIcon or
 * getTextFromFile, and the first non-null ones are kept from then on. Getters that resolve
 * resources without a null check depend on one of those calls having happened first. In most
 * getters an if-else chain on isApplication replaces the OPCONNECT value, so unrecognised brand
 * ids get what OPCONNECT gets.
 */
package com.alvonix.opconnect;

import android.content.res.Resources;
import android.util.Log;

import com.syrorex.Pair;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CurrencyEnum;
import com.alvonix.manager.UserAccountService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * The brand and document constants used unqualified here, such as AMBU_ENERGY and PRIVACY_POLICY,
 * come through IApplicationBrand.
 */
public class BrandedApplication implements IApplicationBrand {

    /**
     * Shared target of all state: it is set to the first constructed object and never replaced, so
     * later objects write into and read from it rather than their own fields.
     */
    private static BrandedApplication _instance;
    /**
     * Set once by setResources, and null until getTitle, getTabNameAndIcon or getTextFromFile
     * passes a non-null Resources.
     */
    private Resources _res;
    /**
     * Set only through getTitle; until then every getColor call receives a null theme.
     */
    private Resources.Theme _theme;
    /**
     * Overwritten by every constructor call, so isApplication reflects the most recent
     * construction.
     */
    private int _brand;
    /**
     * Country and currency are filled by the constructor only for the six recognised brands. For
     * any other id they keep their previous value, which is null if no recognised brand was ever
     * constructed, and the currency methods then throw NullPointerException.
     */
    private CountryEnum _country;
    private CurrencyEnum _currency;

    /**
     * Lookup codes handed to CurrencyEnum.getEnumValue and CountryEnum.getEnumValue in the
     * constructor.
     */
    private static final String UNITED_STATES_DOLLAR = "USD";
    private static final String CANADA_DOLLAR = "CAD";
    private static final String UNITED_STATES = "USA";
    private static final String CANADA = "CAN";

    /**
     * Registers the first constructed object as the shared instance and clears its resources and
     * theme so setResources and setTheme can fill them. Later objects leave the shared instance
     * untouched.
     */
    private void getInstance() {

        if (_instance == null) {

            _instance = this;
            _instance._res = null;
            _instance._theme = null;
        }
    }


    // Brand ids: 3 OpConnect, 68 Charli, 90 Ambu Energy, 117 Collectron Energy, 181 ChargeLink, 202 Oya Charge
    public BrandedApplication(int brand) {

        // Must run before the assignments below, because they go through _instance, which is null
        // on the very first construction until this call sets it.
        getInstance();

        // The brand lands on the shared instance, so it also changes what every earlier
        // BrandedApplication object reports.
        _instance._brand = brand;

        // Each recognised brand picks its country and currency. OYA_CHARGE pairs the Canada
        // country with the US dollar currency, so its symbol placement comes from Canada's entry
        // and its minor unit and symbol come from the dollar's.
        if (isApplication(AMBU_ENERGY)) {

            _instance._country = CountryEnum.getEnumValue(CANADA);
            _instance._currency = CurrencyEnum.getEnumValue(CANADA_DOLLAR);

        } else if (isApplication(CHARGE_LINK)) {

            _instance._country = CountryEnum.getEnumValue(UNITED_STATES);
            _instance._currency = CurrencyEnum.getEnumValue(UNITED_STATES_DOLLAR);

        } else if (isApplication(CHARLI)) {

            _instance._country = CountryEnum.getEnumValue(UNITED_STATES);
            _instance._currency = CurrencyEnum.getEnumValue(UNITED_STATES_DOLLAR);

        } else if (isApplication(COLLECTRON_ENERGY)) {

            _instance._country = CountryEnum.getEnumValue(UNITED_STATES);
            _instance._currency = CurrencyEnum.getEnumValue(UNITED_STATES_DOLLAR);

        } else if (isApplication(OPCONNECT)) {

            _instance._country = CountryEnum.getEnumValue(UNITED_STATES);
            _instance._currency = CurrencyEnum.getEnumValue(UNITED_STATES_DOLLAR);
        } else if (isApplication(OYA_CHARGE)) {

            _instance._country = CountryEnum.getEnumValue(CANADA);
            _instance._currency = CurrencyEnum.getEnumValue(UNITED_STATES_DOLLAR);
        }
    }

    /**
     * Keeps the first non-null Resources it sees and ignores later calls, even ones with different
     * resources. A null argument leaves the field null for the next caller to fill.
     */
    private  void setResources(Resources res) {

        if (_instance._res == null) {

            _instance._res = res;
        }
    }

    /**
     * Same first-one-wins rule as setResources, applied to the theme.
     */
    private void setTheme(Resources.Theme theme) {

        if (_instance._theme == null) {

            _instance._theme = theme;
        }
    }

    /**
     * Requires _res to be set by an earlier getTitle, getTabNameAndIcon or getTextFromFile call;
     * otherwise the first getString throws NullPointerException. OPCONNECT and unrecognised brands
     * keep the opc string.
     */
    public String getCompanyName() {

        String companyName = _instance._res.getString(R.string.opc_company_name);

        if (isApplication(AMBU_ENERGY)) {

            companyName = _instance._res.getString(R.string.ambu_company_name);

        } else if (isApplication(CHARGE_LINK)) {

            companyName = _instance._res.getString(R.string.chargelink_company_name);

        } else if (isApplication(CHARLI)) {

            companyName = _instance._res.getString(R.string.charli_company_name);

        } else if (isApplication(COLLECTRON_ENERGY)) {

            companyName = _instance._res.getString(R.string.collectron_company_name);

        } else if (isApplication(OYA_CHARGE)) {

            companyName = _instance._res.getString(R.string.oya_charge_company_name);
        }

        return companyName;
    }

    /**
     * Same lookup pattern and null-resource precondition as getCompanyName, applied to the brand's
     * URI string.
     */
    public String getCompanyURI() {

        String companyURI = _instance._res.getString(R.string.opc_company_uri);

        if (isApplication(AMBU_ENERGY)) {

            companyURI = _instance._res.getString(R.string.ambu_company_uri);

        } else if (isApplication(CHARGE_LINK)) {

            companyURI = _instance._res.getString(R.string.chargelink_company_uri);

        } else if (isApplication(CHARLI)) {

            companyURI = _instance._res.getString(R.string.charli_company_uri);

        } else if (isApplication(COLLECTRON_ENERGY)) {

            companyURI = _instance._res.getString(R.string.collectron_company_uri);

        } else if (isApplication(OYA_CHARGE)) {

            companyURI = _instance._res.getString(R.string.oya_charge_company_uri);
        }

        return companyURI;
    }

    /**
     * Stores res and theme first, so this call can be the one that initialises the shared
     * resources and getApplicationName below reads real strings. The title is the name, a space
     * and a version; for example, name A and version 2.1 give "A 2.1".
     */
    public String getTitle(Resources res, Resources.Theme theme) {

        setResources(res);
        setTheme(theme);

        String appTitle = getApplicationName();

        String version = _instance._res.getString(R.string.opc_app_version);

        String title = appTitle + " " + version;

        // AMBU_ENERGY's title has no version; the opc version read above survives only for
        // OPCONNECT and unknown brands.
        if (isApplication(AMBU_ENERGY)) {

            title = appTitle;

        } else if (isApplication(CHARGE_LINK)) {

            String chargelinkVersion = _instance._res.getString(R.string.chargelink_app_version);

            title = appTitle + " " + chargelinkVersion;

        } else if (isApplication(CHARLI)) {

            String charliVersion = _instance._res.getString(R.string.charli_app_version);

            title = appTitle + " " + charliVersion;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            String collectronVersion = _instance._res.getString(R.string.collectron_app_version);

            title = appTitle + " " + collectronVersion;

        } else if (isApplication(OYA_CHARGE)) {

            String oyaVersion = _instance._res.getString(R.string.oya_charge_app_version);

            title = appTitle + " " + oyaVersion;
        }

        return title;
    }

    /**
     * Returns a mipmap id without touching _res, so it works before resources are set; OPCONNECT
     * and unknown brands get the generic launcher.
     */
    public int getTitleImage() {

        int id = R.mipmap.ic_launcher;

        if (isApplication(AMBU_ENERGY)) {

            id = R.mipmap.ambu_energy_launcher;

        } else if (isApplication(CHARGE_LINK)) {

            id = R.mipmap.charge_link_launcher;

        } else if (isApplication(CHARLI)) {

            id = R.mipmap.charli_launcher;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            id = R.mipmap.collectron_energy_launcher;

        } else if (isApplication(OYA_CHARGE)) {

            id = R.mipmap.oya_renewable_launcher;
        }

        return id;
    }

    /**
     * Drawable id lookup that needs no resources; unknown brands get the generic logo.
     */
    public int getLogoImage() {

        int id = R.drawable.logo;

        if (isApplication(AMBU_ENERGY)) {

            id = R.drawable.ambu_energy_logo;

        } else if (isApplication(CHARGE_LINK)) {

            id = R.drawable.chargelink_logo;

        } else if (isApplication(CHARLI)) {

            id = R.drawable.charli_logo;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            id = R.drawable.collectron_energy_logo;

        } else if (isApplication(OYA_CHARGE)) {

            id = R.drawable.oya_renewables_logo;
        }

        return id;
    }

    /**
     * AMBU_ENERGY resolves to the same drawable as the default, and CHARGE_LINK, CHARLI and
     * COLLECTRON_ENERGY share the blue one.
     */
    public int getInfoImage() {

        int id = R.drawable.info_gr;

        if (isApplication(AMBU_ENERGY)) {

            id = R.drawable.info_gr;

        } else if (isApplication(CHARGE_LINK)) {

            id = R.drawable.blue_info;

        } else if (isApplication(CHARLI)) {

            id = R.drawable.blue_info;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            id = R.drawable.blue_info;

        } else if (isApplication(OYA_CHARGE)) {

            id = R.drawable.orange_info;
        }

        return id;
    }

    /**
     * Returns a colour resource id, not a resolved colour, unlike getClusterColor. OPCONNECT and
     * unknown brands reach the final else, so every path assigns the id again and colorPrimary is
     * their result.
     */
    public int getTabColor() {

        int id = R.color.buttonBlue;

        if (isApplication(AMBU_ENERGY)) {

            id = R.color.ambuEnergyGray;

        } else if (isApplication(CHARLI)) {

            id = R.color.buttonBlue;

        } else if (isApplication(CHARGE_LINK)) {

            id = R.color.chargelinkGreen;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            id = R.color.buttonBlue;

        } else if (isApplication(OYA_CHARGE)) {

            id = R.color.oyaChargeDarkGray;

        } else {

            id = R.color.colorPrimary;
        }

        return id;
    }

    /**
     * Resolves an actual colour int through _res and the stored theme, so resources must be set
     * first; CHARLI and COLLECTRON_ENERGY share buttonBlue.
     */
    public int getClusterColor() {

        int color = _instance._res.getColor(R.color.colorPrimary, _instance._theme);

        if (isApplication(AMBU_ENERGY)) {

            color = _instance._res.getColor(R.color.ambuEnergyGreen, _instance._theme);

        } else if (isApplication(CHARLI)) {

            color = _instance._res.getColor(R.color.buttonBlue, _instance._theme);

        } else if (isApplication(CHARGE_LINK)) {

            color = _instance._res.getColor(R.color.chargelinkGreen, _instance._theme);

        } else if (isApplication(COLLECTRON_ENERGY)) {

            color = _instance._res.getColor(R.color.buttonBlue, _instance._theme);

        } else if (isApplication(OYA_CHARGE)) {

            color = _instance._res.getColor(R.color.oyaChargeOrange, _instance._theme);
        }

        return color;
    }

    /**
     * The final else gives OPCONNECT and unknown brands their own drawable, so every path
     * overwrites the initial charli value. COLLECTRON_ENERGY reuses CHARLI's drawable.
     */
    public int getActiveButtonResource() {

        int id = R.drawable.charli_primary_button;

        if (isApplication(AMBU_ENERGY)) {

            id = R.drawable.ambu_primary_button;

        } else if (isApplication(CHARGE_LINK)) {

            id = R.drawable.charge_link_primary_button;

        } else if (isApplication(CHARLI)) {

            id = R.drawable.charli_primary_button;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            id = R.drawable.charli_primary_button;

        } else if (isApplication(OYA_CHARGE)) {

            id = R.drawable.oya_primary_button;
        }
        else {

            id = R.drawable.opconnect_primary_button;
        }

        return id;
    }

    /**
     * Mirrors getActiveButtonResource for the secondary style, with the same sharing between
     * COLLECTRON_ENERGY and CHARLI.
     */
    public int getSecondaryActiveButtonResource() {

        int id = R.drawable.charli_secondary_button;

        if (isApplication(AMBU_ENERGY)) {

            id = R.drawable.ambu_secondary_button;

        } else if (isApplication(CHARGE_LINK)) {

            id = R.drawable.charge_link_secondary_button;

        } else if (isApplication(CHARLI)) {

            id = R.drawable.charli_secondary_button;

        } else if (isApplication(COLLECTRON_ENERGY)) {

            id = R.drawable.charli_secondary_button;

        } else if (isApplication(OYA_CHARGE)) {

            id = R.drawable.oya_secondary_button;
        }
        else {

            id = R.drawable.opconnect_secondary_button;
        }

        return id;
    }

    /**
     * Gives the same white for every brand, but still needs resources set.
     */
    public int getActiveButtonTextColor() {

        return _instance._res.getColor(R.color.white, _instance._theme);
    }

    /**
     * OYA_CHARGE uses white, CHARLI and COLLECTRON_ENERGY share one colour, and all other brands
     * fall back to the OPCONNECT colour.
     */
    public int getSecondaryActiveButtonTextColor() {

        int color = _instance._res.getColor(R.color.opconnectSecondary, _instance._theme);

        if (isApplication(AMBU_ENERGY)) {

            color = _instance._res.getColor(R.color.ambuEnergySecondary, _instance._theme);

        } else if (isApplication(CHARLI)) {

            color = _instance._res.getColor(R.color.charliSecondary, _instance._theme);

        } else if (isApplication(CHARGE_LINK)) {

            color = _instance._res.getColor(R.color.chargeLinkSecondary, _instance._theme);

        } else if (isApplication(COLLECTRON_ENERGY)) {

            color = _instance._res.getColor(R.color.charliSecondary, _instance._theme);

        } else if (isApplication(OYA_CHARGE)) {

            color = _instance._res.getColor(R.color.white, _instance._theme);
        }

        return color;
    }

    /**
     * Brand-independent drawable id that needs no resources.
     */
    public int getInactiveButtonResource() {

        return R.drawable.inactive_button;
    }

    public int getInactiveButtonTextColor() {

        return _instance._res.getColor(R.color.black, _instance._theme);
    }

    /**
     * Like getClusterColor, except that CHARLI and COLLECTRON_ENERGY get borderBlue instead of
     * buttonBlue.
     */
    public int getHighlightColor() {

        int color = _instance._res.getColor(R.color.colorPrimary, _instance._theme);

        if (isApplication(AMBU_ENERGY)) {

            color = _instance._res.getColor(R.color.ambuEnergyGreen, _instance._theme);

        } else if (isApplication(CHARLI)) {

            color = _instance._res.getColor(R.color.borderBlue, _instance._theme);

        } else if (isApplication(CHARGE_LINK)) {

            color = _instance._res.getColor(R.color.chargelinkGreen, _instance._theme);

        } else if (isApplication(COLLECTRON_ENERGY)) {

            color = _instance._res.getColor(R.color.borderBlue, _instance._theme);

        } else if (isApplication(OYA_CHARGE)) {

            color = _instance._res.getColor(R.color.oyaChargeOrange, _instance._theme);
        }

        return color;
    }

    /**
     * Always returns four label/icon pairs in tab order, and sets the shared resources if none are
     * stored yet. Fleet mode ignores the brand. Otherwise only the second tab's label varies:
     * AMBU_ENERGY gets the charge label and all other brands get the pay label, over the same
     * icon.
     */
    public Pair<String, Integer>[] getTabNameAndIcon(Resources res, boolean isFleet) {

        setResources(res);

        // Uses raw generic array creation because Java cannot instantiate Pair<String, Integer>[]
        // directly, which makes the assignment unchecked.
        Pair<String, Integer>[] tabs = new Pair[4];

        if (isFleet) {

            tabs[0] = new Pair<String, Integer>(_instance._res.getString(R.string.mapLabel), R.drawable.locate);
            tabs[1] = new Pair<String, Integer>(_instance._res.getString(R.string.chargersLabel), R.drawable.bus_charging_white);
            tabs[2] = new Pair<String, Integer>(_instance._res.getString(R.string.vehiclesLabel), R.drawable.ev_fleet_white);
            tabs[3] = new Pair<String, Integer>(_instance._res.getString(R.string.settingsLabel), R.drawable.outline_settings_white_24dp);
        }
        else {

            tabs[0] = new Pair<String, Integer>(_instance._res.getString(R.string.mapLabel), R.drawable.locate);

            if (isApplication(AMBU_ENERGY)) {

                tabs[1] = new Pair<String, Integer>(_instance._res.getString(R.string.chargeLabel), R.drawable.battery_charging);

            } else {

                tabs[1] = new Pair<String, Integer>(_instance._res.getString(R.string.payLabel), R.drawable.battery_charging);
            }

            tabs[2] = new Pair<String, Integer>(_instance._res.getString(R.string.likesLabel), R.drawable.favorite);
            tabs[3] = new Pair<String, Integer>(_instance._res.getString(R.string.profileLabel), R.drawable.profile);
        }



        return tabs;
    }

    /**
     * Returns the literal fallback name while resources are unset, so it can be called before
     * getTitle; afterwards each brand reads its own string.
     */
    public String getApplicationName() {

        String applicationName = "OpConnect";

        if (_instance._res != null) {

            applicationName = _instance._res.getString(R.string.opc_app_name);

            if (isApplication(AMBU_ENERGY)) {

                applicationName = _instance._res.getString(R.string.ambu_app_name);

            } else if (isApplication(CHARLI)) {

                applicationName = _instance._res.getString(R.string.charli_app_name);

            } else if (isApplication(CHARGE_LINK)) {

                applicationName = _instance._res.getString(R.string.chargelink_app_name);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                applicationName = _instance._res.getString(R.string.collectron_app_name);

            } else if (isApplication(OYA_CHARGE)) {

                applicationName = _instance._res.getString(R.string.oya_charge_app_name);
            }
        }

        return applicationName;
    }

    /**
     * Returns an empty string before resources exist. Otherwise it returns the brand's version
     * string, with OPCONNECT and unknown brands reading the opc one.
     */
    public String getApplicationVersion() {

        String applicationVersion = "";

        if (_instance._res != null) {

            applicationVersion = _instance._res.getString(R.string.opc_app_version);

            if (isApplication(AMBU_ENERGY)) {

                applicationVersion = _instance._res.getString(R.string.ambu_app_version);

            } else if (isApplication(CHARLI)) {

                applicationVersion = _instance._res.getString(R.string.charli_app_version);

            } else if (isApplication(CHARGE_LINK)) {

                applicationVersion = _instance._res.getString(R.string.chargelink_app_version);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                applicationVersion = _instance._res.getString(R.string.collectron_app_version);

            } else if (isApplication(OYA_CHARGE)) {

                applicationVersion = _instance._res.getString(R.string.oya_charge_app_version);
            }
        }

        return applicationVersion;
    }

    /**
     * Returns a name string, not a resource id; the literal applies only while resources are
     * unset.
     */
    public String getBackgroundName() {

        String backgroundName = "OpConnectBckgnd";

        if (_instance._res != null) {

            backgroundName = _instance._res.getString(R.string.opc_bckgnd_name);

            if (isApplication(AMBU_ENERGY)) {

                backgroundName = _instance._res.getString(R.string.ambu_bckgnd_name);

            } else if (isApplication(CHARLI)) {

                backgroundName = _instance._res.getString(R.string.charli_bckgnd_name);

            } else if (isApplication(CHARGE_LINK)) {

                backgroundName = _instance._res.getString(R.string.chargelink_bckgnd_name);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                backgroundName = _instance._res.getString(R.string.collectron_bckgnd_name);

            } else if (isApplication(OYA_CHARGE)) {

                backgroundName = _instance._res.getString(R.string.oya_charge_bckgnd_name);
            }
        }

        return backgroundName;
    }

    /**
     * Same fallback pattern: a hard-coded address while _res is null, otherwise the brand's
     * support email resource.
     */
    public String getEmailContact() {

        String emailContact = "support@mail.example";

        if (_instance._res != null) {

            emailContact = _instance._res.getString(R.string.opc_support_email);

            if (isApplication(AMBU_ENERGY)) {

                emailContact = _instance._res.getString(R.string.ambu_support_email);

            } else if (isApplication(CHARLI)) {

                emailContact = _instance._res.getString(R.string.charli_support_email);

            } else if (isApplication(CHARGE_LINK)) {

                emailContact = _instance._res.getString(R.string.chargelink_support_email);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                emailContact = _instance._res.getString(R.string.collectron_support_email);

            } else if (isApplication(OYA_CHARGE)) {

                emailContact = _instance._res.getString(R.string.oya_charge_support_email);
            }
        }

        return emailContact;
    }

    /**
     * Returns a hard-coded number while _res is null, otherwise the brand's support phone
     * resource.
     */
    public String getPhoneContact() {

        String phoneContact = "1–555–010–0100";

        if (_instance._res != null) {

            phoneContact = _instance._res.getString(R.string.opc_support_phone);

            if (isApplication(AMBU_ENERGY)) {

                phoneContact = _instance._res.getString(R.string.ambu_support_phone);

            } else if (isApplication(CHARLI)) {

                phoneContact = _instance._res.getString(R.string.charli_support_phone);

            } else if (isApplication(CHARGE_LINK)) {

                phoneContact = _instance._res.getString(R.string.chargelink_support_phone);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                phoneContact = _instance._res.getString(R.string.collectron_support_phone);

            } else if (isApplication(OYA_CHARGE)) {

                phoneContact = _instance._res.getString(R.string.oya_charge_support_phone);
            }
        }

        return phoneContact;
    }

    /**
     * Returns the full text of a brand's terms or privacy raw resource, decoded as UTF-8. It
     * returns "" for any other fileId or when reading fails, and also initialises the shared
     * resources when none are stored.
     */
    public String getTextFromFile(Resources res, int fileId) {

        setResources(res);

        String textValue = "";

        // A new service object is created on each call only to obtain the language code compared
        // below.
        UserAccountService service = new UserAccountService();

        int selectedLanguage = service.getUserSelectedLanguage();

        // 40 reads the privacy policy, 30 and 35 read the terms of use
        if ((fileId == TERMS_OF_USE)
                || (fileId == TERMS_OF_SERVICE)
                || (fileId == PRIVACY_POLICY)
                ) {

            try {

                // Opens the generic privacy or terms file first. The brand chains below replace
                // it, and OPCONNECT and unknown brands keep it.
                InputStream input = (fileId == PRIVACY_POLICY) ? _instance._res.openRawResource(R.raw.privacypolicy)
                        : _instance._res.openRawResource(R.raw.termsofuse);

                // TERMS_OF_USE and TERMS_OF_SERVICE both land in this branch and read the same
                // terms file.
                if (fileId != PRIVACY_POLICY) {

                    if (isApplication(AMBU_ENERGY)) {

                        input = _instance._res.openRawResource(R.raw.ambu_energy_termsofuse);

                    } else if (isApplication(CHARLI)) {

                        input = _instance._res.openRawResource(R.raw.charli_termsofuse);

                    } else if (isApplication(CHARGE_LINK)) {

                        // language 3 is Spanish
                        if (selectedLanguage == 3) {

                            input = _instance._res.openRawResource(R.raw.chargelink_termsofuse_es);

                        } else {

                            input = _instance._res.openRawResource(R.raw.chargelink_termsofuse);
                        }

                    } else if (isApplication(COLLECTRON_ENERGY)) {

                        input = _instance._res.openRawResource(R.raw.collectron_energy_termsofuse);

                    } else if (isApplication(OYA_CHARGE)) {

                        // OYA_CHARGE opens the generic terms file again rather than a
                        // brand-specific one.
                        input = _instance._res.openRawResource(R.raw.termsofuse);
                    }
                }
                else {

                    if (isApplication(AMBU_ENERGY)) {

                        input = _instance._res.openRawResource(R.raw.ambu_energy_privacypolicy);

                    } else if (isApplication(CHARLI)) {

                        input = _instance._res.openRawResource(R.raw.charli_privacypolicy);

                    } else if (isApplication(CHARGE_LINK)) {

                        // Same language switch as for the terms file, selecting the privacy policy
                        // variant.
                        if (selectedLanguage == 3) {

                            input = _instance._res.openRawResource(R.raw.chargelink_privacypolicy_es);
                        }
                        else{

                            input = _instance._res.openRawResource(R.raw.chargelink_privacypolicy);
                        }

                    } else if (isApplication(COLLECTRON_ENERGY)) {

                        input = _instance._res.openRawResource(R.raw.collectron_energy_privacypolicy);

                    } else if (isApplication(OYA_CHARGE)) {

                        input = _instance._res.openRawResource(R.raw.privacypolicy);
                    }
                }

                // Reads the chosen stream to the end. Only IOException is caught below, so a
                // Resources.NotFoundException from openRawResource reaches the caller.
                textValue = IOUtils.toString(input, StandardCharsets.UTF_8);
            }
            catch(IOException e) {

                // Read failures are logged only in non-release builds and otherwise swallowed,
                // leaving textValue empty.
                if (!OpConnectApplication.isRelease) {

                    Log.v("getTextFromFile()", "Unable to read file. " + e.getMessage());
                }
            }
        }

        return textValue;
    }

    /**
     * Parses the brand's string resource as a float; while _res is null the literal is parsed
     * instead. Any parse failure yields 20.0. Example: a resource of "25.00" returns 25.0, and a
     * resource of "abc" returns 20.0.
     */
    public float getDefaultAddFundsAmount() {

        String amount = "20.00";

        if (_instance._res != null) {

            amount = _instance._res.getString(R.string.opc_default_fund_amount);

            if (isApplication(AMBU_ENERGY)) {

                amount = _instance._res.getString(R.string.ambu_default_fund_amount);

            } else if (isApplication(CHARLI)) {

                amount = _instance._res.getString(R.string.charli_default_fund_amount);

            } else if (isApplication(CHARGE_LINK)) {

                amount = _instance._res.getString(R.string.chargelink_default_fund_amount);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                amount = _instance._res.getString(R.string.collectron_default_fund_amount);

            } else if (isApplication(OYA_CHARGE)) {

                amount = _instance._res.getString(R.string.oya_charge_default_fund_amount);
            }
        }

        float value = 20.0F;

        try {

            value = Float.parseFloat(amount);
        }
        catch(Exception e) {

            value = 20.0F;
        }

        return value;
    }

    /**
     * Same parse-with-fallback pattern as getDefaultAddFundsAmount, using 5.0 as both the literal
     * and the failure value.
     */
    public float getWhenFallBelowAmount() {

        String amount = "5.00";

        if (_instance._res != null) {

            amount = _instance._res.getString(R.string.opc_when_balance_amount);

            if (isApplication(AMBU_ENERGY)) {

                amount = _instance._res.getString(R.string.ambu_when_balance_amount);

            } else if (isApplication(CHARLI)) {

                amount = _instance._res.getString(R.string.charli_when_balance_amount);

            } else if (isApplication(CHARGE_LINK)) {

                amount = _instance._res.getString(R.string.chargelink_when_balance_amount);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                amount = _instance._res.getString(R.string.collectron_when_balance_amount);

            } else if (isApplication(OYA_CHARGE)) {

                amount = _instance._res.getString(R.string.oya_charge_when_balance_amount);
            }
        }

        float value = 5.0F;

        try {

            value = Float.parseFloat(amount);
        }
        catch(Exception e) {

            value = 5.0F;
        }

        return value;
    }

    /**
     * Same parse-with-fallback pattern again, reading the auto-add amount resources and defaulting
     * to 20.0.
     */
    public float getAutoReloadAmount() {

        String amount = "20.00";

        if (_instance._res != null) {

            amount = _instance._res.getString(R.string.opc_auto_add_amount);

            if (isApplication(AMBU_ENERGY)) {

                amount = _instance._res.getString(R.string.ambu_auto_add_amount);

            } else if (isApplication(CHARLI)) {

                amount = _instance._res.getString(R.string.charli_auto_add_amount);

            } else if (isApplication(CHARGE_LINK)) {

                amount = _instance._res.getString(R.string.chargelink_auto_add_amount);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                amount = _instance._res.getString(R.string.collectron_auto_add_amount);

            } else if (isApplication(OYA_CHARGE)) {

                amount = _instance._res.getString(R.string.oya_charge_auto_add_amount);
            }
        }

        float value = 20.0F;

        try {

            value = Float.parseFloat(amount);
        }
        catch(Exception e) {

            value = 20.0F;
        }

        return value;
    }

    /**
     * Rounds amount to the currency's minor unit by formatting and then reparsing. Unit 0 floors
     * toward negative infinity, so 12.9 gives 12.0 and -2.5 gives -3.0. Units 1 to 3 round through
     * String.format, so 3.14159 with unit 2 becomes "3.14" and returns 3.14. Requires a recognised
     * brand so that _currency is set.
     */
    public float getRoundedAmountForCurrency(float amount) {

        int minorUnit = _instance._currency.getMinorUnit();

        String value = "";

        if (minorUnit == 0) {

            value = String.valueOf((int)Math.floor(amount));
        }
        else if (minorUnit == 1) {

            // Locale.US forces a '.' decimal separator, which Float.parseFloat needs; a comma
            // would make the parse fail.
            value = String.format(Locale.US, "%.01f", amount);
        }
        else if (minorUnit == 2) {

            value = String.format(Locale.US, "%.02f", amount);
        }
        else if (minorUnit == 3) {

            value = String.format(Locale.US, "%.03f", amount);
        }

        try {

            amount = Float.parseFloat(value);
        } catch (Throwable throwable) {

            Log.e("error", throwable.toString());
            // Reached only when value is still empty, that is, for a minor unit outside 0 to 3,
            // since every formatted string above parses.
            amount = 0.0F;
        }

        return amount;

    }

    // Symbol placement: 100 before, 110 before with space, 200 after, 210 after with space, 300 in place of the decimal point
    public String getCurrencyDisplay(float amount) {

        // Formats amount with the currency's decimals exactly as getRoundedAmountForCurrency does,
        // then places the symbol according to the country's placement code. Example with symbol
        // "$", two decimals and amount 5: code 100 gives "$5.00", 210 gives "5.00 $" and 300 gives
        // "5$00". An unknown placement code returns an empty string.
        String balance = "";

        int minorUnit = _instance._currency.getMinorUnit();
        String symbol = _instance._currency.getSymbol();

        String value = "";

        if (minorUnit == 0) {

            value = String.valueOf((int)Math.floor(amount));
        }
        else if (minorUnit == 1) {

            value = String.format(Locale.US, "%.01f", amount);
        }
        else if (minorUnit == 2) {

            value = String.format(Locale.US, "%.02f", amount);
        }
        else if (minorUnit == 3) {

            value = String.format(Locale.US, "%.03f", amount);
        }

        // The placement code comes from the country, not the currency, and only the five listed
        // codes produce output.
        if (_instance._country.getCurrentSymbolPlacement() == 100) {

            balance = symbol + value;
        }
        else if (_instance._country.getCurrentSymbolPlacement() == 110) {

            balance = symbol + " " + value;
        }
        else if (_instance._country.getCurrentSymbolPlacement() == 200) {

            balance = value + symbol;
        }
        else if (_instance._country.getCurrentSymbolPlacement() == 210) {

            balance = value + " " + symbol;
        }
        else if (_instance._country.getCurrentSymbolPlacement() == 300) {

            // With zero minor units there is no decimal point to replace, so the symbol follows
            // after a space, as in "12 $".
            int index = value.indexOf('.');

            if (index == -1) {

                balance = value + " " + symbol;
            }
            else {

                balance = value.substring(0, index) + symbol + value.substring(index + 1);
            }
        }

        return balance;
    }

    /**
     * Inverse of getCurrencyDisplay: strips the symbol according to the country's placement code
     * and parses the rest. Example for code 110 and symbol "$": "$ 7.25" yields 7.25. Text without
     * the symbol is parsed as given, and empty input gives 0.0.
     */
    public float getCurrencyValue(String amount) {

        float returnValue = 0.0F;
        String value = amount;

        String symbol = _instance._currency.getSymbol();
        int symbolLen = symbol.length();
        // Only the first occurrence of the symbol is used.
        int index = amount.indexOf(symbol);

        if (index > -1) {

            // Codes 100 and 110 drop everything before and including the symbol, and codes 200 and
            // 210 drop the symbol and everything after it.
            if (_instance._country.getCurrentSymbolPlacement() == 100) {

                value = amount.substring(index + symbolLen).trim();
            }
            else if (_instance._country.getCurrentSymbolPlacement() == 110) {

                value = amount.substring(index + symbolLen).trim();
            }
            else if (_instance._country.getCurrentSymbolPlacement() == 200) {

                value = amount.substring(0, index).trim();
            }
            else if (_instance._country.getCurrentSymbolPlacement() == 210) {

                value = amount.substring(0, index).trim();
            }
            else if (_instance._country.getCurrentSymbolPlacement() == 300) {

                // Code 300 with no '.' means the symbol stood for the decimal point, so "12$50"
                // becomes "12.50" and returns 12.5. When a '.' is present, the symbol is simply
                // cut out.
                int dotIndex = amount.indexOf('.');

                if (dotIndex == -1) {

                    value = amount.substring(0, index).trim() + "." + amount.substring(index + symbolLen).trim();
                }
                else {

                    value = (amount.substring(0, index) + amount.substring(index + symbolLen)).trim();
                }
            }
            else {

                // An unknown placement code empties the value, which the check below turns into
                // 0.0.
                value = "";
            }
        }
        else {

            if (amount.isEmpty()) {

                value = "0.0";
            }
        }

        if (value.isEmpty()) {

            value = "0.0";
        }

        // Not guarded: leftover text that is not a number, such as a string carrying another
        // currency's symbol, throws NumberFormatException to the caller.
        returnValue = Float.parseFloat(value);

        return returnValue;
    }

    /**
     * Parses the brand's map latitude with the same fallback rule as the amount getters: the
     * literal is used while _res is null, and its float value is used on a parse failure.
     */
    public float getFallBackLatitude() {

        String latitude = "47.116386";

        if (_instance._res != null) {

            latitude = _instance._res.getString(R.string.opc_default_latitude);

            if (isApplication(AMBU_ENERGY)) {

                latitude = _instance._res.getString(R.string.ambu_default_latitude);

            } else if (isApplication(CHARLI)) {

                latitude = _instance._res.getString(R.string.charli_default_latitude);

            } else if (isApplication(CHARGE_LINK)) {

                latitude = _instance._res.getString(R.string.chargelink_default_latitude);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                latitude = _instance._res.getString(R.string.collectron_default_latitude);

            } else if (isApplication(OYA_CHARGE)) {

                latitude = _instance._res.getString(R.string.oya_default_latitude);
            }
        }

        float value = 47.116386F;

        try {

            value = Float.parseFloat(latitude);
        }
        catch(Exception e) {

            value = 47.116386F;
        }

        return value;
    }

    /**
     * Longitude counterpart of getFallBackLatitude, with the same fallback handling.
     */
    public float getFallBackLongitude() {

        String longitude = "-101.299591";

        if (_instance._res != null) {

            longitude = _instance._res.getString(R.string.opc_default_longitude);

            if (isApplication(AMBU_ENERGY)) {

                longitude = _instance._res.getString(R.string.ambu_default_longitude);

            } else if (isApplication(CHARLI)) {

                longitude = _instance._res.getString(R.string.charli_default_longitude);

            } else if (isApplication(CHARGE_LINK)) {

                longitude = _instance._res.getString(R.string.chargelink_default_longitude);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                longitude = _instance._res.getString(R.string.collectron_default_longitude);

            } else if (isApplication(OYA_CHARGE)) {

                longitude = _instance._res.getString(R.string.oya_default_longitude);
            }
        }

        float value = -101.299591F;

        try {

            value = Float.parseFloat(longitude);
        }
        catch(Exception e) {

            value = -101.299591F;
        }

        return value;
    }

    /**
     * Parsed with Integer.parseInt, so a resource such as "3.5" fails and yields 3.
     */
    public int getFallBackZoomLevel() {

        String zoom = "3";

        if (_instance._res != null) {

            zoom = _instance._res.getString(R.string.opc_default_zoom);

            if (isApplication(AMBU_ENERGY)) {

                zoom = _instance._res.getString(R.string.ambu_default_zoom);

            } else if (isApplication(CHARLI)) {

                zoom = _instance._res.getString(R.string.charli_default_zoom);

            } else if (isApplication(CHARGE_LINK)) {

                zoom = _instance._res.getString(R.string.chargelink_default_zoom);

            } else if (isApplication(COLLECTRON_ENERGY)) {

                zoom = _instance._res.getString(R.string.collectron_default_zoom);

            } else if (isApplication(OYA_CHARGE)) {

                zoom = _instance._res.getString(R.string.oya_default_zoom);
            }
        }

        int value = 3;

        try {

            value = Integer.parseInt(zoom);
        }
        catch(Exception e) {

            value = 3;
        }

        return value;
    }

    /**
     * Compares against the shared brand, so whichever object is asked, it answers for the brand of
     * the most recent constructor call.
     */
    public boolean isApplication(int brandName) {

        return _instance._brand == brandName;
    }
}
