/*
 * Shows an offline screen for the profile tab with a retry button that calls the session endpoint
 * to check whether the back office can be reached. A successful check marks the back office
 * reachable in OpConnectApplication, saves the flag in the InitialStartUp ObjectBox row that
 * onCreate makes sure exists, signals the change, and moves tab 3 to the profile menu or the login
 * screen. A connection or unknown-host failure marks it unreachable in the same way. The fragment
 * listens for reachability changes only between onResume and onPause, and pops its parent
 * HostFragment's back stack once the back office is reachable.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.HostFragment;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineProfileMenuFragment extends Fragment implements IOnBackOfficeIsReachableChange {

    /**
     * Assigned in onCreateView, so onResume and the failure callback both need the view to have
     * been inflated first.
     */
    private PrimaryButton _connectionRetryButton = null;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    /**
     * This fragment as its own listener; the same reference goes to register in onResume and to
     * unregister in onPause, so the two calls match.
     */
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    /**
     * Static, so every instance shares one box and one query; each onCreate assigns them again
     * from ObjectBox.
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;

    public OfflineProfileMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;

            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();
            // Makes sure at least one InitialStartUp row exists, because both network callbacks
            // read find().get(0) and would throw on an empty box.
            if(_initialStartUpQuery.find().size() == 0) {
                InitialStartUp initialStartUp = new InitialStartUp();
                _initialStartUpBox.put(initialStartUp);
            }
        }
        catch(Exception ex)
        {
            // Errors are only printed, so a failure here leaves the static box and query as they
            // were before.
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.profile_menu_offline_fragment, container, false);

            // The click handler sends a session request to test reachability; the spinner shown
            // here is hidden again in both callbacks.
            _connectionRetryButton = (PrimaryButton) view.findViewById(R.id.offlineProfileMenuButton);
            _connectionRetryButton.setOnClickListener(v -> {

                _connectionRetryButton.onButtonClicked();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                // Asynchronous Retrofit call; both callbacks move to the UI thread through the
                // activity before they touch views or navigation.
                OpconnectApi.getOpconnectClient().session().enqueue(new Callback<SessionResponse>() {
                    @Override
                    public void onResponse(Call<SessionResponse> call, final Response<SessionResponse> response) {
                        try {
                            // requireActivity throws IllegalStateException if the fragment was
                            // detached before the reply came back; the outer catch logs that under
                            // the tag detached.
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    // Recovery runs only on a 200 while the app still thinks the
                                    // back office is unreachable; any other status, or a 200 when
                                    // already reachable, only hides the spinner below.
                                    if (response.code() == 200 && !OpConnectApplication.getBackOfficeIsReachable()) {


                                        // The in-memory flag is set before the change is
                                        // signalled, so anything reading getBackOfficeIsReachable
                                        // sees true; the flag is then saved to the InitialStartUp
                                        // row.
                                        OpConnectApplication.setBackOfficeIsReachable(true);
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                        initialStartUp.isBackOfficeReachable = true;
                                        _initialStartUpBox.put(initialStartUp);

                                        UserAccountService accountService = new UserAccountService();
                                        if (accountService.isLoggedIn()) {
                                            // Tab index 3 is the one the log text calls PROFILE;
                                            // if a ProfileMenuFragment is already on it, popping
                                            // back to that one avoids stacking a second copy.
                                            if (MainActivity.getFragmentTabManager().peekForNamedFragment(3, ProfileMenuFragment.class.getName())) {

                                                // Already pushed a ProfileMenu Fragment onto the PROFILE tab, so pop to that fragment
                                                MainActivity.getFragmentTabManager().popToNamedFragment(3, ProfileMenuFragment.class.getName());
                                            } else {
                                                Log.d("Offline", "pushing ProfileMenu onto PROFILE tab");
                                                ProfileMenuFragment profileMenuFragment = new ProfileMenuFragment();
                                                // This offline screen is popped first so the new
                                                // ProfileMenuFragment replaces it rather than
                                                // sitting on top of it.
                                                MainActivity.getFragmentTabManager().popFragment();
                                                MainActivity.getFragmentTabManager().pushFragment(3, profileMenuFragment, ProfileMenuFragment.class.getName());
                                            }
                                        } else {
                                            // User is not logged in.  Send them to the log in fragment

                                            if (!OpConnectApplication.isRelease) {
                                                Log.d("Offline", "Pushing Login Fragment to PROFILE tab");
                                            }

                                            // Not logged in, so tab 3 is popped back to its
                                            // LoginFragment entry.
                                            MainActivity.getFragmentTabManager().popToNamedFragment(3, LoginFragment.class.getName());
                                        }
                                    }

                                    // Runs for every reply, non-200 ones included, so the spinner
                                    // never stays visible after a response.
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).disableSpinner();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Log.e("detached", ex.toString());
                                }
                            });

                        }
                        catch(Exception ex)
                        {
                            Log.e("detached", ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<SessionResponse> call, Throwable t) {
                        try {
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).disableSpinner();
                                    }

                                    // Only connection-refused and unknown-host errors count as the
                                    // back office being unreachable; other failures, such as
                                    // timeouts, leave the flag unchanged.
                                    if (t instanceof ConnectException || t instanceof UnknownHostException) {

                                        // Acts only on a change from reachable to unreachable: it
                                        // sets the in-memory flag, saves false to the row, then
                                        // signals the change.
                                        if (OpConnectApplication.getBackOfficeIsReachable()) {

                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            InitialStartUp initialStartUp = _initialStartUpQuery.find().get(0);
                                            initialStartUp.isBackOfficeReachable = false;
                                            _initialStartUpBox.put(initialStartUp);

                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    }

                                    // Turns the retry button back on after any failure so the user
                                    // can try again.
                                    _connectionRetryButton.setState(true);
                                }
                                catch(Exception ex)
                                {
                                    Log.e("detached", ex.toString());
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            Log.e("detached", ex.toString());
                        }
                    }
                });
            });

            return view;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // If inflation or a view lookup fails, the fragment gets no view.
            return null;
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The fragment listens only while resumed; onPause removes the same listener.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            // Resets the retry button each time the screen comes back to the foreground.
            _connectionRetryButton.setState(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called on a reachability change. When the back office is reachable again, it pops the parent
     * HostFragment's back stack on the UI thread, which uncovers the screen below this one.
     * requireParentFragment throws if there is no parent, and the cast expects the parent to be a
     * HostFragment. When the back office is unreachable it does nothing.
     */
    @Override
    public void backOfficeIsReachableChange() {
        if (OpConnectApplication.getBackOfficeIsReachable()) {

            // Just go back to whatever we were doing before (on this screen's tab, which may not be the one on screen).
            requireActivity().runOnUiThread(((HostFragment) requireParentFragment())::popBackStack);
        }
    }
}
