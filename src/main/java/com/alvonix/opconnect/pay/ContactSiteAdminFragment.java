/*
 * Shows the screen telling the user to contact the site administrator about a station passed in
 * the fragment arguments. It fills in the station name and a support message built from a string
 * array plus the brand's email and phone contact. MainActivity._poppedToSelectCharging is cleared
 * when the view is built and set once OK pops the back stack to SelectChargingStationFragment.
 */
package com.alvonix.opconnect.pay;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactSiteAdminFragment extends Fragment {

    /**
     * Argument key under which the station is stored as a Serializable.
     */
    public static final String SCSF_STATION_KEY = "_station";

    private UserChargingStation _station;

    private PrimaryButton _okButton;

    /**
     * The stored value must be a UserChargingStation or the cast throws.
     */
    protected void setSelectedStation(Bundle args) {
        _station = (UserChargingStation) args.getSerializable(SCSF_STATION_KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An exception from the superclass is printed and not rethrown.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Defines the xml file for the fragment
            View vw = inflater.inflate(R.layout.contact_site_admin_fragment, container, false);

            // Without arguments _station stays unset, yet the station name is read below, so
            // callers must pass the station under SCSF_STATION_KEY.
            Bundle args = this.getArguments();
            if (args != null) {
                if (OpConnectApplication.getBackOfficeIsReachable() && getActivity() != null) {
                    ((MainActivity) getActivity()).disableSpinner();
                }

                setSelectedStation(args);
            }
            BrandedApplication app = new BrandedApplication(OpConnectApplication.applicationType);
            MainActivity._poppedToSelectCharging = false;
            TextView whichStation = (TextView) vw.findViewById(R.id.siteAdminStationNameView);
            whichStation.setTextColor(Color.BLACK);
            whichStation.setText(_station.getStationName());

            TextView supportModal = (TextView) vw.findViewById(R.id.siteAdminText);
            supportModal.setTextColor(Color.BLACK);
            List<String> myList = new ArrayList<String>();
            String[] myArray = getResources().getStringArray(R.array.siteAdminSupportArray);
            Collections.addAll(myList, myArray);
            // Uses entries 0, 2 and 4 of the array with the brand email and phone between them, so
            // the array needs at least five entries; entries 1 and 3 are not used.
            String adminModal = myList.get(0) + " " + app.getEmailContact() + " " + myList.get(2) + " " + app.getPhoneContact() + " " + myList.get(4);
            supportModal.setText(adminModal);

            _okButton = (PrimaryButton) vw.findViewById(R.id.siteAdminOkButton);
            // The button's own click handling runs before the back stack is popped and the flag
            // set.
            _okButton.setOnClickListener(view -> {
                _okButton.onButtonClicked();
                MainActivity.getFragmentTabManager()
                        .popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
                MainActivity._poppedToSelectCharging = true;
            });

            return vw;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).disableSpinner();
        }
    }

}
