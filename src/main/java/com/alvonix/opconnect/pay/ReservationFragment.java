/*
 * Shows a station location taken from the fragment arguments and lets the signed-in user join the
 * queue for it by email. The queue button is wired only when arguments are present. Its request
 * runs asynchronously while the main activity's spinner shows. A reply with a non-null body pushes
 * ReservationStatusFragment with the HTTP code, the returned integer and the location name. An
 * add-funds button that would open billing on tab 3 starts hidden and not clickable.
 */
package com.alvonix.opconnect.pay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.ReservationRequest;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.profile.BillingCardFragment;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReservationFragment extends Fragment {

    /**
     * Keys under which the queue result is stored in the bundle given to
     * ReservationStatusFragment.
     */
    protected static String RESERVATION_LOCATION = "reservation_location_key";
    protected static String RESERVATION_STATUS_CODE = "reservation_status_code_key";
    protected static String RESERVATION_ADD_STATUS = "reservation_add_status_key";

    public ReservationFragment() {
        // access storage of charging stations details
        new NearbyChargingStationService();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An exception from super.onCreate is printed and swallowed.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.reservation_fragment, container, false);

            BrandedApplication _brand = new BrandedApplication(OpConnectApplication.applicationType);
            TextView locationTitle = (TextView) rootView.findViewById(R.id.reservationStationLocation);

            /*Add to queue view*/
            TextView statusDisplay = rootView.findViewById(R.id.addToQueueStatus);
            // INVISIBLE rather than GONE, so the status view still takes its layout space.
            statusDisplay.setVisibility(View.INVISIBLE);

            SecondaryButton addFunds = rootView.findViewById(R.id.reservationAddFundsButton);
            // Hidden and not clickable. If shown, its listener pushes BillingCardFragment onto tab
            // 3 and switches to that tab.
            addFunds.setVisibility(View.GONE);
            addFunds.setClickable(false);
            addFunds.setOnClickListener(v -> {
                addFunds.onButtonClicked();
                BillingCardFragment fragContain5 = new BillingCardFragment();
                IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
                fragmentTabManager.pushFragment(3, fragContain5, BillingCardFragment.class.getName());
                // getContext is null once the fragment is detached, in which case the tab switch
                // is skipped.
                MainActivity main = (MainActivity) getContext();
                if (main != null) {
                    main.switchTab(3);
                }
            });
            Bundle detail = this.getArguments();
            if (detail != null){
                // A missing title makes name.trim() throw, which the outer catch turns into a null
                // view. A missing id reads as 0.
                String name = detail.getString("StationLocationTitle" ) ;
                int locationID = detail.getInt("StationLocationId");
                locationTitle.setText(name.trim());

                PrimaryButton queueButton = rootView.findViewById(R.id.reservationQueueButton);
                queueButton.setOnClickListener(v -> {
                    queueButton.onButtonClicked();
                    // The spinner is enabled before the request. The success path, the failure
                    // path and the missing-email branch each disable it again.
                    final Activity main = getActivity();
                    if (main != null) {
                        ((MainActivity) main).enableSpinner();
                    }
                    // call api addToQueue
                    UserAccountService service = new UserAccountService();
                    // Uses the user token rather than the generic one. A null or empty email skips
                    // the request and shows a log-in toast instead.
                    String token = service.getUserAuthorization();
                    String email = service.getEmail();
                    if (email != null && !email.isEmpty()) {
                        ReservationRequest body = new ReservationRequest(locationID, email);
                        Call<Integer> addToQueueCall = OpconnectApi.getOpconnectClient().AddToQueue(token, body);

                        addToQueueCall.enqueue(new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                try {
                                    // requireActivity throws when the fragment is detached. That
                                    // exception and any from inside the UI task are caught and
                                    // logged.
                                    final Activity activity = requireActivity();
                                    activity.runOnUiThread(() -> {
                                        try {
                                            final Activity act = getActivity();
                                            if (act != null) {
                                                ((MainActivity) act).disableSpinner();
                                            }
                                            // Retrofit leaves body null for unsuccessful codes, so
                                            // those replies only hide the spinner and do not
                                            // navigate.
                                            if (response.body() != null) {
                                                int status = response.code();
                                                Bundle bundle = new Bundle();
                                                if (!OpConnectApplication.isRelease) {
                                                    Log.d("@@@", "1 status -->" + status);
                                                }
                                                // The HTTP code and the returned integer are passed
                                                // separately, so the status page gets both.
                                                bundle.putInt(RESERVATION_STATUS_CODE, status);
                                                bundle.putInt(RESERVATION_ADD_STATUS, response.body());
                                                bundle.putString(RESERVATION_LOCATION, name.trim());
                                                IFragmentManagement fragmentManager = MainActivity.getFragmentTabManager();
                                                ReservationStatusFragment statusFragment = new ReservationStatusFragment();
                                                statusFragment.setArguments(bundle);
                                                // Uses the overload without a tab index, unlike the
                                                // add-funds push to tab 3.
                                                fragmentManager.pushFragment(statusFragment, ReservationStatusFragment.class.getName());
                                            }
                                        } catch (Exception ex) {
                                            Log.e("detached", ex.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("detached", e.toString());
                                }

                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                try {
                                    final Activity activity = requireActivity();
                                    activity.runOnUiThread(() -> {
                                        try {
                                            final Activity act = getActivity();
                                            if (act != null) {
                                                ((MainActivity) act).disableSpinner();
                                            }
                                            // A network failure hides the spinner and shows the
                                            // shared network-problem toast.
                                            MainActivity.displayNetworkProblemToast(getActivity());
                                        } catch (Exception ex) {
                                            Log.e("detached", ex.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("detached", e.toString());
                                }

                            }
                        });
                    } else {
                        if (main != null) {
                            ((MainActivity) main).disableSpinner();
                        }
                        Toast.makeText(getActivity(), getString(R.string.emailNotKnownLogInSentence), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception while building the view.
        return null;
    }

}
