/*
 * Shows the user's saved payment cards and lets them pick a primary card, add, edit or delete
 * cards, top up their balance once, and set automatic top-up thresholds. Cards load as a chain:
 * reloadCards fetches the card summaries, then handleNextSummary fetches each card's details one
 * request at a time into _detailList. After the last card it rebuilds the list adapter and
 * refreshes which controls are visible. The one-time amount is kept in step between a text field
 * and a seek bar, and the chosen amounts travel with the selected card to a confirmation fragment.
 * Connection failures flip a global reachability flag that is stored in the database and
 * broadcast, and this fragment hears that broadcast while registered between onResume and onPause.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BillingCard;
import com.alvonix.api.data.BillingCardInfo;
import com.alvonix.api.response.BalanceResponse;
import com.alvonix.api.response.BillingCardsResponse;
import com.alvonix.manager.BillingManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.FundingProfileModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.BorderEditText;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.BrandedRadioButtonGroup;
import com.alvonix.opconnect.ui_extension.ExpandableHeightListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The type Billing card fragment.
 */
public class BillingCardFragment extends Fragment implements IOnBackOfficeIsReachableChange {
    /**
     * The constant ADD_AMOUNT_KEY.
     */
    protected static String ADD_AMOUNT_KEY = "add_amount_key";
    /**
     * The constant AUTO_ADD_AMOUNT_KEY.
     */
    protected static String AUTO_ADD_AMOUNT_KEY = "auto_add_amount_key";
    /**
     * The constant BILLING_CARD_KEY.
     */
    protected static String BILLING_CARD_KEY = "billing_card_key";
    /**
     * The constant MIN_BALANCE_KEY.
     */
    protected static String MIN_BALANCE_KEY = "minimum_balance_key";
    /**
     * Static, so every instance of the fragment shares it. onCreate opens the box and makes sure
     * at least one row exists, which lets the failure handlers read the first row with get(0).
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    /**
     * Query over all InitialStartUp rows, built once in onCreate and run again in each network
     * failure handler to fetch the stored reachability row.
     */
    private static Query<InitialStartUp> _initialStartUpQuery;
    private UserAccountService _accountService;
    /**
     * Replaced with a new adapter at the end of each card reload. It stays null until the first
     * load finishes, so readers either check for null or catch the failure.
     */
    private BillingCardDetailAdapter _adapter;
    private PrimaryButton _addNewCardButton;
    /**
     * Holds this fragment so the lambdas and inner classes can register and unregister it with the
     * reachability service.
     */
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    /**
     * Created on the first card tap and reused for every later tap.
     */
    private BillingCardDetailFragment _billingCardDetailFragment = null;
    private BillingManager _billingMgr;
    private BrandedRadioButtonGroup _buttonGroup;
    /**
     * Set when the user taps a card's radio button. It is cleared once the reload that follows has
     * marked the primary card's radio by card ID.
     */
    private boolean _changedPrimaryCardSelection;
    /**
     * Final because each adapter is built around this same list. Card detail responses append to
     * it, and a reload clears it before refilling it.
     */
    private final ArrayList<BillingCard> _detailList = new ArrayList<>();
    /**
     * The one-time top-up amount, the balance below which auto top-up applies, and the auto top-up
     * amount. Each starts from a string resource and is then replaced by typed input or by
     * positive server values.
     */
    private volatile float _sliderBalance, _defaultLowBalance, _defaultAutoAdd;
    /**
     * Queue of card summaries still to be fetched. handleNextSummary removes the head on each step
     * and finishes the load when the queue is empty.
     */
    private List<BillingCardInfo> summaries = null;
    private ExpandableHeightListView billingCardListView = null;
    private BrandedApplication _brand;
    /**
     * Index into _detailList and the adapter of the card that top-ups charge. It is set from the
     * first primary card after each reload and from radio taps.
     */
    private volatile int _selectedCard = 0;
    private TextView _autoAddFundsLabel = null;
    private TextView _whenBalanceLabel = null;
    private BorderEditText _lowBalanceAmount = null;
    private TextView _autoAddLabel = null;
    private BorderEditText _autoAddAmount = null;
    private PrimaryButton _autoAddFundsButton = null;
    private TextView _addFundsLabel = null;
    private TextView _currentFundsLabel = null;
    private TextView _addFundLabel = null;
    private BorderEditText _addAmount = null;
    private SeekBar _addFundsSeekBar = null;
    private BorderTextView _currentBalance = null;
    private TextView _sliderTextLabel = null;
    private SecondaryButton _addFundsButton = null;
    private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

