/*
 * Edits one saved billing card: the card passed in the fragment arguments fills a name field,
 * month and year spinners and a primary-card switch, and the save and delete buttons send
 * UpdateCard or DeletePaymentCard requests to the back office. Each response is handled on the UI
 * thread, and the fragment pops itself only when the request succeeds. A connection or
 * unknown-host failure marks the back office unreachable, both in the application flag and in the
 * single persisted InitialStartUp record. The fragment registers for reachability changes in
 * onResume and unregisters in onPause, and while logged in it pops back to the profile menu when
 * the back office becomes unreachable.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BillingCard;
import com.alvonix.manager.BillingManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.CustomizedSwitch;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the reachability callback so that backOfficeIsReachableChange runs for it while it is
 * registered, between onResume and onPause.
 */
public class EditBillingCardFragment extends Fragment implements IOnBackOfficeIsReachableChange
{
    /**
     * Static, so every instance shares this box and query; each onCreate reassigns them before the
     * network callbacks read them with find().get(0).
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;
    private EditText _cardName = null;
    private Spinner _expirationMonth = null;
    private Spinner _expirationYear = null;
    private CustomizedSwitch _isPrimaryCard = null;
    private SecondaryButton _deleteButton = null;
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView.
     */
    private static final String CARD_NAME_STRING = "EDIT_CARD_NAME";
    private static final String EXP_DATE_STRING = "EDIT_CARD_EXP_DATE";
    private static final String OTHER_TAG_STRING = "EDIT_CARD_TAG_NAME";
    private ArrayList<String> _monthList;
    private ArrayList<String> _yearList;

    /**
     * Set by the spinner listeners and by updateSpinners, then combined into the expiration date
     * on save.
     */
    private String _selectedMonth;
    private String _selectedYear;

    /**
     * Stored by defineUpdateListener and carried through saved instance state so that it survives
     * re-creation.
     */
    private String _otherTagName = "";
    /**
     * Replaced in onResume by the card from the arguments; its ID picks the record that the update
     * and delete calls target.
     */
    private BillingCard card = new BillingCard();
    private BrandedApplication _brand;
    private EditTextValidator _editTextValidator;

    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

    protected void defineUpdateListener(String callingTag)
    {
        _otherTagName = callingTag;
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        // The expiration is saved as month followed by the four-character year, for example "07" +
        // "2027" gives "072027", which updateSpinners later splits at the second character.
        String tempCardName = _cardName.getText().toString();
        outState.putString(CARD_NAME_STRING, tempCardName);
        outState.putString(EXP_DATE_STRING, _selectedMonth + _selectedYear);
        outState.putString(OTHER_TAG_STRING, _otherTagName);
    }

