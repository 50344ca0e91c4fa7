/*
 * Keeps a queue of charging-session records held by ChargingSessionService and sends them to the
 * back office on a background "BackOffComm" thread. The first construction creates the shared
 * instance and starts a worker if records are already queued. addChargingSessionData queues a
 * record and starts a worker when none is marked as processing. The worker takes the head record
 * only while the back office is reachable and no ChargingSessionCommunication is active. It then
 * runs a start or stop exchange chosen by the record's data type, waits for that exchange to end,
 * and removes or saves the record. When the queue is empty it clears the static processing flag
 * and exits, which is what isDone reports.
 */
package com.alvonix.opconnect.pay;

import com.syrorex.TimeCounter;
import com.alvonix.opconnect.OpConnectApplication;

public class AsyncBackOfficeCommunicationService
{
    /**
     * Millisecond durations passed to TimeCounter.sleepCounter.
     */
    private final static long ONE_SECOND = 1000;
    private final static long ONE_MINUTE = 1000 * 60;

    /**
     * Static, so every construction shares it: set when a worker thread is started, and cleared
     * only by that worker once the queue is empty.
     */
    private static boolean _processingSessions = false;
    private ChargingSessionService _service = null;
    private BackOfficeComm _backOffice = null;
    /**
     * Later constructions and calls go through this first instance, whose _service and _backOffice
     * hold the shared queue and worker.
     */
    private static AsyncBackOfficeCommunicationService _instance = null;

    public AsyncBackOfficeCommunicationService()
    {
        createInstance();
    }

    public static boolean isDone()
    {
        return (!_processingSessions && _instance != null) ;
    }

    /**
     * Only the first call, while _instance is null, builds the service; later calls change
     * nothing.
     */
    private synchronized void createInstance()
    {
        if (_instance == null)
        {
            Thread serviceThread = null;

            _service = new ChargingSessionService();
            _processingSessions = false;

            if (_service.haveBackOfficeData())
            {
                _processingSessions = true;
                _backOffice = new BackOfficeComm();
                serviceThread = new Thread(null, _backOffice, "BackOffComm");
            }

            // _instance is assigned before the thread starts because the worker reads
            // _instance._service on its first pass.
            _instance = this;

            if (serviceThread != null)
                serviceThread.start();
        }
    }

    public void addChargingSessionData(ChargingStationSession chargingSessionData)
    {
        createInstance();

        // The record goes into the shared instance's service, because this object's own _service
        // stays null unless it was the first one created.
        _instance._service.addBackOfficeData(chargingSessionData);

        // A new worker is started only when the flag shows none running, so repeated adds while a
        // worker runs only grow the queue.
        if (!_processingSessions)
        {
            _processingSessions = true;
            _instance._backOffice = new BackOfficeComm();
            Thread serviceThread = new Thread(null, _instance._backOffice, "BackOffComm");
            serviceThread.start();
        }
    }

    private class BackOfficeComm implements Runnable
    {
        public void run()
        {
            try
            {
                // Waits 100 ms before the first pass over the queue.
                TimeCounter.sleepCounter(100);
            }
            catch (Exception timeException) { }

            while (true)
            {
                if (_instance._service.haveBackOfficeData())
                {
                    // Any other case, whether the back office is unreachable or an exchange is
                    // already active, falls to the one-minute sleep below and is retried.
                    if (OpConnectApplication.getBackOfficeIsReachable() && !ChargingSessionCommunication.isCommActive())
                    {
                        // Peeked, not removed, so the record stays at the head until the steps
                        // below finish with it.
                        ChargingStationSession backOfficeData = _instance._service.peekFirstBackOfficeData();

                        // A record of type 16 first waits one minute.
                        if (backOfficeData.getSessionDataType() == 16)
                        {
                            try
                            {
                                TimeCounter.sleepCounter(ONE_MINUTE);
                            }
                            catch (Exception sleepEx) {}
                        }

                        // A record of type 15 starts a session at the back office.
                        if (backOfficeData.getSessionDataType() == 15)
                        {
                            // perform transaction/download session to backOffice
                            ChargingSessionCommunication sessionComm = new ChargingSessionCommunication(backOfficeData);
                            sessionComm.startChargingSessionToBackOffice(backOfficeData);
                        }

                        // The start exchange must finish before a stop is sent; this polls once a
                        // second.
                        while (ChargingSessionCommunication.isCommActive())
                        {
                            try
                            {
                                TimeCounter.sleepCounter(ONE_SECOND);
                            }
                            catch (Exception sleepExcept) { }
                        }

                        // Records of type 17 or 42 send a stop to the back office.
                        if (backOfficeData.getSessionDataType() == 17 ||
                                backOfficeData.getSessionDataType() == 42)
                        {
                            // perform transaction/download session to backOffice
                            ChargingSessionCommunication sessionComm = new ChargingSessionCommunication(backOfficeData);
                            sessionComm.stopChargingSessionToBackOffice(backOfficeData);
                        }

                        // wait for the communication to finish
                        while (ChargingSessionCommunication.isCommActive())
                        {
                            try
                            {
                                TimeCounter.sleepCounter(ONE_SECOND);
                            }
                            catch (Exception sleepExcept) { }
                        }

                        // Only type 17 and 42 records leave the queue here; a type 15 record is
                        // passed to saveForStopSession after its start exchange.
                        if (backOfficeData.getSessionDataType() == 17 ||
                            backOfficeData.getSessionDataType() == 42)
                        {
                            _instance._service.removeBackOfficeData(backOfficeData);
                        }
                        else
                        {
                            if (backOfficeData.getSessionDataType() == 15)
                                _instance._service.saveForStopSession(backOfficeData);
                        }
                    }
                    else
                    {
                        try
                        {
                            TimeCounter.sleepCounter(ONE_MINUTE);
                        }
                        catch (Exception timeEx) { }
                    }
                }
                else
                {
                    // The flag is cleared before returning, so a later addChargingSessionData
                    // starts a new worker.
                    _processingSessions = false;
                    return;
                }
            }
        }
    }
}