    /**
     * Opens the database box and adds an empty InitialStartUp row if none exists. It then creates
     * the billing and account services and reads the three default amounts from string resources.
     * Any exception, such as a resource that does not parse as a float, is printed and the steps
     * after it are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;
            _initialStartUpBox = ObjectBox.get()
                    .boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query()
                    .build();
            // Seeding here keeps the get(0) calls in the network failure handlers from failing on
            // an empty box.
            if (_initialStartUpQuery.find()
                    .size() == 0) {
                InitialStartUp initialstartup = new InitialStartUp();
                _initialStartUpBox.put(initialstartup);
            }
            _billingMgr = new BillingManager();
            _accountService = new UserAccountService();
            _sliderBalance = Float.parseFloat(getString(R.string.opc_default_fund_amount));
            _defaultLowBalance = Float.parseFloat(getString(R.string.opc_when_balance_amount));
            _defaultAutoAdd = Float.parseFloat(getString(R.string.opc_auto_add_amount));
            _changedPrimaryCardSelection = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the add-funds layout, looks up every view and wires their listeners. If any step
     * throws, the exception is printed and null is returned, so the fragment shows no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView;
            super.onCreateView(inflater, container, savedInstanceState);
            // The brand object supplies the default add amount, currency formatting, rounding and
            // highlight color used by the controls below.
            _brand = new BrandedApplication(OpConnectApplication.applicationType);
            _buttonGroup = new BrandedRadioButtonGroup(requireContext());
            int maxMultiplier = 5;
            double defaultAddFundAmount = _brand.getDefaultAddFundsAmount();
            // lastPosition is both the seek bar's maximum and the largest amount the slider can
            // reach: the whole part of the brand's default add amount times five. For a default of
            // 20.0 it is 100, so one progress step equals one currency unit.
            final int lastPosition = ((int) Math.floor(defaultAddFundAmount)) * maxMultiplier;
            // Characters kept from a typed amount before parsing. Currency symbols, spaces and
            // letters are dropped.
            Set<Character> allowedChars = new HashSet<>(Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ','));
            rootView = inflater.inflate(R.layout.add_funds_fragment, container, false);
            billingCardListView = (ExpandableHeightListView) rootView.findViewById(R.id.billingCardList);
            billingCardListView.setExpanded(true);
            _addNewCardButton = (PrimaryButton) rootView.findViewById(R.id.addNewCardButton);
            _addNewCardButton.setState(true);
            // Leaving for the add-card screen, so reachability callbacks stop first. The new
            // fragment is told how many cards the billing manager knows of.
            _addNewCardButton.setOnClickListener(v -> {
                _addNewCardButton.onButtonClicked();
                _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
                IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
                AddBillingCardTwoFragment addBillingCardFragment = new AddBillingCardTwoFragment();
                AccountCreationData accountCreationData = new AccountCreationData();
                FundingProfileModel fundingProfileModel = new FundingProfileModel();
                String filledInData = fundingProfileModel.serialize();
                accountCreationData.setFundingProfileModel(filledInData);
                addBillingCardFragment.numberOfCardsKnown(_billingMgr.howManyCards());
                fragmentTabManager.pushFragment(addBillingCardFragment, AddBillingCardTwoFragment.class.getName());
            });
            _autoAddFundsLabel = (TextView) rootView.findViewById(R.id.autoFundingTitle);
            _whenBalanceLabel = (TextView) rootView.findViewById(R.id.whenBalanceLabel);
            // Applies a typed low-balance threshold when the keyboard's next, done or previous
            // action fires. Returning true consumes the action; any other action returns false and
            // falls through to default handling.
            TextView.OnEditorActionListener doneActionListener = (TextView v, int actionId, KeyEvent event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    String amount = _lowBalanceAmount.getText()
                            .toString();
                    StringBuilder sb = new StringBuilder();
                    // Filtering then parsing turns "$15.00" into "15.00", which parses to 15. An
                    // empty result, or one that still fails to parse such as "1,000", leaves the
                    // amount at 0.
                    for (char c : amount.toCharArray()) {
                        if (allowedChars.contains(c)) {
                            sb.append(c);
                        }
                    }
                    amount = sb.toString();
                    float newAmount = 0;
                    try {
                        newAmount = Float.parseFloat(amount);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    _defaultLowBalance = newAmount;
                    // Rewrites the field in the brand's currency format so the shown text matches
                    // the stored value.
                    _lowBalanceAmount.setText(_brand.getCurrencyDisplay(_defaultLowBalance));
                    return true;
                }
                return false;
            };
            _lowBalanceAmount = (BorderEditText) rootView.findViewById(R.id.whenBalanceBelowAmount);
            _lowBalanceAmount.setOnEditorActionListener(doneActionListener);
            _autoAddLabel = (TextView) rootView.findViewById(R.id.addToAccountLabel);
            // Same filter-and-parse handling as the low-balance field, applied to the auto top-up
            // amount.
            TextView.OnEditorActionListener doneAddToAccountActionListener = (TextView v, int actionId, KeyEvent event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    String amount = _autoAddAmount.getText()
                            .toString();
                    StringBuilder sb = new StringBuilder();
                    for (char c : amount.toCharArray()) {
                        if (allowedChars.contains(c)) {
                            sb.append(c);
                        }
                    }
                    amount = sb.toString();
                    float newAmount = 0;
                    try {
                        newAmount = Float.parseFloat(amount);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    _defaultAutoAdd = newAmount;
                    _autoAddAmount.setText(_brand.getCurrencyDisplay(_defaultAutoAdd));
                    return true;
                }
                return false;
            };
            _autoAddAmount = (BorderEditText) rootView.findViewById(R.id.addToAccountText);
            _autoAddAmount.setOnEditorActionListener(doneAddToAccountActionListener);
            _autoAddFundsButton = (PrimaryButton) rootView.findViewById(R.id.autoAddFundsButton);
            _autoAddFundsButton.setState(true);
            // Sends the auto top-up settings for the selected card to the confirmation screen.
            // Nothing happens unless a card is found and both the threshold and the auto amount
            // are above 0.
            _autoAddFundsButton.setOnClickListener(v -> {
                _autoAddFundsButton.onButtonClicked();
                AddFundsConfirmationFragment addFundsConfirmationFragment = new AddFundsConfirmationFragment();
                Bundle addFundsConfirmMsgHolder = new Bundle();
                BillingCard billingCard = null;
                // Throws when the adapter is still null before the first card load, or when the
                // index is out of range. The card then stays null and the tap does nothing.
                try {
                    billingCard = _adapter.getItem(_selectedCard);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
                if (billingCard != null) {
                    if (_defaultLowBalance > 0f && _defaultAutoAdd > 0f) {
                        addFundsConfirmMsgHolder.putSerializable(BILLING_CARD_KEY, billingCard);
                        // Both buttons fill the same four keys. For auto top-up the one-time
                        // amount is 0; the add-funds button below instead sends 0 for the two auto
                        // values.
                        addFundsConfirmMsgHolder.putFloat(ADD_AMOUNT_KEY, 0);
                        addFundsConfirmMsgHolder.putFloat(MIN_BALANCE_KEY, _defaultLowBalance);
                        addFundsConfirmMsgHolder.putFloat(AUTO_ADD_AMOUNT_KEY, _defaultAutoAdd);
                        addFundsConfirmationFragment.setArguments(addFundsConfirmMsgHolder);
                        MainActivity.getFragmentTabManager()
                                .pushFragment(3, addFundsConfirmationFragment, AddFundsConfirmationFragment.class.getName());
                    }
                }
            });

            _addFundsLabel = (TextView) rootView.findViewById(R.id.addFundsTitle);
            _currentFundsLabel = (TextView) rootView.findViewById(R.id.currentBalanceLabel);
            _addFundLabel = (TextView) rootView.findViewById(R.id.addAmountLabel);
            //add funds amount
            TextView.OnEditorActionListener addfundsDoneActionListener = (TextView v, int actionId, KeyEvent event) -> {
                // Parses the typed one-time amount with the same filter, then moves the seek bar
                // to match and refreshes the add-funds button.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    String amount = _addAmount.getText()
                            .toString();
                    StringBuilder sb = new StringBuilder();
                    for (char c : amount.toCharArray()) {
                        if (allowedChars.contains(c)) {
                            sb.append(c);
                        }
                    }
                    amount = sb.toString();

                    float newAmount = 0;
                    try {
                        newAmount = Float.parseFloat(amount);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    _sliderBalance = newAmount;
                    _addAmount.setText(_brand.getCurrencyDisplay(_sliderBalance));

                    // Maps the amount back onto the bar. With lastPosition 100 and max 100, an
                    // amount of 37.5 gives (int)(0.375 * 100) = 37. Amounts above lastPosition
                    // give progress past the max, which SeekBar clamps to its maximum.
                    int newProgress = (int) (newAmount / lastPosition * _addFundsSeekBar.getMax());
                    if (newProgress < 0) {
                        newProgress = 0;
                    }
                    _addFundsSeekBar.setProgress(newProgress);
                    setAddFundsButtonState();
                    return true;
                }
                return false;
            };

            _addAmount = (BorderEditText) rootView.findViewById(R.id.addAmountText);
            _addAmount.setOnEditorActionListener(addfundsDoneActionListener);
            _currentBalance = (BorderTextView) rootView.findViewById(R.id.currentBalanceAmount);
            _sliderTextLabel = (TextView) rootView.findViewById(R.id.seekBarLabel);
            //seek bar
            _addFundsSeekBar = (SeekBar) rootView.findViewById(R.id.seekBarSlider);
            // DST_ATOP tints the track and SRC_IN tints the thumb with the brand highlight color.
            _addFundsSeekBar.getProgressDrawable()
                    .setColorFilter(_brand.getHighlightColor(), PorterDuff.Mode.DST_ATOP);
            _addFundsSeekBar.getThumb()
                    .setColorFilter(_brand.getHighlightColor(), PorterDuff.Mode.SRC_IN);
            // Because the max equals lastPosition, progress values are amounts in whole currency
            // units before rounding.
            _addFundsSeekBar.setMax(lastPosition);
            _addFundsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // This also runs for programmatic setProgress calls, where fromUser is false, so
                // only drags write a new amount into _sliderBalance and the text field. Every call
                // refreshes the button state and unregisters the reachability listener.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (_addFundsSeekBar.getProgress() <= (_addFundsSeekBar.getMax())) {
                        _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
                        if (fromUser) {
                            // Float arithmetic: progress 37 of max 100 with lastPosition 100 gives
                            // 37.0, which the brand then rounds for its currency.
                            float rawAmount = (float) lastPosition * _addFundsSeekBar.getProgress() / _addFundsSeekBar.getMax();
                            float amount = _brand.getRoundedAmountForCurrency(rawAmount);
                            _sliderBalance = amount;
                            _addAmount.setText(_brand.getCurrencyDisplay(amount));
                        }
                        setAddFundsButtonState();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //Empty
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //Empty
                }
            });
            _addFundsButton = (SecondaryButton) rootView.findViewById(R.id.addFundsButton);
            // Sends the one-time amount for the selected card to the confirmation screen. It only
            // does so when a card is found at _selectedCard and the amount is above 0.
            _addFundsButton.setOnClickListener(v -> {
                _addFundsButton.onButtonClicked();
                AddFundsConfirmationFragment addFundsConfirmationFragment = new AddFundsConfirmationFragment();
                Bundle addFundsConfirmMsgHolder = new Bundle();
                BillingCard billingCard = null;
                try {
                    billingCard = _adapter.getItem(_selectedCard);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
                if (billingCard != null) {
                    if (_sliderBalance > 0f) {
                        addFundsConfirmMsgHolder.putSerializable(BILLING_CARD_KEY, billingCard);
                        addFundsConfirmMsgHolder.putFloat(ADD_AMOUNT_KEY, _sliderBalance);
                        addFundsConfirmMsgHolder.putFloat(MIN_BALANCE_KEY, 0);
                        addFundsConfirmMsgHolder.putFloat(AUTO_ADD_AMOUNT_KEY, 0);
                        addFundsConfirmationFragment.setArguments(addFundsConfirmMsgHolder);
                        MainActivity.getFragmentTabManager()
                                .pushFragment(3, addFundsConfirmationFragment, AddFundsConfirmationFragment.class.getName());
                    }
                }
            });
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registers for reachability changes while the fragment is visible. For brands where
     * isApplication(90) is false, it resets the amount field and slider, requests the balance and
     * refreshes the button. It reloads the card list for every brand.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            if (!_brand.isApplication(90)) {
                if (_addAmount != null) {
                    _addAmount.setText(_brand.getCurrencyDisplay(_sliderBalance));
                }
                if (_addFundsSeekBar != null) {
                    // The bar goes to 0, then resetSlider moves it back from _sliderBalance.
                    // getBalance is asynchronous, so its result arrives later and does not change
                    // these steps.
                    _addFundsSeekBar.setProgress(0);
                }
                getBalance();
                resetSlider();
                setAddFundsButtonState();
            }
            reloadCards();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the thumb at the position for _sliderBalance, computing lastPosition the same way as
     * onCreateView. Since the max is lastPosition, a balance of 25 gives progress 25. The seek bar
     * must exist, so this runs only after onCreateView.
     */
    private void resetSlider() {
        double defaultAddFundAmount = _brand.getDefaultAddFundsAmount();
        int maxMultiplier = 5;
        final int lastPosition = ((int) Math.floor(defaultAddFundAmount)) * maxMultiplier;
        int newProgress = (int) (_sliderBalance / lastPosition * _addFundsSeekBar.getMax());
        if (newProgress < 0) {
            newProgress = 0;
        }
        _addFundsSeekBar.setProgress(newProgress);
    }

