/*
 * Shows the outcome of a reservation request and then navigates away on its own. onResume reads a
 * status code, an add status and a location from the arguments. displayReservationStatus fills the
 * labels from these and, unless the add status is 4, posts popToSelectCharging to run 15 seconds
 * later. The static _isSafeToPushFragment flag is true only between onResume and onPause. If the
 * delayed runnable fires while the fragment is paused it only records that it ran, and the next
 * onResume then pops tab 1 instead. The add-funds button, the second button and the third text
 * stay hidden except for add status 4.
 */
package com.alvonix.opconnect.pay;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.map.ChargingStationDetailFragment;
import com.alvonix.opconnect.profile.BillingCardFragment;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.net.HttpURLConnection;

public class ReservationStatusFragment extends Fragment
{
	private TextView _reservationStatusTitle = null;
	private ImageView _reservationStatusIcon = null;
	private TextView _reservationText1 = null;
	private TextView _reservationLocation = null;
	private TextView _reservationText2 = null;
	private PrimaryButton _addFundsButton = null;
	private TextView _reservationText3 = null;
	private SecondaryButton _reservationButton2 = null;
	private Integer _statusCode;
	private Integer _addStatus;
	
	private boolean _fragmentPushed = false;
	private boolean _runnableRan = false;
	/**
	 * Static, so every instance of this fragment shares it; onResume sets it and onPause clears
	 * it.
	 */
	private static boolean _isSafeToPushFragment = false;
	private static final long ONE_SECOND = 1000;
	
