/*
 * Polls the back-office session endpoint on a background thread about every two minutes and
 * records when reachability changes. The constructor starts the thread only while no instance
 * exists. Static pause, resume and terminate calls change a shared state value that the loop reads
 * on each pass. A 200 reply while unreachable, or a call failure while reachable, sets the
 * application-wide flag, stores it in the first InitialStartUp row and notifies listeners through
 * BackOfficeReachableStatusChangeService. Replies with other codes leave the state unchanged.
 */
package com.alvonix.opconnect;

import android.util.Log;

import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;

import io.objectbox.Box;
import io.objectbox.query.Query;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BackOfficeReachableMonitor {

    private final static String THREAD_NAME = "BackOffMon";

    private Thread _monitorThread;

    private static Box<InitialStartUp> initialStartUpBox;
    private static Query<InitialStartUp> initialStartUpQuery;

    private static BackOfficeReachableMonitor _instance;

    private static final int RUNNING = 10;
    private static final int PAUSED = 20;
    private static final int CANCELED = 100;
    /**
     * State read by the loop on each pass: RUNNING sends a request, PAUSED keeps looping and
     * sleeping without requests, and CANCELED ends the loop.
     */
    private static int _monitorIsRunning;

    public BackOfficeReachableMonitor() {
        _monitorThread = null;
        createInstance();
    }

    /**
     * Setup happens only when _instance is null, so any later construction does nothing and its
     * _monitorThread stays null.
     */
    private synchronized void createInstance() {
        if (_instance == null) {
            initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            initialStartUpQuery = initialStartUpBox.query().build();
            _monitorIsRunning = RUNNING;
            BackOfficeReachableManager monitor = new BackOfficeReachableManager();
            _monitorThread = new Thread(null, monitor, THREAD_NAME);
            _instance = this;
            _monitorThread.start();
        }
    }

    /**
     * Clearing _instance also stops the loop, because run continues only while _instance is the
     * monitor that started it; a new monitor can then be created.
     */
    public static void terminateMonitor() {
        _monitorIsRunning = CANCELED;
        _instance = null;
    }

    public static void pauseMonitor() {
        _monitorIsRunning = PAUSED;
    }

    public static void resumeMonitor() {
        _monitorIsRunning = RUNNING;
    }

    /**
     * Sleeps at least 50 ms: a request under 25 ms is raised to 50, so 10 becomes 50 while 500
     * stays 500. Any exception from the sleep is ignored.
     */
    private void pauseMonitor(long milliseconds) {
        try {
            if (milliseconds < 25) {
                TimeCounter.sleepCounter(50);
            } else {
                TimeCounter.sleepCounter(milliseconds);
            }
        } catch (Exception e) {
        }
    }

    private class BackOfficeReachableManager implements Runnable {

        /**
         * Overwrites the flag on the first row the query returns, so at least one InitialStartUp
         * row must be stored or get(0) throws.
         */
        private void writeReachableState(boolean isReachable) {
            InitialStartUp initialStartUp =  initialStartUpQuery.find().get(0);
            initialStartUp.isBackOfficeReachable = isReachable;
            initialStartUpBox.put(initialStartUp);
        }

        @Override
        public void run() {
            pauseMonitor(500);
            while (_monitorIsRunning != CANCELED && _instance == BackOfficeReachableMonitor.this) {
                if (_monitorIsRunning == RUNNING) {
                    // enqueue returns immediately, so the callback runs later and the two-minute
                    // sleep starts without waiting for the reply.
                    Call<SessionResponse> call = OpconnectApi.getOpconnectClient().session();
                    call.enqueue(new Callback<SessionResponse>() {
                        @Override
                        public void onResponse(Call<SessionResponse> call, Response<SessionResponse> response) {
                            switch(response.code()){
                                case 200:
                                    // Acts only on the change to reachable, so repeated 200
                                    // replies neither rewrite storage nor notify again.
                                    if (!OpConnectApplication.getBackOfficeIsReachable()) {
                                        if (!OpConnectApplication.isRelease) {
                                            Log.d(THREAD_NAME,"Back Office is now Reachable");
                                        }
                                        OpConnectApplication.setBackOfficeIsReachable(true);
                                        writeReachableState(OpConnectApplication.getBackOfficeIsReachable());
                                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                    }
                                    break;
                            }
                        }
                        @Override
                        public void onFailure(Call<SessionResponse> call, Throwable t) {
                            // Only failures without an HTTP reply arrive here; non-200 replies go
                            // to onResponse, where the switch ignores them.
                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                if (!OpConnectApplication.isRelease) {
                                    Log.d(THREAD_NAME,"Back Office is now Unreachable");
                                }
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                writeReachableState(OpConnectApplication.getBackOfficeIsReachable());
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }
                        }
                    });
                }
                pauseMonitor(120000);
            } // END while;
        } //END run()
    } // END CLASS BackOfficeReachableManager
}
