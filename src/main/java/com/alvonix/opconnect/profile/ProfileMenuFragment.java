/*
 * Builds the logged-in profile menu: a title, a logged-in label, and buttons that each reset the
 * session authorization status to EMPTY and push another screen through MainActivity's tab
 * manager. Sections and buttons are hidden according to the fleet-manager role and the
 * BrandedApplication id. Each onResume starts a background thread that asks the account service
 * for the display name every 500 ms until it gets a non-empty value or onPause clears _isRunning;
 * label updates are posted to the UI thread. While resumed, the fragment listens for back-office
 * reachability and pushes OfflineProfileMenuFragment onto tab 3 whenever the back office is
 * unreachable.
 */
package com.alvonix.opconnect.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrorex.TimeCounter;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.ApplicationRatingModel;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.chargers.MyChargingStationsFragment;
import com.alvonix.opconnect.history.BillingHistoryTwoFragment;
import com.alvonix.opconnect.history.ChargingSessionHistoryFragment;
import com.alvonix.opconnect.pay.IOnStatusAnnouncementChange;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

public class ProfileMenuFragment extends Fragment implements IOnStatusAnnouncementChange, IOnBackOfficeIsReachableChange {

    /**
     * Written by updateLoggedInAs and cleared when the user logs out.
     */
    private TextView _loggedInAs;
    private TextView _authorizeSessionStatusText = null;
    private UserAccountService _accountService;

    /**
     * Loop guard for the name-polling thread; volatile, so the thread sees the false that onPause
     * writes without other locking.
     */
    private volatile boolean _isRunning;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    /**
     * This fragment as its own reachability listener; the same reference is used to register and
     * to unregister.
     */
    private IOnBackOfficeIsReachableChange _backOfficeChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;
            _accountService = new UserAccountService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same Runnable instance is reused by every thread started in onResume, so its value and
     * isEmptyValue fields keep their contents from one run to the next.
     */
    final private Runnable obtainUserName = new Runnable() {
        String value = "";
        boolean isEmptyValue;

        public void run() {

            // Because this is a do-while, the account service is asked at least once per resume,
            // even if onPause has already run.
            do {

                boolean isFleetManager = _accountService.userIsFleetManagerRole();

                if (_accountService.isLoggedIn()) {
                    // Fleet managers are labelled with the company name; other users are labelled
                    // with their first name.
                    if (isFleetManager) {
                        value = _accountService.getCompanyName();
                        updateLoggedInAs(value, true);
                    }

                    else {
                        value = _accountService.getFirstName();
                        updateLoggedInAs(value, false);
                    }
                } else {
                    // When logged out, an empty name is shown, but value keeps whatever the last
                    // logged-in pass stored. The loop therefore ends if that value was non-empty
                    // and keeps polling if it was empty.
                    updateLoggedInAs("", isFleetManager);
                }

                // Example: the first pass gets an empty first name, so the thread sleeps 500 ms
                // and asks again. Once it gets a non-empty name, it exits after that pass's 500 ms
                // sleep, because the loop condition is checked after the sleep.
                isEmptyValue = value.isEmpty();
                try {TimeCounter.sleepCounter(500);} catch (Exception e) {e.printStackTrace();}
            }
            while (isEmptyValue && _isRunning);

        }
    };