    /**
     * With no loaded card, the auto top-up controls are hidden and the add-card button takes the
     * primary style; with cards they show and the button becomes secondary. The add-funds controls
     * show either way, and the two auto fields are rewritten from the current values.
     */
    private void setVisiblity() {
        int uiVisiblity;
        if (_detailList.isEmpty()) {
            uiVisiblity = View.GONE;
            _addNewCardButton.changeToPrimary(true);
        } else {
            _addNewCardButton.changeToSecondary(true);
            uiVisiblity = View.VISIBLE;
        }
        _brand.isApplication(90);
        _autoAddFundsLabel.setVisibility(uiVisiblity);
        _lowBalanceAmount.setVisibility(uiVisiblity);
        _whenBalanceLabel.setVisibility(uiVisiblity);
        _lowBalanceAmount.setVisibility(uiVisiblity);
        _autoAddLabel.setVisibility(uiVisiblity);
        _autoAddAmount.setVisibility(uiVisiblity);
        _autoAddFundsButton.setVisibility(uiVisiblity);
        _addFundsLabel.setVisibility(View.VISIBLE);
        _currentFundsLabel.setVisibility(View.VISIBLE);
        _addFundLabel.setVisibility(View.VISIBLE);
        _addAmount.setVisibility(View.VISIBLE);
        _currentBalance.setVisibility(View.VISIBLE);
        _addFundsSeekBar.setVisibility(View.VISIBLE);
        _sliderTextLabel.setVisibility(View.VISIBLE);
        _addFundsButton.setVisibility(View.VISIBLE);
        _lowBalanceAmount.setText(_brand.getCurrencyDisplay(_defaultLowBalance));
        _autoAddAmount.setText(_brand.getCurrencyDisplay(_defaultAutoAdd));
    }

