/*
 * Runs one step of account creation in which the user adds a card and then chooses an initial
 * funding amount and an auto-reload amount. Every edit is written into a FundingProfileModel and
 * then saved at once in serialized form through AccountCreationData, and the model is rebuilt from
 * that saved copy in onCreateView and onResume. The account-creation stage held in
 * AccountCreationData decides which controls are shown: at stage 40 only the add-card button is
 * visible, and at any other stage the amount fields, reload options and accept button are shown
 * instead. Add card moves to stage 42 and pushes the card fragment, and accept moves to stage 50
 * and pushes the confirmation fragment. Skip logs in with the stored account credentials and sets
 * stage 60 when the login succeeds.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.AccountCreationModel;
import com.alvonix.model.FundingProfileModel;
import com.alvonix.model.LastBillingAddressModel;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderEditText;
import com.alvonix.opconnect.ui_extension.BrandedRadioButtonGroup;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each listener changes a field on _model and then stores _model.serialize() in _userData, so the
 * serialized copy is the state that later reloads in onCreateView and onResume read back.
 */
public class FundingProfileFragment extends Fragment {

    private View _rootView;
    /**
     * Replaced as a whole object rather than edited in place whenever the fragment rebuilds it
     * from the serialized copy in onCreate, onCreateView or onResume.
     */
    private volatile FundingProfileModel _model;
    private PrimaryButton _addCreditCardButton;
    private BrandedApplication _brand;
    private TextView _initialFundingLabel;
    private BorderEditText _initialFundingTextEdit;
    private TextView _autoReloadLabel;
    /**
     * radioButtonIsSelected checks this for null before checking any button, but it still updates
     * the other-amount field's visibility when it is null.
     */
    private volatile BrandedRadioButtonGroup _radioGroup;
    private RadioButton _halfRadioButton;
    private RadioButton _defaultRadioButton;
    private RadioButton _twiceRadioButton;
    private RadioButton _tripleRadioButton;
    private RadioButton _otherAmountRadioButton;
    private BorderEditText _otherAmountTextEdit;
    private PrimaryButton _acceptProfileButton;
    private SecondaryButton _skipButton;
    private UserAccountService _accountService;
    /**
     * Once set by the skip button, it stays true for this instance and stops onResume from
     * restoring saved values. It is reset to false only in onCreate.
     */
    private volatile boolean _skipPushed;

    /**
     * Created in onCreate and used as the shared store for the stage number, the serialized
     * funding profile, the billing address and the account creation data.
     */
    private AccountCreationData _userData;

    /**
     * These 0–4 indexes pick a button in radioButtonIsSelected and differ from the 30–34 option
     * codes saved in the model. onResume maps 30→0, 31→1, 32→2, 33→3 and 34→4.
     */
    final private int HALF_RADIO_INDEX = 0;
    final private int DEFAULT_RADIO_INDEX = 1;
    final private int TWICE_RADIO_INDEX = 2;
    final private int TRIPLE_RADIO_INDEX = 3;
    final private int OTHER_RADIO_INDEX = 4;



    /**
     * Decides whether to start a fresh profile or reuse the saved one, based only on the stage
     * found in _userData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // An exception anywhere below is only printed, so any field assigned after the failing
            // step stays unset.
            super.onCreate(savedInstanceState);

            _userData = new AccountCreationData();

            // If top level, just create a new model.
            if (_userData.isStage(40))
            {
                // At stage 40 both the funding profile and the last billing address are
                // overwritten with newly built models, so earlier choices are dropped when this
                // stage is entered again.
                _model = new FundingProfileModel();
                // Reset profile
                _userData.setFundingProfileModel(_model.serialize());
                // Reset linked billing address
                _userData.setLastBillingAddressModel((new LastBillingAddressModel()).serialize());
            }
            else // Retrieve model from user
            {
                // Any other stage continues from the profile saved earlier, for example after
                // returning from the card screen.
                _model = new FundingProfileModel(_userData.getFundingProfileModel());
            }

            _accountService = new UserAccountService();
            _skipPushed = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Binds every control and its listener, then sets the initial visibility. It returns null if
     * any step throws.
     */
    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            _rootView = inflater.inflate(R.layout.funding_profile, container, false);
            final Context context = requireContext();

