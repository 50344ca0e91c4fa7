package com.alvonix.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.alvonix.manager.UserAccountService;

import java.util.Locale;

public class ContextUtils {

    /**
     * Applies the display language the user chose (or the device's, when supported) to the context.
     */
    public static void changeLanguage(Context context) {
        UserAccountService userAccount = new UserAccountService();
        // the same choice again stores nothing and returns its language code
        String languageCode = userAccount.setUserSelectedLanguage(userAccount.getUserSelectedLanguage());
        setLocale(context, languageCode);
    }

    /**
     * Switches the context's resources (and the application's) to the language code, e.g. "en", "fr", "es".
     */
    public static void setLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context application = context.getApplicationContext();
        if (application != null && application != context) {
            updateResources(application.getResources(), locale);
        }
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
