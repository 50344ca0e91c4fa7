/*
 * Shows billing events for one calendar month at a time, plus the account balance while viewing
 * the current month. advanceDisplayMonth moves a one-month window [_startTimeRange, _endTimeRange]
 * and the Prior/Next counter that decides which buttons are active and whether the balance is
 * shown. Each fetch runs getBillingHistoryList on a worker thread. That thread only enqueues the
 * Retrofit call, and the result is stored in BackEndResponseManager under this class name.
 * responseOrFailureNotification later takes the stored result, fills the list, balance and month
 * label on the UI thread, and clears the spin-wait state. On a connection or unknown-host failure
 * it marks the back office unreachable, persists that flag in the ObjectBox InitialStartUp row,
 * and emits a change.
 */
package com.alvonix.opconnect.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BillingEventData;
import com.alvonix.api.response.BillingHistoryListTwoResponse;
import com.alvonix.manager.BackEndResponseManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnBackEndResponseOrFailure;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.SpinWaitFragment;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Display Billing Data
public class BillingHistoryTwoFragment extends SpinWaitFragment implements IOnBackOfficeIsReachableChange, IOnBackEndResponseOrFailure {

    /**
     * Codes passed to advanceDisplayMonth to choose how the one-month window moves.
     */
    private static final int INITIAL = 0;
    private static final int PRIOR_PUSH = 1;
    private static final int NEXT_PUSH = 2;
    private static final int MAX_PRIOR_PUSH = 84; // maximum number of months to look back

    /**
     * These are static, so every instance of this fragment shares them; each onCreate reassigns
     * them to the same ObjectBox box and query.
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;

    private ArrayList<BillingEventData> _detailList = null;
    private BillingHistoryDetailAdapter _adapter;
    private Calendar _calendar;
    private ArrayList<String> _monthList; // allow translation
    /**
     * A 0-based month (0 = January) that indexes _monthList directly, kept together with its year.
     */
    private int _displayMonth;
    private int _displayYear;
    private int _priorPushedCount;   // count number of prior button pushes up to some max
    private TextView _dataRangeDisplayText;
    private PrimaryButton _priorButton;
    private SecondaryButton _nextButton;
    private TextView _balanceLabel;
    private BorderTextView _balanceText;
    private boolean _displayBalance; // when true show the current balance
    /**
     * Bounds of the requested window in epoch milliseconds, converted to OCPP date strings when
     * the request is built.
     */
    private long _startTimeRange;
    private long _endTimeRange;
    private BrandedApplication _brand;


    private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    private IOnBackOfficeIsReachableChange _backOfficeChange;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;

            // Must run before the view is built: the label in onCreateView and the first fetch in
            // onResume both read the month, year and range set here.
            advanceDisplayMonth(INITIAL);

            _monthList = new ArrayList<>();
            // The month array must be in January-to-December order, because _displayMonth is used
            // as its index.
            Collections.addAll(_monthList, getResources().getStringArray(R.array.monthArray));

            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();
            List<InitialStartUp> initialStartUps = _initialStartUpQuery.find();
            // Seeding one row when the box is empty lets the failure path call find().get(0)
            // without hitting an empty list.
            if (initialStartUps.size() == 0) {
                InitialStartUp initialStartUp = new InitialStartUp();
                _initialStartUpBox.put(initialStartUp);
            }

            _detailList = new ArrayList<>();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // set the display months range
    private void setDisplayDateRangeLabel() {


        // With _displayMonth 0, the label is the activity phrase, then the first monthArray entry,
        // then the year.
        String month = _monthList.get(_displayMonth);
        String s = getResources().getString(R.string.activityForMonthPhrase) + " " + month + " " + _displayYear;
        _dataRangeDisplayText.setText(s);

    }