    /**
     * Stops reachability callbacks while hidden and parks the slider at 0; onResume later restores
     * it from _sliderBalance.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
            if (_addFundsSeekBar != null) {
                _addFundsSeekBar.setProgress(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a full card reload: it shows the spinner and fetches the summary list. On 200 or 204
     * it clears _detailList and hands off to handleNextSummary, which hides the spinner when the
     * chain ends. Other statuses leave the list as it was.
     */
    private void reloadCards() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).enableSpinner();
        }
        final Call<BillingCardsResponse> call = OpconnectApi.getOpconnectClient()
                .PaymentCards(_accountService.getUserAuthorization());

        call.enqueue(new Callback<BillingCardsResponse>() {
            @Override
            public void onResponse(@NonNull Call<BillingCardsResponse> call, @NonNull Response<BillingCardsResponse> response) {
                try {
                    // requireActivity throws if the fragment has been detached. The outer catch
                    // prints that and the response is dropped.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            int status = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d("@@@", "1 status -->" + status);
                            }
                            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT) {
                                BillingCardsResponse repositories = response.body();
                                // synchronizedList wraps rather than copies, so
                                // handleNextSummary's removals consume the response's own Items
                                // list.
                                summaries = Collections.synchronizedList(repositories.Items);
                                _detailList.clear();
                                handleNextSummary();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BillingCardsResponse> call, @NonNull Throwable e) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            MainActivity.displayNetworkProblemToast(getActivity());
                            // Only connection and unknown-host errors are treated as the back
                            // office being unreachable; other failures just show the toast.
                            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                                //no internet or the backoffice is unreachable:
                                //set a flag that determines global Backoffice Reachable
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    // Acting only on the change from reachable to unreachable
                                    // means the flag is stored and the change broadcast once, not
                                    // on every failed call. The first InitialStartUp row holds the
                                    // stored copy.
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    InitialStartUp initialstartup = _initialStartUpQuery.find()
                                            .get(0);
                                    initialstartup.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialstartup);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
    }

    /**
     * Activates the add-funds button only when a card exists at _selectedCard and the amount is
     * above 0. The index is checked against the adapter's count first, so a stale index after a
     * delete yields no card instead of an exception. The button update is posted to the UI thread
     * and needs the fragment attached.
     */
    private void setAddFundsButtonState() {
        if (_addFundsButton == null) {
            return;
        }
        BillingCard card = null;
        try {
            if (_adapter != null && !_adapter.isEmpty() && _selectedCard < _adapter.getCount()) {
                card = _adapter.getItem(_selectedCard);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        final BillingCard finaleCard = card;
        requireActivity().runOnUiThread(() -> _addFundsButton.testForActiveState(finaleCard != null && _sliderBalance > 0f));
    }

    /**
     * Fetches card details one request at a time. Each call removes the first summary, requests
     * that card, and calls itself again from the response; with three summaries it makes three
     * requests in order and the fourth call finishes. A non-200 response skips that card. A
     * connection or unknown-host failure ends the chain there, while any other failure moves on.
     */
    private void handleNextSummary() {
        if (summaries.size() == 0) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
            }
            // Counts the cards and selects the first one flagged primary. If none is primary,
            // _selectedCard keeps its previous index and the manager is told there is no primary
            // card.
            getActivity().runOnUiThread(() -> {
                if (!OpConnectApplication.isRelease) {
                    Log.d("@@@", "LIST SIZE -->" + _detailList);
                }
                _billingMgr.setNumCards(_detailList.size());
                boolean hasPrimary = false;
                for (int i = 0; i < _detailList.size(); i += 1) {
                    if (_detailList.get(i).IsPrimaryForCharging) {
                        _selectedCard = i;
                        hasPrimary = true;
                        // After a radio tap, the primary card's radio is marked in the button
                        // group by card ID.
                        if (_changedPrimaryCardSelection) {
                            int primaryCardID = _detailList.get(i).ID;
                            _buttonGroup.radioButtonIsSelected(primaryCardID);
                        }
                        break;
                    }
                }
                _billingMgr.setHave_primary(hasPrimary);
                // A new adapter over the same _detailList replaces the old one on each reload.
                _adapter = new BillingCardDetailAdapter(getContext(), _detailList);
                billingCardListView.setAdapter(_adapter);
                setVisiblity();
                setAddFundsButtonState();
                _changedPrimaryCardSelection = false;
            });
            return;
        }
        // Removing the head both picks this card and shortens the queue toward the finishing case.
        final BillingCardInfo nextCard = summaries.remove(0);
        UserAccountService userAccountService = new UserAccountService();
        Call<BillingCard> call = OpconnectApi.getOpconnectClient()
                .PaymentCard(nextCard.ID, userAccountService.getUserAuthorization());
        call.enqueue(new Callback<BillingCard>() {
            @Override
            public void onResponse(@NonNull Call<BillingCard> call, @NonNull Response<BillingCard> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                // The response body is passed through setCard on a fresh
                                // BillingCard before it joins the list.
                                BillingCard card = new BillingCard();
                                card.setCard(response.body());
                                synchronized (_detailList) {
                                    _detailList.add(card);
                                }
                                // Controls can appear as soon as the first card arrives, before
                                // the adapter is rebuilt at the end of the chain.
                                setVisiblity();
                            }
                            handleNextSummary();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BillingCard> call, @NonNull Throwable e) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                                //no internet or the backoffice is unreachable:
                                //set a flag that determines global Backoffice Reachable
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    InitialStartUp initialstartup = _initialStartUpQuery.find()
                                            .get(0);
                                    initialstartup.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialstartup);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            } else {
                                handleNextSummary();
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the account balance and the stored auto top-up settings, showing the spinner until
     * the call answers. On 200 it shows the balance and adopts the server's auto amount and
     * threshold only when they are above 0. A 0 from the server therefore keeps the resource
     * default or the user's edit. Any other status shows a try-later toast.
     */
    private void getBalance() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).enableSpinner();
        }

        UserAccountService userAccountService = new UserAccountService();
        Call<BalanceResponse> call = OpconnectApi.getOpconnectClient()
                .GetBalance(userAccountService.getUserAuthorization());
        call.enqueue(new Callback<BalanceResponse>() {
            @Override
            public void onResponse(@NonNull Call<BalanceResponse> call, @NonNull Response<BalanceResponse> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            BalanceResponse balanceResponse = response.body();
                            int status = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d("@@@", "1 status -->" + status);
                            }
                            if (status == HttpURLConnection.HTTP_OK) {
                                _currentBalance.setText(_brand.getCurrencyDisplay(balanceResponse.Balance));
                                if (balanceResponse.AutoAddAmount > 0) {
                                    _defaultAutoAdd = balanceResponse.AutoAddAmount;
                                }
                                if (balanceResponse.MinimumAccountBalance > 0) {
                                    _defaultLowBalance = balanceResponse.MinimumAccountBalance;
                                }
                                _lowBalanceAmount.setText(_brand.getCurrencyDisplay(_defaultLowBalance));
                                _autoAddAmount.setText(_brand.getCurrencyDisplay(_defaultAutoAdd));
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.unableToAddFundsTryLaterSentence),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BalanceResponse> call, @NonNull Throwable e) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            MainActivity.displayNetworkProblemToast(getActivity());
                            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                                //no internet or the backoffice is unreachable:
                                //set a flag that determines global Backoffice Reachable
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    InitialStartUp initialstartup = _initialStartUpQuery.find()
                                            .get(0);
                                    initialstartup.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialstartup);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
    }

    //Marks the selected card as primary and reloads the card list on success.
    private void changePrimaryOnSelect(BillingCard billingSelected) {
        // The flag is set on the caller's object before it is sent as the update body. That object
        // is the one held in _detailList, since the adapter's getItem returns list elements.
        billingSelected.setPrimaryForCharging(true);
        UserAccountService userAccountService = new UserAccountService();
        Call<BillingCard> call = OpconnectApi.getOpconnectClient()
                .UpdateCard(billingSelected.ID, userAccountService.getUserAuthorization(), billingSelected);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).enableSpinner();
        }
        call.enqueue(new Callback<BillingCard>() {

            @Override
            public void onResponse(@NonNull Call<BillingCard> call, @NonNull Response<BillingCard> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            int status = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d("@@@", "1 status -->" + status);
                            }
                            if (status == HttpURLConnection.HTTP_OK) {
                                // Reloading rebuilds the list with the server's primary flags.
                                // Because _changedPrimaryCardSelection is set, the reload also
                                // marks that card's radio.
                                getActivity().runOnUiThread(() -> reloadCards());
                            } else {
                                // Shows the HTTP reason phrase of the failed update.
                                Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BillingCard> call, @NonNull Throwable e) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            MainActivity.displayNetworkProblemToast(getActivity());
                            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                                //no internet or the backoffice is unreachable:
                                //set a flag that determines global Backoffice Reachable
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    InitialStartUp initialstartup = _initialStartUpQuery.find()
                                            .get(0);
                                    initialstartup.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialstartup);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
    }

    /**
     * Called by the reachability service while this fragment is registered. When the back office
     * has become unreachable and a user is logged in, it pops the tab stack back to the profile
     * menu. A change to reachable does nothing here.
     */
    @Override
    public void backOfficeIsReachableChange() {
        if (!OpConnectApplication.getBackOfficeIsReachable()) {
            UserAccountService user = new UserAccountService();
            if (user.isLoggedIn()) {
                IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
                fragmentTabManager.popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }

    /**
     * Builds one row per card with a radio for the primary choice, the card number, an edit button
     * and a delete button. Rows are recycled through ViewHolder, so every listener is bound again
     * on each getView call to point at the current position and card.
     */
    private class BillingCardDetailAdapter extends ArrayAdapter<BillingCard> {
        /**
         * Instantiates a new Billing card detail adapter.
         *
         * @param context the context
         * @param data    the data
         */
        public BillingCardDetailAdapter(Context context, ArrayList<BillingCard> data) {
            super(context, R.layout.billing_card_detail, data);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.credit_card_detail, parent, false);
                viewHolder.cardNumberTextView = (TextView) convertView.findViewById(R.id.billingCardTextView);
                viewHolder.deleteButton = (SecondaryButton) convertView.findViewById(R.id.billingCardDeleteButton);
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.cardRadioButton);
                viewHolder.editButton = (PrimaryButton) convertView.findViewById(R.id.editButton);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The radio's tag carries the row position, which is read back on tap to set
            // _selectedCard.
            viewHolder.radioButton.setTag(position);
            viewHolder.radioButton.setOnClickListener(v -> {
                // The flag is set before the update is sent, so the reload that follows a
                // successful update marks the new primary by card ID.
                _changedPrimaryCardSelection = true;
                _selectedCard = (int) v.getTag();
                changePrimaryOnSelect(getItem(position));
                notifyDataSetChanged();
            });
            viewHolder.editButton.setOnClickListener(v -> {
                // Disabling and greying the button stops a second tap from pushing the edit screen
                // twice.
                v.setEnabled(false);
                v.setBackgroundResource(R.drawable.inactive_button);
                BillingCard billingCard = getItem(position);
                Bundle holder = new Bundle();
                holder.putSerializable(BILLING_CARD_KEY, billingCard);
                EditBillingCardFragment editCard = new EditBillingCardFragment();
                editCard.setArguments(holder);
                MainActivity.getFragmentTabManager()
                        .pushFragment(editCard, EditBillingCardFragment.class.getName());
            });

            BillingCard billingCard = getItem(position);
            if (billingCard != null) {
                viewHolder.id = billingCard.ID;
                // Registers the row's radio under its card ID with the group, then marks it
                // selected when that card is primary.
                _buttonGroup.addRadioButton(viewHolder.id, viewHolder.radioButton);
                if (billingCard.IsPrimaryForCharging) {
                    _buttonGroup.radioButtonIsSelected(viewHolder.id);
                }
                viewHolder.cardNumberTextView.setText(billingCard.CardNumber);
                viewHolder.cardNumberTextView.setTextColor(Color.BLACK);
                viewHolder.cardNumberTextView.setClickable(true);
                BillingCardListener lst = new BillingCardListener(billingCard);
                viewHolder.cardNumberTextView.setOnClickListener(lst);
                DeleteButtonListener del = new DeleteButtonListener(billingCard, viewHolder.deleteButton);
                viewHolder.deleteButton.setOnClickListener(del);
            }
            return convertView;
        }

        /**
         * Views looked up once per inflated row and kept as the row view's tag; id is the card ID
         * of the row last bound.
         */
        private class ViewHolder {
            /**
             * The Card number text view.
             */
            TextView cardNumberTextView;
            /**
             * The Delete button.
             */
            SecondaryButton deleteButton;
            /**
             * The Edit button.
             */
            PrimaryButton editButton;
            /**
             * The Id.
             */
            int id;
            /**
             * The Radio button.
             */
            RadioButton radioButton;
        }

        /**
         * Deletes one card on the server. On 200 or 204 it reloads the card list. On any other
         * status or a network failure it sets the delete button's state back to true and shows the
         * network toast.
         */
        private class DeleteButtonListener implements View.OnClickListener {
            private final BillingCard _billingCard;
            private final SecondaryButton _deleteButton;

            /**
             * Instantiates a new Delete button listener.
             *
             * @param billingCard  the billing card
             * @param deleteButton the delete button
             */
            protected DeleteButtonListener(BillingCard billingCard, SecondaryButton deleteButton) {
                _billingCard = billingCard;
                _deleteButton = deleteButton;
            }

            @Override
            public void onClick(View v) {
                // Taps are ignored while the view is disabled; otherwise the button runs its click
                // handling and the spinner shows until the call answers.
                if (v.isEnabled()) {
                    _deleteButton.onButtonClicked();
                    final UserAccountService userAccountService = new UserAccountService();
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).enableSpinner();
                    }
                    Call<BillingCard> call = OpconnectApi.getOpconnectClient()
                            .DeletePaymentCard(_billingCard.ID, userAccountService.getUserAuthorization());
                    call.enqueue(new Callback<BillingCard>() {
                        @Override
                        public void onResponse(@NonNull Call<BillingCard> call, @NonNull Response<BillingCard> response) {
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).disableSpinner();
                                        }
                                        int status = response.code();
                                        if (!OpConnectApplication.isRelease) {
                                            Log.d("@@@", "1 status -->" + status);
                                        }
                                        if (status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_OK) {
                                            requireActivity().runOnUiThread(() -> reloadCards());
                                        } else {
                                            _deleteButton.setState(true);
                                            MainActivity.displayNetworkProblemToast(getActivity());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<BillingCard> call, @NonNull Throwable e) {
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).disableSpinner();
                                        }
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                        if (e instanceof ConnectException || e instanceof UnknownHostException) {
                                            //no internet or the backoffice is unreachable:
                                            //set a flag that determines global Backoffice Reachable
                                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                                OpConnectApplication.setBackOfficeIsReachable(false);
                                                InitialStartUp initialstartup = _initialStartUpQuery.find()
                                                        .get(0);
                                                initialstartup.isBackOfficeReachable = false;
                                                _initialStartUpBox.put(initialstartup);
                                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                            }
                                        }
                                        // Runs for every failure, including connection errors that
                                        // also flip the reachability flag, so the row's delete
                                        // button does not stay in its clicked state.
                                        _deleteButton.setState(true);
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                });
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Opens the detail screen for a tapped card. The card is handed over through the billing
         * manager rather than fragment arguments, reachability callbacks stop, and the single
         * reused detail fragment is pushed.
         */
        private class BillingCardListener implements View.OnClickListener {
            private final BillingCard billingCard;

            /**
             * Instantiates a new Billing card listener.
             *
             * @param billingCard the billing card
             */
            protected BillingCardListener(BillingCard billingCard) {
                this.billingCard = billingCard;
            }

            @Override
            public void onClick(View v) {
                _billingMgr.setDetailBillingCard(billingCard);
                _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
                if (_billingCardDetailFragment == null) {
                    _billingCardDetailFragment = new BillingCardDetailFragment();
                }
                MainActivity.getFragmentTabManager()
                        .pushFragment(_billingCardDetailFragment, BillingCardDetailFragment.class.getName());
            }
        }
    }
}
