/*
 * Shows the outcome of an add-funds request and the account balance afterwards. The HTTP status
 * passed in by AddFundsConfirmationFragment chooses the icon and the text: codes 200 to 204 count
 * as success, 404 as a denied card, and anything else as a failure. Each onResume also fetches the
 * current balance in the background and fills it in when it arrives. Two buttons leave the screen,
 * both rewinding the profile stack to BillingCardFragment, and one of them also switches tabs
 * first. As with the confirmation screen, reachability listening runs between onResume and
 * onPause, and network failures mark the back office unreachable in the shared InitialStartUp row.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.response.BalanceResponse;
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
import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddFundsStatusFragment extends Fragment implements IOnBackOfficeIsReachableChange {

    private TextView _statusLabel = null;
    private ImageView _statusIcon = null;

    private BorderTextView _accountBalance = null;
    private TextView _statusText = null;

    private BrandedApplication _brand;

    // Backoffice down and network error
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    /**
     * Static and shared across instances; each onCreate rebuilds them, and the failure handler
     * reads row 0 through the query.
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
            // Guarantees a row exists for the find().get(0) in getBalance's failure path.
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
            View view = inflater.inflate(R.layout.add_funds_status, container, false);

            _brand = new BrandedApplication(OpConnectApplication.applicationType);

            _statusLabel = (TextView) view.findViewById(R.id.statusTitle);
            _statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
            _accountBalance = (BorderTextView) view.findViewById(R.id.newAccountBalanceAmount);
            _statusText = (TextView) view.findViewById(R.id.newAccountBalanceText);

            PrimaryButton returnToAccountButton = view.findViewById(R.id.returnToAccountButton);
            returnToAccountButton.setOnClickListener((v)-> {
                        returnToAccountButton.onButtonClicked();
                        IFragmentManagement ifm = MainActivity.getFragmentTabManager();
                        // Pops back to BillingCardFragment on the stack at index 3, dropping this
                        // screen and the confirmation screen above that entry.
                        ifm.popBackStackToNamedFragment(3, BillingCardFragment.class.getName());
                    }
            );

            SecondaryButton pumpButton = view.findViewById(R.id.startChargingSessionButton);
            pumpButton.setOnClickListener((v)-> {
                        pumpButton.onButtonClicked();
                        // The context is cast to MainActivity; if it is null, nothing happens, and
                        // otherwise the app switches to tab 1 before the index 3 stack is rewound.
                        MainActivity p = (MainActivity)getContext();
                        if (p != null) {
                            p.switchTab(1);
                            IFragmentManagement ifm = MainActivity.getFragmentTabManager();
                            ifm.popBackStackToNamedFragment(3, BillingCardFragment.class.getName());
                        }
                    }
            );

            return view;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    @Override
    public void onResume() {
        try {
            super.onResume();

            // Backoffice down and network error
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);

            // The balance request is started before the status is read, so the balance label is
            // filled asynchronously whatever the status turns out to be.
            getBalance();

            Bundle arguments = getArguments();


            // getInt returns 0 when the key is absent, and 0 falls into the final failure branch.
            int status = arguments.getInt(AddFundsConfirmationFragment.ADD_FUNDS_STATUS_KEY);
            // The range is inclusive: 201 or 204 count as success, while 205 or 400 show "unable
            // to add funds".
            if (status >= 200 && status <= 204) {
                _statusIcon.setImageResource(R.drawable.success);
                _statusLabel.setText(getString(R.string.successExclaimLabel));
                _statusText.setText(getString(R.string.newBalanceSentence));
            } else if (status == 404) {
                _statusIcon.setImageResource(R.drawable.failure);
                _statusLabel.setText(getString(R.string.cardDeniedPhrase).toUpperCase());
                ArrayList<String> list = new ArrayList<String>();
                Collections.addAll(list, getResources().getStringArray(R.array.contactCardMerchantArray));
                // The text joins array entries 0 and 2 with the brand's company name between them,
                // separated by spaces; entry 1 is not used.
                String statusText = list.get(0) + " " + _brand.getCompanyName();
                statusText += " " + list.get(2);
                _statusText.setText(statusText);

            } else {
                _statusIcon.setImageResource(R.drawable.failure);
                _statusLabel.setText(getString(R.string.unableToAddFundsPhrase).toUpperCase());
                _statusText.setText(getString(R.string.currentBalanceSentence));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Backoffice down and network error
        _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
    }

    /**
     * Shows the activity spinner, requests the balance with the user's authorization, and hides
     * the spinner again in both callbacks.
     */
    private void getBalance() {
        if(getActivity() != null)
            ((MainActivity) getActivity()).enableSpinner();

        UserAccountService accountService = new UserAccountService();
        Call<BalanceResponse> call = OpconnectApi.getOpconnectClient().GetBalance(accountService.getUserAuthorization());
        call.enqueue(new Callback<BalanceResponse>() {
            @Override
            public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();

                            BalanceResponse balance = response.body();
                            int status = response.code();

                            Log.d("@@@", "1 status -->" + status);

                            // Only 200 shows the balance; any other code shows a toast and leaves
                            // the balance label unchanged.
                            if (status == 200) {
                                _accountBalance.setText(_brand.getCurrencyDisplay(balance.Balance));
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.unableToRetrieveBalanceTryLaterSentence), Toast.LENGTH_LONG).show();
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
            public void onFailure(Call<BalanceResponse> call, Throwable error) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();

                            // Unlike the confirmation screen, this toast appears for every
                            // failure, including the connection errors handled below.
                            MainActivity.displayNetworkProblemToast(getActivity());

                            if (error instanceof ConnectException || error instanceof UnknownHostException) {
                                // The reachability flag is only changed while it is still true, so
                                // the row is written and the change emitted at most once per
                                // outage.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    // Set BackofficeIsReachable to false because it is NOT Reachable
                                    OpConnectApplication.setBackOfficeIsReachable(false);

                                    // Update the Reachable status to backofficeDb and Notify the status change
                                    InitialStartUp initialStartUpInfo = _initialStartUpQuery.find().get(0);
                                    initialStartUpInfo.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialStartUpInfo);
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
    }

    //region IOnBackOfficeIsReachableChange Implementation Methods
    @Override
    public void backOfficeIsReachableChange() {
        // On loss of reachability, a logged-in user is sent back to ProfileMenuFragment on the
        // index 3 stack.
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
