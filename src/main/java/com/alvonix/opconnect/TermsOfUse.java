/*
 * Runs the app's start screen: it opens the ObjectBox store, moves login data and the
 * accepted-terms flag out of the legacy "OpConnect" SharedPreferences into UserLogin and
 * InitialStartUp entities, then routes on the first InitialStartUp record. If terms were accepted
 * it starts MainActivity or shows a register/login/proceed popup. Otherwise it shows the terms
 * text with a language spinner and accept/decline buttons. Accepting stores the flag and shows the
 * same popup. If opening the store throws DbException, it deletes the app's data and shows a
 * blocking error popup that ends the process. The box and query objects built in onCreate are
 * captured by the accept listener, and open popups are dismissed in onPause.
 */
package com.alvonix.opconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;
import com.alvonix.opconnect.profile.AccountCreationData;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;
import com.alvonix.utilities.ContextUtils;

import io.objectbox.Box;
import io.objectbox.exception.DbException;
import io.objectbox.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the terms of use and routes the user to registration, login or the app.
 */
public class TermsOfUse extends Activity {
    /**
     * Prefix for the log tag in getStringFromFile.
     */
    private final static String _CLASS = "TermsOfUse";

     ///NEEDED for legacy access.
    private final static String TERMS_OF_USE_KEY = "terms_of_use_key";
    /**
     * Legacy SharedPreferences keys, read only while terms_of_use_key is true; they are copied
     * into a UserLogin entity and then removed, so migration runs at most once per install.
     */
    private static final String LOGIN_EMAIL_STRING = "LOGIN_EMAIL";
    private static final String LOGIN_PASSWD_STRING = "LOGIN_PASSWD";
    private static final String LOGIN_REMEMBER_STRING = "LOGIN_REMEMBER";
    public static final String LOGIN_SUCCESS_STRING = "LOGIN_SUCCESS";
    ///END LEGACY


    private BrandedApplication _brand = null;
    private ImageView _termsLogo = null;
    private TextView _termsTitle = null;
    private TextView _termsOfUseText = null;
    private PrimaryButton _acceptTermsButton = null;
    private SecondaryButton _declineTermsButton = null;
    private TextView _languageSelectLabel = null;
    private Spinner _languageSpinner = null;
    private SpinnerStringListAdapter _languageAdapter = null;
    /**
     * Set only when store initialisation threw DbException; it selects the error layout and popup
     * at the end of onCreate.
     */
    private boolean _clearedData = false;
    private PopupWindow _chooseActionPopup = null;
    private PopupWindow _dbErrorPopup = null;
    private UserAccountService _userAccount = null;
    /**
     * Language ids as used by UserAccountService; spinner position 0 maps to id 1 and position n >
     * 0 maps to id n + 2, so position 1 is id 3.
     */
    private int _displayLanguage = 0;
    private int _userLanguage = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _brand = new BrandedApplication(OpConnectApplication.applicationType);
        _brand.getTitle(getResources(), getTheme());