    /**
     * Called from the polling thread, so the view is touched only inside runOnUiThread, and only
     * if the fragment is still added. The role is checked again on the UI thread, so an update
     * built for one role is dropped if the role has changed since. With the fleet-manager flag set
     * and a non-empty name, the text is the loggedInAs string, the name and the fleetManager
     * string joined by spaces; with an empty name, the name is left out.
     */
    private void updateLoggedInAs(final String value, final boolean isFleetManager) {

        requireActivity().runOnUiThread(() -> {
            if (!isAdded())
                return;
            if (isFleetManager) {
                if (_accountService.userIsFleetManagerRole()) {
                    if (value != null && !value.isEmpty()) {
                        String text = getString(R.string.loggedInAs) + " " + value + " " + getString(R.string.fleetManager);
                        _loggedInAs.setText(text);
                    }

                    else {
                        String text = getString(R.string.loggedInAs) + " " + getString(R.string.fleetManager);
                        _loggedInAs.setText(text);
                    }
                }
            }

            else {
                if (!_accountService.userIsFleetManagerRole()) {
                    if (value != null && !value.isEmpty()) {
                        String text = getString(R.string.loggedInAs) + " " + value;
                        _loggedInAs.setText(text);
                    } else {
                        _loggedInAs.setText(getString(R.string.loggedIn));
                    }
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.profile_menu_fragment, container, false);
            // The application type decides the title text, the title size, a button margin, and
            // which buttons appear.
            BrandedApplication application = new BrandedApplication(OpConnectApplication.applicationType);

            // My Logged In Status  Logged in as
            _loggedInAs = (TextView) view.findViewById(R.id.profileLoggedInAsText);
            _loggedInAs.setText(getString(R.string.loggedIn));

            // My Profile Title
            TextView profileTitleText = (TextView) view.findViewById(R.id.profileTitleText);
            String title = getString(R.string.myLabel) + " " + application.getApplicationName();
            profileTitleText.setText(title);
            // Some application ids get a fixed title size in sp; any other id keeps the size set
            // in the layout.
            if(application.isApplication(117)) {
                profileTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            } else if(application.isApplication(90)) {
                profileTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            } else if(application.isApplication(181)) {
                profileTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            }
            else if(application.isApplication(202)) {
                profileTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            }

            // Log Out Button
            SecondaryButton logOutButton = (SecondaryButton) view.findViewById(R.id.logOutButton);
            // setMarginStart takes pixels, so this margin of 100 is in pixels, not dp.
            if(application.isApplication(68)) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)logOutButton.getLayoutParams();
                layoutParams.setMarginStart(100);
                logOutButton.setLayoutParams(layoutParams);
            }
            // Log out clears the label, ends the session through the account service, deletes the
            // stored account-creation data, tells both rating models the user logged off, then
            // pops this menu off the tab.
            logOutButton.setOnClickListener(v -> {
                logOutButton.onButtonClicked();
                _loggedInAs.setText("");

                _accountService.logOut();
                AccountCreationData accountCreationData = new AccountCreationData();
                accountCreationData.removeAllUserData();

                new ApplicationRatingModel().userLoggedOff();
                new SessionRatingModel().userLoggedOff();

                MainActivity.getFragmentTabManager().popFragment();
            });

            // My Payments Title / Container
            TextView myPaymentsTitleText = (TextView)view.findViewById(R.id.myPaymentsTitleText);
            LinearLayout myPaymentsContainer = (LinearLayout)view.findViewById(R.id.myPaymentsLayout);

            // Billing Card Management Button
            PrimaryButton billingCardManagementButton = (PrimaryButton) view.findViewById(R.id.billingCardManagementButton);
            billingCardManagementButton.setOnClickListener(v -> {
                billingCardManagementButton.onButtonClicked();
                // Every navigation button resets the session authorization status to EMPTY before
                // pushing its screen.
                _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                MainActivity.getFragmentTabManager().pushFragment(BillingCardFragment.class.getName());
            });

            PrimaryButton billingHistoryButton = (PrimaryButton) view.findViewById(R.id.billingHistoryButton);
            billingHistoryButton.setOnClickListener(v -> {
                billingHistoryButton.onButtonClicked();
                _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                MainActivity.getFragmentTabManager().pushFragment(BillingHistoryTwoFragment.class.getName());
            });

            // Fleet managers get no payments section: the title, the container and both billing
            // buttons are hidden and disabled.
            if (_accountService.userIsFleetManagerRole()) {
                myPaymentsTitleText.setVisibility(View.GONE);
                myPaymentsContainer.setVisibility(View.GONE);
                billingCardManagementButton.setEnabled(false);
                billingCardManagementButton.setVisibility(View.GONE);
                billingHistoryButton.setEnabled(false);
                billingHistoryButton.setVisibility(View.GONE);
            }

            // My Activities Title / Container
            TextView myActivitiesTitleText = (TextView)view.findViewById(R.id.myActivitiesTitleText);
            LinearLayout myActivitiesContainer = (LinearLayout)view.findViewById(R.id.myActivitiesLayout);

            // Charging History Button
            PrimaryButton chargingHistoryButton = (PrimaryButton) view.findViewById(R.id.chargingHistoryButton);
            chargingHistoryButton.setOnClickListener(v -> {
                chargingHistoryButton.onButtonClicked();
                _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                MainActivity.getFragmentTabManager().pushFragment(ChargingSessionHistoryFragment.class.getName());
            });

            // Manage Vehicles Button
            PrimaryButton vehicleManagementButton = (PrimaryButton)view.findViewById(R.id.vehicleManagementButton);

            // Vehicle management is hidden for one application id; every other application gets
            // the click handler.
            if(application.isApplication(181)) {
                vehicleManagementButton.setEnabled(false);
                vehicleManagementButton.setVisibility(View.GONE);
            }
            else
            {
                vehicleManagementButton.setOnClickListener(v -> {
                    vehicleManagementButton.onButtonClicked();
                    _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                    MainActivity.getFragmentTabManager().pushFragment(VehicleFragment.class.getName());
                });
            }

            // Manage My Chargers Button
            PrimaryButton manageMyChargersButton = (PrimaryButton) view.findViewById(R.id.manageMyChargersButton);
            if (application.isApplication(3) && !_accountService.userIsFleetManagerRole()) {
                manageMyChargersButton.setOnClickListener(v -> {
                    manageMyChargersButton.onButtonClicked();
                    _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                    MainActivity.getFragmentTabManager().pushFragment(MyChargingStationsFragment.class.getName());
                });
            }

            manageMyChargersButton.setEnabled(false);
            manageMyChargersButton.setVisibility(View.GONE);

            // Fleet managers also lose the activities section and all three of its buttons.
            if (_accountService.userIsFleetManagerRole()) {
                myActivitiesTitleText.setVisibility(View.GONE);
                myActivitiesContainer.setVisibility(View.GONE);
                chargingHistoryButton.setEnabled(false);
                chargingHistoryButton.setVisibility(View.GONE);
                vehicleManagementButton.setEnabled(false);
                vehicleManagementButton.setVisibility(View.GONE);
                manageMyChargersButton.setEnabled(false);
                manageMyChargersButton.setVisibility(View.GONE);
            }

            // User Settings Button
            PrimaryButton userSettingsButton = (PrimaryButton) view.findViewById(R.id.userSettingsButton);

            if (_accountService.userIsFleetManagerRole()) {
                userSettingsButton.setOnClickListener(v -> {
                    userSettingsButton.onButtonClicked();
                    _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                    MainActivity.getFragmentTabManager().pushFragment(UserSettingsFragment.class.getName());
                });
            }

            else {
                userSettingsButton.setOnClickListener(v -> {
                    userSettingsButton.onButtonClicked();
                    _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                    MainActivity.getFragmentTabManager().pushFragment(UserSettingsFragment.class.getName());
                });
            }

            // Membership Profile Button
            PrimaryButton memberProfileButton = (PrimaryButton) view.findViewById(R.id.memberProfileButton);

            // Membership profile is offered only to users who are not fleet managers.
            if (_accountService.userIsFleetManagerRole()) {
                memberProfileButton.setEnabled(false);
                memberProfileButton.setVisibility(View.GONE);
            }

            else {
                memberProfileButton.setOnClickListener(v -> {
                    memberProfileButton.onButtonClicked();
                    _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                    MainActivity.getFragmentTabManager().pushFragment(MembershipProfileFragment.class.getName());
                });
            }

            // Close Account Button
            SecondaryButton closeAccountButton = (SecondaryButton) view.findViewById(R.id.closeAccountButton);
            // For one application id, close account is restyled as a primary button.
            if(application.isApplication(90))
                closeAccountButton.changeToPrimary(true);

            closeAccountButton.setOnClickListener(v -> {
                closeAccountButton.onButtonClicked();
                _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
                MainActivity.getFragmentTabManager().pushFragment(CloseAccountFragment.class.getName());

            });

            // Session Authorization Status Text
            _authorizeSessionStatusText = (TextView) view.findViewById(R.id.sessionAuthorizationTitleText);
            _authorizeSessionStatusText.setTextColor(Color.BLACK);

            return view;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // On any failure the fragment has no view, and _authorizeSessionStatusText may stay
            // null; refreshAuthStatus checks for that.
            return null;
        }
    }

