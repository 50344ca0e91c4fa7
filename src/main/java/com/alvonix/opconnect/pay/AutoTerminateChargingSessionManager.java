/*
 * Watches charging connectors so that they can be stopped over BLE once they report idle, and
 * keeps the watched list as a string in an ObjectBox DataStrings row. The first construction loads
 * that saved list, drops entries 18 hours old or older, registers with
 * NearbyChargingStationService for connector status changes, and starts the "AutoTerm" monitor
 * thread if any entries remain. connectorStatusToIdle moves an idle connector from the watched
 * list into a BLE stop queue. The monitor thread takes that queue head first, running one BLE-only
 * stop at a time and otherwise turning BLE scanning back on, and it ends once both lists are
 * empty. Each public method calls createInstance first and then works on the shared _instance.
 */
package com.alvonix.opconnect.pay;

import android.util.Log;

import com.syrorex.TimeCounter;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.DataStrings;
import com.alvonix.opconnect.objectbox.ObjectBox;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AutoTerminateChargingSessionManager implements IOnIdleConnectorStatusChange
{
    private static final String THREAD_NAME = "AutoTerm";

    /**
     * Lock for reading and removing the BLE stop queue head and for the decision to stop the
     * monitor loop.
     */
    private final Object _syncObject = new Object();

    /**
     * Connectors being watched for idle status; every change to it is written back through
     * writeItemList.
     */
    private List<ChargingConnector> _itemList;
    /**
     * Idle connectors waiting for a BLE stop; items are added at the end and removed only from
     * index 0.
     */
    private List<ChargingConnector> _bleStopChargingList;
    private static volatile AutoTerminateChargingSessionManager _instance = null;
    private Thread _monitorThread;
    private AutoTerminator _terminator;
    /**
     * Loop condition of the monitor thread; cleared by the thread itself or by
     * removeChargingConnector once both lists are empty.
     */
    private volatile static boolean _isRunning;
    private volatile IOnIdleConnectorStatusChange _statusChange;
    private volatile NearbyChargingStationService _nearbySvc;

    /**
     * Query and box over DataStrings; createInstance and writeItemList both use row 0 of its
     * results.
     */
    private static Query<DataStrings> _dataStringsQuery = null;
    private static Box<DataStrings> _dataStringsBox = null;

    /**
     * 18 hours in milliseconds: 1000 × 60 × 60 × 18 = 64,800,000.
     */
    private static final long TOO_OLD_FOR_AUTO_TERMINATE = 1000L * 60L * 60L * 18L;

    public AutoTerminateChargingSessionManager()
    {
        createInstance();
    }

    public static boolean isDone() { return (!_isRunning && _instance != null); }

    private synchronized void createInstance()
    {
        if (_instance == null)
        {
            boolean bShouldStart = false;

            _terminator = new AutoTerminator();
            _monitorThread = new Thread(null, _terminator, THREAD_NAME);
            _isRunning = false;

            _itemList = Collections.synchronizedList(new ArrayList<ChargingConnector>());
            _bleStopChargingList = Collections.synchronizedList(new ArrayList<ChargingConnector>());

            _statusChange = this;

            _nearbySvc = new NearbyChargingStationService();

            _dataStringsBox = ObjectBox.get().boxFor(DataStrings.class);
            _dataStringsQuery = _dataStringsBox.query().build();
            List<DataStrings> dataStrings = _dataStringsQuery.find();

            // If no DataStrings row exists, an empty one is stored so that row 0 can always be
            // read below.
            if (dataStrings.size() == 0)
            {
                DataStrings newDataStrings = new DataStrings();
                _dataStringsBox.put(newDataStrings);
                dataStrings = _dataStringsQuery.find();
            }

            long currentTime = (new Date()).getTime();

            String list = dataStrings.get(0).autoTerminateDataString;

            // The saved form is "[{...},{...}]": the text between the first '[' and the last ']'
            // is scanned for '{'..'}' pairs. For example "[{12,3,false,500}]" gives the item
            // "12,3,false,500".
            int indx = list.indexOf("[");
            int lastIndx = list.lastIndexOf("]");

            if (indx != -1 && lastIndx != -1)
            {
                list = list.substring(indx + 1, lastIndx);
                indx = list.indexOf("{");
                lastIndx = list.indexOf("}");

                while (lastIndx != -1)
                {
                    String item = list.substring(indx + 1, lastIndx);
                    ChargingConnector chargingConnector = new ChargingConnector(item);
                    // Only entries started less than 18 hours ago are kept; older ones are dropped
                    // and vanish from storage on the next writeItemList.
                    if (currentTime - chargingConnector.getSessionStart() < TOO_OLD_FOR_AUTO_TERMINATE)
                    {
                        _itemList.add(chargingConnector);
                        bShouldStart = true;
                    }

                    // Registration runs on every pass once at least one entry has been kept.
                    if (!_itemList.isEmpty())
                        _nearbySvc.registerForConnectorChanges(_statusChange);

                    // Both searches resume after the last closing brace, moving on to the next
                    // pair.
                    indx = list.indexOf("{", (lastIndx + 1));
                    lastIndx = list.indexOf("}", (lastIndx + 1));
                }
            }

            // _instance must be set before launchMonitorThread, which reads _instance._itemList.
            _instance = this;

            if (bShouldStart)
                launchMonitorThread();
        }
    }

    /**
     * A connector already listed under the same station and connector id is ignored. A new one is
     * added with the current time, saved, registered for status changes, and the monitor thread is
     * started if it is not already running.
     */
    public void addChargingConnector(int stationId, byte connectorId)
    {
        createInstance();

        boolean bItemIsOnList = false;

        if (!_instance._itemList.isEmpty())
        {
            for (int indx = 0; indx < _instance._itemList.size(); indx++)
            {
                ChargingConnector oldConnector = _instance._itemList.get(indx);
                if (oldConnector.getStationId() == stationId)
                {
                    if (oldConnector.getConnectorId() == connectorId)
                        bItemIsOnList = true;
                }
            }
        }

        if (!bItemIsOnList)
        {
            ChargingConnector connector = new ChargingConnector(stationId, connectorId);
            _instance._itemList.add(connector);
            _instance.writeItemList();
            _instance._nearbySvc.registerForConnectorChanges(_instance._statusChange);
            launchMonitorThread();
        }
    }

    public void removeChargingConnector(int stationId, int connectorIdInt)
    {
        createInstance();

        // convert to a byte for comparison
        byte connectorId = (byte)connectorIdInt;

        boolean bItemIsOnList = false;
        int index = 0;

        if (!_instance._itemList.isEmpty())
        {
            for (int indx = 0; indx < _instance._itemList.size(); indx++)
            {
                ChargingConnector oldConnector = _instance._itemList.get(indx);
                if (oldConnector.getStationId() == stationId)
                {
                    if (oldConnector.getConnectorId() == connectorId)
                    {
                        bItemIsOnList = true;
                        // If several entries match, the last match's index is the one removed.
                        index = indx;
                    }
                }
            }
        }

        if (bItemIsOnList)
        {
            _instance._itemList.remove(index);
            _instance.writeItemList();
        }

        // With nothing left to watch, status callbacks are dropped, and the loop flag is cleared
        // only if no BLE stop is still queued.
        if (_instance._itemList.isEmpty())
        {
            _instance._nearbySvc.unregisterForConnectorChanges(_instance._statusChange);
            synchronized (_instance._syncObject)
            {
                if (_instance._bleStopChargingList.isEmpty())
                    _isRunning = false;
            }
        }
    }

    /**
     * Returns the first entry matching both ids, or null when none does.
     */
    public ChargingConnector connectorOnRegisteredList(int stationId, int connectorIdInt)
    {
        createInstance();

        // convert to a byte for comparison
        byte connectorId = (byte)connectorIdInt;

        ChargingConnector connector = null;

        if (_instance._itemList != null && !_instance._itemList.isEmpty())
        {
            for (int indx = 0; connector == null && indx < _instance._itemList.size(); indx++)
            {
                ChargingConnector oldConnector = _instance._itemList.get(indx);
                if (oldConnector.getStationId() == stationId)
                {
                    if (oldConnector.getConnectorId() == connectorId)
                        connector = oldConnector;
                }
            }
        }

        return connector;
    }

    /**
     * Marks every matching entry as charging and writes the list only if at least one entry
     * matched.
     */
    public void connectorIsCharging(int stationId, int connectorIdInt)
    {
        createInstance();

        // convert to a byte for comparison
        byte connectorId = (byte)connectorIdInt;

        boolean bWriteToDB = false;

        if (_instance._itemList != null && !_instance._itemList.isEmpty())
        {
            for (int indx = 0; indx < _instance._itemList.size(); indx++)
            {
                ChargingConnector oldConnector = _instance._itemList.get(indx);
                if (oldConnector.getStationId() == stationId)
                {
                    if (oldConnector.getConnectorId() == connectorId)
                    {
                        ChargingConnector connectorItem = _instance._itemList.get(indx);
                        connectorItem.isNowCharging();
                        bWriteToDB = true;
                    }
                }
            }
        }

        if (bWriteToDB)
            _instance.writeItemList();
    }

    /**
     * A Java Thread can be started only once, so every launch builds a fresh AutoTerminator and
     * Thread. Nothing happens while one is running or when the list is empty.
     */
    private void launchMonitorThread()
    {
        if (!_isRunning && !_instance._itemList.isEmpty())
        {
            _isRunning = true;
            _instance._terminator = new AutoTerminator();
            _instance._monitorThread = new Thread(null, _instance._terminator, THREAD_NAME);

            if (!OpConnectApplication.isRelease)
                Log.d("BkgBle", "Launching Connector Status Detector Thread");

            _instance._monitorThread.start();
        }
    }

    /**
     * Used by the idle callback: matches by station and connector id, stops at the first match,
     * and saves the list if that entry was removed.
     */
    private void removeChargingConnector(ChargingConnector chargingConnector)
    {
        boolean bItemIsOnList = false;
        int index = -1;

        for (int indx = 0; !bItemIsOnList && indx < _instance._itemList.size(); indx++)
        {
            ChargingConnector connector = _instance._itemList.get(indx);

            if (connector.getStationId() == chargingConnector.getStationId())
            {
                if (connector.getConnectorId() == chargingConnector.getConnectorId())
                {
                    bItemIsOnList = true;
                    index = indx;
                }
            }
        }

        if (bItemIsOnList)
        {
            _instance._itemList.remove(index);
            _instance.writeItemList();
        }
    }

    /**
     * Rebuilds the whole stored string from the entries younger than 18 hours and overwrites row
     * 0. An empty list stores a string with no '[', which createInstance parses as no entries.
     */
    private void writeItemList()
    {
        StringBuilder listBuilder = new StringBuilder();

        long currentTime = (new Date()).getTime();

        if (_instance._itemList != null && !_instance._itemList.isEmpty())
        {
            listBuilder = new StringBuilder("[");

            for (int indx = 0; indx < _instance._itemList.size(); indx++)
            {
                ChargingConnector connectorItem = _instance._itemList.get(indx);
                if (currentTime - connectorItem.getSessionStart() < TOO_OLD_FOR_AUTO_TERMINATE)
                {
                    listBuilder.append(connectorItem.serialize());
                    if (indx + 1 < _instance._itemList.size())
                        listBuilder.append(",");
                }
            }

            listBuilder.append("]");
        }

        List<DataStrings> dataStrings = _dataStringsQuery.find();
        DataStrings newDataStrings = dataStrings.get(0);
        newDataStrings.autoTerminateDataString = listBuilder.toString();
        _dataStringsBox.put(newDataStrings);
    }

    /**
     * Status callback: a connector under 18 hours old is queued once for a BLE stop, and it leaves
     * the watched list either way.
     */
    @Override
    public void connectorStatusToIdle(ChargingConnector connector)
    {
        createInstance();

        boolean bItemIsOnList = false;
        long currentTime = (new Date()).getTime();

        if (currentTime - connector.getSessionStart() < TOO_OLD_FOR_AUTO_TERMINATE)
        {
            if (!_instance._bleStopChargingList.isEmpty())
            {
                for (int indx = 0; indx < _instance._bleStopChargingList.size(); indx++)
                {
                    ChargingConnector oldConnector = _instance._bleStopChargingList.get(indx);
                    if (oldConnector.getStationId() == connector.getStationId())
                    {
                        if (oldConnector.getConnectorId() == connector.getConnectorId())
                            bItemIsOnList = true;
                    }
                }
            }

            if (!bItemIsOnList)
            {
                // Only the append is locked; the duplicate scan above runs outside _syncObject.
                synchronized (_syncObject)
                {
                    _instance._bleStopChargingList.add(connector);
                }
            }
        } // don't add if more than max session limit

        // remove the idle from the status detect list
        removeChargingConnector(connector);
    }

    private class AutoTerminator implements Runnable
    {
        public void run()
        {
            while (_isRunning)
            {
                boolean bSleepNeeded = false;
                ChargingConnector connector = null;

                synchronized (_syncObject)
                {
                    // The head is only read here; it is removed after its stop has finished, so
                    // the same connector is never started twice.
                    if (!_instance._bleStopChargingList.isEmpty())
                        connector = _instance._bleStopChargingList.get(0);
                }

                // With nothing to stop, or with another exchange active, the loop restarts BLE
                // scanning when a client exists and is idle. Otherwise it takes the 10-second
                // sleep and the exit check below.
                if (connector == null || ChargingSessionCommunication.isCommActive())
                {
                    if (MainActivity.getBleClient() != null && !MainActivity.getBleClient().isScanning())
                    {
                        if (!OpConnectApplication.isRelease)
                            Log.d("BkgndBle", "Waiting to start scanning again");

                        try
                        {
                            // Waits 20 seconds, then clears the cancel flag before asking
                            // MainActivity to enable scanning.
                            TimeCounter.sleepCounter(1000L * 20L);
                        } catch (Exception except)
                        {
                            except.printStackTrace();
                        }

                        MainActivity._cancelBLEScan = false;

                        MainActivity.checkToEnableBleScan();

                        if (!OpConnectApplication.isRelease)
                            Log.d("BkgndBle", "Enabled BLE scan");
                    }
                    else
                        bSleepNeeded = true;
                }
                else
                {
                    if (!OpConnectApplication.isRelease)
                        Log.d("BkgndBle", "Starting BLE Stop Session for Connector: " + connector.serialize());

                    UserChargingStation chargingStation = new UserChargingStation(connector.getStationId());
                    ChargingSessionCommunication sessionComm =
                            new ChargingSessionCommunication(chargingStation, connector.getConnectorId(), null);
                    sessionComm.stopBleOnlyChargingSession();
                    // Polls every second until the stop exchange ends, so the next stop never
                    // overlaps it.
                    while (ChargingSessionCommunication.isCommActive())
                    {
                        try
                        {
                            TimeCounter.sleepCounter(1000L);
                        } catch (Exception except)
                        {
                        }
                    }

                    synchronized (_syncObject)
                    {
                        // Index 0 is still the connector that was just stopped, because other code
                        // only appends to this queue.
                        _instance._bleStopChargingList.remove(0);
                    }
                }

                if (bSleepNeeded)
                {
                    try
                    {
                        TimeCounter.sleepCounter(1000L * 10L);
                    } catch (Exception except)
                    {
                        except.printStackTrace();
                    }

                    synchronized (_syncObject)
                    {
                        // The loop ends only when nothing is being watched and nothing is waiting
                        // to be stopped; BLE scanning is marked cancelled at the same time.
                        if (_instance._itemList.isEmpty() && _instance._bleStopChargingList.isEmpty())
                        {
                            MainActivity._cancelBLEScan = true;
                            _isRunning = false;
                        }
                    }
                }
            }
        }
    }
}
