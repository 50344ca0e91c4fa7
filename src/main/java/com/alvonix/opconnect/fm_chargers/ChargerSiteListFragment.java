/*
 * Shows one fleet site's charging stations in a list that refreshes itself, and lets the user stop
 * a running or suspended session from a row. onResume reads the site from the fragment arguments
 * and starts a background thread. While tabHasFocus(1) is true, that thread calls reloadStations
 * once per minute; otherwise it checks again every five seconds. reloadStations sends an
 * asynchronous backend request and, on the UI thread, fills the site header, refills the shared
 * _detailList in status order and notifies the adapter. Each row's state comes from
 * getStationStatus, which folds a station's port statuses into one value; the stop button sends a
 * remote-stop request for that station's active transaction.
 */
package com.alvonix.opconnect.fm_chargers;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrorex.TimeCounter;
import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.FleetChargePort;
import com.alvonix.api.data.FleetSite;
import com.alvonix.api.data.FleetStation;
import com.alvonix.api.data.JsonDate;
import com.alvonix.api.request.RemoteStopRequest;
import com.alvonix.api.response.FleetStationListResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.utilities.StationMapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargerSiteListFragment extends Fragment
{
    /**
     * Key under which the creator of this fragment must store a serializable FleetSite in the
     * arguments bundle; onResume reads it back.
     */
    public static final String FLEET_SITE = "FleetSite";
    /**
     * Milliseconds the update thread waits between reloads while the tab has focus (one minute).
     */
    private static final long SITE_UPDATE_INTERVAL = 60000;

    private FleetSite _site;
    /**
     * Volatile because the UI thread writes it (onResume, onPause, onStop, onDestroy) and the
     * update thread reads it on every loop pass. Setting it false ends the loop once the current
     * sleep returns.
     */
    private volatile boolean _siteListActive;
    /**
     * The thread most recently started by onResume. A loop that finds it is no longer this thread
     * exits, so an older thread left over from an earlier resume stops instead of running beside
     * the new one.
     */
    private volatile Thread _siteListThread;
    /**
     * Backing list shared with _adapter. reloadStations clears and refills this same instance in
     * place, so it must not be replaced by a new list after the adapter has been created.
     */
    private ArrayList<FleetStation> _detailList = null;
    private TextView _siteName;
    private TextView _siteAddress;
    private TextView _energyAlgorithm;
    private TextView _maxAvailableEnergy;
    private SiteStationDetailAdapter _adapter;

    private static final String CHARGER_ICON = "charging_station.png",
                                OUT_OF_ORDER_CHARGER_ICON = "outoforder_charging_station.png",
                                CAR_ICON = "simple_ev_black.png",
                                TRUCK_ICON = "single_truck_black.png",
                                BUS_ICON = "single_bus_black.png",
                                VAN_ICON = "single_van_black.png",
                                HOSE_ICON = "hose.png";

    /**
     * Opaque ARGB green, used for the energy text of a station that is charging.
     */
    private static final int DARK_GREEN = 0xFF088A08;

    /**
     * Status codes compared against FleetChargePort.portStatus. getStationStatus only ever returns
     * one of these six values.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int CHARGING = 2;
    private static final int SUSPENDED = 3;
    private static final int OFF_LINE = 10;
    private static final int OUT_OF_ORDER = 11;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            super.onCreateView(inflater, container, savedInstanceState);

            // Inflated without attaching, because the fragment manager adds the returned view to
            // the container itself.
            final View view = inflater.inflate(R.layout.site_stations_fragment, container, false);

            // Placeholder so _site is not null before onResume replaces it with the site from the
            // arguments.
            _site = new FleetSite();

            final SecondaryButton backButton = (SecondaryButton) view.findViewById(R.id.selectedSiteBackButton);
            // The back button pops this fragment off the tab's fragment stack.
            backButton.setOnClickListener(view1 ->
            {
                backButton.onButtonClicked();
                MainActivity.getFragmentTabManager().popFragment();
            });

            _siteName = (TextView) view.findViewById(R.id.selectedSiteNameLabel);
            _siteAddress = (TextView) view.findViewById(R.id.siteAddressLabel);
            _energyAlgorithm = (TextView) view.findViewById(R.id.siteEnergyAlgorithmLabel);
            _maxAvailableEnergy = (TextView) view.findViewById(R.id.siteMaxEnergyLimitLabel);

            BorderListView listView = (BorderListView) view.findViewById(R.id.siteStationsListView);
            listView.setVerticalScrollBarEnabled(true);
            _detailList = new ArrayList<>();
            // The application context is used rather than the activity, so the adapter does not
            // hold a reference to the activity.
            _adapter = new SiteStationDetailAdapter(requireActivity().getApplicationContext(), _detailList);
            listView.setAdapter(_adapter);

            _siteListActive = false;

            // Pull-to-refresh hides the indicator at once and relies on the activity spinner that
            // reloadStations turns on.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.siteStationsSwipeRefresh);
            swipeRefreshLayout.setOnRefreshListener(() -> {
                swipeRefreshLayout.setRefreshing(false);
                reloadStations();
            });

            // If anything above throws, the stack trace is printed and null is returned, so no
            // view is shown.
            return view;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();

            // restore the site from the creation bundle
            Bundle intentExtras = getArguments();
            if (intentExtras != null)
            {
                // If the bundle has no entry under FLEET_SITE, _site becomes null here.
                _site = (FleetSite) intentExtras.getSerializable(FLEET_SITE);
                if (_site != null)
                {
                    _siteName.setText(_site.name);
                }
            }

            _siteListActive = true;
            // A new thread is started on every resume. The old one exits through the identity
            // check in _siteListUpdate, or through _siteListActive, which onPause already set to
            // false.
            _siteListThread = new Thread(null, _siteListUpdate, "SiteMon");
            _siteListThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Binds FleetStation items to rows of the site_station_detail layout and sends remote-stop
     * requests when the user taps a row's stop button.
     */
    private class SiteStationDetailAdapter extends ArrayAdapter<FleetStation>
    {
        public SiteStationDetailAdapter(Context context, ArrayList<FleetStation> stations)
        {
            super(context, R.layout.site_station_detail, stations);
        }

        /**
         * Cached views and per-row state, stored in the row's tag. Because rows are recycled,
         * every field must be written again on each bind.
         */
        private class ViewHolder
        {
            int stationId;
            ImageView stationImage;
            TextView stationName;
            TextView portNum;
            TextView plugInTimestamp;
            ImageView chargingImage;
            PrimaryButton stopButton;
            /**
             * Time in milliseconds when this row's stop button was last pressed, or 0. getView
             * clears it when a press is more than a minute old, and it is reset to 0 for preparing
             * or suspended stations.
             */
            long stopButtonPressedTimestamp;
            ImageView vehicleImage;
            TextView sessionTimestamp;
            TextView energyUsed;
            int transactionId;
        }

        /**
         * Maps an icon file name (case-insensitive) to the matching drawable resource. Returns
         * null for any name not listed, which clears the ImageView it is set on.
         */
        private Drawable getImage(String icon)
        {
            if (icon.equalsIgnoreCase(CHARGER_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.charging_station);

            if (icon.equalsIgnoreCase(OUT_OF_ORDER_CHARGER_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.outoforder_charging_station);

            if (icon.equalsIgnoreCase(CAR_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.simple_ev_black);

            if (icon.equalsIgnoreCase(TRUCK_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.single_truck_black);

            if (icon.equalsIgnoreCase(BUS_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.single_bus_black);

            if (icon.equalsIgnoreCase(VAN_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.single_van_black);

            if (icon.equalsIgnoreCase(HOSE_ICON))
                return AppCompatResources.getDrawable(getContext(), R.drawable.hose);

            return null;
        }

        /**
         * Returns a friendly name for the station.
         */
        private String getStationName(String stationIdStr)  //chargeBoxId
        {
            // Names with an "OC-" prefix are kept as they are, for example "OC-12" stays "OC-12".
            // This check must come before the plain "OC" check, which would otherwise strip the
            // first two characters.
            if (stationIdStr.startsWith("OC-"))
                return stationIdStr;

            // For example "OC1234" becomes "1234".
            if (stationIdStr.startsWith("OC"))
                return stationIdStr.substring(2);           // return a string omitting "OC"

            return stationIdStr;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent)
        {
            ViewHolder viewHolder;
            View rowView = convertView;
            // A new row is inflated and its views are looked up only when there is no recycled
            // view. A recycled row reuses the holder stored in its tag.
            if (rowView == null)
            {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.site_station_detail, parent, false);

                viewHolder.stationImage = rowView.findViewById(R.id.siteChargingStation);
                viewHolder.stationName = rowView.findViewById(R.id.siteStationName);
                viewHolder.portNum = rowView.findViewById(R.id.sitePortNum);
                viewHolder.plugInTimestamp = rowView.findViewById(R.id.sitePlugInTimestamp);
                viewHolder.chargingImage = rowView.findViewById(R.id.siteChargingAnimation);
                viewHolder.stopButton = rowView.findViewById(R.id.stopSiteSessionButton);
                viewHolder.vehicleImage = rowView.findViewById(R.id.siteVehicleImage);
                viewHolder.sessionTimestamp = rowView.findViewById(R.id.siteSessionTimestamp);
                viewHolder.energyUsed = rowView.findViewById(R.id.siteEnergyUsed);
                viewHolder.stopButtonPressedTimestamp = 0;

                rowView.setTag(viewHolder);
            }
            else
                viewHolder = (ViewHolder) rowView.getTag();

            // fill data
            final FleetStation station = getItem(position);

            if (station != null)
            {
                Drawable image = getImage(CHARGER_ICON);

                // set station name
                viewHolder.stationName.setText(getStationName(station.chargeBoxId));
                // Reset to blue on every bind, so a recycled row does not keep the red (offline)
                // or black (out-of-order) color from a previous station.
                viewHolder.stationName.setTextColor(0xFF0000FF);
                viewHolder.stationId = station.stationId;

                // set port status
                String showTimestamp = "";
                String sessionTime = "";
                // One-based position of the active port in chargePortList, not its portNum. It
                // defaults to 1 if no port matches.
                int portPluggedIn = 1;
                float energyDrawn = 0;
                int stationStatus = getStationStatus(station);

                // Reset on every bind; only charging or suspended stations put a real transaction
                // id here.
                viewHolder.transactionId = -1;

                if (stationStatus == PREPARING || stationStatus == CHARGING || stationStatus == SUSPENDED)
                {
                    // If several ports share the station's aggregate status, the last one wins.
                    // Example: ports [IDLE, CHARGING, IDLE] give status CHARGING, and the second
                    // port matches, so the row shows port 2.
                    for (int i = 0; i < station.chargePortList.size(); i++)
                    {
                        FleetChargePort fleetPort = station.chargePortList.get(i);

                        if (fleetPort.portStatus == stationStatus)
                        {
                            portPluggedIn = i+1;

                            // The port's plug-in time is parsed into an epoch value and shown as a
                            // formatted date and time on two lines.
                            Long timeStampVal = OcppDateTime.valueOf(fleetPort.plugInTime);
                            JsonDate timestamp = new JsonDate(timeStampVal);
                            showTimestamp = timestamp.getFormattedDate() + "\n" + timestamp.getFormattedTime();


                            // A charging row shows when charging started. A suspended row shows
                            // when the session was suspended. A preparing row shows only the
                            // plug-in time.
                            if (stationStatus == CHARGING)
                            {
                                Long sessionTimeStampVal = OcppDateTime.valueOf(fleetPort.startCharging);
                                JsonDate sessionTimestamp = new JsonDate(sessionTimeStampVal);
                                sessionTime = sessionTimestamp.getFormattedDate() + "\n" + sessionTimestamp.getFormattedTime();
                                energyDrawn = fleetPort.energyDrawn;
                                viewHolder.transactionId = fleetPort.transactionId;
                            }
                            else if (stationStatus == SUSPENDED)
                            {
                                Long sessionTimeStampVal = OcppDateTime.valueOf(fleetPort.suspendTime);
                                JsonDate sessionTimestamp = new JsonDate(sessionTimeStampVal);
                                sessionTime = sessionTimestamp.getFormattedDate() + "\n" + sessionTimestamp.getFormattedTime();
                                energyDrawn = fleetPort.energyDrawn;
                                viewHolder.transactionId = fleetPort.transactionId;
                            }
                        }
                    }

                    // For example, with portPluggedIn 2 this is the localized port label followed
                    // by " 2".
                    String portStr = getResources().getString(R.string.portLabel) + " " + portPluggedIn;
                    viewHolder.portNum.setText(portStr);
                    viewHolder.portNum.setTextColor(0xFF0000FF);
                }
                else if (stationStatus == IDLE)
                {
                    String statusStr = getResources().getString(R.string.availableLabel);
                    viewHolder.portNum.setText(statusStr);
                    viewHolder.portNum.setTextColor(0xFF0000FF);
                }
                else if (stationStatus == OFF_LINE)
                {
                    viewHolder.stationName.setTextColor(0xFFFF0000);

                    String statusStr = getResources().getString(R.string.offlineLabel);
                    viewHolder.portNum.setText(statusStr);
                    viewHolder.portNum.setTextColor(0xFFFF0000);
                }
                else if (stationStatus == OUT_OF_ORDER)
                {
                    // Only the out-of-order state replaces the normal charger icon.
                    image = getImage(OUT_OF_ORDER_CHARGER_ICON);

                    viewHolder.stationName.setTextColor(0xFF000000);

                    String statusStr = getResources().getString(R.string.outOfOrderPhrase);
                    viewHolder.portNum.setText(statusStr);
                    viewHolder.portNum.setTextColor(0xFF000000);
                }

                // set charger image
                viewHolder.stationImage.setImageDrawable(image);

                // set plug-in timestamp
                if (stationStatus == PREPARING || stationStatus == CHARGING || stationStatus == SUSPENDED)
                {
                    viewHolder.plugInTimestamp.setText(showTimestamp);
                    viewHolder.plugInTimestamp.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.plugInTimestamp.setVisibility(View.INVISIBLE);

                // set charge animation and vehicle image
                boolean displayVehicleImage;

                if (stationStatus == CHARGING)
                {
                    displayVehicleImage = true;

                    // opening charging animation
                    viewHolder.chargingImage = rowView.findViewById(R.id.siteChargingAnimation);
                    GifDrawable gif = null;
                    try
                    {
                        gif = new GifDrawable(getContext().getAssets(), "charging.gif");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    viewHolder.chargingImage.setImageDrawable(gif);
                    viewHolder.chargingImage.setVisibility(View.VISIBLE);
                }
                else if (stationStatus == PREPARING || stationStatus == SUSPENDED)
                {
                    displayVehicleImage = true;

                    // show the hose image
                    Drawable hoseImage = getImage(HOSE_ICON);
                    // A preparing or suspended row clears any recorded stop-button press.
                    viewHolder.stopButtonPressedTimestamp = 0;

                    viewHolder.chargingImage.setImageDrawable(hoseImage);
                    viewHolder.chargingImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    displayVehicleImage = false;
                    viewHolder.chargingImage.setVisibility(View.INVISIBLE);
                }

                // set stop-charging button
                if (stationStatus == CHARGING || stationStatus == SUSPENDED)
                {
                    viewHolder.stopButton.setVisibility(View.VISIBLE);
                    viewHolder.stopButton.setClickable(true);

                    // have we previously pushed the stop button?
                    long time = new Date().getTime();

                    // clear a stop-button press older than a minute
                    if (time - viewHolder.stopButtonPressedTimestamp > 60000)
                        viewHolder.stopButtonPressedTimestamp = 0;
                }
                else
                {
                    viewHolder.stopButton.setVisibility(View.INVISIBLE);
                    viewHolder.stopButton.setClickable(false);
                }

                if (displayVehicleImage)
                {
                    // Every active station shows the bus icon.
                    Drawable vehicleImage = getImage(BUS_ICON); // TODO Need to get vehicle type

                    viewHolder.vehicleImage.setImageDrawable(vehicleImage);
                    viewHolder.vehicleImage.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.vehicleImage.setVisibility(View.INVISIBLE);

                // set session timestamp
                String energyStr = String.format(Locale.US, "%.02f", energyDrawn) + " kW";

                // Charging shows the session time and energy in normal green-on-white text.
                // Suspended shows them in bold black. All other states hide both.
                if (stationStatus == CHARGING)
                {
                    viewHolder.sessionTimestamp.setVisibility(View.VISIBLE);
                    viewHolder.energyUsed.setVisibility(View.VISIBLE);

                    viewHolder.sessionTimestamp.setText(sessionTime);
                    viewHolder.sessionTimestamp.setTypeface(null, Typeface.NORMAL);
                    viewHolder.energyUsed.setText(energyStr);
                    viewHolder.energyUsed.setTextColor(DARK_GREEN);
                    viewHolder.energyUsed.setTypeface(null, Typeface.NORMAL);
                }
                else if (stationStatus == SUSPENDED)
                {
                    viewHolder.sessionTimestamp.setVisibility(View.VISIBLE);
                    viewHolder.energyUsed.setVisibility(View.VISIBLE);

                    viewHolder.sessionTimestamp.setText(sessionTime);
                    viewHolder.sessionTimestamp.setTypeface(null, Typeface.BOLD);
                    viewHolder.energyUsed.setText(energyStr);
                    viewHolder.energyUsed.setTextColor(0xFF000000);
                    viewHolder.energyUsed.setTypeface(null, Typeface.BOLD);
                }
                else
                {
                    viewHolder.sessionTimestamp.setVisibility(View.INVISIBLE);
                    viewHolder.energyUsed.setVisibility(View.INVISIBLE);
                }
            }

            // The listener is set again on each bind so that it refers to this row's current
            // position. It reads the station at tap time and opens its session list with the
            // station id and display name as arguments.
            viewHolder.stationImage.setOnClickListener(v ->
            {
                FleetStation station1 = getItem(position);

                // go to session detail for this station
                ChargerSessionListFragment sessionListFragment = new ChargerSessionListFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("stationId", station1.stationId);
                bundle.putSerializable("stationName", getStationName(station1.chargeBoxId));
                sessionListFragment.setArguments(bundle);

                MainActivity.getFragmentTabManager().pushFragment(sessionListFragment, ChargerSessionListFragment.class.getName());
            });

            final ViewHolder holder = viewHolder;
            // The holder is captured in a final local so the lambda can record the press time on
            // the row this listener was set on.
            viewHolder.stopButton.setOnClickListener(v ->
            {
                // record the fact that charge-stop was attempted
                holder.stopButtonPressedTimestamp = new Date().getTime();
                holder.stopButton.onButtonClicked();

                // we need to get the correct transaction id associated with the charging/suspended port for this station
                //
                FleetStation station1 = getItem(position);
                // The backend station id comes from StationMapper applied to chargeBoxId, not from
                // station.stationId.
                Integer stId = StationMapper.mapStationId(station1.chargeBoxId);
                Integer port = 1;
                Integer transactionId = -1;

                // The stop request uses the last port that is charging or suspended. Its portNum
                // and transactionId are taken, not its list index. If no port qualifies,
                // transactionId stays -1 and no request is sent.
                for (int ii = 0; ii < station1.chargePortList.size(); ++ii)
                {
                    FleetChargePort fleetPort = station1.chargePortList.get(ii);
                    if (fleetPort.portStatus == CHARGING || fleetPort.portStatus == SUSPENDED)
                    {
                        port = fleetPort.portNum;
                        transactionId = fleetPort.transactionId;
                    }
                }

                if (transactionId != -1)
                {
                    remoteStopChargingSession(stId, transactionId, port);
                }
            });

            return rowView;
        }

        /**
         * Method implements the call to stop an in-process charging session.  We call on the stationId
         * and transactionId associated with the charger being queried.
         */
        private void remoteStopChargingSession(Integer stationId, Integer transactionId, Integer portNum)
        {
            // Sends the stop asynchronously with the user's current auth token. The request
            // carries only the station id and transaction id; portNum is not put in the request.
            UserAccountService userAccountService = new UserAccountService();
            String authToken = userAccountService.getUserAuthorization();
            RemoteStopRequest request = new RemoteStopRequest(stationId, transactionId);

            Call<Void> call = OpconnectApi.getOpconnectClient().RemoteStop(authToken, request);

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response)
                {
                    try
                    {
                        // Retrofit callbacks run off the UI thread, so toasts are posted to the
                        // activity. requireActivity throws if the fragment is no longer attached;
                        // that is caught and logged under "detached".
                        requireActivity().runOnUiThread(() ->
                        {
                            try
                            {
                                int code = response.code();
                                if (!OpConnectApplication.isRelease) Log.d("updateAccessList", "status -->" + code);

                                // A 200 means the backend accepted the command, and nothing is
                                // shown. Any other code shows a toast prefixed with the code, for
                                // example "[500] " followed by the localized network-problem
                                // sentence.
                                switch (code)
                                {
                                    case 200:
                                        {  // command received
                                            break;
                                        }
                                    default:
                                        {
                                            try
                                            {
                                                String OK = getResources().getString(R.string.networkProblemTryAgainSentence);
                                                Toast.makeText(getActivity(), "[" + code + "] " + OK, Toast.LENGTH_LONG).show();
                                            }
                                            catch (Throwable ignore)
                                            {
                                            }
                                            break;
                                        }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("detached", e.toString());
                            }
                        });
                    }
                    catch (Exception e2)
                    {
                        Log.e("detached", e2.toString());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t)
                {
                    try
                    {
                        requireActivity().runOnUiThread(() ->
                        {
                            try
                            {
                                // Only connection-refused or unknown-host errors mark the back
                                // office as unreachable. The flag is cleared and the change is
                                // broadcast only when it was set before, so repeated failures send
                                // one notification.
                                if ((t instanceof ConnectException || t instanceof UnknownHostException))
                                {
                                    if (OpConnectApplication.getBackOfficeIsReachable())
                                    {
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("detached", e.toString());
                                // If updating the reachability state throws, the toast is skipped.
                                return;
                            }
                            try
                            {
                                String OK = getResources().getString(R.string.networkProblemTryAgainSentence);
                                Toast.makeText(getActivity(), OK, Toast.LENGTH_LONG).show();
                            }
                            catch (Throwable ignore)
                            {
                            }
                        });
                    }
                    catch (Exception e2)
                    {
                        Log.e("detached", e2.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        // Stops the update loop once its current sleep returns. onStop and onDestroy set the same
        // flag again.
        _siteListActive = false;

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        _siteListActive = false;

        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        _siteListActive = false;

        super.onStop();
    }

    /**
     * Folds a station's port statuses into one value, with priority CHARGING > SUSPENDED >
     * PREPARING > IDLE > OFF_LINE > OUT_OF_ORDER. The result starts at OUT_OF_ORDER, so a station
     * with no ports, or whose ports are all out of order, is reported as out of order. Port
     * statuses outside these values leave the result unchanged. Example: ports [OFF_LINE, IDLE,
     * SUSPENDED] give SUSPENDED.
     */
    private int getStationStatus(FleetStation station)
    {
        int highStatus = OUT_OF_ORDER;

        for (int i = 0; i < station.chargePortList.size(); ++i)
        {
            FleetChargePort fleetPort = station.chargePortList.get(i);

            if (fleetPort.portStatus == CHARGING)
                highStatus = CHARGING;
            else if (fleetPort.portStatus == SUSPENDED)
            {
                if (highStatus != CHARGING)
                    highStatus = SUSPENDED;
            }
            else if (fleetPort.portStatus == PREPARING)
            {
                if (highStatus != CHARGING && highStatus != SUSPENDED)
                    highStatus = PREPARING;
            }
            else if (fleetPort.portStatus == IDLE)
            {
                if (highStatus != CHARGING && highStatus != SUSPENDED && highStatus != PREPARING)
                    highStatus = IDLE;
            }
            else if (fleetPort.portStatus == OFF_LINE)
            {
                if (highStatus != CHARGING && highStatus != SUSPENDED && highStatus != PREPARING && highStatus != IDLE)
                    highStatus = OFF_LINE;
            }
        }

        return highStatus;
    }

    /**
     * Method calls the backoffice to reload the station list for this site.  Called from the update
     * thread and on swipe refresh.
     */
    private void reloadStations()
    {
        // request a station list for this site
        String authToken;
        UserAccountService userAccountService = new UserAccountService();
        int siteId, siteType, disId;

        authToken = userAccountService.getUserAuthorization();
        // _site must be non-null here; it is filled from the arguments in onResume, which runs
        // before the update thread starts.
        siteId = _site.siteId;
        siteType = _site.siteType;
        disId = _site.tagTypeId;

        // This method is called from both the update thread and the UI thread, and getActivity can
        // be null once the fragment is detached, so the spinner is only touched when an activity
        // exists.
        if (getActivity() != null)
        {
            ((MainActivity) getActivity()).enableSpinnerFromBackground();
        }

        // The site id, site type and tag type id identify the request; the result arrives later in
        // one of the callbacks below.
        Call<FleetStationListResponse> call = OpconnectApi.getOpconnectClient().CompanySite(authToken, siteId, siteType, disId);

        call.enqueue(new Callback<FleetStationListResponse>() {
            @Override
            public void onResponse(@NonNull Call<FleetStationListResponse> call, @NonNull Response<FleetStationListResponse> response)
            {
                try
                {
                    requireActivity().runOnUiThread(() ->
                    {
                        try
                        {
                            int resp = response.code();

                            // Any code other than 200 only hides the spinner and leaves the
                            // current list on screen.
                            if (resp == 200)
                            {
                                // success, we got a list of stations
                                FleetStationListResponse stationListResponse = response.body();

                                // hide the spinner
                                if (getActivity() != null)
                                {
                                    ((MainActivity)getActivity()).disableSpinnerFromBackground();
                                }

                                // add each station to the detail list
                                requireActivity().runOnUiThread(() ->
                                {
                                    //check siteAddress
                                    if (stationListResponse.address != null && !stationListResponse.address.isEmpty())
                                    {
                                        _siteAddress.setVisibility(View.VISIBLE);
                                        _siteAddress.setText(stationListResponse.address);
                                    }
                                    else
                                    {
                                        _siteAddress.setVisibility(View.GONE);
                                    }

                                    //Check energyAlgorithm and maxAvailableEnergy
                                    //energyAlgorithm: 1=balance; 2=FIFO
                                    if (_site.siteType == 1)
                                    {
                                        _energyAlgorithm.setVisibility(View.GONE);
                                        _maxAvailableEnergy.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        if (stationListResponse.energyAlgorithm == 1 || stationListResponse.energyAlgorithm == 2)
                                        {
                                            _energyAlgorithm.setVisibility(View.VISIBLE);
                                            if (stationListResponse.energyAlgorithm == 1)
                                            {
                                                _energyAlgorithm.setText(getResources().getString(R.string.energyManagementBalancedPhrase));
                                            }
                                            else
                                            {
                                                _energyAlgorithm.setText(getResources().getString(R.string.energyManagementFIFOPhrase));
                                            }

                                            // The limit is shown only when positive. For example
                                            // 150.0 is shown as the phrase followed by " 150.0kW".
                                            if (stationListResponse.maxAvailEnergy > 0.0f)
                                            {
                                                _maxAvailableEnergy.setVisibility(View.VISIBLE);
                                                String maxStr = getResources().getString(R.string.maxAvailableEnergyPhrase) + " " + stationListResponse.maxAvailEnergy + "kW";
                                                _maxAvailableEnergy.setText(maxStr);
                                            }
                                            else
                                            {
                                                _maxAvailableEnergy.setVisibility(View.GONE);
                                            }
                                        }
                                        else
                                        {
                                            _energyAlgorithm.setVisibility(View.GONE);
                                            _maxAvailableEnergy.setVisibility(View.GONE);
                                        }
                                    }


                                    // The adapter's own list is refilled in place on the UI thread
                                    // and then notifyDataSetChanged is called; the adapter must
                                    // not see the list change outside this thread.
                                    _detailList.clear();
                                    _detailList.addAll(stationListResponse.items);
                                    // re-sort the list into current status
                                    if (_detailList.size() > 1)
                                    {
                                        // Sorts by the same priority as getStationStatus, with the
                                        // most active stations first. Stations with equal status
                                        // are ordered by chargeBoxId. Example: a CHARGING station
                                        // comes before an IDLE one (-1), and two IDLE stations
                                        // "OC10" and "OC9" compare as strings, so "OC10" comes
                                        // first.
                                        Collections.sort(_detailList, (station, t1) ->
                                        {
                                            int lStatus = getStationStatus(station);
                                            int rStatus = getStationStatus(t1);

                                            if (lStatus == rStatus)
                                                return station.chargeBoxId.compareTo(t1.chargeBoxId);
                                            if (lStatus == CHARGING)
                                                return -1;
                                            if (lStatus == SUSPENDED && rStatus != CHARGING)
                                                return -1;
                                            if (lStatus == PREPARING && rStatus != CHARGING && rStatus != SUSPENDED)
                                                return -1;
                                            if (lStatus == IDLE && rStatus != CHARGING && rStatus != SUSPENDED && rStatus != PREPARING)
                                                return -1;
                                            if (lStatus == OFF_LINE && rStatus == OUT_OF_ORDER)
                                                return -1;
                                            return 1;
                                        });
                                    }

                                    _adapter.notifyDataSetChanged();
                                });
                            }
                            else
                            {
                                // oops, failed to get a list of stations.
                                if (getActivity() != null)
                                {
                                    ((MainActivity)getActivity()).disableSpinnerFromBackground();
                                }
                            }
                        }
                        catch (Exception e2)
                        {
                            Log.e("detached", e2.toString());
                        }
                    });
                }
                catch(Exception e)
                {
                    Log.e("detached", e.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<FleetStationListResponse> call, @NonNull Throwable t)
            {
                try
                {
                    // On a network failure the spinner is hidden and the activity's generic
                    // network-problem toast is shown; the list is left as it was.
                    requireActivity().runOnUiThread(() ->
                    {
                        try
                        {
                            // failed to get a list of stations
                            if (getActivity() != null)
                            {
                                ((MainActivity)getActivity()).disableSpinnerFromBackground();
                            }

                            // best effort to display some generic message
                            MainActivity.displayNetworkProblemToast(getActivity());
                        }
                        catch (Exception e2)
                        {
                            Log.e("detached", e2.toString());
                        }
                    });
                }
                catch(Exception e)
                {
                    Log.e("detached", e.toString());
                }
            }
        });
    }

    /**
     * Body of the background update thread. It runs on its own thread, so reloadStations is called
     * from there, and its callbacks move their UI work back to the activity's UI thread.
     */
    private final Runnable _siteListUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            IFragmentManagement tabManager = MainActivity.getFragmentTabManager();

            // while focused, reload the list of stations every minute; otherwise check focus every 5 sec
            while (_siteListActive && Thread.currentThread() == _siteListThread)
            {
                // When tabHasFocus(1) is false, no request is sent, and focus is checked again
                // after 5000 ms. This keeps the thread cheap while another tab is shown.
                if (tabManager.tabHasFocus(1))
                {
                    // reload the list of stations
                    reloadStations();

                    // sleep for a bit or the site is no longer active
                    try
                    {
                        // Exceptions during the wait are ignored, so the loop goes on to re-check
                        // _siteListActive and the thread identity.
                        TimeCounter.sleepCounter(SITE_UPDATE_INTERVAL);
                    }
                    catch (Exception ignore)
                    {
                    }
                }
                else
                {
                    // sleep for a bit or the site is no longer active
                    try
                    {
                        TimeCounter.sleepCounter(5000);
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
        }
    };
}