    // advance the displayable month based upon pushed the prior or next button
    private void advanceDisplayMonth(int pushed) {

        if (pushed == INITIAL) {
            // INITIAL: the window runs from midnight on the first of the current UTC month up to
            // the present moment, and the push count restarts at 0.
            _calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());

            _endTimeRange = _calendar.getTime().getTime();
            _displayYear = _calendar.get(Calendar.YEAR);
            _displayMonth = _calendar.get(Calendar.MONTH); // 0 based month
            _calendar.set(_displayYear, _displayMonth, 1, 0, 0, 0);
            _startTimeRange = _calendar.getTime().getTime();
            _priorPushedCount = 0;
        } else if (pushed == PRIOR_PUSH) { // handle going back in months
            // Going back, the old start becomes the new end. For example, viewing month 0 gives
            // month 11 of the previous year, and the new window runs from the first of that month
            // to the first of the old month.
            _endTimeRange = _startTimeRange;
            if (_displayMonth == 0) {
                _displayMonth = 11;
                _displayYear -= 1;
            } else {
                _displayMonth -= 1;
            }
            _calendar.set(_displayYear, _displayMonth, 1, 0, 0, 0);
            _startTimeRange = _calendar.getTime().getTime();
            _priorPushedCount += 1;
        } else { // NEXT_PUSH - handle advance in months

            // Going forward, the old end becomes the new start, and the end is the first of the
            // month after the new one. For example, viewing month 1 with end on the first of month
            // 2 moves to month 2, so the new window runs from the first of month 2 to the first of
            // month 3. For month 11, set receives month 12, which the lenient Calendar rolls over
            // to January of the next year.
            _startTimeRange = _endTimeRange;
            if (_displayMonth == 11) {
                _displayMonth = 0;
                _displayYear += 1;
            } else {
                _displayMonth += 1;
            }
            _calendar.set(_displayYear, _displayMonth + 1, 1, 0, 0, 0);
            _endTimeRange = _calendar.getTime().getTime();
            _priorPushedCount -= 1;
        }

