/*
 * Shows and saves the user's settings: display language, which start screen to open, the
 * charging-complete email and SMS switches, and a button that drops the saved quick start charger.
 * onCreate reads the single InitialStartUp row from ObjectBox, creating it if it is missing, to
 * seed the start screen choice. onCreateView builds the widgets and their listeners, and onResume
 * fetches the server settings into _settings and the switches. Save applies the chosen locale
 * across the open tabs, sends the switch values to the back office for users who are not fleet
 * managers, and writes the start screen choice back to the same row. Connection failures turn off
 * the app-wide reachability flag, store it and broadcast it, and this fragment listens for those
 * broadcasts between onResume and onPause.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.UserSettings;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.likes.FavoriteLocationFragment;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.pay.NearbyChargingStationService;
import com.alvonix.opconnect.pay.SelectChargingStationFragment;
import com.alvonix.opconnect.ui_extension.BrandedRadioButtonGroup;
import com.alvonix.opconnect.ui_extension.CustomizedSwitch;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;
import com.alvonix.utilities.ContextUtils;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets backOfficeIsReachableChange callbacks only while it is registered, that is from onResume
 * until onPause.
 */
public class UserSettingsFragment extends Fragment
        implements IOnBackOfficeIsReachableChange {
    public static final String PREFERENCE_PAY_TAB = "preference_pay_tab";

    private Spinner _languageSpinner;
    private SpinnerStringListAdapter _languageAdapter;
    /**
     * A 1-based language number built from the spinner position, which is 0-based; save passes it
     * to setUserSelectedLanguage.
     */
    private int _displayLanguage;

    private TextView _notifyLabel;

    private SecondaryButton _clearQuickStartChargerButton;

    private PrimaryButton _saveButton;
    private RadioButton _mapRadioButton;
    private RadioButton _payRadioButton;
    private BrandedRadioButtonGroup _radioGroup;
    private TextView _preferenceTitleLabel;
    private TextView _languageSelectLabel;
    private TextView _preferenceLabel;
    private UserAccountService _userAccount;
    private final int MAP_RADIO_INDEX = 0;
    private final int PAY_RADIO_INDEX = 1;
    /**
     * True when the pay radio button is chosen. onCreate seeds it from the stored row, radio
     * clicks change it, and only the save button writes it back, so an unsaved click survives a
     * pause and resume.
     */
    private volatile boolean _payPreference;
    private CustomizedSwitch _emailSwitch = null;
    private CustomizedSwitch _smsSwitch = null;
    /**
     * The last settings body from a 200 response. It is null until a fetch succeeds, and save
     * builds a settings object only when it is set.
     */
    private UserSettings _settings = null;
    /**
     * Static, so every instance shares them, and each onCreate assigns them again. The save and
     * failure handlers use the query to read the single row again before they write it.
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;
    NearbyChargingStationService _nearbyStationService = null;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    private IOnBackOfficeIsReachableChange _backOfficeChange;

    public UserSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure here is printed and swallowed, which leaves _payPreference false.
        try {
            super.onCreate(savedInstanceState);
            _nearbyStationService = new NearbyChargingStationService();

            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;

            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();

            // The first row is taken as the only one. When there is none, a default row with
            // payPreference false is stored, so later find().get(0) calls always have a row to
            // read.
            List<InitialStartUp> initialStartUpList = _initialStartUpQuery.find();
            InitialStartUp initialStartUp = null;
            if (initialStartUpList.size() == 0) {
                initialStartUp = new InitialStartUp();
                initialStartUp.payPreference = false;
                _initialStartUpBox.put(initialStartUp);
            } else {
                initialStartUp = initialStartUpList.get(0);
            }
            _payPreference = initialStartUp.payPreference;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            _userAccount = new UserAccountService();
            BrandedApplication application = new BrandedApplication(OpConnectApplication.applicationType);

            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.user_settings_fragment, container, false);
            // The brand highlight colour tints the thumb of both notification switches.
            int password_color = application.getHighlightColor();
            _emailSwitch = rootView.findViewById(R.id.emailSwitch);
            _emailSwitch.setThumbColor(getContext(), password_color);
            _smsSwitch = rootView.findViewById(R.id.smsSwitch);
            _smsSwitch.setThumbColor(getContext(), password_color);


            _preferenceTitleLabel = rootView.findViewById(R.id.preferencesLabel);
            _languageSelectLabel = rootView.findViewById(R.id.selectLanguageLabel);
            _preferenceLabel = rootView.findViewById(R.id.preferenceTitle);
            _radioGroup = rootView.findViewById(R.id.userSettingsRadioGroup);
            _mapRadioButton = rootView.findViewById(R.id.preferenceMap);
            _mapRadioButton.setOnClickListener(v -> { _payPreference = false; });
            _payRadioButton = rootView.findViewById(R.id.preferencePay);
            _payRadioButton.setOnClickListener(v -> { _payPreference = true; });
            _notifyLabel = rootView.findViewById(R.id.notificationLabel);
            // For fleet managers the map button shows the chargers label and the pay button shows
            // the map label. The notification controls are hidden and disabled because save never
            // sends them for this role. updateLanguageUI repeats the same labelling.
            if (_userAccount.userIsFleetManagerRole()) {
                _mapRadioButton.setText(R.string.chargersLabel);
                _payRadioButton.setText(R.string.mapLabel);

                _emailSwitch.setVisibility(View.GONE);
                _emailSwitch.setEnabled(false);
                _smsSwitch.setVisibility(View.GONE);
                _smsSwitch.setEnabled(false);
                _notifyLabel.setVisibility(View.GONE);
            }

            _clearQuickStartChargerButton = rootView.findViewById(R.id.clearQuickStartChargerButton);

            // The clear button is shown only to users who are not fleet managers and who have a
            // quick start station saved.
            if (_userAccount.userIsFleetManagerRole()) {
                _clearQuickStartChargerButton.setVisibility(View.GONE);
                _clearQuickStartChargerButton.setEnabled(false);
            } else {  // only enable it if associated with a quick start station
                if (_nearbyStationService.haveQuickStart()) {
                    _clearQuickStartChargerButton.setVisibility(View.VISIBLE);
                    _clearQuickStartChargerButton.setEnabled(true);
                } else {
                    _clearQuickStartChargerButton.setVisibility(View.GONE);
                    _clearQuickStartChargerButton.setEnabled(false);
                }
            }

            // The activity spinner is shown while the current quick start station is removed by
            // name. The button hides once no quick start is left, and then the spinner is cleared
            // and a confirmation toast is shown.
            _clearQuickStartChargerButton.setOnClickListener(view -> {
                _clearQuickStartChargerButton.onButtonClicked();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                String quickStartStationName = _nearbyStationService.getQuickStartStationName();
                _nearbyStationService.removeFromQuickStartList(quickStartStationName);
                if (!_nearbyStationService.haveQuickStart()) {
                    _clearQuickStartChargerButton.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).disableSpinner();
                    Toast.makeText(getActivity(), getString(R.string.quickChargerRemovedSentence), Toast.LENGTH_LONG).show();
                }
            });

            // The order of the language array fixes the mapping: spinner position p stands for
            // language number p + 1.
            ArrayList<String> languageCodeList = new ArrayList<>();
            Collections.addAll(languageCodeList, getResources().getStringArray(R.array.languageArray));

            _languageSpinner = rootView.findViewById(R.id.languageSpinner);
            _languageAdapter = new SpinnerStringListAdapter(requireContext(), languageCodeList);
            _languageSpinner.setAdapter(_languageAdapter);
            _languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // For example, picking the third entry gives pos 2, so _displayLanguage
                    // becomes 3.
                    _displayLanguage = pos + 1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // This is the reverse mapping: a stored language 3 selects position 2.
            _languageSpinner.setSelection(_userAccount.getUserSelectedLanguage() - 1);

            _saveButton = rootView.findViewById(R.id.userSettingsSaveButton);
            _saveButton.setOnClickListener(view -> {
                _saveButton.onButtonClicked();
                // A settings object is built only after a successful fetch has stored _settings,
                // and until then settings stays null. Fleet managers get an empty object, but it
                // is never sent for them.
                UserSettings settings = null;
                if (_settings != null) {
                    settings = new UserSettings();
                    if (!_userAccount.userIsFleetManagerRole()) {
                        settings.setChargingCompleteEmail(_emailSwitch.isChecked());
                        settings.setChargingCompleteSMS(_smsSwitch.isChecked());
                    }
                }
                // This stores the language number and returns the code passed to setLocale. The
                // locale must be applied before updateLanguageUI so that getResources returns
                // strings in the new language.
                String languageCode = _userAccount.setUserSelectedLanguage(_displayLanguage);
                if (getActivity() != null) {
                    ContextUtils.setLocale(getActivity(), languageCode);
                    updateLanguageUI();
                    if (!_userAccount.userIsFleetManagerRole()) {
                        // Tab 1 is refreshed only when its top fragment's tag matches
                        // SelectChargingStationFragment. The FavoriteLocationFragment on tab 2 is
                        // looked up and refreshed without that check.
                        String tabTag = MainActivity.getFragmentTabManager().peekOnTab(1);
                        if (tabTag.equalsIgnoreCase(SelectChargingStationFragment.class.getName())) {
                            SelectChargingStationFragment tab = (SelectChargingStationFragment)
                                    MainActivity.getFragmentTabManager().findFragment(1, SelectChargingStationFragment.class.getName());
                            tab.updateLanguageUI();
                        }
                        FavoriteLocationFragment fTab = (FavoriteLocationFragment)
                                MainActivity.getFragmentTabManager().findFragment(2, FavoriteLocationFragment.class.getName());
                        fTab.updateLanguageUI();
                    }
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).updateTabUI();
                    }
                }
                if (!_userAccount.userIsFleetManagerRole()) {
                    if (getActivity() != null){
                        ((MainActivity) getActivity()).enableSpinner();
                    }
                    // The request carries the user authorization and runs asynchronously. Each
                    // callback moves its work to the UI thread. requireActivity throws
                    // IllegalStateException once the fragment is detached, and that exception is
                    // caught and logged under the tag "detached".
                    OpconnectApi.getOpconnectClient().UpdateSettings(_userAccount.getUserAuthorization(), settings).enqueue(new Callback<UserSettings>() {
                        @Override
                        public void onResponse(Call<UserSettings> call, final Response<UserSettings> response) {
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        if (getActivity() != null){
                                            ((MainActivity)getActivity()).disableSpinner();
                                        }
                                        final int STATUS_CODE = response.code();
                                        if (!OpConnectApplication.isRelease) {
                                            Log.d("@@@", "1 status -->" + STATUS_CODE);
                                        }

                                        switch (STATUS_CODE) {
                                            case 200:
                                                // A 200 replaces _settings with the body the server
                                                // returns.
                                                _settings = response.body();
                                                Toast.makeText(getActivity(), getString(R.string.yourSettingsSavedSentence), Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                                                break;
                                        }

                                        // Any HTTP response, successful or not, ends by calling
                                        // setState(true) on the save button, which pairs with
                                        // onButtonClicked at the start of the click.
                                        _saveButton.setState(true);
                                    } catch (Exception ex) {
                                        Log.e("detached", ex.toString());
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        }

                        @Override
                        public void onFailure(Call<UserSettings> call, final Throwable t) {
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        if (getActivity() != null){
                                            ((MainActivity)getActivity()).disableSpinner();
                                        }
                                        MainActivity.displayNetworkProblemToast(getActivity());

                                        // These two exceptions are taken to mean the back office
                                        // is unreachable. The flag is changed only while it still
                                        // reads reachable, so the row update and the broadcast
                                        // happen once for each change from reachable to
                                        // unreachable.
                                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                                OpConnectApplication.setBackOfficeIsReachable(false);
                                                InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                                initialStartUp.isBackOfficeReachable = false;
                                                _initialStartUpBox.put(initialStartUp);
                                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                            }
                                        } else {
                                            // For other failures only setState(true) is called on
                                            // the save button.
                                            _saveButton.setState(true);
                                        }
                                    } catch (Exception ex) {
                                        Log.e("detached", ex.toString());
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        }
                    });
                } else {
                    // Fleet managers send nothing, so they get the confirmation toast at once.
                    Toast.makeText(getActivity(), getString(R.string.yourSettingsSavedSentence), Toast.LENGTH_LONG).show();
                }
                // The start screen choice is stored here, right after the request is queued,
                // whatever the request later returns. It relies on the row that onCreate made sure
                // exists.
                if (getActivity() != null) {

                    InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                    initialStartUp.payPreference = _payPreference;
                    _initialStartUpBox.put(initialStartUp);

                }
            });
            return rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when building the view threw an exception.
        return null;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Registering here and unregistering in onPause limits reachability callbacks to the
            // time the fragment is resumed.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            // The radio group is cleared before one button is checked from _payPreference, so
            // exactly one of the two ends up checked.
            _radioGroup.clearCheck();
            if (_payPreference) {
                _radioGroup.check(R.id.preferencePay);
            } else {
                _radioGroup.check(R.id.preferenceMap);
            }

            // A fresh local UserAccountService supplies the authorization for the fetch, which
            // runs on every resume.
            UserAccountService _userAccount = new UserAccountService();

            if (getActivity() != null) {
                ((MainActivity) getActivity()).enableSpinner();
            }
            OpconnectApi.getOpconnectClient().Settings(_userAccount.getUserAuthorization()).enqueue(new Callback<UserSettings>() {
                @Override
                public void onResponse(Call<UserSettings> call, final Response<UserSettings> response) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null){
                                    ((MainActivity)getActivity()).disableSpinner();
                                }
                                final int STATUS_CODE = response.code();
                                if (!OpConnectApplication.isRelease) {
                                    Log.d("@@@", "1 status -->" + STATUS_CODE);
                                }

                                // On a 200 the body is stored and the switches copy its email and
                                // SMS flags. The inner runOnUiThread runs at once because this
                                // code is already on the UI thread.
                                if (STATUS_CODE == 200) {
                                    _settings = response.body();
                                    getActivity().runOnUiThread(() -> {
                                        _emailSwitch.setChecked(_settings.isChargingCompleteEmail());
                                        _smsSwitch.setChecked(_settings.isChargingCompleteSMS());
                                    });

                                } else {
                                    // A response that is not 200 only shows its HTTP message and
                                    // leaves _settings as it was.
                                    Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("detached", ex.toString());
                    }
                }

                @Override
                public void onFailure(Call<UserSettings> call, final Throwable t) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null){
                                    ((MainActivity)getActivity()).disableSpinner();
                                }
                                MainActivity.displayNetworkProblemToast(getActivity());

                                // This is the same reachability handling as on save, but there is
                                // no button to set here.
                                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                    if (OpConnectApplication.getBackOfficeIsReachable()) {
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                        InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                        initialStartUp.isBackOfficeReachable = false;
                                        _initialStartUpBox.put(initialStartUp);
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("detached", ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads every visible label from resources so that text follows a new locale. The adapter is
     * rebuilt from the language array, because the language names are themselves resource strings,
     * and the selection is restored from the stored language number.
     */
    private void updateLanguageUI() {

        _preferenceTitleLabel.setText(getResources().getString(R.string.preferencesLabel));
        _saveButton.setText(getResources().getString(R.string.saveLabel));
        _languageSelectLabel.setText(getResources().getString(R.string.displayInPhrase));
        _preferenceLabel.setText(getResources().getString(R.string.yourStartScreenPhrase));
        // Follows the same role rule as onCreateView: fleet managers see chargers and map, other
        // users see map and pay.
        _mapRadioButton.setText(getResources().getString(_userAccount.userIsFleetManagerRole() ? R.string.chargersLabel : R.string.mapLabel));
        _payRadioButton.setText(getResources().getString(_userAccount.userIsFleetManagerRole() ? R.string.mapLabel : R.string.payLabel));
        _notifyLabel.setText(getResources().getString(R.string.notifyMeWhenChargingCompleteSentence));
        _emailSwitch.setText(getResources().getString(R.string.emailColonLabel));
        _smsSwitch.setText(getResources().getString(R.string.smsString));
        _clearQuickStartChargerButton.setText(getResources().getString(R.string.clearQuickStartChargerSentence));

        ArrayList<String> languageCodeList = new ArrayList<>();
        Collections.addAll(languageCodeList, getResources().getStringArray(R.array.languageArray));
        _languageAdapter = new SpinnerStringListAdapter(requireContext(), languageCodeList);
        _languageSpinner.setAdapter(_languageAdapter);
        _languageSpinner.setSelection(_userAccount.getUserSelectedLanguage() - 1);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so a paused fragment gets no callbacks.
        _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
    }

    @Override
    public void backOfficeIsReachableChange() {
        UserAccountService userAccountService = new UserAccountService();
        // Acts only when the back office has become unreachable and a user is logged in, by
        // popping tab 3's back stack to ProfileMenuFragment. A change back to reachable does
        // nothing here.
        if (!OpConnectApplication.getBackOfficeIsReachable() && userAccountService.isLoggedIn()) {
            MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
        }
    }
}