        // The legacy values live in the private preferences file "OpConnect"; the same editor is
        // used for all removals below.
        SharedPreferences settings = getSharedPreferences("OpConnect",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor delEditor = settings.edit();

        // Absent key reads as false, so fresh installs skip both migration branches.
        boolean requiresMigrate = settings.getBoolean(TERMS_OF_USE_KEY, false);
        // Initialize the object box instance for later use.
        try {
            // Initialises the store only when no instance exists yet; the routing block below runs
            // only if a store is available afterwards.
            if (ObjectBox.get() == null) {
                ObjectBox.init(this);
            }
        } catch (Exception e) {
            // A DbException wipes the app's files and flags the error screen; any other exception
            // is only printed.
            if (e instanceof DbException) {
                clearApplicationData();
                _clearedData = true;
            } else {
                e.printStackTrace();
            }
        }

        try {
            if (ObjectBox.get() != null) {

                Box<InitialStartUp> initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
                // Built once and reused, including inside the accept button listener, so they must
                // stay valid for the activity's life.
                Query<InitialStartUp> startUpQuery = initialStartUpBox.query().build();

                Box<UserLogin> loginBox = ObjectBox.get().boxFor(UserLogin.class);
                Query<UserLogin> userLoginQuery = loginBox.query().build();

                _userAccount = new UserAccountService();

                ContextUtils.changeLanguage(this);
                ///LOGIN DATA LEGACY MIGRATION
                try {
                    // An empty legacy email skips the copy, but the keys are still removed below.
                    if (requiresMigrate) {
                        String loginEmail = settings.getString(LOGIN_EMAIL_STRING, "");
                        if (!loginEmail.isEmpty()) {
                            String loginPassword = settings.getString(LOGIN_PASSWD_STRING, "");
                            boolean loginRemember = settings.getBoolean(LOGIN_REMEMBER_STRING, false);
                            boolean loginSuccess = settings.getBoolean(LOGIN_SUCCESS_STRING, false);
                            List<UserLogin> existingLogins = userLoginQuery.find();
                            UserLogin userLogin;
                            // Reuses the first stored UserLogin when one exists, so migration
                            // updates that record instead of adding a second one; put inserts or
                            // updates.
                            if (existingLogins.size() == 0) {
                                userLogin = new UserLogin();
                            } else {
                                userLogin = existingLogins.get(0);
                            }
                            userLogin.loginEmail = loginEmail;
                            userLogin.loginPassword = loginPassword;
                            userLogin.rememberMe = loginRemember;
                            userLogin.loginSuccess = loginSuccess;
                            loginBox.put(userLogin);
                        }
                        // commit writes synchronously, so the legacy flag is gone before any later
                        // start re-reads it.
                        delEditor.remove(TERMS_OF_USE_KEY);
                        delEditor.remove(LOGIN_EMAIL_STRING);
                        delEditor.remove(LOGIN_PASSWD_STRING);
                        delEditor.remove(LOGIN_REMEMBER_STRING);
                        delEditor.remove(LOGIN_SUCCESS_STRING);
                        delEditor.commit();
                    }
                    ///INITIAL STARTUP LEGACY MIGRATION
                    List<InitialStartUp> results = startUpQuery.find();
                    // Guarantees at least one InitialStartUp record and re-queries, so
                    // results.get(0) below cannot fail on an empty result.
                    if (results.size() == 0) {
                        InitialStartUp initialStartUp = new InitialStartUp();
                        initialStartUpBox.put(initialStartUp);
                        results = startUpQuery.find();
                    }
                    // A legacy flag means terms were accepted earlier, so the record is marked
                    // accepted and the old pay-tab preference is carried over before that key is
                    // removed.
                    if (requiresMigrate) {
                        InitialStartUp initialStartUp = results.get(0);
                        initialStartUp.termsOfUse = true;
                        initialStartUp.payPreference = settings.getBoolean("preference_pay_tab", false);
                        initialStartUpBox.put(initialStartUp);
                        results = startUpQuery.find();
                    }
                    /// END LEGACY MIGRATION
                    delEditor.remove("preference_pay_tab");
                    // Removes preference_pay_tab on every start; when migrating it has already
                    // been copied into the record above.
                    delEditor.commit();

                    // Routing uses only the first record's termsOfUse flag.
                    if (results.get(0).termsOfUse) {
                        // Non-empty stored email and password go straight to MainActivity with no
                        // launch code set here.
                        if (!_userAccount.getEmail().isEmpty() && !_userAccount.getPassword().isEmpty()) {
                            startActivity(new Intent(this, MainActivity.class));
                        } else {
                            AccountCreationData data = new AccountCreationData();
                            int stage = data.getStage();
                            // Account-creation stage picks the code: 100 passes 411, any other
                            // positive stage (for example 50) passes 412, and zero or below shows
                            // the register/login popup.
                            if (stage == 100) {
                                MainActivity.launchBrandedApp(411);
                                startActivity(new Intent(this, MainActivity.class));
                            } else if (stage > 0) {
                                MainActivity.launchBrandedApp(412);
                                startActivity(new Intent(this, MainActivity.class));
                            } else {
                                displayRegisterLoginPopUp();
                            }

                        }
                    } else {
                        // Terms not accepted yet: build the full terms screen.
                        setContentView(R.layout.terms_of_use);

                        _termsLogo = findViewById(R.id.termsOfUseLogo);
                        _termsLogo.setImageResource(_brand.getLogoImage());
                        _termsTitle = findViewById(R.id.termsOfUseTitle);
                        _languageSelectLabel = findViewById(R.id.termsOfUseLanguageLabel);

                        /* create language spinner */
                        ArrayList<String> strLanguages = new ArrayList<>();
                        // Spinner entries come from the language string array in its resource
                        // order, which the position-to-id mapping below depends on.
                        Collections.addAll(strLanguages, getResources().getStringArray(R.array.ChargelinkLanguageArray));
                        _languageSpinner = findViewById(R.id.termsOfUseLanguageSpinner);
                        _languageAdapter = new SpinnerStringListAdapter(this, strLanguages);
                        _languageSpinner.setAdapter(_languageAdapter);
                        _userLanguage = _userAccount.getUserSelectedLanguage();
                        // Holds the activity because inside the anonymous listener "this" refers
                        // to the listener.
                        TermsOfUse thisClassType = this;
                        _languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentAdapter, View view, int position, long id) {
                                // Example: position 0 gives id 1, position 2 gives id 4.
                                int itemId = (position == 0) ? position +1: position +2;
                                // Skips work when the id already matches, so the callback fired by
                                // the initial setSelection does not re-save an unchanged language.
                                if (_userLanguage != itemId) {
                                    _displayLanguage = itemId;
                                    // setUserSelectedLanguage stores the id and returns a locale
                                    // code; the locale is applied before updateLanguageUI reloads
                                    // strings, then _userLanguage is re-read to match what was
                                    // stored.
                                    String localeCode = _userAccount.setUserSelectedLanguage(_displayLanguage);
                                    ContextUtils.setLocale(thisClassType, localeCode);
                                    updateLanguageUI();
                                    _userLanguage = _userAccount.getUserSelectedLanguage();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        // Inverse of the listener's mapping: id 3 or more selects position id - 2
                        // (id 4 gives 2), anything lower selects position 0.
                        _languageSpinner.setSelection((_userLanguage >= 3) ? _userLanguage - 2 : 0);

                        // The language chooser is shown only for brand 181; for other brands it is
                        // hidden and disabled.
                        if (!_brand.isApplication(181)) {
                            _languageSelectLabel.setVisibility(View.GONE);
                            _languageSpinner.setEnabled(false);
                            _languageSpinner.setVisibility(View.GONE);
                        }

                        _termsOfUseText = findViewById(R.id.termsOfUseTextView);
                        getStringFromFile();

                        _acceptTermsButton = findViewById(R.id.acceptTermsOfUse);
                        /* Brand-specific title and centered accept button. */
                        if (_brand.isApplication(90)) {
                            // Brand 90 uses the terms-of-service title and centers the accept
                            // button by clearing its start margin.
                            _termsTitle.setText(getResources().getString(R.string.acceptTermsOfServiceSentence));

                            LinearLayout.LayoutParams paramsAcc = (LinearLayout.LayoutParams)_acceptTermsButton.getLayoutParams();
                            paramsAcc.gravity = Gravity.CENTER;
                            paramsAcc.setMarginStart(0);
                            _acceptTermsButton.setLayoutParams(paramsAcc);
                        }

                        // Re-queries the startup record at click time, sets termsOfUse and saves
                        // it, so the next launch takes the accepted branch; the screen then
                        // switches to the popup.
                        _acceptTermsButton.setOnClickListener(view -> {
                            _acceptTermsButton.onButtonClicked();
                            List<InitialStartUp> subResults = startUpQuery.find();
                            InitialStartUp currentStartUp = subResults.get(0);
                            currentStartUp.termsOfUse = true;
                            initialStartUpBox.put(currentStartUp);
                            displayRegisterLoginPopUp();
                        });

                        _declineTermsButton = findViewById(R.id.declineTermsOfUse);
                        // Brand 90 has no decline option; for other brands declining only shows a
                        // toast and leaves the terms on screen.
                        if (_brand.isApplication(90)) {
                            _declineTermsButton.setVisibility(View.GONE);
                            _declineTermsButton.setEnabled(false);
                        } else {
                            _declineTermsButton.setOnClickListener(view -> {
                                _declineTermsButton.onButtonClicked();
                                Toast.makeText(this, getString(R.string.youNotPermittedUnlessAcceptTermOfUseSentence), Toast.LENGTH_LONG).show();
                        });

                        }
                    } // end terms not accepted
                } catch(Exception e) {
                    // A failure here is printed and onCreate returns, so the data-cleared block
                    // below does not run.
                    e.printStackTrace();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            // After a data wipe every terms widget is hidden or disabled so that only the error
            // popup can be used.
            if (_clearedData) {
                setContentView(R.layout.terms_of_use);
                _termsTitle = findViewById(R.id.termsOfUseTitle);
                _termsTitle.setVisibility(View.INVISIBLE);
                _languageSelectLabel = findViewById(R.id.termsOfUseLanguageLabel);
                _languageSelectLabel.setVisibility(View.GONE);
                _languageSpinner = findViewById(R.id.termsOfUseLanguageSpinner);
                _languageSpinner.setEnabled(false);
                _languageSpinner.setVisibility(View.GONE);
                _termsOfUseText = findViewById(R.id.termsOfUseTextView);
                _termsOfUseText.setVisibility(View.INVISIBLE);
                _acceptTermsButton = findViewById(R.id.acceptTermsOfUse);
                _acceptTermsButton = findViewById(R.id.acceptTermsOfUse);
                _acceptTermsButton.setVisibility(View.INVISIBLE);
                _acceptTermsButton.setEnabled(false);
                _declineTermsButton = findViewById(R.id.declineTermsOfUse);
                _declineTermsButton.setVisibility(View.INVISIBLE);
                _declineTermsButton.setEnabled(false);
                displayDBErrorPopUp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Null when onCreate returned without setting any layout that holds the button.
        if (_acceptTermsButton != null) {
            _acceptTermsButton.setState(true);
        }
    }


    /**
     * Reapplies every visible string after a locale change. The adapter is rebuilt so the language
     * names are reloaded, and position 1 is selected only for display language 3.
     */
    private void updateLanguageUI() {
        if (_brand.isApplication(90)) {
            _termsTitle.setText(getResources().getString(R.string.acceptTermsOfServiceSentence));
        } else {
            _termsTitle.setText(getResources().getString(R.string.acceptTermsOfUseSentence));
        }
        _languageSelectLabel.setText(getResources().getString(R.string.displayInPhrase));

        _acceptTermsButton.setText(getResources().getString(R.string.acceptLabel));
        _declineTermsButton.setText(getResources().getString(R.string.declineLabel));

        /* create language spinner */
        ArrayList<String> strLanguages = new ArrayList<>();
        Collections.addAll(strLanguages, getResources().getStringArray(R.array.ChargelinkLanguageArray));
        _languageAdapter = new SpinnerStringListAdapter(this, strLanguages);
        _languageSpinner.setAdapter(_languageAdapter);
        _languageSpinner.setSelection((_displayLanguage == 3) ? 1 : 0 );

        getStringFromFile();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing, including the pause caused by starting MainActivity, dismisses any open popup;
        // dismissing the error popup triggers its listener, which ends the process.
        if (_chooseActionPopup != null) {
            _chooseActionPopup.dismiss();
        }
        if (_dbErrorPopup != null) {
            _dbErrorPopup.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The base call runs first, then finish is called explicitly.
        super.onBackPressed();
        finish();
    }



    /**
     * Loads the terms text through the brand helper, using text id 35 for brand 90 and 30
     * otherwise. On failure the text view keeps its previous content, and the error is logged only
     * in non-release builds.
     */
    public void getStringFromFile() {
        try {
            Resources res = getResources();
            String text = "";
            if (_brand.isApplication(90)) {
                text = _brand.getTextFromFile(res, 35);
            } else {
                text = _brand.getTextFromFile(res, 30);
            }
            _termsOfUseText.setText(text);
        } catch (Exception e) {
            /* Failed to read the file. */
            if (!OpConnectApplication.isRelease) {
                Log.v(_CLASS + ".getString()", "Unable to read file. " + e.getMessage());
            }
        }
    }

    /**
     * The app's data directory is taken as the parent of the cache directory; every entry except
     * "lib" is passed to deleteFile, and a missing parent or unreadable listing leaves everything
     * in place.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        if (cache.getParent() != null) {
            File appDir = new File(cache.getParent());
            if (appDir.exists()) {
                String[] children = appDir.list();
                if (children != null) {
                    for (String s : children) {
                        if (!s.equals("lib")) {
                            deleteFile(new File(appDir, s));
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively deletes a file or directory.
     *
     * @return false if any deletion failed
     */
    public static boolean deleteFile(File aFile) {
        // Starts true, so a null argument or an empty directory reports success.
        boolean result = true;
        if (aFile != null) {
            // try to delete the file
            if (aFile.isDirectory()) {
                // Only the directory's contents are passed to delete; the directory object itself
                // is never deleted here, so empty folders remain.
                String[] children = aFile.list();
                if (children != null) {
                    for (String s : children) {
                        boolean newResult = deleteFile(new File(aFile, s));
                        // Once any child fails, result stays false, but the loop keeps deleting
                        // the remaining children.
                        if (newResult && result) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } else {
                boolean newResult = aFile.delete();
                if (!newResult) {
                    result = false;
                }
            }
        }

        return (result);
    }

    /**
     * Rebuilds the terms layout with all its widgets hidden, then shows the choice popup. The
     * popup is posted to the root layout so it is created once that view is attached, since
     * showAtLocation needs an attached window.
     */
    private void displayRegisterLoginPopUp() {
        runOnUiThread(() -> {
            setContentView(R.layout.terms_of_use);

            _termsLogo = findViewById(R.id.termsOfUseLogo);
            _termsLogo.setVisibility(View.GONE);
            _termsTitle = findViewById(R.id.termsOfUseTitle);
            _termsTitle.setVisibility(View.GONE);
            _languageSelectLabel = findViewById(R.id.termsOfUseLanguageLabel);
            _languageSelectLabel.setVisibility(View.GONE);
            _languageSpinner = findViewById(R.id.termsOfUseLanguageSpinner);
            _languageSpinner.setEnabled(false);
            _languageSpinner.setVisibility(View.GONE);

            _termsOfUseText = findViewById(R.id.termsOfUseTextView);
            _termsOfUseText.setVisibility(View.GONE);

            _acceptTermsButton = findViewById(R.id.acceptTermsOfUse);
            _acceptTermsButton.setVisibility(View.GONE);
            _acceptTermsButton.setEnabled(false);
            _declineTermsButton = findViewById(R.id.declineTermsOfUse);
            _declineTermsButton.setVisibility(View.GONE);
            _declineTermsButton.setEnabled(false);

            findViewById(R.id.termsOfUseLayout).post(() -> {

                View view = LayoutInflater.from(TermsOfUse.this).inflate(R.layout.register_login_popup_fragment, null);

                ImageView logo = view.findViewById(R.id.registerLoginLogo);
                logo.setImageResource(_brand.getLogoImage());

                PrimaryButton popupRegisterButton = view.findViewById(R.id.registerLoginRegisterButton);
                PrimaryButton popupLoginButton = view.findViewById(R.id.registerLoginLoginButton);
                SecondaryButton proceedButton = view.findViewById(R.id.registerLoginProceedButton);

                /* create popup window */
                _chooseActionPopup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

                /* add functionality to buttons */
                popupRegisterButton.setOnClickListener(view1 -> {
                    _chooseActionPopup.dismiss();
                    // Register passes 400, login passes 411 and proceed passes 200 before starting
                    // MainActivity.
                    MainActivity.launchBrandedApp(400);
                    startActivity(new Intent(this, MainActivity.class));
                });

                popupLoginButton.setOnClickListener(view1 -> {
                    _chooseActionPopup.dismiss();
                    MainActivity.launchBrandedApp(411);
                    startActivity(new Intent(this, MainActivity.class));
                });

                proceedButton.setOnClickListener(view1 -> {
                    _chooseActionPopup.dismiss();
                    MainActivity.launchBrandedApp(200);
                    startActivity(new Intent(this, MainActivity.class));
                });

                _chooseActionPopup.setOutsideTouchable(false);
                _chooseActionPopup.setFocusable(false);
                _chooseActionPopup.setOnDismissListener(() -> {

                });
                _chooseActionPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            });
        });
    }

    /**
     * Shown only after a data wipe. Both the confirm button and any dismissal, including the one
     * done in onPause, call System.exit(0), so the process ends and the next launch starts without
     * the old data.
     */
    private void displayDBErrorPopUp() {
        runOnUiThread(() -> findViewById(R.id.termsOfUseLayout).post(() -> {

            View view = LayoutInflater.from(TermsOfUse.this).inflate(R.layout.database_error_popup, null);

            /* locate buttons */
            Button confirmButton = view.findViewById(R.id.deleteDatabaseConfirmationButton);

            /* create popup window */
            _dbErrorPopup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

            /* add functionality to buttons */
            confirmButton.setOnClickListener(view1 -> {
                _dbErrorPopup.dismiss();
                System.exit(0);
            });

            _dbErrorPopup.setOutsideTouchable(false);
            _dbErrorPopup.setFocusable(false);
            _dbErrorPopup.setOnDismissListener(() -> {
                _dbErrorPopup.dismiss();
                System.exit(0);
            });
            _dbErrorPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

        }));
    }
}