        // The balance shows only when the counter is back at 0 or below. For example, two Prior
        // pushes followed by two Next pushes show it again.
        _displayBalance = _priorPushedCount <= 0; // when true display the account balance

    }


    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);


            // inflate layout for this fragment
            View view = inflater.inflate(R.layout.billing_history_two_fragment, container, false);

            // select brand
            _brand = new BrandedApplication(OpConnectApplication.applicationType);

            _nextButton = view.findViewById(R.id.historyNextButton);
            // Next starts inactive because the first window is the current month.
            _nextButton.setState(false);
            // set click listener for the Next button
            _nextButton.setOnClickListener(v -> {
                _nextButton.onButtonClicked();
                // Get the next month's historical data
                enableSpinWaitIcon();
                // The window is moved on the UI thread before the worker thread starts, so the
                // Runnable reads the new bounds.
                advanceDisplayMonth(NEXT_PUSH);
                // The thread only enqueues the request. The result comes back through
                // BackEndResponseManager and responseOrFailureNotification, not through this call.
                new Thread(null, getBillingHistoryList, "BillHistData").start();

            });

            _priorButton = view.findViewById(R.id.historyPriorButton);
            _priorButton.setOnClickListener(v -> {
                _priorButton.onButtonClicked();
                // Get more previous historical data
                enableSpinWaitIcon();
                advanceDisplayMonth(PRIOR_PUSH);
                new Thread(null, getBillingHistoryList, "BillHistData").start();

            });


            _balanceLabel = view.findViewById(R.id.billingAccountBalanceTextView);
            _balanceText = view.findViewById(R.id.billingAccountAmountTextView);
            _dataRangeDisplayText = view.findViewById(R.id.billingDateRangeTextView);
            setDisplayDateRangeLabel();

            TextView legendTextView = view.findViewById(R.id.billingHistoryLegendDateLabel);
            legendTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            legendTextView = view.findViewById(R.id.billingHistoryLegendStationNameLabel);
            legendTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            legendTextView = view.findViewById(R.id.billingHistoryLegendAmountLabel);
            legendTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

            BorderListView listView = view.findViewById(R.id.billingHistoryTwoList);
            if (getActivity() != null) {
                _adapter = new BillingHistoryDetailAdapter(getActivity().getApplicationContext(), _detailList);
            }
            listView.setAdapter(_adapter);

            return (view);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    // page life-cycle control callbacks
    @Override
    public void onResume() {
        try {
            super.onResume();

            // Shows the spinner again if the base class flag says a wait is still outstanding.
            if (_spinWaitIconShouldDisplay) {
                enableSpinWaitIcon();
            }

            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            BackEndResponseManager.registerListener(getClass().getName(), this);
            // If a result is already stored under this class name, it is handled now instead of
            // being requested again. Otherwise a fresh fetch for the current window starts.
            if (BackEndResponseManager.containsResponseOrFailure(getClass().getName())) {
                responseOrFailureNotification();
            } else {
                enableSpinWaitIcon();
                new Thread(null, getBillingHistoryList, "BillHistData").start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onPause() {
        try {
            super.onPause();
            // Hides the spinner and undoes both registrations made in onResume.
            disableSpinWaitIcon(true);
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
            BackEndResponseManager.unregisterListener(getClass().getName(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // ==============================================================================================

    private final Runnable getBillingHistoryList = new Runnable() {

            @Override
            public void run() {

            UserAccountService userAccountService = new UserAccountService();
            String auth = userAccountService.getUserAuthorization();
            // Reads the bounds that advanceDisplayMonth set before this thread was started.
            String start = OcppDateTime.valueOf(_startTimeRange);
            String end = OcppDateTime.valueOf(_endTimeRange);

            String tag = BillingHistoryTwoFragment.class.getName();
            int i = BackEndResponseManager.insertRequest(tag);
            OpconnectApi.getOpconnectClient()
                    .BillingHistoryTwoList(auth, start, end)
                    .enqueue(new Callback<BillingHistoryListTwoResponse>() {
                        @Override
                        public void onResponse(Call<BillingHistoryListTwoResponse> call, final Response<BillingHistoryListTwoResponse> response) {
                            BackEndResponseManager.insertResponse(tag, i, response);
                        }

                        @Override
                        public void onFailure(Call<BillingHistoryListTwoResponse> call, Throwable t) {
                            BackEndResponseManager.insertFailure(tag, i, t);
                        }
                    });


                }

            };

    // ==============================================================================================


    // by implementing this interface in this object we will get called from the back office change 'intent'
    // when the back office goes down and the user is logged in, return to the profile menu
    @Override
    public void backOfficeIsReachableChange() {
        // Only a change to unreachable has any effect. A logged-in user is then sent back to
        // ProfileMenuFragment, and a logged-out user stays on this screen.
        if (!OpConnectApplication.getBackOfficeIsReachable()) {
            UserAccountService userAccountService = new UserAccountService();
            if (userAccountService.isLoggedIn()) {
                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
            }
        }
    }




    // ==============================================================================================

    // Populate the list of sessions in the billing history Panel
    private class BillingHistoryDetailAdapter extends ArrayAdapter<BillingEventData> {

        private BillingHistoryDetailAdapter(Context context,  ArrayList<BillingEventData> listData) {
            // Every row is inflated from billing_history_two_detail, which holds date, description
            // and amount text views.
            super(context, R.layout.billing_history_two_detail, listData);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public @NonNull
        View getView(final int position,  View view,   ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // A new row caches its three text views in a ViewHolder tag and starts them all black;
            // a recycled row reuses that tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.billing_history_two_detail, viewGroup, false);
                viewHolder.amountTextView = view.findViewById(R.id.billingHistoryTwoAmountText);
                viewHolder.amountTextView.setTextColor(Color.BLACK);
                viewHolder.dateTextView = view.findViewById(R.id.billingHistoryTwoDateText);
                viewHolder.dateTextView.setTextColor(Color.BLACK);
                viewHolder.stationNameTextView = view.findViewById(R.id.billingHistoryTwoStationNameText);
                viewHolder.stationNameTextView.setTextColor(Color.BLACK);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            BillingEventData billingHistoryItem = getItem(position);
            if (billingHistoryItem != null) {

                // format the date and time for display
                viewHolder.dateTextView.setText(billingHistoryItem.getFormattedDate());

                // display the correct message text based upon the type of line item
                if (billingHistoryItem.TransactionType == 1) {

                    // use the station name up to the first space, or at most 9 characters when there is no space
                    String s;
                    // Examples: "Main Street Lot" becomes "Main", and "Downtown12345" (no space)
                    // becomes "Downtown1".
                    int endIdx = billingHistoryItem.StationName.indexOf(' ');
                    if (endIdx == -1) {
                        if (billingHistoryItem.StationName.length() > 9) {
                            s = billingHistoryItem.StationName.substring(0, 9);
                        } else {
                            s = billingHistoryItem.StationName;
                        }
                    } else {
                        s = billingHistoryItem.StationName.substring(0, endIdx);
                    }
                    String stationName = getString(R.string.chargingSessionPhrase) + " " + s;

                    viewHolder.stationNameTextView.setText(stationName); //charging session message
                    // The amount colour is set on every bind because rows are recycled: red for
                    // sessions and fees, black for payments and refunds.
                    viewHolder.amountTextView.setTextColor(Color.RED);

                } else if (billingHistoryItem.TransactionType == 2) {

                    viewHolder.stationNameTextView.setText(getString(R.string.paymentThankYouPhrase)); //payment  message
                    viewHolder.amountTextView.setTextColor(Color.BLACK);

                } else if (billingHistoryItem.TransactionType == 3) {

                    viewHolder.stationNameTextView.setText(getString(R.string.feeLabel)); //Fee
                    viewHolder.amountTextView.setTextColor(Color.RED);

                } else if (billingHistoryItem.TransactionType == 4) {

                    viewHolder.stationNameTextView.setText(getString(R.string.refundLabel)); //Refund
                    viewHolder.amountTextView.setTextColor(Color.BLACK);
                }

                // Every item, whatever its type, gets its formatted cost as the amount text.
                viewHolder.amountTextView.setText(billingHistoryItem.getFormattedCost());

            }

            return view;
        }


        // Establish holding place for content
        private class ViewHolder {
            TextView amountTextView;
            TextView dateTextView;
            TextView stationNameTextView;
        }

    }

    // ==============================================================================================


    @Override
    protected void disableButtons() {
        // Turns both paging buttons off together; enableButtons alone decides which ones come back
        // on.
        _priorButton.setState(false);
        _nextButton.setState(false);
    }


    @Override
    protected void enableButtons() {
        // At count 0 Next is inactive; at 84 Prior is inactive; for any count in between, both are
        // active.
        _nextButton.testForActiveState((_priorPushedCount > 0));
        _priorButton.testForActiveState((_priorPushedCount < MAX_PRIOR_PUSH));
    }


    // ==============================================================================================

    // invoked when the back end responds
    @Override
    public void responseOrFailureNotification() {

        FragmentActivity activity = getActivity();
        // Does nothing once the fragment has no activity or is no longer added. removeEntry takes
        // the stored result out, and a null result means there is nothing to handle.
        if (activity != null && this.isAdded()) {
            BackEndResponseManager.BackEndQuery backEndQuery = BackEndResponseManager.removeEntry(getClass().getName());
            if (backEndQuery != null) {
                // All view and list updates happen on the UI thread, because the notification may
                // arrive from another thread.
                activity.runOnUiThread(() -> {
                    try {

                        if (backEndQuery.wasResponse) {
                            Response<?> response = backEndQuery.response;
                            final int rc = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d("BillingHistoryTwo", "response status -->" + rc);
                            }
                            // A 200 response with a body sets the balance and replaces the list.
                            // Any other code empties the list and shows the network toast.
                            if (rc == HttpURLConnection.HTTP_OK) {
                                BillingHistoryListTwoResponse data = (BillingHistoryListTwoResponse) response.body();
                                if (data != null) {
                                    // set the account balance
                                    float accountBalance = data.CurrentBalance;
                                    String balanceToDisplay = _brand.getCurrencyDisplay(accountBalance);
                                    // Hidden with INVISIBLE rather than GONE, so the balance row
                                    // keeps its place in the layout.
                                    if (_displayBalance) {
                                        _balanceLabel.setVisibility(View.VISIBLE);
                                        _balanceText.setVisibility(View.VISIBLE);
                                        _balanceText.setText(balanceToDisplay);
                                        // A negative balance is shown in red, and zero or above in
                                        // black.
                                        if (accountBalance < 0.0f) {
                                            _balanceText.setTextColor(Color.RED);
                                        } else {
                                            _balanceText.setTextColor(Color.BLACK);
                                        }
                                    } else {
                                        _balanceLabel.setVisibility(View.INVISIBLE);
                                        _balanceText.setVisibility(View.INVISIBLE);
                                    }
                                    // populate the List
                                    _detailList.clear();
                                    // The adapter holds this same list, so clearing, adding and
                                    // then notifying refreshes the rows.
                                    _detailList.addAll(data.BillingList);
                                    _adapter.notifyDataSetChanged();
                                }
                            } else {
                                _detailList.clear();
                                _adapter.notifyDataSetChanged();
                                MainActivity.displayNetworkProblemToast(getActivity());
                            }
                            // update details of this call
                            setDisplayDateRangeLabel();
                            // update buttons
                            disableSpinWaitIcon(false);

                        } else if (backEndQuery.wasFailure) {
                            // special handling if error response is we are not connected to internet or
                            // we are connected to Wi-Fi and there is no traffic to back end because no
                            // internet connection present
                            Throwable e = backEndQuery.failureReason;
                            // Every failure shows the toast. Only ConnectException or
                            // UnknownHostException also mark the back office unreachable.
                            MainActivity.displayNetworkProblemToast(getActivity());
                            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                                // Acts only on the change from reachable to unreachable, so
                                // repeated failures do not persist the flag or emit the change
                                // again.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    // The row seeded in onCreate guarantees that get(0) finds an
                                    // entry.
                                    InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                    initialStartUp.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(initialStartUp);
                                    // signal that back office is not reachable
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }

                            disableSpinWaitIcon(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }


}
