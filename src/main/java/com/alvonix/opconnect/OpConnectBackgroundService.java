/*
 * Android service that starts the app's background workers once and stops itself when they have
 * finished. A bind and a start command both run createInstance. On first use it opens ObjectBox if
 * needed, builds the InitialStartUp query and launches the reachability monitor, the async
 * back-office communication service, the BLE client, the charging-session auto-terminator and a
 * watcher thread. Every call then copies the stored reachability flag into OpConnectApplication.
 * The watcher waits five minutes and then checks each minute. Once both workers report done and no
 * fragment tab manager exists, it terminates the nearby-station service and the reachability
 * monitor and closes this service.
 */
package com.alvonix.opconnect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.pay.AsyncBackOfficeCommunicationService;
import com.alvonix.opconnect.pay.AutoTerminateChargingSessionManager;
import com.alvonix.opconnect.pay.NearbyChargingStationService;

import java.util.List;

import io.objectbox.query.Query;

public class OpConnectBackgroundService extends Service {

    private static OpConnectBackgroundService _instance = null;
    private static Query<InitialStartUp> _initialStartUpQuery;

    public OpConnectBackgroundService() { super(); }

    @Override
    public IBinder onBind(Intent intent) {
        createInstance();
        return null;
    }

    /**
     * _instance is set whether or not setup succeeded, so setup runs at most once until
     * closeService clears _instance.
     */
    private synchronized void createInstance() {
        if (_instance == null) {
            try {
                if (ObjectBox.get() == null) {
                    ObjectBox.init(OpConnectBackgroundService.this);
                }
                _initialStartUpQuery = ObjectBox.get().boxFor(InitialStartUp.class).query().build();
                launchThreads();
            } catch (Exception e) {
                if (!OpConnectApplication.isRelease) Log.e("Backgnd", e.getLocalizedMessage());
            }
            _instance = this;
        }
        // Runs on every call, so each bind or start reloads the persisted reachability into
        // memory; at least one stored row is required.
        List<InitialStartUp> initialStartUpResults = _initialStartUpQuery.find();
        InitialStartUp initialStartUp = initialStartUpResults.get(0);
        OpConnectApplication.setBackOfficeIsReachable(initialStartUp.isBackOfficeReachable);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        createInstance();
        // START_STICKY asks Android to recreate the service after it is killed, which calls
        // onStartCommand and so createInstance again.
        return START_STICKY;
    }

    private void launchThreads() {
        try {
            // Unregisters the receiver of any existing BLE client before establishBleClient sets
            // one up bound to this service.
            if(MainActivity.getBleClient() != null) {
                MainActivity.getBleClient().unRegisterReceiver();
            }
            if (ObjectBox.get() == null) {
                ObjectBox.init(OpConnectBackgroundService.this);
            }
            new BackOfficeReachableMonitor();
            new AsyncBackOfficeCommunicationService();
            MainActivity.establishBleClient(OpConnectBackgroundService.this);
            new AutoTerminateChargingSessionManager();

            // Only the run method of this Thread subclass is used; the outer Thread runs it and
            // supplies the thread name.
            BackgroundServiceMonitor bs = new BackgroundServiceMonitor(this);
            Thread th = new Thread(null, bs, "BackgndMon");
            th.start();
        } catch (Exception e) {
            if (!OpConnectApplication.isRelease) Log.e("Backgnd", e.getLocalizedMessage());
        }
    }

    /**
     * Calls createInstance before clearing _instance, so a later bind or start performs the full
     * setup again.
     */
    protected void closeService() {
        createInstance();
        _instance = null;
        try {
            stopSelf();
        } catch (Exception e) {
            if (!OpConnectApplication.isRelease) Log.e("Backgnd", e.getLocalizedMessage());
        }

    }

    private class BackgroundServiceMonitor extends Thread {

        OpConnectBackgroundService _service;
        final long FIVE_MINUTE = 60 * 1000 * 5;
        final long ONE_MINUTE =  60 * 1000;

        BackgroundServiceMonitor(OpConnectBackgroundService service) {
            _service = service;
        }

        public void run() {
            long waitTime = FIVE_MINUTE;
            boolean runLoop = true;
            if (!OpConnectApplication.isRelease) Log.d("bckgndMon", "Waiting some five minutes before checking...");
            while (runLoop) {
                try {
                    sleep(waitTime);
                } catch (Exception e) {
                    if (!OpConnectApplication.isRelease) Log.e("bckgndMon", "Waiting a 5-minute Exception");
                }
                // The first check comes after 300000 ms, and every later one after 60000 ms.
                waitTime = ONE_MINUTE;

                // All three conditions must hold: both workers report done and MainActivity holds
                // no fragment tab manager.
                boolean ready = AsyncBackOfficeCommunicationService.isDone() && AutoTerminateChargingSessionManager.isDone() &&
                        MainActivity.getFragmentTabManager() == null;
                if (ready) runLoop = false;
            }

            NearbyChargingStationService.terminatingService();
            BackOfficeReachableMonitor.terminateMonitor();
            if (!OpConnectApplication.isRelease) Log.d("bckgndMon", "stopping background service");
            _service.closeService();
        }
    }
}