    @Override
    public void onCreate(Bundle jsonBundle)
    {
        try {
            super.onCreate(jsonBundle);
            _brand = new BrandedApplication(OpConnectApplication.applicationType);
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;

            // Makes sure one InitialStartUp row exists, because the failure callbacks read
            // find().get(0) and would throw on an empty box.
            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();

            if (_initialStartUpQuery.find().size() == 0)
            {
                InitialStartUp initialStartUp = new InitialStartUp();

                _initialStartUpBox.put(initialStartUp);
            }
            // The validator needs resources, so it is built here once the fragment is attached.
            _editTextValidator = new EditTextValidator(getResources());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle jsonBundle)
    {
        try {
            super.onCreateView(inflater, viewGroup, jsonBundle);
            // attachToRoot is false because the fragment manager adds the returned view itself.
            final View view = inflater.inflate(R.layout.edit_billing_card_fragment, viewGroup, false);

            _cardName = view.findViewById(R.id.cardNameEditText);

            ImageView logo = view.findViewById(R.id.opConnectLogo);
            logo.setImageResource(_brand.getLogoImage());
            final FragmentActivity activity = getActivity();
            // Without an activity the spinners and the month and year lists are never set up, and
            // later code that uses them throws into the outer catch.
            if (activity != null) {
                _expirationMonth = view.findViewById(R.id.editExpirationMonthSpinner);
                _monthList = BillingManager.getMonthList();
                SpinnerStringListAdapter monthListAdapter = new SpinnerStringListAdapter(activity.getApplicationContext(), _monthList);
                _expirationMonth.setAdapter(monthListAdapter);
                _expirationMonth.setEnabled(true);
                _expirationMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int i, long l) {

                        // Takes the string at the chosen position, so the list must stay in the
                        // same order as the adapter's items.
                        _selectedMonth = _monthList.get(i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }
                });

                _expirationYear = view.findViewById(R.id.editExpirationYearSpinner);
                _yearList =  BillingManager.getYearList();

                SpinnerStringListAdapter yearListAdapter = new SpinnerStringListAdapter(activity.getApplicationContext(), _yearList);
                _expirationYear.setAdapter(yearListAdapter);
                _expirationYear.setEnabled(true);
                _expirationYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int i, long l) {

                        _selectedYear = _yearList.get(i);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }
                });

            }


            _isPrimaryCard= view.findViewById(R.id.primaryCardEditSwitch);

            // A bundle is present only when the fragment is re-created from saved state, so the
            // typed name and the chosen dates are restored here.
            if(jsonBundle != null)
            {
                _cardName.setText(jsonBundle.getString(CARD_NAME_STRING, ""));

                // Falls back to the first month and first year when no expiration date was saved.
                String defaultValue = _monthList.get(0) + String.valueOf(_yearList.get(0));
                updateSpinners(jsonBundle.getString(EXP_DATE_STRING, defaultValue));
                defineUpdateListener(jsonBundle.getString(OTHER_TAG_STRING, ""));

            }

            PrimaryButton saveButton = view.findViewById(R.id.editCardSaveButton);
            saveButton.setText(getText(R.string.saveLabel));
            // Validates the input, copies it into card and sends the update; the button is reset
            // with setState(true) whenever the save stops before a successful response.
            saveButton.setOnClickListener((View buttonView) -> {
                saveButton.onButtonClicked();

                _cardName.setError(null);
                boolean cancel = false;
                View focusView = null;

                String cardName = _cardName.getText().toString();
                // Drops the first two characters of the year, so "2027" becomes "27" and the date
                // sent has the form month plus two-digit year, such as "0727".
                String cardYear = _selectedYear.substring(2);

                String expDate = _selectedMonth + cardYear;

                // The field is checked against the "NameOnCard" rule as a required field; a
                // failure puts focus on the name box.
                if (!_editTextValidator.validateField("NameOnCard", _cardName, true)) {
                    focusView = _cardName;
                    cancel = true;
                }

                // The combined date must be 4 to 7 characters long; with two-character months and
                // years of four digits or more it is usually 4.
                if (TextUtils.isEmpty(expDate)) {
                    focusView = _expirationMonth;
                    cancel = true;
                } else if (expDate.length() < 4 || expDate.length() > 7) {
                    focusView = _expirationMonth;
                    cancel = true;
                }

                // On invalid input nothing is sent; focus moves to the first bad field found, but
                // the date check runs after the name check and so wins if both fail.
                if (cancel) {
                    focusView.requestFocus();
                    saveButton.setState(true);
                } else {
                    // Edits are written into the card loaded in onResume, keeping its ID and other
                    // fields for the request body.
                    card.setCardName(cardName);
                    card.setExpirationDate(expDate);
                    card.setPrimaryForCharging(_isPrimaryCard.isChecked());
                    UserAccountService userAccountService = new UserAccountService();
                    ((MainActivity) getActivity()).enableSpinner();
                    final Call<BillingCard> callUpdateCard = OpconnectApi.getOpconnectClient().UpdateCard(card.ID, userAccountService.getUserAuthorization(), card);
                    // The request runs asynchronously, and its result may arrive after the
                    // fragment is detached.
                    callUpdateCard.enqueue(new Callback<BillingCard>() {
                        @Override
                        public void onResponse(@NonNull Call<BillingCard> call, @NonNull Response<BillingCard> response) {
                            try {
                                // requireActivity throws if the fragment is detached; the outer
                                // catch logs that and drops the result.
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null) {
                                            mainActivity.disableSpinner();
                                        }
                                        final int status = response.code();
                                        if (!OpConnectApplication.isRelease)
                                            Log.d("@@@", "1 status -->" + status);
                                        // Only HTTP 200 counts as a saved card; any other code
                                        // keeps the screen open, re-enables the button and shows
                                        // the server's status message.
                                        if (status == 200) {
                                            getActivity().runOnUiThread(() -> MainActivity.getFragmentTabManager().popFragment());
                                        } else {
                                            saveButton.setState(true);
                                            Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                                        }
                                    } catch(Exception ex) {
                                        Log.e("detached", ex.toString());
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<BillingCard> call, @NonNull Throwable t) {
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null) {
                                            mainActivity.disableSpinner();
                                        }

                                        MainActivity.displayNetworkProblemToast(getActivity());

                                        // Only connection and unknown-host errors count as the
                                        // back office being unreachable; other errors just
                                        // re-enable the button so the user can retry.
                                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                            // Acts only on a change from reachable to unreachable,
                                            // so the flag, the stored record and the notification
                                            // change once per outage rather than once per failed
                                            // call.
                                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                                OpConnectApplication.setBackOfficeIsReachable(false);
                                                // The persisted InitialStartUp row is updated too,
                                                // so the unreachable state is kept in storage and
                                                // not only in memory.
                                                InitialStartUp currentData = _initialStartUpQuery.find().get(0);
                                                currentData.isBackOfficeReachable = false;
                                                _initialStartUpBox.put(currentData);
                                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                            }
                                        } else {
                                            saveButton.setState(true);

                                        }
                                    } catch(Exception ex) {
                                        Log.e("detached", ex.toString());
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        }
                    });
                }
            });

            _deleteButton = view.findViewById(R.id.editCardDeleteButton);
            _deleteButton.setText(getText(R.string.deleteCardPhrase));
            // Deletes the card by its ID alone, with no confirmation and no validation of the edit
            // fields.
            _deleteButton.setOnClickListener((View buttonView) -> {
                _deleteButton.onButtonClicked();
                UserAccountService userAccountService = new UserAccountService();

                final Call<BillingCard> callDeleteCard = OpconnectApi.getOpconnectClient().DeletePaymentCard(card.ID, userAccountService.getUserAuthorization());
                ((MainActivity) getActivity()).enableSpinner();
                callDeleteCard.enqueue(new Callback<BillingCard>() {
                    @Override
                    public void onResponse(@NonNull Call<BillingCard> call, @NonNull Response<BillingCard> response) {
                        try {
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null) {
                                        mainActivity.disableSpinner();
                                    }
                                    final int status = response.code();
                                    if (!OpConnectApplication.isRelease)
                                        Log.d("@@@", "1 status -->" + status);

                                    // The delete counts as successful on 204 No Content or 200;
                                    // any other code re-enables the button and shows the generic
                                    // network toast instead of the server message.
                                    if (status == 204 || status == 200) {
                                        getActivity().runOnUiThread(() -> MainActivity.getFragmentTabManager().popFragment());
                                    } else {
                                        _deleteButton.setState(true);
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                    }
                                } catch(Exception ex) {
                                    Log.e("detached", ex.toString());
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BillingCard> call, @NonNull Throwable t) {
                        try {
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null) {
                                        mainActivity.disableSpinner();
                                    }

                                    MainActivity.displayNetworkProblemToast(getActivity());

                                    // Same reachability handling as the save failure path: only
                                    // connection and unknown-host errors change the stored flag,
                                    // and only when it was true.
                                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                        if (OpConnectApplication.getBackOfficeIsReachable()) {
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            InitialStartUp currentData = _initialStartUpQuery.find().get(0);
                                            currentData.isBackOfficeReachable = false;
                                            _initialStartUpBox.put(currentData);
                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    } else {

                                        _deleteButton.setState(true);

                                    }
                                } catch(Exception ex) {
                                    Log.e("detached", ex.toString());
                                }

                            });
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }
                    }
                });

            });

            // If any step above throws, null is returned and no view is shown for this fragment.
            return view;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }



    /**
     * Splits a stored expiration date into month and year and selects the matching spinner
     * entries, so it must run after the month and year lists are loaded.
     */
    private void updateSpinners(String expirationDate) {
        // Null or strings of two characters or fewer hold no year, so the first month and first
        // year are used.
        if (expirationDate == null || expirationDate.length() <= 2) {
            _selectedMonth = _monthList.get(0);
            _selectedYear = _yearList.get(0);
        } else {
            // The first two characters are the month and the rest the year, so "072027" gives "07"
            // and "2027".
            _selectedMonth = expirationDate.substring(0, 2);
            _selectedYear = expirationDate.substring(2);
            // A two-digit year (MMYY) is expanded to four digits
            if (expirationDate.length() == 4) {
                _selectedYear = "20" + expirationDate.substring(2);
            }
        }

        // Matching ignores case; if no entry matches, the spinner keeps its current position while
        // _selectedMonth still holds the parsed value.
        if (!_selectedMonth.isEmpty() && _expirationMonth != null) {
            for (int i = 0; i < _monthList.size(); i++) {
                if (_monthList.get(i).equalsIgnoreCase(_selectedMonth)) {
                    _expirationMonth.setSelection(i);
                    break;
                }
            }
        }

        // The same lookup for the year; a null spinner, as when no activity was present, skips the
        // selection.
        if (!_selectedYear.isEmpty() && _expirationYear != null) {
            for (int i = 0; i < _yearList.size(); i++) {
                if (_yearList.get(i).equalsIgnoreCase(_selectedYear)) {
                    _expirationYear.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Every resume reloads the card from the arguments and refills the fields, so values restored
     * from saved state or edited before a pause are overwritten.
     */
    @Override
    public void onResume() {
        try
        {
            super.onResume();
            // Registration here matches the unregistration in onPause, so notifications reach only
            // a resumed fragment.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            Bundle bundle = getArguments();
            if (bundle != null) {
                BillingCard receivedCard = (BillingCard) bundle.getSerializable(BillingCardFragment.BILLING_CARD_KEY);
                // card is replaced even when the arguments hold no card, leaving it null and the
                // fields unchanged.
                card = receivedCard;
                if (card != null) {
                    _cardName.setText(card.CardName);
                    updateSpinners(card.getExpirationDate());
                    _isPrimaryCard.setChecked(card.IsPrimaryForCharging);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the listener added in onResume, so no reachability notifications arrive
        // while the fragment is paused.
        _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
    }

    @Override
    public void backOfficeIsReachableChange() {
        // Reacts only when the back office has become unreachable; a change back to reachable does
        // nothing here.
        if (!OpConnectApplication.getBackOfficeIsReachable()) {
            UserAccountService userAccountService = new UserAccountService();
            if (userAccountService.isLoggedIn()) {
                // Only a logged-in user is navigated away, back to the ProfileMenuFragment entry,
                // using the tab index 3 that the tab manager expects.
                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }
}