            // Setup model
            _model = new FundingProfileModel(_userData.getFundingProfileModel());

            // Initialize branding variables
            _brand = new BrandedApplication(OpConnectApplication.applicationType);

            // Branding logo
            ImageView brandLogo = (ImageView) _rootView.findViewById(R.id.fundingProfileLogo);
            brandLogo.setImageResource(_brand.getLogoImage());

            // Set charge uninterrupted balance label using N amount
            TextView _chargeBalanceLabel = (TextView) _rootView.findViewById(R.id.fundingProfileChargeBalanceTitle);
            // The label joins element 0 of the string array, a space, the formatted threshold
            // amount and then element 2 with no space before it; element 1 is not used. For the
            // array ["A","B","C"] and a display of "$5.00", the text is "A $5.00C".
            List<String> balanceWords = new ArrayList<>();
            float minimumAmount = _brand.getWhenFallBelowAmount();
            Collections.addAll(balanceWords, getResources().getStringArray(R.array.chargeUninterruptedBalanceArray));
            String balanceText = balanceWords.get(0) + " " + _brand.getCurrencyDisplay(minimumAmount) +
                                 balanceWords.get(2);
            _chargeBalanceLabel.setText(balanceText);


            // Add a credit card
            _addCreditCardButton = (PrimaryButton) _rootView.findViewById(R.id.fundingProfileAddCreditCardButton);
            // The stage is set to 42 before the push so that code reading the stage later sees
            // that a card is being added. The new fragment is told that zero cards are known.
            _addCreditCardButton.setOnClickListener(v -> {
                _addCreditCardButton.onButtonClicked();
                _userData.setStage(42);
                // Advance to capture credit card info fragment
                IFragmentManagement ft = MainActivity.getFragmentTabManager();
                AddBillingCardTwoFragment fragment = new AddBillingCardTwoFragment();
                // No cards known yet
                fragment.numberOfCardsKnown(0);
                ft.pushFragment(MainActivity.getCurrentTab(), fragment, AddBillingCardTwoFragment.class.getName());
            });


