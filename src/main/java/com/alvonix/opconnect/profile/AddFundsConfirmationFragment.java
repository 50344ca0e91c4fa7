/*
 * Shows a confirmation screen for adding funds to the account with a billing card, either as a
 * one-time charge or as an auto-add rule that tops up by a fixed amount when the balance falls to
 * a minimum. The card and the amounts arrive in the fragment arguments and are read in
 * onCreateView and again in onResume. The accept button sends a BalanceRequest, and whatever HTTP
 * status comes back is passed to AddFundsStatusFragment. While resumed, the fragment listens for
 * back-office reachability changes. On connection failures it records the back office as
 * unreachable in the shared ObjectBox InitialStartUp row.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BillingCard;
import com.alvonix.api.request.BalanceRequest;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddFundsConfirmationFragment extends Fragment implements IOnBackOfficeIsReachableChange {

    /**
     * Bundle key under which the add-amount HTTP status code is handed to AddFundsStatusFragment,
     * which reads it with getInt.
     */
    protected static String ADD_FUNDS_STATUS_KEY = "add_funds_status_key";

    private TextView _cardNumber = null;
    private BorderTextView _addAmount = null;
    private TextView _whenAuto = null;
    private BorderTextView _minBalanceLabel = null;

    private PrimaryButton _acceptChargeButton;
    private SecondaryButton _cancelChargeButton;

    /**
     * Card to charge; it is set only in onResume from the arguments, which runs before the accept
     * button can be tapped.
     */
    private BillingCard _card = null;

    private float _amountAdded = 0;
    private float _minBalance = 0;
    private float _autoAddAmount = 0;
    /**
     * True when the arguments carry no positive one-time amount; the request is then built from
     * _minBalance and _autoAddAmount instead of _amountAdded.
     */
    private boolean _isAutoAddRequest = false;
    private BrandedApplication _brand;

    // Backoffice down and network error
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    /**
     * Static, so all instances share the box and query built by the most recent onCreate; the
     * failure handler reads row 0 through this query.
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Backoffice down and network error
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;
            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();
            // Guarantees at least one InitialStartUp row exists, so the later find().get(0) in
            // onFailure has a row to update.
            if (_initialStartUpQuery.find().size() == 0) {
                InitialStartUp initialStartUp = new InitialStartUp();
                _initialStartUpBox.put(initialStartUp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.add_funds_confirmation, container, false);

            _brand = new BrandedApplication(OpConnectApplication.applicationType);

            // The brand default is only a starting value, because both branches below overwrite
            // it.
            _amountAdded = _brand.getDefaultAddFundsAmount();
            _isAutoAddRequest = false;

            float argAmountAdded = 0;
            float argMinBalance = 0;
            float argAutoAdd = 0;
            // A missing arguments bundle throws here and is only logged, leaving all three values
            // at 0, which then selects the auto-add branch with zero amounts.
            try {
                argAmountAdded = getArguments().getFloat(BillingCardFragment.ADD_AMOUNT_KEY);
                argMinBalance = getArguments().getFloat(BillingCardFragment.MIN_BALANCE_KEY);
                argAutoAdd = getArguments().getFloat(BillingCardFragment.AUTO_ADD_AMOUNT_KEY);
            } catch(Throwable ex) {
                String errorText = ex.toString();
                Log.e("error", errorText);
            }

            // Example: amount 20 gives a one-time charge of 20; amount 0 with minimum 10 and
            // auto-add 25 gives an auto-add request showing 25 as the charge.
            if(argAmountAdded > 0) {
                _amountAdded = argAmountAdded;
            }
            else {
                _isAutoAddRequest = true;
                _minBalance = argMinBalance;
                _autoAddAmount = argAutoAdd;
                _amountAdded = _autoAddAmount;
            }


            _cardNumber = (TextView) view.findViewById(R.id.cardNumber);

            _addAmount = (BorderTextView) view.findViewById(R.id.chargeAmount);
            _addAmount.setText(_brand.getCurrencyDisplay(_amountAdded));

            _whenAuto = (TextView)view.findViewById(R.id.fundsConfirmationFourthLine);
            _minBalanceLabel = (BorderTextView) view.findViewById(R.id.minBalanceAmount);
            _minBalanceLabel.setText(_brand.getCurrencyDisplay(_minBalance));

            _acceptChargeButton = (PrimaryButton) view.findViewById(R.id.chargeCardButton);
            _acceptChargeButton.setOnClickListener((v) -> {
                    _acceptChargeButton.onButtonClicked();

                    // The spinner stays up until the response or failure callback hides it.
                    if(getActivity() != null)
                        ((MainActivity) getActivity()).enableSpinner();

                    // send Amount
                    BalanceRequest request = null;
                    // The three-argument form sends the minimum balance and the top-up amount; the
                    // two-argument form sends only a one-time amount.
                    if(_isAutoAddRequest) {
                        request = new BalanceRequest(_card.ID, _minBalance, _autoAddAmount);
                    } else {
                        request = new BalanceRequest(_card.ID, _amountAdded);
                    }

                    UserAccountService accountService = new UserAccountService();
                    // Sent with the user's authorization from UserAccountService; enqueue runs the
                    // call asynchronously and reports back through the callback below.
                    Call<Boolean> call = OpconnectApi.getOpconnectClient().AddAmount(accountService.getUserAuthorization(), request);

                    call.enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call,
                                               Response<Boolean> response) {
                            try {

                                // requireActivity throws once the fragment is detached; that is
                                // caught and logged as "detached", and no navigation happens.
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        if(getActivity() != null)
                                            ((MainActivity) getActivity()).disableSpinner();

                                        // Every HTTP code, success or error, is forwarded
                                        // unchanged; AddFundsStatusFragment decides how to present
                                        // it.
                                        int status = response.code();

                                        Bundle arguments = new Bundle();
                                        if (!OpConnectApplication.isRelease) {
                                            Log.d("@@@", "1 status -->" + status);
                                        }

                                        arguments.putInt(ADD_FUNDS_STATUS_KEY, status);

                                        IFragmentManagement ifm = MainActivity.getFragmentTabManager();

                                        Fragment fragment = new AddFundsStatusFragment();
                                        fragment.setArguments(arguments);
                                        ifm.pushFragment(3, fragment,
                                                AddFundsStatusFragment.class.getName());
                                    } catch (Exception ex) {
                                        Log.e("detached", ex.toString());
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }

                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable error) {
                            try {

                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        if(getActivity() != null)
                                            ((MainActivity) getActivity()).disableSpinner();

                                        // Only connect and unknown-host errors change
                                        // reachability, and only while it is still true, so
                                        // repeated failures do not rewrite the row or emit again.
                                        // In that branch the accept button is left as it is; any
                                        // other error re-enables it and shows a network toast.
                                        if (error instanceof ConnectException || error instanceof UnknownHostException) {
                                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                                // Set BackofficeIsReachable to false because it is NOT Reachable
                                                OpConnectApplication.setBackOfficeIsReachable(false);

                                                // Update the Reachable status to backofficeDb and Notify the status change
                                                InitialStartUp initialStartUpInfo = _initialStartUpQuery.find().get(0);
                                                // The flag is persisted in the single InitialStartUp
                                                // row before the change is emitted to registered
                                                // listeners.
                                                initialStartUpInfo.isBackOfficeReachable = false;
                                                _initialStartUpBox.put(initialStartUpInfo);
                                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                            }
                                        } else {
                                            _acceptChargeButton.setState(true);
                                            MainActivity.displayNetworkProblemToast(getActivity());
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
                }
            );

            _cancelChargeButton = (SecondaryButton) view.findViewById(R.id.cancelAddFunds);
            _cancelChargeButton.setOnClickListener((v) -> {
                    // Cancel only pops this fragment; nothing is sent.
                    _cancelChargeButton.onButtonClicked();
                    MainActivity.getFragmentTabManager().popFragment();
                }
            );

            return view;
        } catch (Exception ex) {
            ex.printStackTrace();
            // If any setup step fails, no view is returned.
            return null;
        }

    }


    @Override
    public void onResume() {
        try {
            super.onResume();

            // Backoffice down and network error
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);

            Bundle arguments = getArguments();

            _card = (BillingCard)arguments.getSerializable(BillingCardFragment.BILLING_CARD_KEY);

            // These values replace the ones read in onCreateView, and the same one-time versus
            // auto-add rule is applied again.
            _amountAdded = arguments.getFloat(BillingCardFragment.ADD_AMOUNT_KEY);
            _minBalance = arguments.getFloat(BillingCardFragment.MIN_BALANCE_KEY);
            _autoAddAmount = arguments.getFloat(BillingCardFragment.AUTO_ADD_AMOUNT_KEY);

            // The minimum-balance amount and its line of text are hidden for a one-time charge and
            // shown for an auto-add request, for example an amount of 0 with auto-add 25.
            int visibility = View.GONE;
            if(_amountAdded > 0) {
                _isAutoAddRequest = false;
            }
            else {
                _isAutoAddRequest = true;
                _amountAdded = _autoAddAmount;
                visibility = View.VISIBLE;
            }
            _whenAuto.setVisibility(visibility);
            _minBalanceLabel.setVisibility(visibility);

            // A missing bundle or card throws here and is only printed, leaving the labels as set
            // in onCreateView.
            _cardNumber.setText(_card.CardNumber);
            _addAmount.setText(_brand.getCurrencyDisplay(_amountAdded));
            _minBalanceLabel.setText(_brand.getCurrencyDisplay(_minBalance));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            // Backoffice down and network error
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //region IOnBackOfficeIsReachableChange Implementation Methods
    @Override
    public void backOfficeIsReachableChange() {
        // When the back office becomes unreachable and the user is logged in, the stack at index 3
        // is popped back to ProfileMenuFragment, which leaves this screen.
        if (!OpConnectApplication.getBackOfficeIsReachable()) {
            // only when the user is logged in
            UserAccountService accountService = new UserAccountService();
            if (accountService.isLoggedIn()) {
                IFragmentManagement ifm = MainActivity.getFragmentTabManager();
                ifm.popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }
    //endregion
}
