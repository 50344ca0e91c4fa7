/*
 * Shows the signed-in member's profile (name, address, text-message phone and carrier, email) and
 * lets the user switch between a read-only view and an edit form. Creating the fragment requests
 * the carrier list, which fills the carrier spinner; each onResume fetches the member profile into
 * `_profile` and the fields, using the last billing address where the server sent nothing. Saving
 * compares each field with `_profile`, validates only the changed ones and sends a copy holding
 * those changes. The country choice rebuilds the subdivision spinner and the postal and province
 * labels. A connection or unknown-host failure marks the back office unreachable in the
 * application and in the stored `InitialStartUp` record, and while resumed the fragment reacts to
 * that change by popping back to the profile menu.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.CellProvider;
import com.alvonix.api.data.MembershipProfile;
import com.alvonix.api.response.CellProvidersResponse;
import com.alvonix.countries.CountryEnum;
import com.alvonix.countries.CountryMapper;
import com.alvonix.countries.ICountry;
import com.alvonix.countries.SubdivisionEnum;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.LastBillingAddressModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.CountryFlagSpinnerListAdapter;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.LimitedSpinner;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;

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

public class MembershipProfileFragment extends Fragment implements IOnBackOfficeIsReachableChange {
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView; each key must stay
     * the same in both places or the restored field falls back to its default.
     */
    private static final String FIRST_NAME_STRING = "MEMBER_FIRST_NAME";
    private static final String MIDDLE_NAME_STRING = "MEMBER_MIDDLE_NAME";
    private static final String LAST_NAME_STRING = "MEMBER_LAST_NAME";
    private static final String COUNTRY_STRING = "MEMBER_COUNTRY";
    private static final String ADDR1_STRING = "MEMBER_ADDRESS_1";
    private static final String ADDR2_STRING = "MEMBER_ADDRESS_2";
    private static final String CITY_STRING = "MEMBER_CITY";
    private static final String STATE_STRING = "MEMBER_STATE";
    private static final String ZIP_STRING = "MEMBER_ZIP";
    private static final String PHONE_SMS_STRING = "MEMBER_PHONE_SMS";
    private static final String CARRIER_STRING = "MEMBER_CARRIER";
    private static final String EMAIL_STRING = "MEMBER_EMAIL";

    // ObjectBox
    private static Box<InitialStartUp> _initialStartUpBox;
    /**
     * Static, so every instance of this fragment shares one box and one query; onCreate rebuilds
     * both and also makes sure at least one `InitialStartUp` row exists, which the failure
     * callbacks rely on when they read row 0.
     */
    private static Query<InitialStartUp> _initialStartUpQuery;

    /**
     * Set to this fragment in onCreate so the same listener object is registered in onResume and
     * unregistered in onPause.
     */
    private IOnBackOfficeIsReachableChange _backOfficeChange;

    /**
     * Carrier list from the carrier request; stays null until a 200 response arrives, after which
     * handleNextSummary copies it into `_carrierList`.
     */
    private List<CellProvider> summaries = null;
    /**
     * Profile as last returned by the server; null until the onResume load succeeds, and
     * saveMemberProfileData does nothing while it is null, because every field is compared against
     * it.
     */
    private MembershipProfile _profile = null;


    /**
     * Created in onCreate; registration with it is balanced between onResume and onPause.
     */
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

    private TextView _title;

    private SecondaryButton _leftButton;
    private PrimaryButton _rightButton;

    /**
     * Holds the serialized last billing address; onCreate reads it and saveMemberProfileData
     * writes it back when the address changes.
     */
    private AccountCreationData _userData;
    /**
     * Source of fallback values when the profile has no address, and of the subdivision
     * pre-selection in updateSelectedCountry.
     */
    private LastBillingAddressModel _lastBillingAddress;

    private CountryMapper _countryMapper;
    private EditText _firstName;

    private EditText _middleName;
    private EditText _lastName;

    private LimitedSpinner _countrySpinner;
    private TextView _subdivisionLabel;
    private LimitedSpinner _subdivisionSpinner;
    private TextView _postalCodeLabel;
    private TextView _provinceCodeLabel;

    private EditText _city;
    private EditText _postalCode;

    private EditText _address1;
    private EditText _address2;
    /**
     * Country whose subdivisions fill the subdivision spinner; onCreateView sets it to the first
     * entry of the selection list, and later the country spinner, the restored state or
     * findCountryInSpinner replace it.
     */
    private ICountry _selectedCountry;
    /**
     * Full text of the chosen subdivision item; saveMemberProfileData cuts the code out of it
     * (text before the first dash) when it builds the update.
     */
    private String _selectedSubdivision = "";
    private EditText _smsPhoneNumber;
    private EditText _email;
    /**
     * Rebuilt with a new list each time handleNextSummary runs, so the spinner never keeps an
     * adapter over an old list.
     */
    private SpinnerListAdapter _carrierAdapter;
    private LimitedSpinner _carrierSpinner;
    private ArrayList<CellProvider> _carrierList = new ArrayList<>();
    /**
     * Index into `_carrierList`, kept in step by the carrier spinner listener; code that reads it
     * checks it against the list size first, because it can point past the end before the list
     * loads.
     */
    private int _selectedCarrier = 0;
    /**
     * Carrier title taken from the profile; updateSelectedCarrier clears it once it finds a
     * matching entry, so a non-empty value means the match has not yet been found.
     */
    private String _selectedName = "";

    private EditTextValidator _editTextValidator;
    /**
     * Supplies the authorization for every request here, plus the fleet-manager and logged-in
     * checks.
     */
    private final UserAccountService _accountService = new UserAccountService();

    /**
     * The carrier list is requested as soon as the object is built, before it is attached; the
     * callback reaches the activity through requireActivity(), so a reply that arrives while the
     * fragment is detached throws, and the outer catch logs it.
     */
    public MembershipProfileFragment() {
        final Call<CellProvidersResponse> cellRequest = OpconnectApi.getOpconnectClient().CellProviders(_accountService.getUserAuthorization());
        cellRequest.enqueue(new Callback<CellProvidersResponse>() {

            // Only a 200 reply fills the list; any other status leaves `summaries` null and the
            // carrier spinner without an adapter.
            @Override
            public void onResponse(Call<CellProvidersResponse> call, final Response<CellProvidersResponse> response) {
                try {
                    // Retrofit callbacks are not guaranteed to run on the main thread, so the list
                    // and spinner updates are posted to the UI thread.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            int statusCode = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d("@@@", "1 status -->" + statusCode);
                            }
                            if (statusCode == 200) {
                                CellProvidersResponse cellResponse = response.body();
                                // Wraps the server list as a synchronized view; handleNextSummary
                                // reads its size and copies its items.
                                summaries = Collections.synchronizedList(cellResponse.Items);
                                // Starts from a fresh list so that a second reply cannot append
                                // duplicate carriers to an older list.
                                _carrierList = new ArrayList<>();
                                handleNextSummary();
                            }
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception ex) {
                    Log.e("detached", ex.toString());
                }
            }

            // Only network-level failures change reachability; other throwables are ignored here
            // without any message to the user.
            @Override
            public void onFailure(Call<CellProvidersResponse> call, final Throwable t) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            // A ConnectException or UnknownHostException means the server could
                            // not be reached at all; only in that case, and only on the first
                            // change from reachable, is the application flag cleared, stored and
                            // broadcast.
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    // Reads the first `InitialStartUp` row; onCreate inserts one
                                    // when none exist, so row 0 is there once onCreate has run.
                                    InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                    initialStartUp.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialStartUp);
                                    // Broadcasting reaches every registered listener, including
                                    // this fragment's backOfficeIsReachableChange while it is
                                    // resumed.
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception ex) {
                    Log.e("detached", ex.toString());
                }
            }
        });
    }

    /**
     * Builds the carrier spinner adapter from `_carrierList` and, when the profile is already
     * loaded, selects its carrier. Both branches end in the same UI update; only the non-empty
     * branch first copies the received items into `_carrierList`. This covers the case where the
     * profile arrived before the carrier list, because the earlier updateSelectedCarrier call in
     * onResume found nothing to match.
     */
    private void handleNextSummary() {
        // An empty list still gets an adapter, so the spinner shows no entries rather than staying
        // without an adapter.
        if (summaries.size() == 0) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (!OpConnectApplication.isRelease) {
                        Log.d("@@@", "LIST SIZE -->" + _carrierList);
                    }
                    // Uses the application context to inflate rows; `_carrierSpinner` must already
                    // be set by onCreateView or this line throws inside the posted task.
                    _carrierAdapter = new SpinnerListAdapter(getActivity().getApplicationContext(), _carrierList);
                    _carrierSpinner.setAdapter(_carrierAdapter);
                    // Re-applies the profile's carrier now that the list has entries; when the
                    // profile is not loaded yet, onResume does this step itself after its load.
                    if (_profile != null) {
                        if (_profile.getCellProvider() != null) {
                            _selectedName = _profile.getCellProvider().Title;
                            updateSelectedCarrier(_selectedName);
                        }
                    }
                });
            }

        } else {
            _carrierList.addAll(summaries);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    _carrierAdapter = new SpinnerListAdapter(getActivity().getApplicationContext(), _carrierList);
                    _carrierSpinner.setAdapter(_carrierAdapter);
                    if (_profile != null) {
                        if (_profile.getCellProvider() != null) {
                            _selectedName = _profile.getCellProvider().Title;
                            updateSelectedCarrier(_selectedName);
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves the form contents, not `_profile`, so a rotation keeps what the user typed;
     * onCreateView reads these keys back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(FIRST_NAME_STRING, _firstName.getText().toString());
        outState.putString(MIDDLE_NAME_STRING, _middleName.getText().toString());
        outState.putString(LAST_NAME_STRING, _lastName.getText().toString());

        // Stored as the short country code, which onCreateView passes back to the country mapper.
        outState.putString(COUNTRY_STRING, _selectedCountry.getShortCountryCode());
        outState.putString(ADDR1_STRING, _address1.getText().toString());
        outState.putString(ADDR2_STRING, _address2.getText().toString());

        outState.putString(CITY_STRING, _city.getText().toString());
        outState.putString(STATE_STRING, _selectedSubdivision);
        outState.putString(ZIP_STRING, _postalCode.getText().toString());

        outState.putString(PHONE_SMS_STRING, _smsPhoneNumber.getText().toString());
        // The carrier is saved by title only when the index points to a loaded entry; before the
        // list loads, the key is left out and restores as an empty string.
        if (_selectedCarrier < _carrierList.size()) {
            outState.putString(CARRIER_STRING, _carrierList.get(_selectedCarrier).Title);
        }
        outState.putString(EMAIL_STRING, _email.getText().toString());
    }

    /**
     * Read-only mode: hides the cancel button, shows the Edit label and locks the fields; the
     * right-button handler tells the two modes apart by this label.
     */
    private void rightButtonIsEdit() {
        _leftButton.setVisibility(View.INVISIBLE);
        _leftButton.setState(false);
        _title.setText(getString(R.string.viewProfilePhrase));
        _rightButton.setText(getString(R.string.editLabel));
        _rightButton.setState(true);
        enableEditTextFields(false);
    }

    /**
     * Edit mode: shows the cancel button, changes the right button to Save and unlocks the fields.
     */
    private void rightButtonIsSave() {
        _leftButton.setVisibility(View.VISIBLE);
        _leftButton.setState(true);
        _title.setText(getString(R.string.editProfilePhrase));
        _rightButton.setText(getString(R.string.saveLabel));
        _rightButton.setState(true);
        enableEditTextFields(true);
    }

    /**
     * The country spinner is not in this list, so it stays selectable in both modes.
     */
    private void enableEditTextFields(boolean enable) {
        _firstName.setEnabled(enable);
        _middleName.setEnabled(enable);
        _lastName.setEnabled(enable);
        _address1.setEnabled(enable);
        _address2.setEnabled(enable);
        _city.setEnabled(enable);
        _subdivisionSpinner.setEnabled(enable);
        _postalCode.setEnabled(enable);
        _smsPhoneNumber.setEnabled(enable);
        _carrierSpinner.setEnabled(enable);
        _email.setEnabled(enable);
    }

    /**
     * Searches the whole list without stopping early, so when several entries match, the last one
     * wins. A name matches an entry when it equals either the title or the email domain, ignoring
     * case.
     */
    private void updateSelectedCarrier(String selectedCarrier) {
        for (int index = 0; index < _carrierList.size(); index++) {
            if (selectedCarrier.equalsIgnoreCase(_carrierList.get(index).Title) || selectedCarrier.equalsIgnoreCase(_carrierList.get(index).EmailDomain)) {
                // setSelection below also fires the carrier listener, which writes the same index
                // again.
                _selectedCarrier = index;
                // Clearing marks the profile carrier as found; with no match the name is kept.
                _selectedName = "";
                // Guards against a call made before onCreateView has found the spinner.
                if (_carrierSpinner != null) {
                    _carrierSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Rebuilds everything that depends on the country: the subdivision label and spinner, the
     * subdivision pre-selection, the province code label and the postal code label. Each label
     * text is taken from a string array at an offset that the country mapper gives for the label
     * kind.
     */
    private void updateSelectedCountry(ICountry selectedCountry) {
        SubdivisionEnum se = selectedCountry.getSubdivisionLabel();
        // Cleared first so a province code from the previous country never remains;
        // updateSelectedSubdivision sets it again when the new country has one.
        _provinceCodeLabel.setText("");
        // Countries with no subdivisions hide both the label and the spinner, and
        // `_selectedSubdivision` keeps its previous value.
        if (se == SubdivisionEnum.None) {
            _subdivisionLabel.setVisibility(View.GONE);
            _subdivisionSpinner.setVisibility(View.GONE);
        } else {
            List<String> subdivisionLabels = new ArrayList<>();
            Collections.addAll(subdivisionLabels, getResources().getStringArray(R.array.subdivisionLabelList));

            // The mapper turns the label kind into an index into `subdivisionLabelList`; the array
            // order and the mapper's offsets have to agree.
            int subdivisionOffset = _countryMapper.getSubdivisionStringArrayOffset(se);
            _subdivisionLabel.setText(subdivisionLabels.get(subdivisionOffset));
            _subdivisionLabel.setVisibility(View.VISIBLE);

            ArrayList<String> subdivisionItems = selectedCountry.getSubdivisions();
            // The spinner lists the subdivisions exactly as the country returns them, so its
            // positions are also indexes into getSubdivisions().
            final SpinnerStringListAdapter subdivisionAdapter = new SpinnerStringListAdapter(requireContext(), subdivisionItems);

            // adjust subdivisionLabel and list
            _subdivisionSpinner.setAdapter(subdivisionAdapter);
            _subdivisionSpinner.refreshDrawableState();
            _subdivisionSpinner.setVisibility(View.VISIBLE);
            // The last billing subdivision is used as a prefix for pre-selection; otherwise the
            // first item is selected, which requires the list to have at least one entry.
            if (_lastBillingAddress.hasSubdivision()) {
                // do the pre-selection
                String selectedSubdivision = _lastBillingAddress.getSubdivision();
                findSubdivisionInSpinner(selectedSubdivision);
            } else {
                updateSelectedSubdivision(selectedCountry, subdivisionItems.get(0));
            }
        }

        List<String> postalCodeLabels = new ArrayList<>();
        Collections.addAll(postalCodeLabels, getResources().getStringArray(R.array.postalCodeLabelList));

        // The postal code label is updated for every country, including those without
        // subdivisions.
        int postalCodeOffset = _countryMapper.getPostalStringArrayOffice(selectedCountry.getPostalCodeLabel());

        _postalCodeLabel.setText(postalCodeLabels.get(postalCodeOffset));
    }

    /**
     * Stores the full subdivision text and, for countries with a province code in the postal code,
     * shows its first character in a label.
     */
    private void updateSelectedSubdivision(ICountry selectedCountry, String selectedSubdivision) {
        _selectedSubdivision = selectedSubdivision;
        String provinceCode = "";
        if (selectedCountry.hasProvinceCodeInPostalCode()) {
            // Takes only the first character; for an item starting with "A" the label shows "A".
            // The string must not be empty.
            provinceCode = _selectedSubdivision.substring(0, 1);
        }
        _provinceCodeLabel.setText(provinceCode);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // A new service object per fragment; registration happens in onResume.
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            // Kept in a field so onResume and onPause hand the same object to the service.
            _backOfficeChange = this;

            // ObjectBox
            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            // Builds an unfiltered query over all `InitialStartUp` rows, shared through the static
            // field.
            _initialStartUpQuery = _initialStartUpBox.query().build();
            // Inserts a default row when none exist so that the `find().get(0)` calls in the
            // failure callbacks have a row to read.
            if (_initialStartUpQuery.find().size() == 0) {
                InitialStartUp initialStartUp = new InitialStartUp();
                _initialStartUpBox.put(initialStartUp);
            }

            // The last billing address is copied out of the stored account data, and later changes
            // are written back through `_userData`.
            _userData = new AccountCreationData();
            _lastBillingAddress = new LastBillingAddressModel(_userData.getLastBillingAddressModel());
            // Needs resources and a context, so it is created in onCreate, after the fragment is
            // attached.
            _countryMapper = new CountryMapper(getResources(), getContext());
            _editTextValidator = new EditTextValidator(getResources());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds and wires every view, fills the country spinner, picks the first country, restores
     * saved form contents if there are any and ends in read-only mode. Any exception is printed
     * and null is returned, which leaves the fragment without a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            // Inflated with attachToRoot false, so the fragment manager adds the view to the
            // container.
            View view = inflater.inflate(R.layout.membership_profile_fragment, container, false);
            _leftButton = view.findViewById(R.id.membershipProfileLeftButton);
            // The left button starts disabled; rightButtonIsEdit at the end also hides it.
            _leftButton.setState(false);
            // Cancel: in edit mode it returns to read-only mode without saving; the typed text
            // stays in the fields until the next profile load.
            _leftButton.setOnClickListener(v -> {
                if (_leftButton.isEnabled()) {
                    rightButtonIsEdit();
                }
                // Called in every case, after the mode change, so the button's own click handling
                // also runs when it is disabled.
                _leftButton.onButtonClicked();
            });

            _title = view.findViewById(R.id.membershipProfileTitle);

            _rightButton = view.findViewById(R.id.membershipProfileRightButton);
            // The right button both enters edit mode and saves; the label decides which, since it
            // reads Edit only in read-only mode.
            _rightButton.setOnClickListener(v -> {
                // Called before the mode change and, when saving, before the request is sent.
                _rightButton.onButtonClicked();
                // to turn Edit mode ON
                if (_rightButton.getText().toString().equalsIgnoreCase(getString(R.string.editLabel))) {
                    rightButtonIsSave();
                } else {
                    // After saving, the screen goes back to read-only mode whether or not
                    // validation passed; when validation fails, focus has already moved to a field
                    // that is now disabled.
                    saveMemberProfileData();
                    rightButtonIsEdit();
                }
            });

            _firstName = view.findViewById(R.id.membershipProfileFirstNameEditText);
            _middleName = view.findViewById(R.id.membershipProfileMiddleNameEditText);
            _lastName = view.findViewById(R.id.membershipProfileLastNameEditText);

            _countrySpinner = view.findViewById(R.id.membershipProfileSelectCountrySpinner);
            _subdivisionLabel = view.findViewById(R.id.membershipProfileSelectSubdivisionLabel);
            _subdivisionSpinner = view.findViewById(R.id.membershipProfileSelectSubdivisionSpinner);
            _postalCodeLabel = view.findViewById(R.id.membershipProfilePostalCodeLabel);
            _provinceCodeLabel = view.findViewById(R.id.membershipProfileProvinceCodeLabel);
            // The list holds the labels shown in the spinner; getCountry turns a label back into a
            // country.
            ArrayList<String> countryList = _countryMapper.getCountrySelectionList();
            final CountryFlagSpinnerListAdapter countryAdapter = new CountryFlagSpinnerListAdapter(requireContext(), countryList);
            _countrySpinner.setAdapter(countryAdapter);

            // find the selected country in the enum
            String defaultCountry = countryList.get(0);
            // Defaults to the first entry of the selection list, so the form is consistent before
            // the profile or saved state arrives.
            _selectedCountry = _countryMapper.getCountry(defaultCountry);

            // State, and ProvinceCode label and data need to be adjusted
            updateSelectedCountry(_selectedCountry);

            // Each user choice of country rebuilds the subdivision list and labels through
            // updateSelectedCountry.
            _countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // use position to know the selected item
                    String selectedLabel = (String) parent.getItemAtPosition(position);
                    // The spinner items are labels, which the mapper turns into countries.
                    _selectedCountry = _countryMapper.getCountry(selectedLabel);
                    // State, and ProvinceCode label and data need to be adjusted
                    updateSelectedCountry(_selectedCountry);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            _address1 = view.findViewById(R.id.membershipProfileAddress1EditText);
            _address2 = view.findViewById(R.id.membershipProfileAddress2EditText);

            _city = view.findViewById(R.id.membershipProfileCityEditText);
            _postalCode = view.findViewById(R.id.membershipProfilePostalCodeEditText);

            // Keeps `_selectedSubdivision` and the province code label in step with the
            // subdivision spinner.
            _subdivisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // use position to know the selected item
                    String selectedSubdivision = (String) parent.getItemAtPosition(position);
                    updateSelectedSubdivision(_selectedCountry, selectedSubdivision);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            _smsPhoneNumber = view.findViewById(R.id.membershipProfilePhoneNumberEditText);
            _carrierSpinner = view.findViewById(R.id.membershipProfileCarrierSpinner);
            // Only the position is kept; saveMemberProfileData and onSaveInstanceState look the
            // carrier up in `_carrierList` by this index.
            _carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    _selectedCarrier = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            _email = view.findViewById(R.id.membershipProfileEmailEditText);

            // Restores the typed form after a configuration change; the profile request in
            // onResume can overwrite these values once it returns.
            if (savedInstanceState != null) {
                _firstName.setText(savedInstanceState.getString(FIRST_NAME_STRING, ""));
                _middleName.setText(savedInstanceState.getString(MIDDLE_NAME_STRING, ""));
                _lastName.setText(savedInstanceState.getString(LAST_NAME_STRING, ""));

                // When no country was saved, "US" is passed to the mapper.
                String shortCountryCode = savedInstanceState.getString(COUNTRY_STRING, "US");
                // Sets the country field and rebuilds the dependent widgets; the country spinner's
                // own selection is not moved here.
                _selectedCountry = _countryMapper.getCountry(shortCountryCode);
                // State, and ProvinceCode label and data need to be adjusted
                updateSelectedCountry(_selectedCountry);

                // Fallback subdivision when none was saved: the first subdivision of the restored
                // country, or an empty string when it has none.
                String defaultStateOrProvince = "";
                if (_selectedCountry.getSubdivisionLabel() != SubdivisionEnum.None) {
                    defaultStateOrProvince = _selectedCountry.getSubdivisions().get(0);
                }

                _address1.setText(savedInstanceState.getString(ADDR1_STRING, ""));
                _address2.setText(savedInstanceState.getString(ADDR2_STRING, ""));

                _city.setText(savedInstanceState.getString(CITY_STRING, ""));
                _postalCode.setText(savedInstanceState.getString(ZIP_STRING, ""));
                // Set after updateSelectedCountry, so the saved subdivision text replaces whatever
                // that call pre-selected; the subdivision spinner's position is not changed.
                _selectedSubdivision = savedInstanceState.getString(STATE_STRING, defaultStateOrProvince);

                _smsPhoneNumber.setText(savedInstanceState.getString(PHONE_SMS_STRING, ""));
                String selectedCarrier = savedInstanceState.getString(CARRIER_STRING, "");
                // The carrier list is usually still loading at this point, so no entry matches and
                // the selection keeps its default.
                updateSelectedCarrier(selectedCarrier);
                _email.setText(savedInstanceState.getString(EMAIL_STRING, ""));
            }
            // Always ends in read-only mode, even when the user was editing before the state was
            // saved.
            rightButtonIsEdit();
            return view;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Tells whether a form value should count as a change against a profile value, ignoring case.
     * An empty form value never counts, so clearing a field never clears it on the server. A
     * non-empty form value counts when the profile value is null or empty, or when the two differ.
     * For example ("Ann", null) gives true, ("ann", "ANN") gives false, ("", "Ann") gives false
     * and ("Bo", "Ann") gives true.
     */
    private boolean isDifferent(String one, String two) {
        // Starts as true so the only fall-through case, two non-empty values that differ, returns
        // true.
        boolean stringsDiffer = true;
        if (one.isEmpty()) {
            stringsDiffer = false;
        } else {
            // The profile value may be null, but `one` must not be; each caller passes trimmed
            // form text or a country code.
            if (two == null || two.isEmpty()) {
                return true;
            } else if (one.equalsIgnoreCase(two)) {
                return false;
            }
        }
        return stringsDiffer;
    }

    /**
     * Validates and sends the changed fields. Every editable field is compared with `_profile`
     * through isDifferent; only changed fields among first name, last name, both address lines,
     * city and email are validated; and if they all pass, a copy of the profile with those changes
     * is sent and becomes the new `_profile` on a 200 reply. Middle name, postal code, phone and
     * carrier are sent without validation.
     */
    private void saveMemberProfileData() {

        // Clears earlier validation errors so that only this pass's failures are shown.
        _firstName.setError(null);
        _lastName.setError(null);
        _address1.setError(null);
        _city.setError(null);
        _email.setError(null);

        // Nothing can be compared before the profile has loaded, so the save is skipped.
        if (_profile == null) {
            return;
        }
        String firstName = _firstName.getText().toString().trim();
        // This flag covers the first name; the other flags carry the field in their names.
        boolean isDifferent = isDifferent(firstName, _profile.getFirstName());

        String middleName = _middleName.getText().toString().trim();
        boolean isDifferentMiddle = isDifferent(middleName, _profile.getMiddleName());

        String lastName = _lastName.getText().toString().trim();
        boolean isDifferentLast = isDifferent(lastName, _profile.getLastName());

        String address1 = _address1.getText().toString().trim();
        boolean isDifferentAddress1 = isDifferent(address1, _profile.getAddress1());

        String address2 = _address2.getText().toString().trim();
        boolean isDifferentAddress2 = isDifferent(address2, _profile.getAddress2());

        String city = _city.getText().toString().trim();
        boolean isDifferentCity = isDifferent(city, _profile.getCity());

        String shortCountryCode = _selectedCountry.getShortCountryCode();
        boolean isDifferentCountry = isDifferent(shortCountryCode, _profile.getCountryCode());

        String postalCode = _postalCode.getText().toString().trim();
        boolean isDifferentPostalCode = isDifferent(postalCode, _profile.getZip());

        String email = _email.getText().toString().trim();
        boolean isDifferentEmail = isDifferent(email, _profile.getEmail());

        // The carrier is read by index, guarded for a list that has not loaded or is shorter than
        // the index.
        CellProvider cp = _selectedCarrier < _carrierList.size() ? _carrierList.get(_selectedCarrier) : null;
        boolean isDifferentCarrier = false;
        // A carrier counts as changed only when the profile already has one; if the profile has
        // none, choosing a carrier is not sent.
        if (cp != null && cp.Title != null) {
            if (_profile.getCellProvider() != null) {
                isDifferentCarrier = isDifferent(cp.Title, _profile.getCellProvider().Title);
            }
        }

        String smsPhone = _smsPhoneNumber.getText().toString().trim();
        boolean isDifferentSmsPhone = isDifferent(smsPhone, _profile.getSMSPhone());

        // The checks run in a fixed order and each failure overwrites the focus target, so the
        // last failing field gets focus. For example, if the first name and the city both fail,
        // the city is focused.
        boolean mustValidate = false;
        View firstFocusableView = null;
        if (isDifferent) {
            if (!_editTextValidator.validateField("FirstName", _firstName, true)) {
                mustValidate = true;
                firstFocusableView = _firstName;
            }
        }

        if (isDifferentLast) {
            if (!_editTextValidator.validateField("LastName", _lastName, true)) {
                mustValidate = true;
                firstFocusableView = _lastName;
            }
        }

        if (isDifferentAddress1) {
            if (!_editTextValidator.validateField("AddressLine1", _address1, true)) {
                mustValidate = true;
                firstFocusableView = _address1;
            }
        }

        if (isDifferentAddress2) {
            if (!_editTextValidator.validateField("AddressLine2", _address2, true)) {
                mustValidate = true;
                firstFocusableView = _address2;
            }
        }

        if (isDifferentCity) {
            if (!_editTextValidator.validateField("City", _city, true)) {
                mustValidate = true;
                firstFocusableView = _city;
            }
        }
        if (isDifferentEmail) {
            if (!_editTextValidator.validateField("eMail", _email, true)) {
                mustValidate = true;
                firstFocusableView = _email;
            }
        }

        // Any failure stops the save; the error text set by the validator stays on the failing
        // fields.
        if (mustValidate) {
            firstFocusableView.requestFocus();
            _rightButton.setState(true);
        } else {

            if (_profile != null) {
                // Works on a copy built from `_profile`, so `_profile` keeps the server values
                // until the reply replaces it.
                MembershipProfile toUpdate = new MembershipProfile(_profile);

                if (isDifferent) {
                    toUpdate.setFirstName(firstName);
                }

                if (isDifferentMiddle) {
                    toUpdate.setMiddleName(middleName);
                }

                if (isDifferentLast) {
                    toUpdate.setLastName(lastName);
                }

                if (isDifferentCountry) {
                    // The country code is sent in upper case.
                    toUpdate.setCountryCode(shortCountryCode.toUpperCase());
                }

                if (isDifferentAddress1) {
                    toUpdate.setAddress1(address1);
                }

                if (isDifferentAddress2) {
                    toUpdate.setAddress2(address2);
                }

                if (isDifferentCity) {
                    toUpdate.setCity(city);
                }

                // The subdivision code is the text before the first dash, trimmed; "CA -
                // California" becomes "CA". With no dash, or a dash in the first position, the
                // whole text is used.
                String statePart = _selectedSubdivision;
                int dashOffset = _selectedSubdivision.indexOf("-");
                if (dashOffset > 0) {
                    statePart = _selectedSubdivision.substring(0, dashOffset).trim();
                }

                // US addresses store the code in the ST field; all other countries use the
                // province field.
                if (shortCountryCode.equals(CountryEnum.US.getAlpha2Code())) {
                    // compare to profile ST
                    if (!statePart.equalsIgnoreCase(_profile.getST())) {
                        toUpdate.setST(statePart);
                    }
                } else {
                    // Compares with the copy, which holds the profile's province, and sets it only
                    // when it differs.
                    if (!statePart.equalsIgnoreCase(toUpdate.getProvince())) {
                        toUpdate.setProvince(statePart);
                    }
                }

                if (isDifferentPostalCode) {
                    toUpdate.setZip(postalCode);
                }

                if (isDifferentSmsPhone) {
                    toUpdate.setSMSPhone(smsPhone);
                }

                if (isDifferentCarrier) {
                    toUpdate.setCellProvider(cp);
                }
                if (isDifferentEmail) {
                    toUpdate.setEmail(email);
                }

                // Keeps the stored last billing address in step with the new address; it is
                // written back only when the model reports a change.
                if (_lastBillingAddress.updateFromMembershipAddress(toUpdate)) {
                    _userData.setLastBillingAddressModel(_lastBillingAddress.serialize());
                }

                // Shows the activity's busy indicator; both callbacks below hide it again.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                // Sends the whole copy, in which unchanged fields keep the values from `_profile`.
                final Call<MembershipProfile> updateMemberRequest = OpconnectApi.getOpconnectClient().UpdateMember(_accountService.getUserAuthorization(), toUpdate);
                updateMemberRequest.enqueue(new Callback<MembershipProfile>() {
                    @Override
                    public void onResponse(@NonNull Call<MembershipProfile> call, @NonNull final Response<MembershipProfile> response) {
                        try {
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).disableSpinner();
                                    }
                                    int statusCode = response.code();
                                    if (!OpConnectApplication.isRelease) {
                                        Log.d("@@@", "1 status -->" + statusCode);
                                    }
                                    // Only a 200 reply replaces `_profile`; the fields are not
                                    // refilled from the reply.
                                    if (statusCode == 200) {
                                        _profile = response.body();
                                    }
                                } catch (Exception e) {
                                    Log.e("detached", e.toString());
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<MembershipProfile> call, @NonNull final Throwable t) {
                        try {
                            // Besides the reachability handling shared with the other requests, a
                            // failed save shows a network problem message.
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).disableSpinner();
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                    }
                                    // Same reachability handling as the carrier request: only
                                    // connection and unknown-host failures, and only on the change
                                    // from reachable.
                                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                        if (OpConnectApplication.getBackOfficeIsReachable()) {
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                            initialStartUp.isBackOfficeReachable = false;
                                            _initialStartUpBox.put(initialStartUp);
                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("detached", e.toString());
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }
                    }
                });

            }
        }
    }

    /**
     * Selects the spinner entry whose country has the same short code as `shortCode`, stopping at
     * the first match. `_selectedCountry` is set even when no entry matches, in which case the
     * spinner stays where it was.
     */
    private void findCountryInSpinner(String shortCode) {
        ArrayList<String> countryList = _countryMapper.getCountrySelectionList();
        // The mapper is given a short code here, while elsewhere it is given spinner labels.
        _selectedCountry = _countryMapper.getCountry(shortCode);
        for (int i = 0; i < countryList.size(); i++) {
            ICountry icountry = _countryMapper.getCountry(countryList.get(i));
            // Entries are compared by short code because the spinner holds labels, not codes.
            if (_selectedCountry.getShortCountryCode().equals(icountry.getShortCountryCode())) {
                _countrySpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Selects the first subdivision of `_selectedCountry` whose text starts with the given prefix,
     * so a code such as "NY" matches an item "NY - New York". With no match, the first item is
     * used. The list must not be empty.
     */
    private void findSubdivisionInSpinner(String statePrefix) {
        // to be used for pre-selection

        boolean found = false;
        // Uses `_selectedCountry`, so the country has to be set before this is called; in onResume
        // findCountryInSpinner runs first for that reason.
        ArrayList<String> states = _selectedCountry.getSubdivisions();
        for (int i = 0; i < states.size(); i++) {
            String stateItem = states.get(i);
            // The match is case-sensitive and prefix-only, unlike the carrier match.
            if (stateItem.startsWith(statePrefix)) {
                found = true;
                _selectedSubdivision = stateItem;
                _subdivisionSpinner.setSelection(i);
                break;
            }
        }
        // The fallback also updates `_selectedSubdivision` directly, so the saved value follows
        // the fallback even before the spinner listener runs.
        if (!found) {
            _selectedSubdivision = states.get(0);
            _subdivisionSpinner.setSelection(0);
        }
    }

    /**
     * Registers for reachability changes, then, unless the user is a fleet manager, loads the
     * member profile and fills the form from it. Each onResume sends a new request, so returning
     * to the screen replaces unsaved typed text with the server values.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            // Registration comes before the fleet-manager return, so fleet managers also receive
            // reachability changes until onPause.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            if (_accountService.userIsFleetManagerRole()) {
                // fleet managers skip the membership profile lookup
                return;
            }
            // Busy indicator for the profile request; hidden again in both callbacks.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).enableSpinner();
            }
            Call<MembershipProfile> membershipRequest = OpconnectApi.getOpconnectClient().Member(_accountService.getUserAuthorization());
            membershipRequest.enqueue(new Callback<MembershipProfile>() {
                @Override
                public void onResponse(@NonNull Call<MembershipProfile> call, @NonNull final Response<MembershipProfile> response) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableSpinner();
                                }
                                int statusCode = response.code();
                                if (!OpConnectApplication.isRelease) {
                                    Log.d("@@@", "1 status -->" + statusCode);
                                }
                                // On a 200 reply, each field takes the trimmed profile value when
                                // it is not null. Country, address lines, city, subdivision and
                                // postal code fall back to the last billing address; names, phone
                                // and email have no fallback and keep their current text.
                                if (statusCode == 200) {
                                    MembershipProfile mp = response.body();
                                    // Stored first, so a carrier list that arrives later can
                                    // select this profile's carrier through handleNextSummary.
                                    _profile = mp;
                                    if (mp.getFirstName() != null) {
                                        _firstName.setText(mp.getFirstName().trim());
                                    }
                                    if (mp.getMiddleName() != null) {
                                        _middleName.setText(mp.getMiddleName().trim());
                                    }
                                    if (mp.getLastName() != null) {
                                        _lastName.setText(mp.getLastName().trim());
                                    }

                                    // The country is set before the subdivision so that
                                    // findSubdivisionInSpinner searches the right country's list.
                                    if (mp.getCountryCode() != null) {
                                        findCountryInSpinner(mp.getCountryCode().trim());
                                    } else {
                                        if (_lastBillingAddress.hasBillingCountry()) {
                                            findCountryInSpinner(_lastBillingAddress.getBillingCountry());
                                        }
                                    }

                                    if (mp.getAddress1() != null) {
                                        _address1.setText(mp.getAddress1().trim());
                                    } else {
                                        if (_lastBillingAddress.hasAddressLine1()) {
                                            _address1.setText(_lastBillingAddress.getAddressLine1());
                                        }
                                    }

                                    if (mp.getAddress2() != null) {
                                        _address2.setText(mp.getAddress2().trim());
                                    } else {
                                        if (_lastBillingAddress.hasAddressLine2()) {
                                            _address2.setText(_lastBillingAddress.getAddressLine2());
                                        }
                                    }

                                    if (mp.getCity() != null) {
                                        _city.setText(mp.getCity().trim());
                                    } else {
                                        if (_lastBillingAddress.hasCity()) {
                                            _city.setText(_lastBillingAddress.getCity());
                                        }
                                    }

                                    // The profile's ST value is used as a prefix into the
                                    // subdivision list; for example "TX" selects the first item
                                    // starting with "TX".
                                    if (mp.getST() != null) {
                                        findSubdivisionInSpinner(mp.getST().trim());
                                    } else {
                                        if (_lastBillingAddress.hasSubdivision()) {
                                            findSubdivisionInSpinner(_lastBillingAddress.getSubdivision());
                                        }
                                    }

                                    if (mp.getZip() != null) {
                                        _postalCode.setText(mp.getZip().trim());
                                    } else {
                                        if (_lastBillingAddress.hasPostalCode()) {
                                            _postalCode.setText(_lastBillingAddress.getPostalCode());
                                        }
                                    }

                                    if (mp.getSMSPhone() != null) {
                                        _smsPhoneNumber.setText(mp.getSMSPhone().trim());
                                    }
                                    // When the carrier list is not loaded yet, this finds nothing;
                                    // handleNextSummary repeats the selection from `_profile` once
                                    // the list arrives.
                                    if (mp.getCellProvider() != null) {
                                        _selectedName = mp.getCellProvider().Title;
                                        updateSelectedCarrier(_selectedName);
                                    }
                                    // Email is set as received, without trimming.
                                    if (mp.getEmail() != null) {
                                        _email.setText(mp.getEmail());
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("detached", e.toString());
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("detached", ex.toString());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<MembershipProfile> call, @NonNull final Throwable t) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableSpinner();
                                    MainActivity.displayNetworkProblemToast(getActivity());
                                }
                                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                    if (OpConnectApplication.getBackOfficeIsReachable()) {
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                        InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                        initialStartUp.isBackOfficeReachable = false;
                                        _initialStartUpBox.put(initialStartUp);
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("detached", e.toString());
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
     * Unregisters the same listener object registered in onResume, so no reachability callback
     * reaches this fragment while it is paused.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the reachability broadcast fires while this fragment is registered. When the back
     * office has become unreachable and the user is logged in, it pops the back stack to the
     * profile menu fragment.
     */
    @Override
    public void backOfficeIsReachableChange() {
        // back out of anything remaining in the fragment stack
        if (!OpConnectApplication.getBackOfficeIsReachable()) {
            // Logged-out users are left where they are.
            if (_accountService.isLoggedIn()) {
                // The fragment tab manager receives 3 together with the class name of the profile
                // menu fragment to pop back to.
                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }

    /**
     * Shows each carrier by title in black text, using one row layout for both the closed spinner
     * and its dropdown.
     */
    private class SpinnerListAdapter extends ArrayAdapter<CellProvider> {
        /**
         * The adapter uses the given list itself, so handleNextSummary builds a new adapter rather
         * than changing a list an adapter is already showing.
         */
        private SpinnerListAdapter(@NonNull Context context, ArrayList<CellProvider> arrayList) {
            super(context, R.layout.simple_spinner_dropdown_item, arrayList);
        }

        /**
         * Uses the view-holder pattern: a new row is inflated only when there is no view to
         * recycle, and the text view found in it is stored as the row's tag.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
                holder.dataTextView = convertView.findViewById(R.id.makeTextView);
                convertView.setTag(holder);
            } else {
                // A recycled row already carries its holder, so no view lookup is needed.
                holder = (ViewHolder) convertView.getTag();
            }

            CellProvider item = getItem(position);
            // A null item leaves the recycled row showing its old text.
            if (item != null) {
                holder.dataTextView.setText(item.Title);
                holder.dataTextView.setTextColor(Color.BLACK);
            }
            return convertView;
        }

        /**
         * The dropdown rows use the same layout and binding as the closed spinner.
         */
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /**
         * Caches the text view found in a row so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView dataTextView;
        }
    }
}
