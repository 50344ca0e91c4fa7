package com.alvonix.opconnect.profile;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BillingCard;
import com.alvonix.api.data.BillingCardInfo;
import com.alvonix.api.response.BalanceResponse;
import com.alvonix.api.response.BillingCardsResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages closing a user's account.
 */
public class CloseAccountFragment extends Fragment implements IOnBackOfficeIsReachableChange {

    // Instance data.
    private UserAccountService _accountService;
    private BrandedApplication _brand;

    // Back Office online/offline handling data.
    private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    private IOnBackOfficeIsReachableChange _backOfficeChange;

    /**
     * Static, so every instance of this fragment shares one box and query. Each onCreate rebuilds
     * them, and the failure handlers use whichever was built last.
     */
    private static Query<InitialStartUp> _initialStartUpQuery;
    private static Box<InitialStartUp> _initialStartUpBox;

    // Layout widgets.
    private SeekBar _slideBar;
    private TextView _accountNumber;
    private BorderTextView _accountBalance;
    private SecondaryButton _cancelButton;

    // Billing card summaries still waiting to be expanded.
    private List<BillingCardInfo> _summaries;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);

            // Set up the back-office online/offline change support. It tells us if our
            // connection to the back office changes.
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            // Kept so that onPause unregisters the same listener reference.
            _backOfficeChange = this;

            // Set up the database connectivity.
            CloseAccountFragment._initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            CloseAccountFragment._initialStartUpQuery = CloseAccountFragment._initialStartUpBox.query().build();

            // If the database doesn't have our entry yet create it.
            if(CloseAccountFragment._initialStartUpQuery.find().size() == 0) {
                // The failure handlers below call find().get(0) on this query, which needs at
                // least one InitialStartUp row. Creating the row here keeps that call from
                // throwing on a fresh database.
                InitialStartUp initialStartUp = new InitialStartUp();
                CloseAccountFragment._initialStartUpBox.put(initialStartUp);
            }

            // No cards yet.
            _accountService = new UserAccountService();
            // Stays null until the card list response arrives, and handleNextSummary is only
            // called after that assignment.
            _summaries = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the slider is at the max. Offers the user an out.
     *
     */
    private void onSliderAtMax()
    {
        // Create an alert with ok and cancel buttons. Cancel always pops back.
        new android.app.AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.pressOkayToCloseSentence))
                .setNeutralButton(getString(R.string.cancelLabel), (dialog, whichButton) -> {
                    // Cancel leaves the whole screen rather than sliding the bar back.
                    MainActivity.getFragmentTabManager().popFragment();
                }).setPositiveButton(getString(R.string.okLabel), (dialog, whichButton) -> {
                    // Only this button sends the close request. Moving the slider alone never
                    // reaches the server.
                    requestClose();
                }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            // Create the view.
            final View frag = inflater.inflate(R.layout.confirm_close_account, container, false);

            // Grab the skin colors and assets for the current brand.
            _brand = new BrandedApplication(OpConnectApplication.applicationType);
            ImageView logoImage = frag.findViewById(R.id.closeAccountLogo);
            logoImage.setImageResource(_brand.getLogoImage());

            // Call the main class' onCreateview.
            super.onCreateView(inflater, container, savedInstanceState);

            // Wire up the controls and apply branding colors.
            _slideBar = frag.findViewById(R.id.closeAccountSeekBar);
            TextView slideLabel = frag.findViewById(R.id.closeAccountSlideSeekLabel);
            slideLabel.setBackgroundColor(_brand.getHighlightColor());
            slideLabel.setTextColor(_brand.getActiveButtonTextColor());
            // SRC_IN keeps the thumb's own shape and replaces its color with the brand highlight.
            _slideBar.getThumb().setColorFilter(_brand.getHighlightColor(), PorterDuff.Mode.SRC_IN);

            // Set up an event handler to notice when we hit max.
            _slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // If the slider reached the max offer an out.
                    if(_slideBar.getProgress() == _slideBar.getMax()) {
                        onSliderAtMax();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Wire up the report data items.
            _accountNumber = frag.findViewById(R.id.closeAccountBillingCardLabel);
            _accountBalance = frag.findViewById(R.id.closeAccountAccountBalanceValue);

            // Cancel button.
            _cancelButton = frag.findViewById(R.id.closeAccountCancelButton);
            _cancelButton.setOnClickListener(v -> {
                // Lets the button run its own click handling before the fragment is popped.
                _cancelButton.onButtonClicked();
                MainActivity.getFragmentTabManager().popFragment();
            });

            return frag;
        }
        catch(Exception err){
            err.printStackTrace();
            // A null view leaves the fragment with no content, and the exception is only printed.
            return null;
        }
    }

    /***
     * Loads the card and balance data shown on the screen.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            // Now take care of filling the cards and balance data.
            reloadCards();
            // Both loads run on every resume. Returning to this screen refetches cards and balance
            // and replaces _summaries.
            getBalance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the cards in an async manner. Chains requests to fetch the details
     * of each card summary in turn.
     *
     */
    private void reloadCards() {

        if (getActivity() != null) {
            // Let the user know there is something going on.
            ((MainActivity) getActivity()).enableSpinner();
        }

        // Run the request through Retrofit.
        Call<BillingCardsResponse> cardCall =
                OpconnectApi.getOpconnectClient().PaymentCards(_accountService.getUserAuthorization());
        cardCall.enqueue(new Callback<BillingCardsResponse>() {
            @Override
            public void onResponse(Call<BillingCardsResponse> call, final Response<BillingCardsResponse> response) {

                try {
                    // requireActivity throws IllegalStateException once the fragment is detached.
                    // The outer catch swallows it, so a response that arrives late is dropped.
                    requireActivity().runOnUiThread(() -> {

                        try {
                            // If the results came back in good shape, and they indicate we have cards.
                            int status = response.code();
                            // 204 counts as success here too, not only 200.
                            if (status == 200 || status == 204) {

                                // Grab the card summaries.
                                final BillingCardsResponse responseObj = response.body();
                                // handleNextSummary consumes this list from the front. Only one
                                // card detail request is in flight at a time, and the chain ends
                                // when the list is empty.
                                _summaries = Collections.synchronizedList(responseObj.Items);

                                // Now expand out the first one.
                                handleNextSummary();
                            }
                        }
                        catch(Exception err){
                            err.printStackTrace();
                        }
                    });
                }
                catch(Exception err){
                    err.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BillingCardsResponse> call, final Throwable t) {

                try {
                    requireActivity().runOnUiThread(() -> {

                        try {
                            if (getActivity() != null) {
                                // Stop the spinner.
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            MainActivity.displayNetworkProblemToast(getActivity());

                            if ((t instanceof ConnectException) | (t instanceof UnknownHostException)) {
                                // If in this session we were able to reach the back office, update the
                                // variables to reflect we cannot no longer.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    // Only a connect or unknown-host failure changes reachability;
                                    // other failures just show the toast. The flag is checked
                                    // first, so the change is stored and broadcast once per
                                    // transition rather than on every failed call.
                                    OpConnectApplication.setBackOfficeIsReachable(false);

                                    // The order is memory flag, then stored row, then broadcast.
                                    // Listeners such as backOfficeIsReachableChange therefore read
                                    // the flag after it has already been cleared.
                                    InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                    initialStartUp.isBackOfficeReachable = false;

                                    _initialStartUpBox.put(initialStartUp);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        }
                        catch(Exception err){
                            err.printStackTrace();
                        }
                    });
                }
                catch(Exception err){
                    err.printStackTrace();
                }
             }
        });
    }

    /**
     * Called for each entry in the summary. When exhausted it gives up and quits the
     * spinner.
     *
     */
    private void handleNextSummary() {

        // If there are no cards left...stop the spinner.
        if (_summaries.size() == 0) {

            // We're done when there are no more summaries.
            if (getActivity() != null) {

                // Stop the spinner.
                ((MainActivity) getActivity()).disableSpinner();
            }
        }
        else {

            // Pull the first summary from the list and expand details on it.
            final BillingCardInfo summary = _summaries.remove(0);

            // Run the request through Retrofit.
            Call<BillingCard> cardCall =
                    OpconnectApi.getOpconnectClient().PaymentCard(summary.ID, _accountService.getUserAuthorization());
            // One detail call per summary, and each callback calls handleNextSummary again. With
            // three summaries that is three calls in sequence, then the spinner stops when the
            // list is empty.
            cardCall.enqueue(new Callback<BillingCard>() {
                @Override
                public void onResponse(Call<BillingCard> call, final Response<BillingCard> response) {

                    try {
                        requireActivity().runOnUiThread(() -> {

                            try {
                                // If the results came back in good shape...loop for the next one.
                                int status = response.code();
                                // A non-200 status still advances to the next summary; that card
                                // is simply not considered for display.
                                if (status == 200) {

                                    // Are we primary?
                                    BillingCard parsedCard = new BillingCard();
                                    parsedCard.setCard(response.body());

                                    // If we're primary display this card.
                                    if (parsedCard.isPrimaryForCharging()) {
                                        // If several cards report primary, the last one fetched
                                        // wins. If none does, the label keeps the text the layout
                                        // gave it.
                                        _accountNumber.setText(parsedCard.getCardNumber());
                                    }
                                }

                                // Now loop around for the next one (if any).
                                handleNextSummary();
                            }
                            catch(Exception err){
                                err.printStackTrace();
                            }
                        });
                    }
                    catch(Exception err){
                        err.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<BillingCard> call, final Throwable t) {

                    try {
                        requireActivity().runOnUiThread(() -> {

                            try {
                                // A connect or unknown-host failure ends the chain here, and the
                                // remaining summaries are not requested. Any other failure skips
                                // this card and carries on.
                                if ((t instanceof ConnectException) | (t instanceof UnknownHostException)) {

                                    // If in this session we were able to reach the back office, update the
                                    // variables to reflect we cannot no longer.
                                    if (OpConnectApplication.getBackOfficeIsReachable()) {
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                        InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                        initialStartUp.isBackOfficeReachable = false;

                                        _initialStartUpBox.put(initialStartUp);
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                    }
                                } else {

                                    // Keep looping with the next summary.
                                    handleNextSummary();
                                }
                            }
                            catch(Exception err){
                                err.printStackTrace();
                            }
                        });
                    }
                    catch(Exception err){
                        err.printStackTrace();
                    }
                 }
            });
        }
    }

    /**
     * Fetches the balance in an async manner.
     */
    private void getBalance() {

        if (getActivity() != null) {
            // Let the user know there is something going on.
            ((MainActivity) getActivity()).enableSpinner();
        }

        // Run the request through Retrofit.
        Call<BalanceResponse> requestCall =
                OpconnectApi.getOpconnectClient().GetBalance(_accountService.getUserAuthorization());
        requestCall.enqueue(new Callback<BalanceResponse>() {
            @Override
            public void onResponse(Call<BalanceResponse> call, final Response<BalanceResponse> response) {

                try {
                    requireActivity().runOnUiThread(() -> {

                        try {

                            if (getActivity() != null) {
                                // Stop the spinner.
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            // The field is balance.
                            final BalanceResponse balanceObject = response.body();
                            int status = response.code();
                            // Status logging happens only in non-release builds.
                            if (!OpConnectApplication.isRelease)
                                Log.d("@@@", "1 status -->" + status);

                            // The body is read only on 200, so a missing body on an error status
                            // is never dereferenced here.
                            if (status == 200) {

                                // Grab the balance and display it.
                                _accountBalance.setText(_brand.getCurrencyDisplay(balanceObject.Balance));
                            }
                        }
                        catch(Exception err){
                            err.printStackTrace();
                        }
                    });
                }
                catch(Exception err){
                    err.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BalanceResponse> call, final Throwable t) {

                try {
                    requireActivity().runOnUiThread(() -> {

                        try {

                            if (getActivity() != null) {
                                // Stop the spinner.
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            MainActivity.displayNetworkProblemToast(getActivity());

                            if ((t instanceof ConnectException) | (t instanceof UnknownHostException)) {
                                // If in this session we were able to reach the back office, update the
                                // variables to reflect we cannot no longer.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                    initialStartUp.isBackOfficeReachable = false;

                                    _initialStartUpBox.put(initialStartUp);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        }
                        catch(Exception err){
                            err.printStackTrace();
                        }
                    });
                }
                catch(Exception err){
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Notification to the user if they were unable to proceed with the close because one
     * is in progress.
     *
     */
    private void sorrySessionInProgress() {

        // Create an alert with a single response to please correct the issue.
        new android.app.AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.chargingSessionInProgressCloseAccountSentence))
                .setPositiveButton(getString(R.string.okLabel), (dialog, whichButton) -> { ; }).show();
    }

    /**
     * Request to the server that we close. Has server side checks that may prevent this
     * from happening while a charge is in progress. Calls the async worker and provides
     * feedback on the slide around what happened. Closes down on success.
     *
     */
    private void requestClose() {
        if (getActivity() != null) {
            // Let the user know there is something going on.
            ((MainActivity) getActivity()).enableSpinner();
        }

        // Sends both the user id and the authorization. The server may refuse the close while a
        // charging session is in progress.
        Call<Boolean> requestCall =
                OpconnectApi.getOpconnectClient().DeleteMember(_accountService.getUserId(), _accountService.getUserAuthorization());
        requestCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, final Response<Boolean> response) {

                try {
                    requireActivity().runOnUiThread(() -> {

                        try {


                            if (getActivity() != null) {
                                // Stop the spinner.
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            // Get the result value.
                            boolean value = Boolean.TRUE.equals(response.body());
                            // Boolean.TRUE.equals treats a null body as false, so a 200 with no
                            // body does not count as success.
                            int status = response.code();

                            // Success needs both status 200 and a true body, and 409 with false is
                            // the refusal path. Any other mix, for example 200 with false or a
                            // 500, takes neither branch and shows no message. In every case,
                            // including success and refusal, the fragment is popped below.
                            if (status == 200 && value) {

                                //set the status to empty
                                _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);

                                // delete all user data from their account
                                AccountCreationData accountCreationData = new AccountCreationData();
                                // Runs after the session status is set to EMPTY and before logOut.
                                accountCreationData.removeAllUserData();

                                //log out of the account as well
                                _accountService.logOut();

                            }
                            // The server refused the close.
                            else if (status == 409 && !value) {

                                // Let them know the bad news and put the slider back.
                                _slideBar.setProgress(0);
                                // Setting progress back to 0 above fires onProgressChanged, but 0
                                // is below max, so the confirm dialog does not reopen.
                                sorrySessionInProgress();
                            }

                            // OK...pop the fragment.
                            MainActivity.getFragmentTabManager().popFragment();
                        }
                        catch(Exception err){
                            err.printStackTrace();
                        }
                    });
                }
                catch(Exception err){
                    err.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, final Throwable t) {

                try {
                    requireActivity().runOnUiThread(() -> {

                        try {

                            if (getActivity() != null) {
                                // Stop the spinner.
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            MainActivity.displayNetworkProblemToast(getActivity());

                            if ((t instanceof ConnectException) | (t instanceof UnknownHostException)) {
                                // If in this session we were able to reach the back office, update the
                                // variables to reflect we cannot no longer.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                    initialStartUp.isBackOfficeReachable = false;

                                    _initialStartUpBox.put(initialStartUp);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }
                        }
                        catch(Exception err){
                            err.printStackTrace();
                        }
                    });
                }
                catch(Exception err){
                    err.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPause()
    {
        try {
            // After this, back-office reachability changes no longer reach this fragment, so a
            // paused screen is never popped by them.
            super.onPause();

            // Stop listening for connectivity changes to the back office.
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     *
     * backOfficeIsReachableChange - This callback is hit when changes to network
     * connectivity, with respect to the back office, change.
     *
     */
    @Override
    public void backOfficeIsReachableChange() {

        // If the back office is no longer reachable and we're logged in lets bail to profile.
        // The observer is cleaned up in onPause.
        if((!OpConnectApplication.getBackOfficeIsReachable()) && (new UserAccountService().isLoggedIn())) {

            // Bail to profile.
            MainActivity.getFragmentTabManager().popBackStackToNamedFragment(
                    3, ProfileMenuFragment.class.getName());
        }
    }
}