            // Stores initial funding amount when an action button is pushed on keyboard
            _initialFundingLabel = (TextView) _rootView.findViewById(R.id.fundingProfileInitialFundingTitle);
            _initialFundingTextEdit = (BorderEditText) _rootView.findViewById(R.id.fundingProfileInitialFundingTextEdit);
            // Only the done, next and previous actions are handled here. Other actions return
            // false, so the default editor handling still runs.
            _initialFundingTextEdit.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    // The text is converted with the brand's currency parser, so the stored value
                    // is a plain float and not the formatted display string.
                    float initialAmount = _brand.getCurrencyValue(_initialFundingTextEdit.getText().toString().trim());
                    _model.setInitialAmount(initialAmount);
                    _userData.setFundingProfileModel(_model.serialize());
                    // This hides the keyboard
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden using the window token of the container passed to
                    // onCreateView, and the control layout is then worked out again.
                    imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
                    setVisibility();
                    return true;
                }
                else {
                    return false;
                }
            });
            // Saves the amount on every change in the text, so the model stays in step even if the
            // user never presses an action key. Only the action-key path also hides the keyboard
            // and refreshes visibility.
            _initialFundingTextEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    float initialAmount = _brand.getCurrencyValue(_initialFundingTextEdit.getText().toString().trim());
                    _model.setInitialAmount(initialAmount);
                    _userData.setFundingProfileModel(_model.serialize());
                }
                @Override public void afterTextChanged(Editable s) { }
            });


            // Sets radio button text values
            // Sets default when selected
            _autoReloadLabel = (TextView) _rootView.findViewById(R.id.fundingProfileRadioLabel);

            // The preset labels derive from this brand value. If it is 20, the half, default,
            // twice and triple buttons show 10, 20, 40 and 60 in the brand's currency format.
            float defaultReload = _brand.getAutoReloadAmount();
            _radioGroup = (BrandedRadioButtonGroup) _rootView.findViewById(R.id.fundingProfileRadioGroup);

            // Half the default reload amount
            _halfRadioButton = (RadioButton) _rootView.findViewById(R.id.fundingProfileHalfRadioButton);
            _halfRadioButton.setText(_brand.getCurrencyDisplay(defaultReload/2));
            // Each preset button checks itself through the group, saves its option code (30 for
            // half, 31 default, 32 twice, 33 triple) and asks for the accept button to be enabled.
            _halfRadioButton.setOnClickListener(v -> {
                radioButtonIsSelected(HALF_RADIO_INDEX);
                _model.setReloadOptionSelected(30);
                _userData.setFundingProfileModel(_model.serialize());
                adjustAcceptProfile(true);
            });

            // Default reload amount
            _defaultRadioButton = (RadioButton) _rootView.findViewById(R.id.fundingProfileDefaultRadioButton);
            // Starts checked to match option code 31, which is set on the model at the end of this
            // method.
            _defaultRadioButton.setChecked(true);
            _defaultRadioButton.setText(_brand.getCurrencyDisplay(defaultReload));
            _defaultRadioButton.setOnClickListener(v -> {
                radioButtonIsSelected(DEFAULT_RADIO_INDEX);
                _model.setReloadOptionSelected(31);
                _userData.setFundingProfileModel(_model.serialize());
                adjustAcceptProfile(true);
            });

            // Twice the default reload amount
            _twiceRadioButton = (RadioButton) _rootView.findViewById(R.id.fundingProfileTwiceRadioButton);
            _twiceRadioButton.setText(_brand.getCurrencyDisplay(defaultReload*2));
            _twiceRadioButton.setOnClickListener(v -> {
                radioButtonIsSelected(TWICE_RADIO_INDEX);
                _model.setReloadOptionSelected(32);
                _userData.setFundingProfileModel(_model.serialize());
                adjustAcceptProfile(true);
            });

            // Triple the default reload amount
            _tripleRadioButton = (RadioButton) _rootView.findViewById(R.id.fundingProfileTripleRadioButton);
            _tripleRadioButton.setText(_brand.getCurrencyDisplay(defaultReload*3));
            _tripleRadioButton.setOnClickListener(v -> {
                radioButtonIsSelected(TRIPLE_RADIO_INDEX);
                _model.setReloadOptionSelected(33);
                _userData.setFundingProfileModel(_model.serialize());
                adjustAcceptProfile(true);
            });

            // Other autoReload amount
            _otherAmountRadioButton = (RadioButton) _rootView.findViewById(R.id.fundingProfileOtherRadioButton);
            _otherAmountTextEdit = (BorderEditText) _rootView.findViewById(R.id.fundingProfileOtherAmountTextEdit);
            // The starting other-amount text comes from a string resource parsed as a float. A
            // non-numeric resource would throw NumberFormatException, and the outer catch would
            // then make this method return null.
            float otherAmount = Float.parseFloat(getResources().getString(R.string.fifty));
            _otherAmountTextEdit.setText(_brand.getCurrencyDisplay(otherAmount));
            _otherAmountTextEdit.setVisibility(View.GONE);
            // Unlike the presets, this button does not enable accept directly. setVisibility
            // decides that from whether the amount field is empty.
            _otherAmountRadioButton.setOnClickListener(v -> {
                radioButtonIsSelected(OTHER_RADIO_INDEX);
                _model.setReloadOptionSelected(34);
                _userData.setFundingProfileModel(_model.serialize());
                setVisibility();
            });

            // Stores other amount when an action button is pushed on keyboard
            _otherAmountTextEdit.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    float otherTextAmount = _brand.getCurrencyValue(_otherAmountTextEdit.getText().toString().trim());
                    // The amount is stored as a string built from the float, so 12.5f becomes
                    // "12.5". radioButtonIsSelected parses it back with Float.parseFloat when the
                    // other option is checked again.
                    _model.setOtherAmount(String.valueOf(otherTextAmount));
                    _userData.setFundingProfileModel(_model.serialize());
                    // This hides the keyboard
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
                    setVisibility();
                    return true;
                }
                else {
                    return false;
                }
            });
            // Saves the other amount on every change in the text, in the same way as the
            // initial-amount watcher.
            _otherAmountTextEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    float otherTextAmount = _brand.getCurrencyValue(_otherAmountTextEdit.getText().toString().trim());
                    _model.setOtherAmount(String.valueOf(otherTextAmount));
                    _userData.setFundingProfileModel(_model.serialize());
                }
                @Override public void afterTextChanged(Editable s) { }
            });


            // Accept results and proceed to confirm funding screen
            _acceptProfileButton = (PrimaryButton) _rootView.findViewById(R.id.fundingProfileAcceptProfileButton);
            // Accept starts in its off state. setVisibility and adjustAcceptProfile decide later
            // whether it turns on.
            _acceptProfileButton.setState(false);
            _acceptProfileButton.setOnClickListener(v -> {
                _acceptProfileButton.onButtonClicked();
                // Stage 50 is recorded before the confirmation fragment is pushed.
                _userData.setStage(50);
                // Advance to confirm funding profile screen
                IFragmentManagement ft = MainActivity.getFragmentTabManager();
                ConfirmFundingFragment fragment = new ConfirmFundingFragment();
                ft.pushFragment(MainActivity.getCurrentTab(), fragment, ConfirmFundingFragment.class.getName());
            });


            // Skip this step of login
            _skipButton = (SecondaryButton) _rootView.findViewById(R.id.fundingProfileSkipButton);
            _skipButton.setOnClickListener(v -> {
                // Skip the resume handling from now on
                _skipPushed = true;
                // The email and password come from the saved account creation model, not from
                // fields on this screen.
                _skipButton.onButtonClicked();
                // Advance to login without capturing new values
                AccountCreationModel creationModel = new AccountCreationModel(_userData.getAccountCreationModel());
                String email = creationModel.getEmail();
                String password = creationModel.getPassword();
                // The stage advances before the login call, so it moves on even if firstTimeLogin
                // returns early for missing credentials.
                _userData.advanceToFirstTimeLoginStage();
                firstTimeLogin(email, password);
            });


            // Start with the default radio value
            _model.setReloadOptionSelected(31);
            setVisibility();
            return _rootView;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * Helper function for handling funding profile options
     * @param selectedIndex indicates correct radio button to be selected
     */
    private void radioButtonIsSelected(int selectedIndex)
    {
        // Indexes outside 0–4 return at once, with no change to checks or visibility.
        if (selectedIndex < 0 || selectedIndex > 4)
        {
            return;
        }

        if (_radioGroup != null)
        {
            // Clears all checks first so only the requested button ends up checked.
            _radioGroup.clearCheck();

            if (selectedIndex == HALF_RADIO_INDEX)
            {
                _radioGroup.check(R.id.fundingProfileHalfRadioButton);
            }
            else if (selectedIndex == DEFAULT_RADIO_INDEX)
            {
                _radioGroup.check(R.id.fundingProfileDefaultRadioButton);
            }
            else if (selectedIndex == TWICE_RADIO_INDEX)
            {
                _radioGroup.check(R.id.fundingProfileTwiceRadioButton);
            }
            else if (selectedIndex == TRIPLE_RADIO_INDEX)
            {
                _radioGroup.check(R.id.fundingProfileTripleRadioButton);
            }
            else
            {
                // For the other option, the field shows the model's saved amount if it has one,
                // and otherwise the amount from the string resource, formatted for display.
                _radioGroup.check(R.id.fundingProfileOtherRadioButton);
                String otherAmount;
                if (_model.hasOtherAmount()) {
                    otherAmount = _model.getOtherAmount();
                }
                else {
                    otherAmount = getResources().getString(R.string.fifty);
                }
                _otherAmountTextEdit.setText(_brand.getCurrencyDisplay(Float.parseFloat(otherAmount)));
            }
        }

        // Runs even when the group is null, so the other-amount field always follows the requested
        // index.
        if (selectedIndex == OTHER_RADIO_INDEX)
        {
            _otherAmountTextEdit.setVisibility(View.VISIBLE);
        }
        else
        {
            _otherAmountTextEdit.setVisibility(View.GONE);
        }
    }



    /**
     * Adjust visibility for components, eg, radio buttons, labels, etc.
     */
    private void setVisibility()
    {
        // Prior account creation stage being tracked
        boolean profileNewOnload = _userData.isStage(40);

        // The defaults suit stage 40, with the add-card button showing and the funding controls
        // hidden. Any other stage swaps the two, for example stage 45 shows the funding controls
        // and hides add card.
        int fundingVisibility = View.GONE;
        int addCardVisibility = View.VISIBLE;

        // A card has been added and stages moved up by one
        if (!profileNewOnload) {
            fundingVisibility = View.VISIBLE;
            addCardVisibility = View.GONE;
        }

        _addCreditCardButton.setVisibility(addCardVisibility);
        _initialFundingLabel.setVisibility(fundingVisibility);
        _initialFundingTextEdit.setVisibility(fundingVisibility);
        _autoReloadLabel.setVisibility(fundingVisibility);
        _halfRadioButton.setVisibility(fundingVisibility);
        _defaultRadioButton.setVisibility(fundingVisibility);
        _twiceRadioButton.setVisibility(fundingVisibility);
        _tripleRadioButton.setVisibility(fundingVisibility);
        _otherAmountRadioButton.setVisibility(fundingVisibility);
        // This value may be overridden just below, depending on whether the other option is
        // checked.
        _otherAmountTextEdit.setVisibility(fundingVisibility);
        _acceptProfileButton.setVisibility(fundingVisibility);

        // Accept is allowed away from stage 40, except when other is checked and its field is
        // empty. For example, at stage 45 with other checked and text "", it stays disabled.
        boolean isAcceptProfileEnabled = !profileNewOnload;
        if (profileNewOnload || !_otherAmountRadioButton.isChecked()) {
            _otherAmountTextEdit.setVisibility(View.GONE);
        }
        else {
            _otherAmountTextEdit.setVisibility(View.VISIBLE);
            isAcceptProfileEnabled = !_otherAmountTextEdit.getText().toString().isEmpty();
        }
        // adjustAcceptProfile runs before setEnabled because it compares the requested state
        // against the button's current isEnabled value.
        adjustAcceptProfile(isAcceptProfileEnabled);
        _addCreditCardButton.setEnabled(profileNewOnload);
        _acceptProfileButton.setEnabled(isAcceptProfileEnabled);
    }


    /**
     * Calls setState and redraws only when the requested state differs from isEnabled, so repeated
     * calls with the same value do nothing.
     */
    private void adjustAcceptProfile(boolean enabled)
    {
        if (enabled && !_acceptProfileButton.isEnabled())
        {
            _acceptProfileButton.setState(true);
            _rootView.refreshDrawableState();
        }
        else if (!enabled && _acceptProfileButton.isEnabled())
        {
            _acceptProfileButton.setState(false);
            _rootView.refreshDrawableState();
        }
    }



    /**
     * Login with email and password. This will only proceed if email and password are present.
     * @param userEmail - private email
     * @param userPassword  - private password
     */
    private void firstTimeLogin(String userEmail, String userPassword)
    {
        // Returns silently when either credential is null or empty. The skip then ends with no
        // login and no stage change beyond the earlier advance.
        if (userEmail == null || userEmail.isEmpty() || userPassword == null || userPassword.isEmpty())
        {
            return;
        }

        // Already authorized
        if (_accountService.hasUserAuthorization()) {
            // Just proceed
            _userData.setStage(60);
            // A user who already holds authorization moves to stage 60 with no network request and
            // no spinner.
            return;
        }

        // Activate progress spinner
        if (getActivity() != null)
        {
            ((MainActivity)getActivity()).enableSpinner();
        }


        // Now login this given user
        LoginRequest loginRequest = new LoginRequest(userEmail, userPassword);
        // The request runs asynchronously. Both callbacks move their work onto the UI thread
        // through requireActivity().runOnUiThread.
        Call<SessionResponse> session = OpconnectApi.getOpconnectClient().loginSession(loginRequest);
        session.enqueue(new Callback<SessionResponse>() {

            // requireActivity throws if the fragment is no longer attached. The outer catch logs
            // that under the "detached" tag and makes no UI change.
            @Override public void onResponse(Call<SessionResponse> call, final Response<SessionResponse> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            // Deactivate spinner
                            if (getActivity() != null)
                            {
                                ((MainActivity)getActivity()).disableSpinner();
                            }

                            final int returnCode = response.code();

                            // The status code is logged only in builds that are not release
                            // builds.
                            if (!OpConnectApplication.isRelease)
                            {
                                Log.d("@@@", "1 status -->" + returnCode);
                            }

                            // Success needs HTTP 200 and an authorizationCode of 1, and only
                            // success sets stage 60. In every case the code and body are then
                            // passed to the account service.
                            SessionResponse responseBody = response.body();

                            // Expect to always return 1 for success
                            if (returnCode == 200 && response.body().authorizationCode == 1)
                            {
                                // Advance to clean up data migration
                                _userData.setStage(60);
                            }
                            else
                            {
                                // Re-enable accept button and notify user
                                if (getActivity() != null)
                                {
                                    ((MainActivity)getActivity()).disableSpinnerFromBackground();
                                }
                                // On a rejected login, accept is turned back on and a toast asks
                                // the user to try again.
                                _acceptProfileButton.setState(true);
                                Toast.makeText(getActivity(),
                                        getString(R.string.dataNotAcceptedTryAgainSentence),
                                        Toast.LENGTH_LONG).show();
                            }

                            // Regardless, capture response
                            _accountService.receiveLoginResponse(returnCode, responseBody);
                        }
                        catch (Exception e)
                        {
                            // Errors inside the UI runnable, such as a failed lookup after the
                            // fragment detaches, are only logged.
                            Log.e("detached", e.toString());
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e("detached", e.toString());
                }
            }
            // On a network failure the spinner is stopped, accept is turned back on and a
            // network-problem toast is shown. The stage is left unchanged.
            @Override public void onFailure(Call<SessionResponse> call, Throwable t) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            // Deactivate spinner
                            if (getActivity() != null)
                            {
                                ((MainActivity)getActivity()).disableSpinnerFromBackground();
                            }

                            _acceptProfileButton.setState(true);
                            MainActivity.displayNetworkProblemToast(getActivity());
                        }
                        catch (Exception e)
                        {
                            Log.e("detached", e.toString());
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e("detached", e.toString());
                }
            }
        });
    }



    /**
     * Restores saved values only at stages 40 or 45, and only if skip has not been pressed.
     */
    @Override public void onResume()
    {
        super.onResume();

        if (!_skipPushed && (_userData.isStage(40) ||
                             _userData.isStage(45))) {
            // Setup model
            _model = new FundingProfileModel(_userData.getFundingProfileModel());

            // Update charging currency based on model
            float initialAmount =
                      (_model.hasInitialAmount()) ? _model.getInitialAmount() : _brand.getDefaultAddFundsAmount();
            // Uses the brand's default add-funds amount when the model has no initial amount.
            _initialFundingTextEdit.setText(_brand.getCurrencyDisplay(initialAmount));

            // Set radio and amount
            int option = _model.getReloadOptionSelected();
            // Maps the saved option code to its button index. Any code outside 30–34 leaves the
            // current radio selection as it is.
            if (option == 30) {
                radioButtonIsSelected(HALF_RADIO_INDEX);
            }
            else if (option == 31) {
                radioButtonIsSelected(DEFAULT_RADIO_INDEX);
            }
            else if (option == 32) {
                radioButtonIsSelected(TWICE_RADIO_INDEX);
            }
            else if (option == 33) {
                radioButtonIsSelected(TRIPLE_RADIO_INDEX);
            }
            else if (option == 34) {
                radioButtonIsSelected(OTHER_RADIO_INDEX);
            }

            // Runs last so the visibility and accept state reflect the restored amounts and
            // selection.
            setVisibility();
        }
    }

}
