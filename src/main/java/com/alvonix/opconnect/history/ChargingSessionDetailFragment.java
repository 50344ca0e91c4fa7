/*
 * Shows the details of one charging session, taking every value as a string from the fragment's
 * argument bundle and writing it into the layout on each resume. onCreate builds the reachability
 * service and makes sure the ObjectBox InitialStartUp box holds a row. onCreateView binds the text
 * views, sets the branded logo and wires the close button. Between onResume and onPause the
 * fragment is registered for back office reachability changes. If the back office becomes
 * unreachable while a user is logged in, tab 3 is popped back to the profile menu, which removes
 * this screen.
 */
package com.alvonix.opconnect.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.List;

public class ChargingSessionDetailFragment extends Fragment implements IOnBackOfficeIsReachableChange {
	
		/* Constants */
	private static final int STATION_NAME_DISPLAY_LENGTH = 25;	
		/* Class references */
	private IOnBackOfficeIsReachableChange _backOfficeChange;
		/* UI elements */
	private TextView _station = null;
	private TextView _receptacle = null;
	private TextView _energyUsed = null;
	private TextView _duration = null;
	private TextView _startDate = null;
	private TextView _startTime = null;
	private TextView _costLabel = null;
	private TextView _cost = null;
		/* Service delivering back office reachability changes */
	private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
		/* Initialize the fragment object */  
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		try {
			super.onCreate(savedInstanceBundle);
			_backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
			_backOfficeChange = this;
			
			// Puts a fresh InitialStartUp row only when the box is empty, so the box always holds
			// at least one row afterwards; an existing row is left untouched.
			Box<InitialStartUp> initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
			Query<InitialStartUp> initialStartUpQuery = initialStartUpBox.query().build();
			List<InitialStartUp> queryResults = initialStartUpQuery.find();
			if (queryResults.size() == 0) {
				InitialStartUp initialStartUp = new InitialStartUp();
				initialStartUpBox.put(initialStartUp);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.session_detail_two_fragment, container, false);
			
            	/* Initialize UI elements within the layout */
			_station = (TextView) view.findViewById(R.id.sessionTwoDetailStationText);
			_receptacle = (TextView) view.findViewById(R.id.sessionTwoDetailReceptacleText);
			_energyUsed = (TextView) view.findViewById(R.id.sessionTwoDetailEnergyUsedText);
			_startDate = (TextView) view.findViewById(R.id.sessionTwoDetailStartDateText);
			_startTime = (TextView) view.findViewById(R.id.sessionTwoDetailStartTimeText);
			_duration = (TextView) view.findViewById(R.id.sessionTwoDetailDurationText);
			_costLabel = (TextView) view.findViewById(R.id.sessionTwoDetailCostLabel);
			_cost = (TextView) view.findViewById(R.id.sessionTwoDetailCostText);
            BrandedApplication branding = new BrandedApplication(OpConnectApplication.applicationType);
			ImageView imageView = (ImageView) view.findViewById(R.id.sessionTwoDetailImage);
			imageView.setImageResource(branding.getLogoImage());
            PrimaryButton closeButton = (PrimaryButton) view.findViewById(R.id.sessionTwoDetailCloseButton);
            // Tells the button about the click, then pops this fragment off the current tab's
            // stack and returns to the list it was pushed from.
            closeButton.setOnClickListener(view1 -> {
                closeButton.onButtonClicked();
                MainActivity.getFragmentTabManager().popFragment();
            });
            
            return view;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while inflating or binding leaves the fragment without a view.
            return null;
        }
    }
    
    	/* Access the associated data passed via bundle */
    private String getBundleString(Bundle bundle, String key) {
    	String value = "";
    	
    	try {
    		value = bundle.getString(key);
    	} catch (Exception e) {
    		// do nothing
    	}
    	
    	return value;
    }
    
	@Override
	public void onResume() {
		
		try {
			super.onResume();
			// Paired with the unregister in onPause, so reachability callbacks reach this fragment
			// only while it is resumed.
			_backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
			
				/* update UI */		
			Bundle bundle = this.getArguments();
			String text = getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_STATION_NAME);
			// Example: with a limit of 25, a 26-character name is longer than 25, so substring(0,
			// 24) keeps its first 24 characters.
			if (text.length() > STATION_NAME_DISPLAY_LENGTH)
				text = text.substring(0, STATION_NAME_DISPLAY_LENGTH-1);			
			_station.setText(text);
			_receptacle.setText(getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_CONNECTOR_ID));
			_energyUsed.setText(getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_ENERGY));
			_startDate.setText(getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_START_DATE));
			_startTime.setText(getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_START_TIME));
			_duration.setText(getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_DURATION));
			text = getBundleString(bundle, ChargingSessionHistoryFragment.SESSION_DETAIL_COST);
			// The history list sends an empty cost string when a session's cost is -1; that hides
			// both the label and the value. Visibility is set in both branches because onResume
			// can run again on the same views.
			if (text.isEmpty()) {
				_costLabel.setVisibility(View.GONE);
				_cost.setVisibility(View.GONE);
			} else {
				_costLabel.setVisibility(View.VISIBLE);
				_cost.setVisibility(View.VISIBLE);
				_cost.setText(text);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// Uses the same reference that was registered, so the listener is really removed.
			_backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void backOfficeIsReachableChange() {
		if (!OpConnectApplication.getBackOfficeIsReachable()) {
			if (new UserAccountService().isLoggedIn()) {
				MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
			}
		}
		
	}
	

}
