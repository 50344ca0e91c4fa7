/*
 * Lists the user's charging sessions one calendar month at a time, fetched from the back end for a
 * range of epoch milliseconds, and opens a detail screen when a row is tapped. advanceDisplayMonth
 * keeps the displayed month, the displayed year and the start/end range in step. The prior and
 * next buttons move the month, then start a thread that runs getChargingSessionList; that runnable
 * enqueues a Retrofit call whose response or failure is stored in BackEndResponseManager under
 * this class name. responseOrFailureNotification removes that entry and, on the UI thread, refills
 * the shared list, refreshes the label and hides the spin wait. onResume either handles an entry
 * already stored there or starts a new fetch. A connection failure marks the back office
 * unreachable in memory and in the ObjectBox row, then broadcasts the change.
 */
package com.alvonix.opconnect.history;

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
import androidx.fragment.app.FragmentActivity;

import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.SessionData;
import com.alvonix.api.response.SessionListResponse;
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
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargingSessionHistoryFragment extends SpinWaitFragment implements IOnBackOfficeIsReachableChange, IOnBackEndResponseOrFailure {

		/* Constants */
	protected static final String SESSION_DETAIL_STATION_NAME = "StationName";
	protected static final String SESSION_DETAIL_CONNECTOR_ID = "ConnectorId";
	protected static final String SESSION_DETAIL_START_DATE = "StartDate";
	protected static final String SESSION_DETAIL_START_TIME = "StartTime";
	protected static final String SESSION_DETAIL_DURATION = "Duration";
	protected static final String SESSION_DETAIL_ENERGY = "Energy";
	protected static final String SESSION_DETAIL_COST = "Cost";
	/**
	 * Modes for advanceDisplayMonth; any value other than INITIAL or PRIOR_PUSH is handled as a
	 * next push.
	 */
	private static final int INITIAL = 0;
	private static final int PRIOR_PUSH = 1;
	private static final int NEXT_PUSH = 2;
	/**
	 * How many months back from the current month the user may go; enableButtons checks it, and 84
	 * months are seven years.
	 */
	private static final int MAX_PRIOR_PUSH = 84;
	
			/* Class references */
	private IOnBackOfficeIsReachableChange _backOfficeChange;
	/**
	 * UTC calendar created in the INITIAL case and reused by later pushes to compute the month
	 * boundaries.
	 */
	private Calendar _calendar;
	private ArrayList<String> _monthList;

		/* UI elements */
	private SecondaryButton _nextButton;
	private PrimaryButton _priorButton;
	private TextView _dataRangeDisplay;
	
		/* Internal data */
	private int _priorPushedCount;
	private int _displayMonth;
	private int _displayYear;
	/**
	 * Start of the requested range in epoch milliseconds: the first instant of the displayed month
	 * in UTC.
	 */
	private long _startTimeRange;
	/**
	 * End of the range: the moment of the INITIAL call while showing the current month, otherwise
	 * the first instant of the following month.
	 */
	private long _endTimeRange;
	
		/* Service delivering back office reachability changes */
	private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
		/* Detail list and its adapter */
	private ArrayList<SessionData> _detailList = null;
	private ChargingSessionDetailAdapter _adapter = null;
		/* ObjectBox */
	private static Box<InitialStartUp> _initialStartUpBox;
	private static Query<InitialStartUp> _initialStartUpQuery;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
		/* Lifecycle events and UI elements configuration */
	
	@Override
	public void onCreate(Bundle savedInstanceBundle)
    {
		try {
	        super.onCreate(savedInstanceBundle);
			_backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
			_backOfficeChange = this;
			/* Resources */
			advanceDisplayMonth(INITIAL);
			_monthList = new ArrayList<>();
			// The label looks names up by a month index from 0 to 11, so this array must hold
			// twelve names in calendar month order.
			Collections.addAll(_monthList, getResources().getStringArray(R.array.monthArray));
			_initialStartUpBox= ObjectBox.get().boxFor(InitialStartUp.class);
			_initialStartUpQuery = _initialStartUpBox.query().build();
			List<InitialStartUp> queryResults = _initialStartUpQuery.find();
			if (queryResults.size() == 0) {
				InitialStartUp initialStartUp = new InitialStartUp();
				_initialStartUpBox.put(initialStartUp);
			}
			/* Detail list and its adapter */
			_detailList = new ArrayList<>();

		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private void setDisplayDateRangeLabel() {
		// Example: month index 2 selects the third entry of monthArray, and the label becomes the
		// phrase, that name and the year, joined by spaces.
		String monthString = _monthList.get(_displayMonth);
		String displayedText = getResources().getString(R.string.activityForMonthPhrase) + " " + monthString + " " + _displayYear;
		_dataRangeDisplay.setText(displayedText);	
	}

	/**
	 * INITIAL: the range runs from the first of the month at 00:00:00 UTC up to now. PRIOR_PUSH:
	 * the old start becomes the new end, and the month steps back, wrapping January (0) to
	 * December (11) of the previous year. NEXT_PUSH: the old end becomes the new start, and the
	 * month steps forward. Each push also adjusts _priorPushedCount.
	 */
	private void advanceDisplayMonth(int state) {
		if (state == INITIAL) {
			_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
			Date date = _calendar.getTime();
			_endTimeRange = date.getTime();
			_displayYear = _calendar.get(Calendar.YEAR);
			_displayMonth = _calendar.get(Calendar.MONTH);
			_calendar.set(_displayYear, _displayMonth, 1, 0, 0, 0);
			date = _calendar.getTime();
			_startTimeRange = date.getTime();
			_priorPushedCount = 0;
		}	else if (state == PRIOR_PUSH) {
			_endTimeRange = _startTimeRange;
			if (_displayMonth == 0) {
				_displayMonth = 11;
				_displayYear--;
			} else {
				_displayMonth--;
			}
			_calendar.set(_displayYear, _displayMonth, 1, 0, 0, 0);
			Date date = _calendar.getTime();
			_startTimeRange = date.getTime();
			_priorPushedCount++;
		} else {		// state == NEXT_PUSH
			_startTimeRange = _endTimeRange;
			if (_displayMonth == 11) {
				_displayMonth = 0;
				_displayYear++;
			} else {
				_displayMonth++;
			}
			// _displayMonth + 1 can be 12. A lenient Calendar rolls that into January of the next
			// year, so after moving to December the end is the first of the next January.
			_calendar.set(_displayYear, _displayMonth + 1, 1, 0, 0, 0);
			Date date = _calendar.getTime();
			_endTimeRange = date.getTime();
			_priorPushedCount--;
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle)
	{
		try {
			
			super.onCreateView(inflater, container, savedInstanceBundle);
			View view = inflater.inflate(R.layout.charging_session_two_fragment, container, false);
			
            BrandedApplication branding = new BrandedApplication(OpConnectApplication.applicationType);

				/* Next button defaults to in-active 'click' image as we start in the current month */
			_nextButton = (SecondaryButton) view.findViewById(R.id.sessionHistoryNextButton);
			_nextButton.setState(false);
			// The range moves on the UI thread before the thread starts, so the runnable reads the
			// new bounds.
			_nextButton.setOnClickListener(view1 -> {
                _nextButton.onButtonClicked();
                enableSpinWaitIcon();
                advanceDisplayMonth(NEXT_PUSH);
                Thread retrieveChargingSessionsThread = new Thread(null, getChargingSessionList, "ChgSessionData");
                retrieveChargingSessionsThread.start();
            });
			_priorButton = (PrimaryButton) view.findViewById(R.id.sessionHistoryPriorButton);
			_priorButton.setOnClickListener(view12 -> {
                _priorButton.onButtonClicked();
                enableSpinWaitIcon();
                advanceDisplayMonth(PRIOR_PUSH);
                Thread retrieveChargingSessionsThread = new Thread(null, getChargingSessionList, "ChgSessionData");
                retrieveChargingSessionsThread.start();
            });
				/* Date range display */
			_dataRangeDisplay = (TextView) view.findViewById(R.id.sessionDateRangeTextView);
			setDisplayDateRangeLabel();
				/* Legend label text size */
			TextView dateText = (TextView) view.findViewById(R.id.sessionLegendDateLabel);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			TextView stationText = (TextView) view.findViewById(R.id.sessionLegendStationNameLabel);
			stationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			TextView energyText = (TextView) view.findViewById(R.id.sessionLegendEnergyLabel);
			energyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				/* Detail list */
			BorderListView listView = (BorderListView) view.findViewById(R.id.chargingSessionTwoList);
			// Packs the tapped session's formatted values as strings under the shared keys. A cost
			// of -1 becomes an empty string, which makes the detail screen hide its cost. The
			// detail screen is pushed onto tab 3 under its class name.
			listView.setOnItemClickListener((adapterView, view13, index, l) -> {
                SessionData session = _adapter.getItem(index);
                if (session != null) {
                    ChargingSessionDetailFragment chargingSessionDetailFragment = new ChargingSessionDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(SESSION_DETAIL_STATION_NAME, session.StationName);
                    bundle.putString(SESSION_DETAIL_CONNECTOR_ID, String.valueOf(session.ConnectorId));
                    bundle.putString(SESSION_DETAIL_START_DATE, session.getFormattedDate(session.StartTime));
                    bundle.putString(SESSION_DETAIL_START_TIME, session.getFormattedStartTime());
                    bundle.putString(SESSION_DETAIL_DURATION, session.getFormattedDuration());
                    bundle.putString(SESSION_DETAIL_ENERGY, session.getFormattedEnergy());
                    String costString = (session.Cost != -1) ? branding.getCurrencyDisplay(session.Cost) : "";
                    bundle.putString(SESSION_DETAIL_COST, costString);
                    chargingSessionDetailFragment.setArguments(bundle);
                    MainActivity.getFragmentTabManager().pushFragment(3, chargingSessionDetailFragment, ChargingSessionDetailFragment.class.getName());
                }
            });
			// The adapter is built only when an activity is attached, and it uses the application
			// context.
			if (getActivity() != null)
				_adapter = new ChargingSessionDetailAdapter(getActivity().getApplicationContext(), _detailList);
			listView.setAdapter( _adapter );
			
			return view;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;			
		}
	}

	@Override
	protected void disableButtons() {
		// Both buttons are made inactive while a fetch is pending.
		_priorButton.setState(false);
		_nextButton.setState(false);
	}

	@Override
	protected void enableButtons() {
		// Next is active only while the display is before the current month. Prior is active until
		// 84 months back; at a count of 84 it turns inactive.
		_nextButton.testForActiveState(_priorPushedCount > 0);
		_priorButton.testForActiveState(_priorPushedCount < MAX_PRIOR_PUSH);
	}

	@Override
	public void onResume() {
		try {
			
			super.onResume();
					/* Restore the spin wait if it was active */
			if (_spinWaitIconShouldDisplay)
				enableSpinWaitIcon();
					/* Back office reachability listener */
			_backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
						/* Back end manager configuration */
			BackEndResponseManager.registerListener(this.getClass().getName(), this);
			if (BackEndResponseManager.containsResponseOrFailure(this.getClass().getName())) {
				responseOrFailureNotification();
			} else {
				enableSpinWaitIcon();
				Thread retrieveChargingSessionsThread = new Thread(null, getChargingSessionList, "ChgSessionData");
				retrieveChargingSessionsThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			
			super.onPause();
			disableSpinWaitIcon(true);
			_backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
			// Once unregistered, results that arrive while paused stay stored in the manager until
			// the next onResume handles them.
			BackEndResponseManager.unregisterListener(this.getClass().getName(), this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
		/* Request and response communications with the back end */

	private final Runnable getChargingSessionList = new Runnable()
	{	 
	    // Runs on a worker thread. It reads the auth token and converts both range bounds to OCPP
	    // date strings. enqueue is asynchronous, so the thread ends right after starting the call,
	    // and the callbacks only store the result for later handling.
	    public void run()
	    {
	    		/* Authorization and time range are the two arguments */
			String authToken = new UserAccountService().getUserAuthorization();
			String oStartTime = OcppDateTime.valueOf(_startTimeRange);
			String oEndTime = OcppDateTime.valueOf(_endTimeRange);

				/* Set up for callback on the REST call */
			final String fragmentClassName = ChargingSessionHistoryFragment.class.getName();
			// The identifier returned here links this request to the response or failure stored by
			// the callbacks.
			final int identifier = BackEndResponseManager.insertRequest(fragmentClassName);
			Call<SessionListResponse> sessionListCall = OpconnectApi.getOpconnectClient().ChargingSessionList(authToken, oStartTime, oEndTime);

			sessionListCall.enqueue(new Callback<SessionListResponse>() {
				@Override
				public void onResponse(@NonNull Call<SessionListResponse> call, @NonNull Response<SessionListResponse> response) {
					BackEndResponseManager.insertResponse(fragmentClassName, identifier, response);
				}

				@Override
				public void onFailure(@NonNull Call<SessionListResponse> call, @NonNull Throwable throwable) {
					BackEndResponseManager.insertFailure(fragmentClassName, identifier, throwable);
				}
			});

	    }
	};

	@Override
	public void responseOrFailureNotification() {
		
		FragmentActivity activity = getActivity();
		if (activity == null || !isAdded())
			return;
		
		final BackEndResponseManager.BackEndQuery query = BackEndResponseManager.removeEntry(this.getClass().getName());
		if( query == null )
			return;
		
		activity.runOnUiThread(() -> {
            try {
                if(query.wasResponse)
                {
                    final Response<?> response = query.response;

                    /* Log the status in non-release builds */
                    int status = response.code();
                    if (!OpConnectApplication.isRelease)
                        Log.d("BillingHistoryTwo", "1 status -->" + status);

                    // Status 200 replaces the list contents, and a null body or null session list
                    // leaves the list empty. Any other status clears the list and shows the
                    // network toast. In both cases the label is refreshed to the month that was
                    // requested.
                    if( status == 200) {

                        final SessionListResponse sessionList = (SessionListResponse) response.body();

                        _detailList.clear();
                        if (sessionList != null && sessionList.SessionList != null)
                        	_detailList.addAll(sessionList.SessionList);
                        _adapter.notifyDataSetChanged();

                    } else {
                        _detailList.clear();
                        _adapter.notifyDataSetChanged();
                        MainActivity.displayNetworkProblemToast(getActivity());
                    }

                    /* Refresh the date range label and hide the spin wait */
                    setDisplayDateRangeLabel();
                    disableSpinWaitIcon(false);

                }
                else if(query.wasFailure)
                {
                    /* Alert the user */
                    MainActivity.displayNetworkProblemToast(getActivity());

                    Throwable failureReason = query.failureReason;
                    // Only connection and unknown-host failures count, and only while the back
                    // office is marked reachable, so the flag is saved and the change broadcast
                    // once per transition. Other failures only show the toast and hide the spin
                    // wait; the list and label keep their earlier contents.
                    if( (failureReason instanceof ConnectException || failureReason instanceof UnknownHostException) &&
                            OpConnectApplication.getBackOfficeIsReachable())
                    {
                        OpConnectApplication.setBackOfficeIsReachable( false );
                        // Reads the first row, which onCreate guaranteed exists, and stores the
                        // unreachable flag in it.
                        InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                        initialStartUp.isBackOfficeReachable = false;
                        _initialStartUpBox.put(initialStartUp);

                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                    }
                    disableSpinWaitIcon(false);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
	}

	@Override
	public void backOfficeIsReachableChange() {
		// Only a change to unreachable for a logged-in user pops tab 3 back to the profile menu,
		// leaving the history screen.
		if (!OpConnectApplication.getBackOfficeIsReachable()) {
			if (new UserAccountService().isLoggedIn()) {
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
			}
		}
	}
	
	/**
	 * Rows use the view holder pattern: a row is inflated and its text views colored black only
	 * once, then reused through its tag. Station names are cut to 25 characters here, so a
	 * 30-character name shows its first 25 characters.
	 */
	private class ChargingSessionDetailAdapter extends ArrayAdapter<SessionData>{
		private ChargingSessionDetailAdapter(Context context, ArrayList<SessionData> values) {
			super(context, R.layout.charging_session_two_detail, values);
		}
		
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.charging_session_two_detail, parent, false);
				holder = new ViewHolder();
				/* Connect the UI second version components with underlying elements */
				holder.dateTextView = (TextView) convertView.findViewById(R.id.sessionHistoryTwoDateText);
				holder.dateTextView.setTextColor(Color.BLACK);
				holder.stationTextView = (TextView) convertView.findViewById(R.id.sessionHistoryTwoStationNameText);
				holder.stationTextView.setTextColor(Color.BLACK);
				holder.energyTextView = (TextView) convertView.findViewById(R.id.sessionHistoryTwoEnergyText);
				holder.energyTextView.setTextColor(Color.BLACK);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SessionData session = getItem(position);
			
			if (session != null) {
				
				holder.dateTextView.setText( session.getFormattedMonthDay(session.StartTime) );
				if (session.StationName.length() > 25)
					holder.stationTextView.setText(session.StationName.substring(0, 25));
				else
					holder.stationTextView.setText(session.StationName);
				holder.energyTextView.setText( session.getFormattedEnergy());

			}
			
			return convertView;
		}
	
		/**
		 * Caches the three text views of one row, so getView does not look them up again on reuse.
		 */
		private class ViewHolder {
				/* Values are in-line with the detail second version listview */
			TextView dateTextView;
			TextView stationTextView;
			TextView energyTextView;
		}
	}
		
}
