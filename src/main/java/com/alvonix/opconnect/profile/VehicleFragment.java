/*
 * Shows the signed-in user's vehicles as a list and lets the user add or delete them, using the
 * back office API for all data. Each onResume registers for back-office reachability changes and
 * calls reload. reload fetches the vehicle summaries and clears the shared _detailList.
 * handleNextSummary then fetches each vehicle one request at a time, appends it, and finally
 * rebinds the adapter. Delete buttons in the rows call the delete endpoint and reload on success.
 * Connection failures mark the back office unreachable in the application state and in the stored
 * InitialStartUp row, then emit a change; this fragment handles that change by popping back to the
 * profile menu.
 */
package com.alvonix.opconnect.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.Vehicle;
import com.alvonix.api.data.VehicleDetailInfo;
import com.alvonix.api.response.VehiclesResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleFragment extends Fragment implements IOnBackOfficeIsReachableChange {
    /**
     * Static, so every instance of this fragment shares the box and the query; each onCreate
     * rebuilds them. The failure handlers read the first InitialStartUp row through the query.
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;
    /**
     * Built lazily on the first add click and then reused, so later clicks push the same instance.
     */
    private AddVehicleFragment _addVehicleFragment = null;
    /**
     * Each adapter this fragment creates wraps this same list. reload clears it and
     * handleNextSummary appends to it, so the list must never be replaced.
     */
    private final ArrayList<Vehicle> _detailList = new ArrayList<>(); //created once
    private VehicleDetailAdapter _adapter;
    private BorderListView _vehicleListView = null;
    private TextView _yearLabel;
    private TextView _makeLabel;
    private TextView _modelLabel;
    private PrimaryButton _addButton;
    private SecondaryButton _backButton;
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
    /**
     * Always holds this fragment; the same reference is used to register and unregister, so the
     * two calls match.
     */
    private IOnBackOfficeIsReachableChange _backOfficeChange;
    private UserAccountService _accountService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);

            //instantiate all non-view based global variables
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;
            _accountService = new UserAccountService();

            //object box db init & initial startup entry init
            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();
            // Guarantees at least one InitialStartUp row, which the failure handlers rely on when
            // they call get(0) on the query result.
            if( _initialStartUpQuery.find().size() == 0 ) //first time the app is started on device
            {
                InitialStartUp initialStartUp = new InitialStartUp();
                _initialStartUpBox.put(initialStartUp);
            }
        }
        catch (Exception ex){ ex.printStackTrace(); }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {
            super.onCreateView(inflater, container, savedInstanceState);
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            View rootView = inflater.inflate(R.layout.vehicle_fragment, container, false);

            //add vehicle button setup
            _addButton = rootView.findViewById(R.id.vehicleAddButton);
            _addButton.setOnClickListener((View btn) -> {
                _addButton.onButtonClicked();

                //navigate to add vehicle fragment
                if (_addVehicleFragment == null) {
                    String profileFragmentName = VehicleFragment.class.getName();
                    _addVehicleFragment = new AddVehicleFragment();
                    _addVehicleFragment.defineUpdateListener(profileFragmentName);
                }

                String addVehicleFragmentName = AddVehicleFragment.class.getName();
                MainActivity.getFragmentTabManager().pushFragment(_addVehicleFragment, addVehicleFragmentName);
            });

            //label references
            _yearLabel = rootView.findViewById(R.id.vehicleYearLabel);
            _makeLabel = rootView.findViewById(R.id.vehicleMakeLabel);
            _modelLabel = rootView.findViewById(R.id.vehicleModelLabel);

            //list view reference, adapter creation & assignment
            _vehicleListView = rootView.findViewById(R.id.vehicleList);
            // The adapter is bound to _detailList at once, so the list view shows whatever that
            // list holds before the first reload completes.
            _adapter = new VehicleDetailAdapter(requireContext(), _detailList);
            _vehicleListView.setAdapter(_adapter);

            //back button setup
            _backButton = rootView.findViewById(R.id.vehicleBackButton);
            _backButton.setOnClickListener((View btn) -> {
                _backButton.onButtonClicked();
                // Leaves this screen by popping it from the current tab's fragment stack.
                MainActivity.getFragmentTabManager().popFragment();
            });

            //refresh view configuration
            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.vehicleListSwipeRefresh);
            // The pull indicator is stopped immediately; reload shows the activity spinner as the
            // progress indicator instead.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                swipeRefreshLayout.setRefreshing(false);
                reload();
            });

            return rootView;
        }
        catch (Exception ex){ ex.printStackTrace(); }
        // Reached only when setup threw, which leaves the fragment without a view.
        return null;
    }

    @Override
    public void onResume() {
        try
        {
            super.onResume();
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
            // Both buttons are set back to state true on every return to this screen, before the
            // fetch starts.
            _addButton.setState(true);
            _backButton.setState(true);
            // Refetching on every resume makes a vehicle added on the add screen appear when the
            // user comes back.
            reload();
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onPause() {
        try
        {
            super.onPause();
            // Pairs with the registration in onResume, so reachability changes are handled only
            // while this screen is in the foreground.
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    private void reload() {
        // The callback's lambda can only capture effectively final locals, so the reference is
        // final and its content is replaced. The reference starts out holding an empty list, so a
        // 200 reply with a null body or null Items is treated as having no vehicles.
        final AtomicReference<List<VehicleDetailInfo>> summaries = new AtomicReference<>(Collections.synchronizedList(new ArrayList<>()));

        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).enableSpinner();
        }

        // The request runs asynchronously. Every callback switches to the UI thread with
        // runOnUiThread before it touches views or the shared list.
        Call<VehiclesResponse> call = OpconnectApi.getOpconnectClient().Vehicles(_accountService.getUserAuthorization());
        call.enqueue(new Callback<VehiclesResponse>() {
            @Override
            public void onResponse(Call<VehiclesResponse> call, Response<VehiclesResponse> response) {
                try
                {
                    // requireActivity throws once the fragment is detached. The surrounding catch
                    // prints the exception, so a reply that arrives after the user left this
                    // screen changes nothing.
                    requireActivity().runOnUiThread(() -> {
                        try
                        {
                            int statusCode = response.code();
                            if( !OpConnectApplication.isRelease )
                                Log.d("@@@", "1 status -->" + statusCode);

                            // Only 200 counts as success. Any other code turns off the spinner,
                            // shows the server message and leaves the current list untouched.
                            if (statusCode == 200) {
                                VehiclesResponse vehiclesResponse = response.body();
                                if (vehiclesResponse != null)
                                    if (vehiclesResponse.Items != null)
                                        summaries.set(Collections.synchronizedList(vehiclesResponse.Items));

                                // The list is emptied before any vehicle is fetched, so it is
                                // rebuilt from scratch. The adapter is rebound only when the last
                                // summary has been handled.
                                synchronized (_detailList) {
                                    _detailList.clear();
                                }

                                if (summaries.get().isEmpty()) {
                                    // No vehicles: hide the column labels and the list
                                    _yearLabel.setVisibility(View.GONE);
                                    _makeLabel.setVisibility(View.GONE);
                                    _modelLabel.setVisibility(View.GONE);
                                    _vehicleListView.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    // Phase from invisible to visible
                                    _yearLabel.setVisibility(View.VISIBLE);
                                    _makeLabel.setVisibility(View.VISIBLE);
                                    _modelLabel.setVisibility(View.VISIBLE);
                                    _vehicleListView.setVisibility(View.VISIBLE);
                                }
                                // The empty case also passes through here, so the spinner is
                                // turned off and the adapter rebound. For example, three summaries
                                // give three Vehicle requests in sequence, and the fourth call,
                                // with an empty list, finishes the load.
                                handleNextSummary(summaries.get()); //kicks off the vehicle obj retrieval (1 by 1)
                            }
                            else {
                                FragmentActivity activity2 = getActivity();
                                if (activity2 != null)
                                    ((MainActivity) activity2).disableSpinner();
                                Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    });
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }

            @Override
            public void onFailure(@NonNull Call<VehiclesResponse> call, @NonNull Throwable ex) {
                try
                {
                    requireActivity().runOnUiThread(() -> {
                        try
                        {
                            FragmentActivity activity2 = getActivity();
                            if (activity2 != null)
                                ((MainActivity) activity2).disableSpinner();

                            MainActivity.displayNetworkProblemToast(getActivity());
                            // The reachability flag is flipped only for connection-level errors,
                            // and only on the change from reachable to unreachable. The stored row
                            // is updated to match, and emitBackOfficeChange notifies registered
                            // listeners, this fragment included. Other errors only show the
                            // network toast.
                            if( (ex instanceof ConnectException || ex instanceof UnknownHostException) && OpConnectApplication.getBackOfficeIsReachable())
                            {
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                List<InitialStartUp> startUps = _initialStartUpQuery.find();
                                InitialStartUp initialStartUp = startUps.get(0);
                                initialStartUp.isBackOfficeReachable = false;
                                _initialStartUpBox.put(initialStartUp);
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }
                        }
                        catch (Exception ex1) { ex1.printStackTrace(); }
                    });
                }
                catch (Exception ex1) { ex1.printStackTrace(); }
            }
        });
    }

    /**
     * Consumes the summaries list from the front, one network request per element. Each callback
     * calls back in with the same list, so the requests run strictly one after another and
     * successful vehicles land in _detailList in summary order. The chain continues through
     * callbacks, not through the call stack.
     */
    private void handleNextSummary(List<VehicleDetailInfo> summaries) {
        if (summaries.size() == 0) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((MainActivity) activity).disableSpinner();
            }

            // The adapter must be replaced on the UI thread
            getActivity().runOnUiThread(() -> {
                // A new adapter over the same list makes the list view redraw with every fetched
                // vehicle. It is built with the application context rather than the fragment's
                // context.
                _adapter = new VehicleDetailAdapter(getActivity().getApplicationContext(), _detailList);
                _vehicleListView.setAdapter(_adapter);
            });
        }
        else {
            // The vehicle ID is the second '/'-separated segment of the summary URI, so
            // "vehicles/42" gives 42. A non-numeric segment throws NumberFormatException, which
            // the caller's catch prints, and the remaining summaries are then not fetched.
            String[] tokens = summaries.remove(0).URI.split("/");

            Call<Vehicle> call = OpconnectApi.getOpconnectClient().Vehicle(Integer.parseInt(tokens[1]), _accountService.getUserAuthorization());
            call.enqueue(new Callback<Vehicle>() {
                @Override
                public void onResponse(@NonNull Call<Vehicle> call, @NonNull Response<Vehicle> response) {
                    try
                    {
                        requireActivity().runOnUiThread(() -> {
                            try
                            {
                                // A non-200 reply drops that vehicle and the chain moves on. A 200
                                // reply with a null body adds null, which getView skips through
                                // its null check.
                                if (response.code() == 200) {
                                    Vehicle vehicle = response.body();
                                    synchronized (_detailList) {
                                        _detailList.add(vehicle);
                                    }
                                }
                                handleNextSummary(summaries); //recursively handles the summaries
                            }
                            catch (Exception ex) { ex.printStackTrace(); }
                        });
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }

                @Override
                public void onFailure(@NonNull Call<Vehicle> call, @NonNull Throwable ex) {
                    try
                    {
                        requireActivity().runOnUiThread(() -> {
                            try
                            {
                                // Both branches continue with the next summary, so one failed
                                // vehicle does not stop the others. Connection errors additionally
                                // mark the back office unreachable, once per change.
                                if( (ex instanceof ConnectException || ex instanceof UnknownHostException) )
                                {
                                    if( OpConnectApplication.getBackOfficeIsReachable() )
                                    {
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                        List<InitialStartUp> startUps = _initialStartUpQuery.find();
                                        InitialStartUp initialStartUp = startUps.get(0);
                                        initialStartUp.isBackOfficeReachable = false;
                                        _initialStartUpBox.put(initialStartUp);
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                    }
                                    handleNextSummary(summaries); //continue with the remaining summaries
                                }
                                else
                                    handleNextSummary(summaries); //recursive kick off to handle next summaries
                            }
                            catch (Exception ex1) { ex1.printStackTrace(); }
                        });
                    }
                    catch (Exception ex1) { ex1.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Invoked through emitBackOfficeChange while registered, that is between onResume and onPause.
     * It pops back to ProfileMenuFragment only when the back office is unreachable and the user is
     * logged in.
     */
    @Override
    public void backOfficeIsReachableChange() {
        //back office became unreachable: return to the profile menu
        if( !OpConnectApplication.getBackOfficeIsReachable() && _accountService.isLoggedIn() )
            MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
    }

    /**
     * Declared as an inner class so its row listeners can reach the fragment's getActivity,
     * reload, _accountService and the ObjectBox fields.
     */
    private class VehicleDetailAdapter extends ArrayAdapter<Vehicle> {

        /**
         * Cached in each row view's tag, so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            TextView yearTextView;
            TextView makeTextView;
            TextView modelTextView;
            SecondaryButton deleteButton;
        }

        public VehicleDetailAdapter(@NonNull Context context, ArrayList<Vehicle> vehicleDetails) {
            super(context, R.layout.vehicle_detail, vehicleDetails);
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row, which is inflated and given its holder.
            // Otherwise a recycled row reuses the holder stored in its tag.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.vehicle_detail, parent, false);
                holder.yearTextView = convertView.findViewById(R.id.vehicleDetailYearText);
                holder.makeTextView = convertView.findViewById(R.id.vehicleDetailMakeText);
                holder.modelTextView = convertView.findViewById(R.id.vehicleDetailModelText);
                holder.deleteButton = convertView.findViewById(R.id.vehicleDetailDeleteButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Vehicle detail = getItem(position);
            if (null != detail) {
                holder.yearTextView.setText(detail.Year);
                holder.yearTextView.setTextColor(Color.BLACK);

                holder.makeTextView.setText(detail.Model.Make.Title);
                holder.makeTextView.setTextColor(Color.BLACK);

                holder.modelTextView.setText(detail.Model.Title);
                holder.modelTextView.setTextColor(Color.BLACK);

                // A new listener replaces the old one on each bind, so a recycled row's button
                // deletes the vehicle it currently shows.
                DeleteButtonListener listener = new DeleteButtonListener(detail, holder.deleteButton);
                holder.deleteButton.setOnClickListener(listener);
            }

            return convertView;
        }

        private class DeleteButtonListener implements View.OnClickListener {
            /**
             * Holds the whole Vehicle, of which only ID is used, when the delete request is built.
             */
            private final Vehicle _vehicleUri;
            private final SecondaryButton _button;

            protected DeleteButtonListener(Vehicle vehicleUri, SecondaryButton button)
            {
                this._vehicleUri = vehicleUri;
                this._button = button;
            }

            @Override
            public void onClick(View v)
            {
                // Nothing is sent while the view is disabled.
                if( v.isEnabled() ) //prevent multiple deletes from occurring
                {
                    _button.onButtonClicked();

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ((MainActivity) activity).enableSpinner();
                    }

                    // The vehicle is deleted by its ID with the current user's authorization.
                    Call<Boolean> call = OpconnectApi.getOpconnectClient().DeleteVehicle(_vehicleUri.ID, _accountService.getUserAuthorization());
                    call.enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            try
                            {
                                requireActivity().runOnUiThread(() -> {
                                    try
                                    {
                                        ((MainActivity) getActivity()).disableSpinner();

                                        int statusCode = response.code();
                                        if( !OpConnectApplication.isRelease )
                                            Log.d("@@@", "1 status -->" + statusCode);

                                        if (statusCode == 200) {
                                            // On success the whole list is fetched again rather
                                            // than the row being removed locally. This lambda
                                            // already runs on the UI thread, so runOnUiThread
                                            // calls reload immediately.
                                            getActivity().runOnUiThread(() ->reload());
                                        }
                                        else
                                            Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                                    }
                                    catch (Exception ex) { ex.printStackTrace(); }
                                });
                            }
                            catch (Exception ex) { ex.printStackTrace(); }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable ex) {
                            try
                            {
                                requireActivity().runOnUiThread(() -> {
                                    try
                                    {
                                        ((MainActivity) getActivity()).disableSpinner();
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                        // Same rule as in reload: only a connection error on the
                                        // change from reachable updates the flag and the stored
                                        // row and emits the change.
                                        if( (ex instanceof ConnectException || ex instanceof UnknownHostException) && OpConnectApplication.getBackOfficeIsReachable())
                                        {
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                            List<InitialStartUp> startUps = _initialStartUpQuery.find();
                                            InitialStartUp initialStartUp = startUps.get(0);
                                            initialStartUp.isBackOfficeReachable = false;
                                            _initialStartUpBox.put(initialStartUp);
                                            BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                        }
                                    }
                                    catch (Exception ex1) { ex1.printStackTrace(); }
                                });
                            }
                            catch (Exception ex1) { ex1.printStackTrace(); }
                        }
                    });
                }
            }
        }
    }
}
