/*
 * Keeps a persisted ObjectBox list of station names whose decommission still has to reach the back
 * office, and resends them. Every public method returns at once unless the branded application
 * reports isApplication(3). HomeChargerManager records a name with addDecommissionRequest before
 * making its own call. On its first call in the process only, decommissionStations reads all
 * stored names and sends each one from a background thread. A response below 400 removes the
 * stored name, while failed connections leave the record in place and mark the back office
 * unreachable.
 */
package com.alvonix.manager;

import android.util.Log;

import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.DecommissionStation;
import com.alvonix.opconnect.objectbox.DecommissionStation_;
import com.alvonix.opconnect.objectbox.ObjectBox;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Responsible for keeping track of non-sent decommission stations and resending them to the
 * back office when appropriate.
 */
public class DecommissionManager
{
    /**
     * Log tag; several calls below pass the same text as a literal.
     */
    static String tag = "DecommissionManager";

    /**
     * Starts true and is cleared by the first decommissionStations call that passes the
     * application check, so later calls send nothing.
     */
    static AtomicBoolean firstDecommissionRequestFromPersisted = new AtomicBoolean(true);

    /**
     * Adds station to the list of stations that should be decommissioned once possible.
     * @param stationName The name of the station that should be decommissioned
     */
    public static void addDecommissionRequest(String stationName)
    {
        BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
        if (!brandedApplication.isApplication(3))
        {
            return;
        }

        if (!OpConnectApplication.isRelease) Log.d(tag, "addDecommissionRequest("+stationName+")");

        Box<DecommissionStation> box = ObjectBox.get().boxFor(DecommissionStation.class);
        // Names match case-sensitively, so names differing only in case are stored as separate
        // records.
        Query<DecommissionStation> query = box.query().equal(
            DecommissionStation_.stationName, stationName, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build();

        List<DecommissionStation> existingStations = query.find();

        // Adding a name already stored does nothing, which keeps one record per name however often
        // a station is decommissioned.
        if (existingStations.size() == 0)
        {
            DecommissionStation decommissionStation = new DecommissionStation();
            decommissionStation.stationName = stationName;
            box.put(decommissionStation);
        }
    }

    public static void removeDecommissionRequest(String stationName)
    {
        BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
        if (!brandedApplication.isApplication(3))
        {
            return;
        }

        if (!OpConnectApplication.isRelease) Log.d(tag, "removeDecommissionRequest("+stationName+")");

        Box<DecommissionStation> box = ObjectBox.get().boxFor(DecommissionStation.class);
        Query<DecommissionStation> query = box.query().equal(
            DecommissionStation_.stationName, stationName, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build();

        // Deletes every record matching the name; if none match, nothing changes.
        query.remove();
    }

    /**
     * Checks the list of stations to be decommissioned and gets this this list went to the
     * back office.
     */
    public static void decommissionStations()
    {

        BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
        if (!brandedApplication.isApplication(3))
        {
            return;
        }

        // the persisted requests are only processed the first time this is called.
        if (!firstDecommissionRequestFromPersisted.get())
        {
            return;
        }
        // Cleared before the list is read, so this runs at most once per process even if nothing
        // is stored.
        firstDecommissionRequestFromPersisted.set(false);

        // The names are read on the calling thread, then handed to the new thread as a fixed list.
        final List<String> decommissionRequests = getDecommissionRequests();
        if (decommissionRequests.size() > 0)
        {
            new Thread(() ->
            {
                if (!OpConnectApplication.isRelease) Log.d(tag, "decommissionStations()");

                // wait a couple seconds before sending the requests.
                try
                {
                    TimeCounter.sleepCounter(2000L);
                }
                catch (Exception ignore)
                {
                    // An exception from the pause is only printed, and the requests are still
                    // sent.
                    ignore.printStackTrace();
                }
                // One UserAccountService serves every request in the loop.
                UserAccountService accountService = new UserAccountService();
                for (String decommissionRequest : decommissionRequests)
                {
                    // Each call only enqueues its request, so the loop does not wait for
                    // responses.
                    decommissionStation(decommissionRequest, accountService);
                }
            }).start();
        }
    }

    private static List<String> getDecommissionRequests()
    {
        List<String> toReturn = new ArrayList<>();
        Box<DecommissionStation> box = ObjectBox.get().boxFor(DecommissionStation.class);
        Query<DecommissionStation> query = box.query().build();
        List<DecommissionStation> decommissionStations = query.find();
        for (DecommissionStation decommissionStation : decommissionStations)
        {
            toReturn.add(decommissionStation.stationName);
        }
        return toReturn;
    }

    private static void decommissionStation(String stationName, UserAccountService accountService)
    {
        if (!OpConnectApplication.isRelease) Log.d(tag, "decommissionStation("+stationName+")");

        // Without a token the request is skipped but its record stays stored, so the name is not
        // lost.
        String userToken = accountService.getUserAuthorization();
        if (userToken == null || userToken.trim().isEmpty())
        {
            if (!OpConnectApplication.isRelease) Log.e("DecommissionManager", "userToken from getUserAuthorization() is empty. " +
                    "Cannot send Decommission request for "+stationName);
        }
        else
        {
            if (!OpConnectApplication.isRelease) Log.d("DecommissionManager", "OpconnectApi.getOpconnectClient().Decommission(<token>, " + stationName + ")");
            Call<Void> call = OpconnectApi.getOpconnectClient().Decommission(userToken, stationName);
            call.enqueue(new Callback<Void>()
            {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response)
                {
                    int status = response.code();

                    if (!OpConnectApplication.isRelease) Log.d(tag, "Decommission() status -->" + status);

                    // Any status below 400, including non-200 success codes, counts as done; 4xx
                    // and 5xx responses keep the record.
                    if (status < 400)
                    {
                        removeDecommissionRequest(stationName);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t)
                {
                    if (!OpConnectApplication.isRelease) Log.e(tag, "onFailure: " + t.toString());

                    /*
                    for offline mode
                     */
                    //Handle communication failures only
                    if ( (t instanceof ConnectException || t instanceof UnknownHostException) &&
                            OpConnectApplication.getBackOfficeIsReachable())
                    {
                        //Back Office is Unreachable
                        OpConnectApplication.setBackOfficeIsReachable(false);
                        // Only connection-level failures while the back office is still marked
                        // reachable flip the flag and announce it, so repeated failures emit one
                        // change; on every failure the record stays stored.
                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                    }

                }
            });
        }

    }
}