    /**
     * Copies the account service's current session authorization status into the status line; does
     * nothing before the view exists.
     */
    private void refreshAuthStatus() {
        if(_authorizeSessionStatusText != null) {
            _authorizeSessionStatusText.setText(_accountService.getSessionAuthorizationStatus());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // _isRunning must be true before the thread starts, or its do-while would stop after
            // the first pass.
            _isRunning = true;
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);

            refreshAuthStatus();

            // A new thread is started on each resume; it ends by itself once it finds a name, or
            // once _isRunning has been cleared by onPause.
            Thread valueUpdateThread = new Thread(null, obtainUserName, "UserNameMon");
            valueUpdateThread.start();

            // If the back office is already unreachable on resume, the offline screen is pushed
            // onto tab 3 over this menu.
            if (!OpConnectApplication.getBackOfficeIsReachable()) {

                OfflineProfileMenuFragment offlineProfileMenuFragment = new OfflineProfileMenuFragment();
                MainActivity.getFragmentTabManager().pushFragment(3, offlineProfileMenuFragment, OfflineProfileMenuFragment.class.getName());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
            // The polling loop stops at its next check, which comes after its current 500 ms
            // sleep.
            _isRunning = false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the message exactly as given and ignores statusCode; this expects the view to exist
     * already.
     */
    @Override
    public void announceStatusChange(final int statusCode, final String message) {
        _authorizeSessionStatusText.setText(message);
    }

    /**
     * Reachability listener that acts only when the back office is unreachable, by pushing the
     * offline screen; the return to this menu is handled by OfflineProfileMenuFragment.
     */
    @Override
    public void backOfficeIsReachableChange() {

        if (!OpConnectApplication.getBackOfficeIsReachable()) {

            OfflineProfileMenuFragment offlineProfileMenuFragment = new OfflineProfileMenuFragment();
            MainActivity.getFragmentTabManager().pushFragment(3, offlineProfileMenuFragment, OfflineProfileMenuFragment.class.getName());
        }
    }
}
