/*
 * Shows a confirmation screen for the card funding chosen during account creation and, when
 * accepted, sends the charge requests to the back office. onCreate copies the funding and
 * account-response models from AccountCreationData. onCreateView reads the brand's reload
 * settings, computes the reload amount through amountToCharge, builds the summary text and wires
 * the two buttons. Accepting may first enqueue an initial-amount AddAmount call, then always
 * enqueues a recurring one. Their callbacks move to the UI thread, stop the spinner, and then
 * advance the user's stage, show the funding-denied dialog or re-enable the button. onResume and
 * onPause register and unregister this fragment for back-office reachability changes.
 */
package com.alvonix.opconnect.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.BalanceRequest;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.AccountResponseModel;
import com.alvonix.model.FundingProfileModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmFundingFragment extends Fragment implements IOnBackOfficeIsReachableChange
{
    /**
     * Funding choices (initial amount, reload option, custom amount, card number) copied in
     * onCreate; read by the click handler, the summary text and amountToCharge.
     */
    private FundingProfileModel _model;
    /**
     * Supplies the billing card id sent with every AddAmount request this fragment makes.
     */
    private AccountResponseModel _response;
    private PrimaryButton _acceptChargeButton;

    /**
     * Set to this fragment so the same listener object goes to both the register call in onResume
     * and the unregister call in onPause.
     */
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    /**
     * Account-creation data whose stage is advanced on successful funding or dialog cancel, and
     * set explicitly when the user chooses to change card.
     */
    private AccountCreationData _user;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;
            _user = new AccountCreationData();
            // If copying the models throws, _model or _response stays null, and later uses of them
            // fall into the catch blocks of onCreateView or the click handler.
            _model = new FundingProfileModel(_user.getFundingProfileModel());
            _response = new AccountResponseModel(_user.getAccountResponseModel());
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            View confirmFundingView = inflater.inflate(R.layout.confirm_funding, container, false);
            BrandedApplication application = new BrandedApplication(OpConnectApplication.applicationType);
            // Balance threshold sent with the recurring request and shown in the summary; the
            // click lambda captures it.
            float chargeWhenBelow = application.getWhenFallBelowAmount();
            ImageView logo = confirmFundingView.findViewById(R.id.confirmFundingLogo);
            logo.setImageResource(application.getLogoImage());
            // Computed once when the view is built and captured by the click lambda, so the
            // charged amount matches the one displayed in the charge label.
            final float chargeAmount = amountToCharge(application);
            _acceptChargeButton = confirmFundingView.findViewById(R.id.confirmFundingChargeCardButton);

            _acceptChargeButton.setOnClickListener(view ->
            {

                // The button's own click handling runs first; the callbacks below re-enable it
                // with setState(true) on outcomes other than success.
                _acceptChargeButton.onButtonClicked();
                if (getActivity() != null)
                {
                    ((MainActivity) getActivity()).enableSpinner();
                }

                UserAccountService userAccountService = new UserAccountService();


                // The initial-amount request is sent only when one was entered, and it runs
                // independently of the recurring request below. Neither waits for the other, so
                // their callbacks can arrive in either order, and the first to arrive stops the
                // spinner.
                if (_model.hasInitialAmount())
                {
                    // Two-argument request: card id plus the one-off initial amount, with no
                    // threshold.
                    BalanceRequest balanceRequest = new BalanceRequest(_response.getBillingCardId(), _model.getInitialAmount());
                    Call<Boolean> call = OpconnectApi.getOpconnectClient().AddAmount(userAccountService.getUserAuthorization(), balanceRequest);
                    call.enqueue(new Callback<Boolean>()
                    {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response)
                        {
                            try
                            {
                                // requireActivity throws IllegalStateException once the fragment
                                // is detached; the outer catch swallows it, so a late response is
                                // simply dropped.
                                ConfirmFundingFragment.this.requireActivity().runOnUiThread(() ->
                                {
                                    try
                                    {
                                        if (getActivity() != null)
                                        {
                                            ((MainActivity)getActivity()).disableSpinner();
                                        }
                                        // Only 204 counts as success. A 204 for the initial amount
                                        // changes nothing here, because advancing the stage is
                                        // left to the recurring request's callback.
                                        int status = response.code();
                                        if (!OpConnectApplication.isRelease){
                                            Log.d("ConfirmFunding1", "1 status -->" + status);
                                        }

                                        if (status != 204)
                                        {
                                            // A 404 opens the funding-denied dialog; any other
                                            // non-204 code re-enables the button so the user can
                                            // try again.
                                            if (status == 404)
                                            {
                                                raiseFundingDeniedAlert();
                                            }
                                            else
                                            {
                                                _acceptChargeButton.setState(true);
                                            }
                                        }
                                        if (status != 204)
                                        {
                                            _acceptChargeButton.setState(true);
                                        }
                                    }
                                    catch (Exception exception)
                                    {
                                        exception.printStackTrace();
                                    }
                                });
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t)
                        {
                            try
                            {
                                ConfirmFundingFragment.this.requireActivity().runOnUiThread(() ->
                                {
                                    try
                                    {
                                        if (getActivity() != null)
                                        {
                                            ((MainActivity)getActivity()).disableSpinner();
                                        }
                                        // A refused connection or unresolved host marks the back
                                        // office unreachable and notifies listeners, including
                                        // this fragment's backOfficeIsReachableChange; in that
                                        // branch the button stays disabled. Any other failure
                                        // re-enables the button and shows a network toast.
                                        if ((t instanceof ConnectException) || (t instanceof UnknownHostException))
                                        {
                                            // Checked first so the change event fires only on the
                                            // reachable-to-unreachable transition, not on every
                                            // failed call.
                                            if (OpConnectApplication.getBackOfficeIsReachable())
                                            {
                                                OpConnectApplication.setBackOfficeIsReachable(false);
                                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                            }
                                        } else
                                            {
                                            _acceptChargeButton.setState(true);
                                            MainActivity.displayNetworkProblemToast(getActivity());
                                        }
                                    } catch (Exception exception)
                                    {
                                        exception.printStackTrace();
                                    }
                                });
                            } catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                    });
                }

                // Three-argument request carrying the card id, the below-threshold amount and the
                // computed reload amount. For example, a threshold of 5 with option 32 on a
                // default reload of 20 sends 5 and 40.
                BalanceRequest balanceRequest = new BalanceRequest(_response.getBillingCardId(), chargeWhenBelow, chargeAmount);
                Call<Boolean> call = OpconnectApi.getOpconnectClient().AddAmount(userAccountService.getUserAuthorization(), balanceRequest);
                call.enqueue(new Callback<Boolean>()
                {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response)
                    {
                        try
                        {

                            ConfirmFundingFragment.this.requireActivity().runOnUiThread(() ->
                            {
                                try
                                {
                                    if (getActivity() != null)
                                    {
                                        ((MainActivity)getActivity()).disableSpinner();
                                    }

                                    int status = response.code();
                                    if (!OpConnectApplication.isRelease){
                                        Log.d("ConfirmFunding2", "1 status -->" + status);
                                    }
                                    // Only this callback advances the account-creation stage, so
                                    // success of the initial-amount call alone does not move the
                                    // user on.
                                    if (status == 204)
                                    {
                                        _user.advanceToFirstTimeLoginStage();
                                    }
                                    else
                                    {
                                        // Same split as the initial-amount callback: 404 raises
                                        // the denied dialog, other codes re-enable the button.
                                        if (status == 404)
                                        {
                                            raiseFundingDeniedAlert();
                                        }
                                        else
                                        {
                                            _acceptChargeButton.setState(true);
                                        }
                                    }
                                }
                                catch (Exception exception)
                                {
                                    exception.printStackTrace();
                                }
                            });
                        } catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t)
                    {
                        try
                        {
                            ConfirmFundingFragment.this.requireActivity().runOnUiThread(() ->
                            {
                                try
                                {
                                    if (getActivity() != null)
                                    {
                                        ((MainActivity)getActivity()).disableSpinner();
                                    }
                                    // Same failure handling as the initial-amount callback:
                                    // network-level errors flip reachability once, anything else
                                    // re-enables the button and shows a toast.
                                    if ((t instanceof ConnectException) || (t instanceof UnknownHostException))
                                    {
                                        if (OpConnectApplication.getBackOfficeIsReachable())
                                        {
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    }
                                    else
                                    {
                                        _acceptChargeButton.setState(true);
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                    }
                                }
                                catch (Exception exception)
                                {
                                    exception.printStackTrace();
                                }
                            });
                        } catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                });
            });

            TextView cardSummary = confirmFundingView.findViewById(R.id.confirmFundingDescription);

            // The summary is assembled from even-indexed entries of a string array, and the odd
            // entries are not read here. With an initial amount it reads label 0, the initial
            // amount, label 2, the threshold and label 4, and gets six lines instead of five.
            String confirmFundingString = "";
            ArrayList<String> labels = new ArrayList<>();
            int lineCount = 5;
            if (_model.hasInitialAmount())
            {
                Collections.addAll(labels, getResources().getStringArray(R.array.confirmFundingArrayTwo));
                confirmFundingString = labels.get(0) + " " + application.getCurrencyDisplay(_model.getInitialAmount());
                confirmFundingString += labels.get(2) + " " + application.getCurrencyDisplay(chargeWhenBelow);
                confirmFundingString += " " + labels.get(4);
                lineCount = 6;
            } else
            {
                Collections.addAll(labels, getResources().getStringArray(R.array.confirmFundingArray));
                // Without an initial amount only the threshold is shown, between labels 0 and 2 of
                // the shorter array.
                confirmFundingString = labels.get(0) + " " + application.getCurrencyDisplay(chargeWhenBelow);
                confirmFundingString += " " + labels.get(2);
            }
            cardSummary.setText(confirmFundingString);
            cardSummary.setLines(lineCount);
            TextView cardNumber = confirmFundingView.findViewById(R.id.confirmFundingCardNumber);
            // The card number is shown exactly as stored in the model.
            cardNumber.setText(_model.getCardNumber());
            BorderTextView chargeAmountLabel = confirmFundingView.findViewById(R.id.confirmFundingChargeAmountLabel);
            // Shows the same amount the recurring request will send, formatted in the brand's
            // currency.
            chargeAmountLabel.setText(application.getCurrencyDisplay(chargeAmount));
            SecondaryButton dontDoThis = confirmFundingView.findViewById(R.id.confirmFundingDontDoThisButton);
            dontDoThis.setOnClickListener(view ->
            {
                dontDoThis.onButtonClicked();
                // Declining sends no request and just returns to the previous fragment.
                MainActivity.getFragmentTabManager().popFragment();
            });
            return confirmFundingView;
        } catch (Exception exception)
        {
            exception.printStackTrace();
            // A null view leaves the fragment without UI; _acceptChargeButton then stays null, and
            // the call on it in onResume is caught.
            return null;
        }
    }

    private void raiseFundingDeniedAlert()
    {
        // Built from getActivity(), so the fragment must still be attached when the 404 callback
        // runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The dialog cannot be cancelled by touching outside it, so the user must choose one of
        // its two buttons.
        builder.setMessage(getResources().getString(R.string.pressOkayToChangeBillingCardSentence)).setCancelable(false).setNeutralButton(getString(R.string.cancelLabel), (dialog, id) ->
                {
                    // Cancel keeps the refused card and still moves the user on to the
                    // first-time-login stage.
                    _user.advanceToFirstTimeLoginStage();
                    dialog.cancel();
                }).
                setPositiveButton(getString(R.string.okLabel), (dialog, id) ->
                {
                    // The push is queued on the UI thread and its errors are caught inside, so the
                    // dialog below closes even if the navigation fails.
                    requireActivity().runOnUiThread(() ->
                    {
                        try
                        {
                            // Sets the account-creation stage, then opens the add-card screen on
                            // the current tab, passing 0 to numberOfCardsKnown so the user can
                            // enter a different billing card.
                            _user.setStage(42);
                            IFragmentManagement fragmentManagement = MainActivity.getFragmentTabManager();
                            AddBillingCardTwoFragment addBillingCardTwoFragment = new AddBillingCardTwoFragment();
                            addBillingCardTwoFragment.numberOfCardsKnown(0);
                            fragmentManagement.pushFragment(MainActivity.getCurrentTab(), addBillingCardTwoFragment, AddBillingCardTwoFragment.class.getName());
                        } catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    });
                    dialog.cancel();
                });
        builder.show();
    }

    // Reload options: 30 halves, 32 doubles, 33 triples the default amount; 34 uses the custom amount
    private float amountToCharge(BrandedApplication application)
    {
        // Starts from the brand's default reload amount; any option value other than the four
        // below keeps it unchanged. With a default of 20: 30 gives 10, 32 gives 40, 33 gives 60.
        float chargeAmount = application.getAutoReloadAmount();
        if (_model.getReloadOptionSelected() == 30)
        {
            chargeAmount = chargeAmount / 2;
        }
        else if (_model.getReloadOptionSelected() == 32)
        {
            chargeAmount = chargeAmount * 2;
        }
        else if (_model.getReloadOptionSelected() == 33)
        {
            chargeAmount = chargeAmount * 3;
        }
        else if (_model.getReloadOptionSelected() == 34)
        {
            // A null or unparsable custom amount makes parseFloat throw and falls back to the
            // default. For example, "abc" with a default of 20 yields 20, while "15.5" yields
            // 15.5.
            try
            {
                String chargeAmountString = _model.getOtherAmount();
                chargeAmount = Float.parseFloat(chargeAmountString);
            } catch (Exception ignored)
            {
                chargeAmount = application.getAutoReloadAmount();
            }
        }
        return chargeAmount;
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            // Paired with the unregister in onPause so this fragment reacts to reachability
            // changes only while resumed.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            // Re-applies the button's active appearance from whether it is currently enabled.
            _acceptChargeButton.testForActiveState(_acceptChargeButton.isEnabled());
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void backOfficeIsReachableChange()
    {
        // Acts only on loss of reachability and only for a logged-in user, unwinding the tab's
        // back stack to the profile menu fragment; regaining reachability does nothing here.
        if (!OpConnectApplication.getBackOfficeIsReachable())
        {
            UserAccountService account = new UserAccountService();
            if (account.isLoggedIn())
            {
                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }
}