	/**
	 * Checks tabs in the order 1, 0, 2 for the one with this fragment's class name on top. Tab 1
	 * is popped to SelectChargingStationFragment. Tabs 0 and 2 are popped to
	 * ChargingStationDetailFragment and then one more fragment is popped. _fragmentPushed is set
	 * only when a branch runs, but _runnableRan is set every time, so onResume can tell that a
	 * delayed pop was skipped.
	 */
	private final Runnable popToSelectCharging = () ->
	{
		if ( _isSafeToPushFragment )
		{
			if (MainActivity.getFragmentTabManager().peekOnTab(1).equalsIgnoreCase(ReservationStatusFragment.class.getName()))
			{
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
				_fragmentPushed = true;
			}
			else if (MainActivity.getFragmentTabManager().peekOnTab(0).equalsIgnoreCase(ReservationStatusFragment.class.getName()))
			{
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(0, ChargingStationDetailFragment.class.getName());
				MainActivity.getFragmentTabManager().popFragment();
				_fragmentPushed = true;
			}
			else if (MainActivity.getFragmentTabManager().peekOnTab(2).equalsIgnoreCase(ReservationStatusFragment.class.getName()))
			{
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(2, ChargingStationDetailFragment.class.getName());
				MainActivity.getFragmentTabManager().popFragment();
				_fragmentPushed = true;
			}
		}
		
		_runnableRan = true;
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			View fragment = inflater.inflate(R.layout.reservation_status, container, false);
			
			_reservationStatusTitle = fragment.findViewById(R.id.reservationStatus);
			_reservationStatusIcon = fragment.findViewById(R.id.reservationStatusIcon);
			_reservationText1 = fragment.findViewById(R.id.reservationStatusText1);
			_reservationLocation = fragment.findViewById(R.id.reservationStatusText2);
			_reservationText2 = fragment.findViewById(R.id.reservationStatusText3);
			
			_addFundsButton = fragment.findViewById(R.id.reservationStatusButton1);
			// Opens billing: switches to tab 3, pushes a BillingCardFragment there, then pops tab
			// 1 back to the select-charging screen and sets MainActivity._poppedToSelectCharging.
			_addFundsButton.setOnClickListener(view ->
			{
				_addFundsButton.onButtonClicked();
				MainActivity activity = (MainActivity)getContext();
				
				// getContext is null once the fragment is detached, so only the tab switch is
				// skipped then; the push and pop below still run.
				if (activity != null)
				{
					activity.switchTab(3);
				}
				
				BillingCardFragment billingCardFragment = new BillingCardFragment();
				MainActivity.getFragmentTabManager().pushFragment(3, billingCardFragment, BillingCardFragment.class.getName());
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
				MainActivity._poppedToSelectCharging = true;
			});
			// Both buttons and the third text start hidden; displayReservationStatus shows them
			// only for add status 4.
			_addFundsButton.setVisibility(View.GONE);
			
			_reservationText3 = fragment.findViewById(R.id.reservationStatusText4);
			_reservationText3.setVisibility(View.GONE);
			
			_reservationButton2 = fragment.findViewById(R.id.reservationStatusButton2);
			_reservationButton2.setOnClickListener(view ->
			{
				_reservationButton2.onButtonClicked();
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
				MainActivity._poppedToSelectCharging = true;
			});
			_reservationButton2.setVisibility(View.GONE);
			
			return fragment;
		}
		catch (Exception exception)
		{
			// Any failure while inflating or binding is printed and the fragment gets no view.
			exception.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			
			Bundle arguments = this.getArguments();
			
			if ( arguments != null )
			{
				// getInt returns 0 for a missing key, so these are never null, and a missing
				// status code takes the generic failure branch of displayReservationStatus.
				_statusCode = arguments.getInt(ReservationFragment.RESERVATION_STATUS_CODE);
				_addStatus = arguments.getInt(ReservationFragment.RESERVATION_ADD_STATUS);
				
				String location = arguments.getString(ReservationFragment.RESERVATION_LOCATION);
				_reservationLocation.setText(location);
				
				// Set before displayReservationStatus schedules the delayed pop, so a runnable
				// that fires while still resumed can navigate.
				_isSafeToPushFragment = true;
				displayReservationStatus();
				
				// The delayed pop already ran while the fragment was paused and did nothing, so
				// tab 1 is popped to the select-charging screen now. Every resume with arguments
				// also schedules another delayed pop through displayReservationStatus.
				if (_runnableRan && !_fragmentPushed)
				{
					MainActivity.getFragmentTabManager().popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Any delayed pop that fires between now and the next onResume only sets _runnableRan.
		_isSafeToPushFragment = false;
	}
	
	private void displayReservationStatus()
	{
		// Unboxes _statusCode; only HTTP 200 reaches the add-status cases, and any other code
		// shows the generic failure text.
		if ( _statusCode == HttpURLConnection.HTTP_OK )
		{
			// Add status 1 is the only success. Statuses 2 to 5 share the failure title and icon
			// and set their own sentences. Any other value keeps the failure title but leaves the
			// two texts as laid out.
			if ( _addStatus == 1 )
			{
				_reservationStatusTitle.setText(getString(R.string.successExclaimLabel));
				_reservationStatusIcon.setImageResource(R.drawable.success);
				_reservationText1.setText(getString(R.string.youAreInReservationQueueSentence));
				_reservationText2.setText((getString(R.string.reservationNotificationNoticeSentence)));
			}
			else
			{
				_reservationStatusTitle.setText(getString(R.string.itDidntWorkPhrase).toUpperCase());
				_reservationStatusIcon.setImageResource(R.drawable.failure);
				
				if ( _addStatus == 2 )
				{
					_reservationText1.setText(getString(R.string.youAreInReservationQueueSentence));
					_reservationText2.setText((getString(R.string.alreadyInReservationQueueSentence)));
				}
				else if ( _addStatus == 3 )
				{
					_reservationText1.setText(getString(R.string.unableToAddToReservationQueueSentence));
					_reservationText2.setText((getString(R.string.locationNotReservableSentence)));
				}
				else if ( _addStatus == 4 )
				{
					_reservationText1.setText(getString(R.string.insufficientFundsToChargeHereSentence));
					_reservationText2.setText((getString(R.string.selectBelowToAddFundsSentence)));
					_addFundsButton.setVisibility(View.VISIBLE);
					_addFundsButton.setClickable(true);
					_reservationText3.setVisibility(View.VISIBLE);
					_reservationButton2.setVisibility(View.VISIBLE);
					_reservationButton2.setClickable(true);
				}
				else if ( _addStatus == 5 )
				{
					_reservationText1.setText(getString(R.string.unknownReservationErrorSentence));
					_reservationText2.setText(getString(R.string.pleaseTryAgainPhrase));
				}
			}
		}
		else
		{
			_reservationStatusTitle.setText(getString(R.string.itDidntWorkPhrase).toUpperCase());
			_reservationStatusIcon.setImageResource(R.drawable.failure);
			_reservationText1.setText(getString(R.string.unknownReservationErrorSentence));
			_reservationText2.setText(getString(R.string.pleaseTryAgainPhrase));
		}
		
		// Only the add status is tested, so a non-200 response whose add status is 4 also stays on
		// this page with no pop scheduled.
		if (_addStatus != 4)
		{
			// Stay on this page when funds need to be added; otherwise pop back later.
			popToSelectChargingFragmentAfterDone();
		}
	}
	
	private void popToSelectChargingFragmentAfterDone()
	{
		// Pause at the results page for a few seconds before popping back to the select charging list.
		Handler handler = new Handler();
		// Handler() binds to the looper of the calling thread, here the main thread via onResume;
		// the delay is 15 × 1000 = 15000 ms.
		handler.postDelayed(popToSelectCharging, ONE_SECOND * 15);
	}
}
