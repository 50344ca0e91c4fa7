/*
 * Offers two ways to add a charger: a Bluetooth button, kept invisible, that pushes
 * BluetoothChargerSetUpFragment, and a Wi-Fi button that starts a camera scan. Before scanning,
 * the Wi-Fi path resets the session authorization status to EMPTY, then prepares the scanner with
 * this fragment's class name and opens it.
 */
package com.alvonix.opconnect.chargers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.ICameraScan;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

public class SetUpNewChargerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            super.onCreateView(inflater, container, savedInstanceState);

            View setUpCharger = inflater.inflate(R.layout.set_up_new_charger_fragment, container, false);

            final PrimaryButton testProvisionButton = setUpCharger.findViewById(R.id.setUpBluetoothChargerButton);

            // The bluetooth set-up button is kept hidden
            testProvisionButton.setVisibility(View.INVISIBLE);

            // INVISIBLE keeps the button's space in the layout, and this listener stays attached.
            testProvisionButton.setOnClickListener(view -> {

                testProvisionButton.onButtonClicked();

                // Open the bluetooth charger set-up fragment
                BluetoothChargerSetUpFragment bluetoothChargerSetUpFragment = new BluetoothChargerSetUpFragment();

                MainActivity.getFragmentTabManager().pushFragment(3,
                        bluetoothChargerSetUpFragment, BluetoothChargerSetUpFragment.class.getName());

            });

            final PrimaryButton setUpWifiCharger = setUpCharger.findViewById(R.id.setUpWifiChargerButton);
            setUpWifiCharger.setOnClickListener(view -> {

                setUpWifiCharger.onButtonClicked();

                // Start a new authorization session
                new UserAccountService().setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);

                ICameraScan cameraScanner = MainActivity.getCameraScanner();
                // The scanner is prepared with tab index 3, this fragment's name and a null third
                // argument before openCameraWrapper is called.
                cameraScanner.prepCameraScanner(3,
                        SetUpNewChargerFragment.class.getName(),
                        null);
                cameraScanner.openCameraWrapper();

            });

            return setUpCharger;

        } catch (Exception ex) {
            // Any failure while building the view is printed and null is returned.
            ex.printStackTrace();

            return null;
        }
    }

}
