/*
 * Describes what each branded build of the app supplies: names, version, company and contact
 * details, images and colors, button styling, tab labels with icons, currency formatting, a
 * fallback map position and zoom level, and text read from resources. The integer constants
 * identify brands, which are checked through isApplication and stored in
 * OpConnectApplication.applicationType, and kinds of legal document.
 */
package com.alvonix.opconnect;

import android.content.res.Resources;

import com.syrorex.Pair;

public interface IApplicationBrand {

    // Application brands
    final static int AMBU_ENERGY = 90;
    final static int CHARGE_LINK = 181;
    final static int CHARLI = 68;
    final static int COLLECTRON_ENERGY = 117;
    final static int OYA_CHARGE = 202;
    public final static int OPCONNECT = 3;

    /**
     * Document-kind codes, kept separate from the brand codes above.
     */
    final static int TERMS_OF_USE = 30;
    final static int TERMS_OF_SERVICE = 35;
    final static int PRIVACY_POLICY = 40;

    String getApplicationName();
    String getApplicationVersion();
    String getCompanyName();
    String getCompanyURI();
    String getEmailContact();
    String getPhoneContact();
    float getDefaultAddFundsAmount();
    boolean isApplication(int applicationName);
    int getLogoImage();
    int getTitleImage();
    String getTitle(Resources resources, Resources.Theme theme);
    int getHighlightColor();
    int getTabColor();
    int getClusterColor();
    Pair<String, Integer>[] getTabNameAndIcon(Resources r, boolean isActive);
    String getCurrencyDisplay(float value);
    String getBackgroundName();
    int getActiveButtonResource();
    int getInactiveButtonResource();
    int getSecondaryActiveButtonResource();
    int getActiveButtonTextColor();
    int getInactiveButtonTextColor();
    int getSecondaryActiveButtonTextColor();
    int getInfoImage();
    float getFallBackLatitude();
    float getFallBackLongitude();
    int getFallBackZoomLevel();
    /**
     * Reads the text of the resource resId from res.
     */
    String getTextFromFile(Resources res, int resId);
}
