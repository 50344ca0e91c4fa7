/*
 * Tracks which charging stations the user owns and which others the user has home access to, as
 * two lists of station names filled from the back office HomeStationList call. Like
 * BillingManager, the first HomeChargerManager constructed becomes the shared instance, and every
 * method works on its fields. Registering a listener, commissioning, and a successful decommission
 * or access removal start a refresh on a thread named HomeChrgs, which only enqueues the
 * asynchronous call; its callback rebuilds both lists and notifies the registered listeners.
 * _updateInProgress lets only one refresh run at a time and is cleared by either callback.
 */
package com.alvonix.manager;

import android.util.Log;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.response.HomeStationResponse;
import com.alvonix.ble.BleClient;
import com.alvonix.manager.interfaces.IOnChargerAccessListChange;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.pay.UserChargingStation;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeChargerManager
{
    /**
     * Supplies the authorization token for every back office call here.
     */
    private UserAccountService _accountService;
    private static HomeChargerManager _instance = null;
    /**
     * Set when a refresh starts and cleared in its response or failure callback; while it is set,
     * further refresh requests are dropped, not queued.
     */
    private boolean _updateInProgress;
    /**
     * Names of stations the user owns, deduplicated case-insensitively on each refresh.
     */
    private ArrayList<String> _ownerStations = null;
    /**
     * Names of stations the user can use without owning them.
     */
    private ArrayList<String> _otherStations = null;

    /**
     * Listeners told after every refresh response, whatever its status.
     */
    private ArrayList<IOnChargerAccessListChange> _fragmentAnnouncementList = null;

    public HomeChargerManager()
    {
        getInstance();
    }

    /**
     * Only the first call across all instances builds the lists and account service and stores
     * this object; other instances leave theirs null and always go through _instance.
     */
    private synchronized void getInstance()
    {
        if(_instance == null)
        {
            _ownerStations = new ArrayList<>();
            _otherStations = new ArrayList<>();
            _fragmentAnnouncementList = new ArrayList<>();
            _updateInProgress = false;
            _accountService = new UserAccountService();

            _instance = this;
        }
    }

    public void registerForUpdates(IOnChargerAccessListChange fragment)
    {
        getInstance();
        // Registering a listener that is already listed does nothing, so it triggers no extra
        // refresh.
        if(!_instance._fragmentAnnouncementList.contains(fragment))
        {
            _instance._fragmentAnnouncementList.add(fragment);
            refreshHomeChargerList();
        }
    }

    private void refreshHomeChargerList()
    {
        // If a refresh is running, none is started; callers then see new lists only after that
        // running refresh finishes.
        if(!_instance._updateInProgress)
        {
            _instance._updateInProgress = true;
            // The thread only enqueues the call, so it ends quickly and the callback does the real
            // work.
            new Thread(null,
                    _instance.getHomeChargerStationList, "HomeChrgs")
                    .start();
        }
    }

    public void unregisterForUpdates(IOnChargerAccessListChange fragment)
    {
        getInstance();
        // Removing a listener that was never listed does nothing.
        _instance._fragmentAnnouncementList.remove(fragment);
    }

    public boolean userIsOwner()
    {
        getInstance();
        return _instance._ownerStations.size() > 0;
    }

    /**
     *
     * @return Returns true if user has access to one or more charging stations that are NOT owned
     *         by the user.  In this case, the user MUST have home charger access.
     */
    public boolean userHasAccess() {
        getInstance();
        return _instance._otherStations.size() > 0;
    }

    public Collection<String> stationsUserHasAccessTo()
    {
        getInstance();
        ArrayList<String> stations = new ArrayList<>(); // return value.

        // copy all the stations the user owns to return set.
        if(userIsOwner())
            stations.addAll(_instance._ownerStations);

        // Owned stations come first; other stations are appended only if no entry matches ignoring
        // case, so owner ["A1"] and others ["a1","B2"] give ["A1","B2"].
        if(userHasAccess()) // if the user has accesss to others, add those.
        {
            for(int i = 0; i < _instance._otherStations.size(); ++i)
            {
                String station = _instance._otherStations.get(i);

                // search the returned list to see if the station listed in "_others" is
                // already present.  If (NOT), then append that station to the return list.
                boolean found = false;
                for(int j = 0; j < stations.size() && !found; ++j)
                {
                    if(stations.get(j).equalsIgnoreCase(station))
                        found = true;
                }

                if(!found)
                    stations.add(station);
            }
        }

        return stations;
    }

    public boolean userOwnerOfStation(String stationName)
    {
        getInstance();
        boolean found = false;

        // scan this array to see if you can find the station.
        for(int i = 0; i < _instance._ownerStations.size(); ++i)
        {
            // The comparison ignores case, matching how the lists are deduplicated.
            if(_instance._ownerStations.get(i).equalsIgnoreCase(stationName))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public void commissionStation(String stationName)
    {
        getInstance();
        // Added locally so the station shows as owned at once; the refresh then replaces the list
        // with the back office's view, so a duplicate added here lasts only until then.
        _instance._ownerStations.add(stationName);
        refreshHomeChargerList();
    }

    public void decommissionStation(String stationName)
    {
        getInstance();

        // you can only decommission stations you own.
        if (userOwnerOfStation(stationName))
        {
            // For application type 3, the station's Wi-Fi credentials must be cleared first.
            // If it cannot be successfully completed, then don't decommission the station from the back office.
            BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
            if (brandedApplication.isApplication(3))
            {
                boolean decommissionStationFromBackOffice = false;
                // With no BLE client the flag stays false and the method returns before any back
                // office call, leaving nothing recorded for retry.
                BleClient bleClient = MainActivity.getBleClient();

                if (bleClient != null)
                {
                    UserChargingStation userChargingStation = new UserChargingStation(stationName, true);
                    int stationId = userChargingStation.getStationId();

                    if (!OpConnectApplication.isRelease)
                        Log.d("myStationList", "calling bleClient.sendSetWiFiAccessPoint(" + stationId + ", 20, 0)");
                    // The status of this BLE command decides whether the back office is told; a
                    // false status ends the method here.
                    decommissionStationFromBackOffice = bleClient.sendSetWiFiAccessPoint(stationId, 20, 0).status;
                }

                if (!decommissionStationFromBackOffice)
                {
                    return;
                }
            }

            // Other application types reach this point directly, with no BLE step.
            String aut = _instance._accountService.getUserAuthorization();
            if (!OpConnectApplication.isRelease)
                Log.d("DecommissionManager", "OpconnectApi.getOpconnectClient().Decommission(<token>, " + stationName + ")");
            Call<Void> call = OpconnectApi.getOpconnectClient().Decommission(aut, stationName);

            // add the response to the decommission request queue.   If we get a response we'll remove that
            // request from the queue.
            DecommissionManager.addDecommissionRequest(stationName);

            // The pending record is written before enqueueing, so if the app stops or the call
            // fails, DecommissionManager.decommissionStations can resend it on a later start.
            call.enqueue(new Callback<Void>()
            {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response)
                {
                    if (!OpConnectApplication.isRelease)
                        Log.d("DecommissionManager", "HomeChargerManager  onResponse, response: " + response.code());
                    int status = response.code();

                    if (!OpConnectApplication.isRelease)
                        Log.d("myStationList", "HomeChargerManager Decommission() status -->" + status);

                    // Only 200 refreshes the lists, while any status below 400 clears the pending
                    // record, so a 204 clears the record but leaves the station listed until the
                    // next refresh.
                    if (status == 200)
                    {
                        refreshHomeChargerList();
                    }

                    if (status < 400)
                    {
                        DecommissionManager.removeDecommissionRequest(stationName);
                    }

                }
                @Override
                public void onFailure(Call<Void> call, Throwable t)
                {
                    if (!OpConnectApplication.isRelease)
                        Log.e("DecommissionManager", "HomeChargerManager onFailure: " + t );

                    //Handle communication failures only
                    if ( (t instanceof ConnectException || t instanceof UnknownHostException) &&
                            OpConnectApplication.getBackOfficeIsReachable())
                    {
                        //Back Office is Unreachable
                        OpConnectApplication.setBackOfficeIsReachable(false);
                        // On failure the pending record stays stored and the lists are not
                        // refreshed.
                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                    }

                }
            });
        }
    }

    public void removeAccess(String stationName)
    {
        getInstance();

        // access can only be removed from stations the user does not own.
        if(!userOwnerOfStation(stationName))
        {
            // Only stations the user does not own get here; nothing is recorded for retry, so a
            // failed removal is not resent.
            String aut = _instance._accountService.getUserAuthorization();
            Call<Integer> call = OpconnectApi.getOpconnectClient().RemoveAccess(aut, stationName);

            call.enqueue(new Callback<Integer>()
            {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response)
                {
                    int status = response.code();
                    if(!OpConnectApplication.isRelease)
                        Log.d("myStationList", "RemoveAccess() status -->" + status);
                    // Lists are refreshed only on 200; other statuses change nothing locally.
                    if(status == 200)
                    {
                        refreshHomeChargerList();
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {

                    //Handle communication failures only
                    if ( (t instanceof ConnectException || t instanceof UnknownHostException) &&
                            OpConnectApplication.getBackOfficeIsReachable())
                    {
                        //Back Office is Unreachable
                        OpConnectApplication.setBackOfficeIsReachable(false);
                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                    }
                }
            });
        }
    }


    /**
     * Kept as a field so every refresh thread runs the same body; it reads and writes _instance's
     * fields, not this object's, whichever instance started it.
     */
    private final Runnable getHomeChargerStationList = () ->
    {
        final String aut = _instance._accountService.getUserAuthorization();
        Call<HomeStationResponse> call = OpconnectApi.getOpconnectClient().HomeStationList(aut);
        call.enqueue(new Callback<HomeStationResponse>() {
            @Override
            public void onResponse(Call<HomeStationResponse> call, Response<HomeStationResponse> response) {
                int status = response.code();
                if(!OpConnectApplication.isRelease)
                    Log.d("getStationList", "status -->" + status);
                if(status == 200)
                {
                    // Both lists are cleared before refilling, so a station missing from the
                    // response disappears; on non-200 statuses the lists stay as they were.
                    HomeStationResponse res = response.body();

                    // clear both arrays and re-fill them with currently used station IDs.
                    _instance._ownerStations.clear();
                    _instance._otherStations.clear();

                    if(res.OwnerAccess != null)
                    {
                        for(String s : res.OwnerAccess)
                        {
                            boolean already_there = false;
                            // The inner loop skips a name already added in any casing, so
                            // ["A1","a1"] keeps only "A1".
                            for(int i = 0; i<_instance._ownerStations.size(); ++i)
                            {
                                if(_instance._ownerStations.get(i).equalsIgnoreCase(s))
                                    already_there = true;
                            }
                            if(!already_there)
                                _instance._ownerStations.add(s);
                        }
                    }

                    if(res.HomeAccess != null)
                    {
                        for(String s : res.HomeAccess)
                        {
                            boolean already_there = false;
                            for(int i = 0; i<_instance._otherStations.size(); ++i)
                            {
                                if(_instance._otherStations.get(i).equalsIgnoreCase(s))
                                    already_there = true;
                            }

                            if(!already_there)
                                _instance._otherStations.add(s);
                        }
                    }
                }

                // Listeners are told on every response, including non-200 ones where nothing
                // changed, and the in-progress flag is cleared only after them.
                if(!_instance._fragmentAnnouncementList.isEmpty())
                {
                    // annouce possible change to any fragments looking for this information.
                    for (IOnChargerAccessListChange listener : _instance._fragmentAnnouncementList)
                        listener.stationAccessListChanged();
                }

                _instance._updateInProgress = false;
            }

            @Override
            public void onFailure(Call<HomeStationResponse> call, Throwable t) {
                //Handle communication failures only
                if ( (t instanceof ConnectException || t instanceof UnknownHostException) &&
                        OpConnectApplication.getBackOfficeIsReachable())
                {
                    //Back Office is Unreachable
                    OpConnectApplication.setBackOfficeIsReachable(false);
                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                }
                // A failure clears the flag without telling listeners, so the lists keep their
                // previous contents.
                _instance._updateInProgress = false;
            }
        });
    };
}
