/*
 * Connects the app to charging stations over Bluetooth LE and runs their request and answer
 * exchanges. A low-latency scan feeds receiveAdvertisement, which keeps each station's device by
 * station id and hands the ad to NearbyChargingStationService. connect later finds the device
 * there, or by MAC address in the quick start list. The GATT operations share one CountDownLatch
 * and status field that the GATT callback counts down: each operation re-arms the latch, starts
 * the operation, then blocks in awaitGatt. StationIdentity notifications pass through a queue that
 * awaitStation polls, and the synchronized public methods run one at a time over the shared
 * connection, latch and queue.
 */
package com.alvonix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.alvonix.ble.conf.GetUnacknowledgedSession;
import com.alvonix.ble.conf.RemoteStartTransaction;
import com.alvonix.ble.conf.RemoteStopTransaction;
import com.alvonix.ble.conf.SessionReadings;
import com.alvonix.ble.conf.SetAcknowledgeSession;
import com.alvonix.ble.req.StartTransaction;
import com.alvonix.ble.req.StopTransaction;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.pay.NearbyChargingStationService;
import com.syrorex.ble.BleMessageType;
import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;
import com.syrorex.ble.characteristic.AppleBeaconAd;
import com.syrorex.ble.characteristic.BackOfficeId;
import com.syrorex.ble.characteristic.Characteristic;
import com.syrorex.ble.characteristic.MeterReading;
import com.syrorex.ble.characteristic.OpConnectAd;
import com.syrorex.ble.characteristic.RequestedStationIdentity;
import com.syrorex.ble.characteristic.SessionIdentity;
import com.syrorex.ble.characteristic.StationIdentity;
import com.syrorex.payloads.SetWiFiAccessPointRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.syrorex.ble.BleMessageType.*;

/**
 *  Bluetooth LE client of the OpConnect charging stations.
 *
 *  The stations advertise an iBeacon (AppleBeaconAd) whose major and minor values
 *  carry the station's OpConnectAd; each one is handed to NearbyChargingStationService.
 *  A request is written on the station's characteristics (BackOfficeId first when it
 *  carries an idTag, transaction id or value, then RequestedStationIdentity) and the
 *  station answers with a StationIdentity notification; any data of the answer is then
 *  read from MeterReading or SessionIdentity. Every request is synchronous: it connects
 *  to the station when needed and waits on the GATT callbacks.
 */
public class BleClient {

    private static final String TAG = "BLE";
    /**
     * Upper bound in milliseconds on each wait for a GATT callback in awaitGatt; a fresh connect
     * can wait up to three times (connection, service discovery, descriptor write).
     */
    private static final long GATT_TIMEOUT = 10000L;
    /**
     * Milliseconds awaitStation gives the station to answer a request; the wait covers all
     * notifications read until the match and is not restarted for each.
     */
    private static final long ANSWER_TIMEOUT = 10000L;
    // Time given to the driver to plug in or unplug the cable.
    private static final long DRIVER_TIMEOUT = 120000L;
    /**
     * Manufacturer id under which the scan record holds the beacon data; it is also written back
     * in front of that data for AppleBeaconAd.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * Descriptor of the StationIdentity characteristic; connect writes ENABLE_NOTIFICATION_VALUE
     * to it so the station sends its notifications.
     */
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Taken from getApplicationContext, so connectGatt gets the application's context whatever
     * context the constructor was given.
     */
    private final Context _context;
    private final BluetoothAdapter _adapter;
    /**
     * Created on the first matching advertisement and reused for every later one.
     */
    private NearbyChargingStationService _nearbyService = null;
    /**
     * Last device seen advertising each station id; a later advertisement of the same id replaces
     * it. A concurrent map, since scan callbacks fill it while connect reads it.
     */
    private final Map<Integer, BluetoothDevice> _stationDevices = new ConcurrentHashMap<>();
    /**
     * MAC addresses from addToQuickStartList; connect uses them only for stations missing from
     * _stationDevices, and only while quick start is enabled.
     */
    private final Map<Integer, String> _quickStartList = new ConcurrentHashMap<>();
    private volatile boolean _quickStartEnabled = true;
    /**
     * Changed under the _scanCallback monitor in startScan and stopScan; onScanFailed also clears
     * it so the next startScan can scan again.
     */
    private volatile boolean _scanning = false;
    /**
     * The open GATT connection, or null. Helpers copy it into a local first, so one call works on
     * one connection even if disconnect clears the field meanwhile.
     */
    private volatile BluetoothGatt _gatt = null;
    /**
     * Station id of the open connection, -1 when none; connect reuses the connection only when
     * this matches the requested id.
     */
    private volatile int _connectedStationId = -1;
    private volatile boolean _connected = false;
    /**
     * Re-armed with a count of one before each GATT operation and counted down by the callback;
     * the initial count of zero lets an await return at once.
     */
    private volatile CountDownLatch _latch = new CountDownLatch(0);
    /**
     * Status of the last GATT callback; awaitGatt treats anything but GATT_SUCCESS as failure.
     */
    private volatile int _status = BluetoothGatt.GATT_SUCCESS;
    // StationIdentity values notified by the connected station; an empty one marks a disconnection.
    private final LinkedBlockingQueue<byte[]> _stationMessages = new LinkedBlockingQueue<>();

    public BleClient(Context context) {
        _context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no BluetoothManager the adapter stays null; startScan then starts nothing and
        // connect cannot fall back to the quick start list.
        _adapter = (null != manager) ? manager.getAdapter() : null;
    }

    // ---------- Scanning ----------

    public boolean startScan() {
        // Start and stop are serialized on the callback object, so they never interleave even when
        // called from different threads.
        synchronized (_scanCallback) {
            // Nothing starts when already scanning or when the adapter is missing or off; the
            // current _scanning value is returned either way.
            if (!_scanning && (null != _adapter) && _adapter.isEnabled()) {
                BluetoothLeScanner scanner = _adapter.getBluetoothLeScanner();
                if (null != scanner) {
                    _scanning = true;
                    // No filter list: every advertisement is reported and receiveAdvertisement
                    // picks the stations out.
                    scanner.startScan(null, new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), _scanCallback);
                    if (!OpConnectApplication.isRelease) Log.d(TAG, "BLE scan started");
                }
            }
            return _scanning;
        }
    }

    public void stopScan() {
        synchronized (_scanCallback) {
            // The scanner is only asked to stop while the adapter is on, but _scanning is cleared
            // either way, so a later startScan will try again.
            if (_scanning && (null != _adapter) && _adapter.isEnabled()) {
                BluetoothLeScanner scanner = _adapter.getBluetoothLeScanner();
                if (null != scanner) {
                    scanner.stopScan(_scanCallback);
                }
                if (!OpConnectApplication.isRelease) Log.d(TAG, "BLE scan stopped");
            }
            _scanning = false;
        }
    }

    public boolean isScanning() {
        return _scanning;
    }

    private final ScanCallback _scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            receiveAdvertisement(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is no longer running; clearing the flag lets the next startScan start
            // a new one.
            _scanning = false;
            if (!OpConnectApplication.isRelease) Log.e(TAG, "BLE scan failed: " + errorCode);
        }
    };

    /**
     * Keeps only advertisements with manufacturer data under APPLE_COMPANY_ID that parse as valid
     * beacon data carrying the charging-station service UUID; all others return without effect.
     */
    private void receiveAdvertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] beaconData = (null != record) ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        if (null == beaconData) {
            return;
        }
        // AppleBeaconAd parses the manufacturer data with its company id in front.
        byte[] fields = ByteBuffer.allocate(beaconData.length + BleUtility.SHORT_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) APPLE_COMPANY_ID).put(beaconData).array();
        AppleBeaconAd beacon = new AppleBeaconAd(fields);
        if (beacon.isValidIBeaconData() && OpConnectUuid.CHARGING_STATION_SERVICE_UUID.equals(beacon.getServiceUuid())) {
            // The station's ad rides in the beacon's major and minor values; OpConnectAd gives the
            // station id used as the key below.
            OpConnectAd ad = new OpConnectAd(beacon.getMajor(), beacon.getMinor());
            BluetoothDevice device = result.getDevice();
            // Stored before notifying the service, so a station the service learns about can
            // already be reached by connect.
            _stationDevices.put(ad.getStationId(), device);
            if (null == _nearbyService) {
                _nearbyService = new NearbyChargingStationService();
            }
            // Every matching advertisement is forwarded, not just the first one per station.
            _nearbyService.receiveOpconnectAd(ad, device.getAddress());
        }
    }

    // ---------- Quick start ----------

    public void addToQuickStartList(int stationId, String macAddress) {
        // A null address is dropped, so connect never calls getRemoteDevice with null from this
        // list.
        if (null != macAddress) {
            _quickStartList.put(stationId, macAddress);
        }
    }

    public void removeFromQuickStartList(int stationId) {
        _quickStartList.remove(stationId);
    }

    /**
     * With quick start off, connect reaches only stations present in the scan results map.
     */
    public void setQuickStartEnabled(boolean enabled) {
        _quickStartEnabled = enabled;
    }

    // ---------- Connection ----------

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Disconnects when a connection is open, whatever stationId is given, and connects otherwise;
     * connect's result is dropped, so callers check isConnected.
     */
    public synchronized void toggleOnConnection(int stationId) {
        if (_connected) {
            disconnect();
        } else {
            connect(stationId);
        }
    }

    // Stops receiving from the stations: the scan and any station connection.
    public void unRegisterReceiver() {
        stopScan();
        disconnect();
    }

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state but connected counts as disconnected, including connecting and
            // disconnecting.
            _connected = (newState == BluetoothProfile.STATE_CONNECTED);
            if (!_connected) {
                // The empty message wakes awaitStation, so a wait for an answer ends at once when
                // the station drops instead of running to its timeout.
                _stationMessages.offer(new byte[0]);
            }
            // Also releases the latch for the wait in connect; the status then tells awaitGatt
            // whether the connection attempt worked.
            done(status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            done(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            done(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            done(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            done(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only StationIdentity notifications are queued; notifications of other
            // characteristics are ignored.
            if (OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
                    && (null != characteristic.getValue())) {
                // Copied so the queued message keeps its bytes even if the characteristic's value
                // array changes later.
                _stationMessages.offer(characteristic.getValue().clone());
            }
        }

        // The status is stored before the countdown, so the thread released from await reads the
        // status of this callback.
        private void done(int status) {
            _status = status;
            _latch.countDown();
        }
    };

    /**
     * True only when a callback came within GATT_TIMEOUT and reported success; a timeout or
     * interruption reads as failure.
     */
    private boolean awaitGatt() {
        try {
            return _latch.await(GATT_TIMEOUT, TimeUnit.MILLISECONDS) && (_status == BluetoothGatt.GATT_SUCCESS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Opens a GATT connection and enables StationIdentity notifications, reusing one already open
     * to the same station. Steps are connectGatt, discoverServices, setCharacteristicNotification
     * and the descriptor write, each waiting on the latch; any failure closes the connection and
     * returns false.
     */
    private boolean connect(int stationId) {
        if (_connected && (null != _gatt) && (_connectedStationId == stationId)) {
            return true;
        }
        // Any other connection, or a half-open one, is closed first, since one connection is kept
        // at a time.
        disconnect();
        BluetoothDevice device = _stationDevices.get(stationId);
        if ((null == device) && _quickStartEnabled && _quickStartList.containsKey(stationId) && (null != _adapter)) {
            device = _adapter.getRemoteDevice(_quickStartList.get(stationId));
        }
        if (null == device) {
            if (!OpConnectApplication.isRelease) Log.d(TAG, "Station " + stationId + " has not been seen");
            return false;
        }
        // Messages from an earlier connection, including a disconnection marker, are dropped so
        // they cannot be taken as answers.
        _stationMessages.clear();
        // Armed before connectGatt because the callback may fire before awaitGatt is reached.
        _latch = new CountDownLatch(1);
        // autoConnect false asks Android for a direct connection attempt now rather than a
        // background one.
        BluetoothGatt gatt = device.connectGatt(_context, false, _gattCallback);
        _gatt = gatt;
        // _connected is checked besides the status because the same callback reports
        // disconnections too.
        boolean ready = (null != gatt) && awaitGatt() && _connected;
        if (ready) {
            _latch = new CountDownLatch(1);
            // Service discovery must finish before characteristic() can find the station's
            // characteristics.
            ready = gatt.discoverServices() && awaitGatt();
        }
        // Ask the station to notify its StationIdentity answers.
        BluetoothGattCharacteristic station = ready ? characteristic(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID) : null;
        // setCharacteristicNotification only enables delivery on the phone; the descriptor write
        // below asks the station to send.
        ready = (null != station) && gatt.setCharacteristicNotification(station, true);
        BluetoothGattDescriptor configuration = ready ? station.getDescriptor(CLIENT_CONFIGURATION_UUID) : null;
        // When the descriptor exists its write must succeed as well; without it ready keeps the
        // result of setCharacteristicNotification.
        if (null != configuration) {
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            _latch = new CountDownLatch(1);
            ready = gatt.writeDescriptor(configuration) && awaitGatt();
        }
        if (!ready) {
            if (!OpConnectApplication.isRelease) Log.d(TAG, "Could not connect to station " + stationId);
            disconnect();
            return false;
        }
        // Set only after every step succeeded, so a later connect with this id reuses the
        // connection.
        _connectedStationId = stationId;
        if (!OpConnectApplication.isRelease) Log.d(TAG, "Connected to station " + stationId);
        return true;
    }

    private void disconnect() {
        BluetoothGatt gatt = _gatt;
        // Cleared before closing so methods that copy _gatt afterwards no longer pick up the
        // closing connection; with none open only the fields are reset.
        _gatt = null;
        _connectedStationId = -1;
        if (null != gatt) {
            gatt.disconnect();
            gatt.close();
        }
        _connected = false;
    }

    /**
     * Null when no connection is open, the charging-station service is missing or it lacks the
     * characteristic.
     */
    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGatt gatt = _gatt;
        BluetoothGattService service = (null != gatt) ? gatt.getService(OpConnectUuid.CHARGING_STATION_SERVICE_UUID) : null;
        return (null != service) ? service.getCharacteristic(uuid) : null;
    }

    /**
     * Writes the field's encoded value and waits for onCharacteristicWrite; false on no
     * connection, a missing characteristic, a write that fails to start, or a failed or late
     * callback.
     */
    private boolean write(Characteristic field) {
        BluetoothGatt gatt = _gatt;
        BluetoothGattCharacteristic characteristic = characteristic(field.getUuid());
        if ((null == gatt) || (null == characteristic)) {
            return false;
        }
        _latch = new CountDownLatch(1);
        // Set after arming the latch and before writeCharacteristic, which sends the value the
        // characteristic holds.
        characteristic.setValue(field.valueOf());
        return gatt.writeCharacteristic(characteristic) && awaitGatt();
    }

    /**
     * Reads the characteristic and waits for onCharacteristicRead; null on the same failures as
     * write.
     */
    private byte[] read(UUID uuid) {
        BluetoothGatt gatt = _gatt;
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if ((null == gatt) || (null == characteristic)) {
            return null;
        }
        _latch = new CountDownLatch(1);
        if (!gatt.readCharacteristic(characteristic) || !awaitGatt()) {
            return null;
        }
        // The characteristic's own value array is returned; readMeterReading and
        // unacknowledgedSession parse it right after the read.
        return characteristic.getValue();
    }

    private MeterReading readMeterReading() {
        byte[] value = read(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID);
        return (null != value) ? new MeterReading(value) : null;
    }

    // Writes the fields of a request, the RequestedStationIdentity last.
    private boolean send(int stationId, Characteristic... fields) {
        // Connects on demand; a connection already open to this station is reused.
        if (!connect(stationId)) {
            return false;
        }
        // Cleared after connecting and before writing, so only notifications caused by this
        // request can be awaited.
        _stationMessages.clear();
        // Written in the caller's order, BackOfficeId before RequestedStationIdentity; writing
        // stops at the first failure and later fields are never sent.
        for (Characteristic field : fields) {
            if (!write(field)) {
                if (!OpConnectApplication.isRelease) Log.d(TAG, "Write failed: " + field);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first notification of the expected type; others are discarded. Example: with a
     * 10000 ms timeout and an unrelated message after 3000 ms, the next poll waits at most about
     * 7000 ms.
     */
    private StationIdentity awaitStation(BleMessageType type, long timeout) {
        final long end = System.currentTimeMillis() + timeout;
        try {
            for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
                byte[] value = _stationMessages.poll(left, TimeUnit.MILLISECONDS);
                // A timeout (null) or the empty disconnection marker ends the wait with no answer.
                if ((null == value) || (value.length == 0)) {
                    break;
                }
                StationIdentity message = new StationIdentity(value);
                if (message.isExpectedResponse(type)) {
                    return message;
                }
            }
        } catch (InterruptedException e) {
        }
        // An interruption ends the wait like a timeout and also lands here.
        if (!OpConnectApplication.isRelease) Log.d(TAG, "No " + type + " from the station");
        return null;
    }

    /**
     * Null when sending fails or no answer arrives within ANSWER_TIMEOUT.
     */
    private StationIdentity request(int stationId, BleMessageType answerType, Characteristic... fields) {
        return send(stationId, fields) ? awaitStation(answerType, ANSWER_TIMEOUT) : null;
    }

    // ---------- Requests ----------

    public synchronized boolean sendSystemClockRequest(int stationId, long systemClock) {
        StationIdentity answer = request(stationId, SET_SYSTEM_CLOCK,
                new RequestedStationIdentity(SET_SYSTEM_CLOCK, stationId, systemClock));
        // True only for an answer that carries an accepted status.
        return (null != answer) && answer.isStatusAccepted();
    }

    public synchronized SetAcknowledgeSession sendSetAcknowledgedSessionReq(int stationId, int sessionId) {
        StationIdentity answer = request(stationId, SET_ACKNOWLEDGED_SESSION,
                new RequestedStationIdentity(SET_ACKNOWLEDGED_SESSION, stationId, sessionId));
        return (null != answer) ? new SetAcknowledgeSession(answer.getStationId(), answer.isStatusAccepted()) : null;
    }

    public synchronized RemoteStartTransaction sendRemoteStartTransactionReq(int stationId, byte connectorId, String idTag,
                                                                             int userId, boolean hybridNone) {
        // hybridNone selects the V2 message, whose answer also supplies an error code for the
        // result.
        final BleMessageType type = hybridNone ? REMOTE_START_TRANSACTION_V2 : REMOTE_START_TRANSACTION;
        // The idTag goes with transaction id 0, as the request is sent before any transaction
        // exists.
        StationIdentity answer = request(stationId, type, new BackOfficeId(idTag, 0L),
                new RequestedStationIdentity(type, stationId, connectorId, userId));
        if (null == answer) {
            return null;
        }
        return hybridNone ? new RemoteStartTransaction(answer.getStationId(), connectorId, answer.isStatusAccepted(), answer.getErrorCode())
                : new RemoteStartTransaction(answer.getStationId(), connectorId, answer.isStatusAccepted());
    }

    // The station sends its StartTransaction once the cable is plugged in.
    public synchronized StartTransaction receiveStartTransactionReq() {
        // Waits up to DRIVER_TIMEOUT on the open connection only; this method never connects. The
        // meter values are read once the notification arrives.
        StationIdentity request = _connected ? awaitStation(START_TRANSACTION, DRIVER_TIMEOUT) : null;
        MeterReading meter = (null != request) ? readMeterReading() : null;
        if (null == meter) {
            return null;
        }
        return new StartTransaction(request.getStationId(), request.getConnectorId(), meter.getReading(),
                meter.getTimestamp(), request.getUnackSize(), request.areMeterValuesSendable());
    }

    public synchronized void sendStartTransactionConf(int stationId, byte connectorId, String idTag) {
        // The idTag form of the confirmation; the overload below sends a transaction id instead.
        // Both drop send's result.
        send(stationId, new BackOfficeId(idTag, 0L), new RequestedStationIdentity(START_TRANSACTION, stationId, connectorId));
    }

    public synchronized void sendStartTransactionConf(int stationId, byte connectorId, long transactionId) {
        send(stationId, new BackOfficeId(transactionId), new RequestedStationIdentity(START_TRANSACTION, stationId, connectorId));
    }

    public synchronized RemoteStopTransaction sendRemoteStopTransactionReq(int stationId, long transactionId, String idTag) {
        StationIdentity answer = request(stationId, REMOTE_STOP_TRANSACTION, new BackOfficeId(idTag, transactionId),
                new RequestedStationIdentity(REMOTE_STOP_TRANSACTION, stationId));
        return (null != answer) ? new RemoteStopTransaction(answer.getStationId(), answer.isStatusAccepted()) : null;
    }

    // waitForStation: the station sends its StopTransaction once the cable is unplugged (after a remote stop);
    // otherwise the session has already ended and the StopTransaction the station keeps is asked for.
    public synchronized StopTransaction receiveStopTransactionReq(int stationId, boolean waitForStation) {
        // With waitForStation the station's own notification is awaited on the open connection;
        // otherwise the kept StopTransaction is asked for and the answer awaited for
        // ANSWER_TIMEOUT.
        StationIdentity request = waitForStation ? (_connected ? awaitStation(STOP_TRANSACTION_V2, DRIVER_TIMEOUT) : null)
                : request(stationId, STOP_TRANSACTION_V2, new RequestedStationIdentity(STOP_TRANSACTION_V2, stationId));
        MeterReading meter = (null != request) ? readMeterReading() : null;
        if (null == meter) {
            return null;
        }
        return new StopTransaction(request.getStationId(), meter.getReading(), meter.getEndTimestamp(),
                meter.getZeroCurrentTimestamp(), request.getUnackSize(), request.areMeterValuesSendable(),
                request.getCurrentReadingIntervalInMinutes(), request.getCurrentReadingSize());
    }

    public synchronized void sendStopTransactionConf(int stationId, boolean accepted) {
        // Acceptance travels as 1 or 0 in the request data.
        send(stationId, new RequestedStationIdentity(STOP_TRANSACTION, stationId, accepted ? 1 : 0));
    }

    public synchronized SetAcknowledgeSession getUnacknowledgedSessionCount(int stationId) {
        StationIdentity answer = request(stationId, GET_UNACKNOWLEDGED_COUNT_V2,
                new RequestedStationIdentity(GET_UNACKNOWLEDGED_COUNT_V2, stationId));
        // Besides acceptance, the answer gives the unacknowledged count, a session id and whether
        // meter values can be sent.
        return (null != answer) ? new SetAcknowledgeSession(answer.getStationId(), answer.isStatusAccepted(),
                answer.getUnackSize(), answer.getSessionId(), answer.areMeterValuesSendable()) : null;
    }

    public synchronized GetUnacknowledgedSession sendGetUnacknowledgedSessionReq(int stationId, int index) {
        // The V2 message selects the session by index, the V3 one below by session id.
        return unacknowledgedSession(stationId, GET_UNACKNOWLEDGED_SESSION_V2, index);
    }

    public synchronized GetUnacknowledgedSession sendGetUnacknowledgedSessionV3Req(int stationId, int sessionId) {
        return unacknowledgedSession(stationId, GET_UNACKNOWLEDGED_SESSION_V3, sessionId);
    }

    private GetUnacknowledgedSession unacknowledgedSession(int stationId, BleMessageType type, int requestData) {
        StationIdentity answer = request(stationId, type, new RequestedStationIdentity(type, stationId, requestData));
        // A session id of zero or less means there is no such session, so nothing more is read.
        if ((null == answer) || (answer.getSessionId() <= 0)) {
            return null;
        }
        // Both characteristics are read only after the answer; a failure of either gives null.
        byte[] identity = read(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID);
        MeterReading meter = readMeterReading();
        if ((null == identity) || (null == meter)) {
            return null;
        }
        SessionIdentity session = new SessionIdentity(identity);
        // Sessions with a transaction id are built from it; those holding NO_TRANS are built from
        // the session's idTag.
        if (session.getTransactionId() != SessionIdentity.NO_TRANS) {
            return new GetUnacknowledgedSession(answer.getStationId(), answer.getConnectorId(), session.getTransactionId(),
                    answer.getUserId(), answer.getSessionId(), meter.getTimestamp(), meter.getEndTimestamp(),
                    meter.getZeroCurrentTimestamp(), meter.getReading());
        }
        return new GetUnacknowledgedSession(answer.getStationId(), answer.getConnectorId(), session.getIdTag(),
                answer.getUserId(), answer.getSessionId(), meter.getTimestamp(), meter.getEndTimestamp(),
                meter.getZeroCurrentTimestamp(), meter.getReading());
    }

    public synchronized boolean sendChangeConfigurationRequest(int stationId, int configId, String key, String value) {
        // parts[0] goes into RequestedStationIdentity and parts[1] into BackOfficeId, so the split
        // must give at least two entries.
        String[] parts = BleUtility.splitConfigurationValue(value);
        StationIdentity answer = request(stationId, CHANGE_CONFIGURATION, new BackOfficeId(parts[1], true),
                new RequestedStationIdentity(CHANGE_CONFIGURATION, stationId, configId,
                        BleConfigurationKeyEnum.getBleKeyValue(key), parts[0]));
        // Besides acceptance, the answering station id must match the one asked.
        return (null != answer) && (answer.getStationId() == stationId) && answer.isStatusAccepted();
    }

    // Readings of the session the station has just stopped, in pages of 10.
    public synchronized SessionReadings sendGetCurrentReadingsRequest(int stationId, int page, int interval) {
        return readings(stationId, GET_SESSION_CURRENT_READINGS, page, interval);
    }

    public synchronized SessionReadings sendGetVoltageReadingsRequest(int stationId, int page, int interval) {
        return readings(stationId, GET_SESSION_VOLTAGE_READINGS, page, interval);
    }

    // Meter values of a transaction: their count, first timestamp and interval, then pages of readings.
    public synchronized SetAcknowledgeSession sendGetMeterValueRequest(int stationId, long transactionId) {
        StationIdentity answer = request(stationId, GET_METER_VALUES, new BackOfficeId(transactionId),
                new RequestedStationIdentity(GET_METER_VALUES, stationId));
        return (null != answer) ? new SetAcknowledgeSession(answer.getStationId(), answer.isStatusAccepted(),
                answer.getUnackSize(), answer.firstMeterValueTimestamp(), answer.meterValueReadingIntervalInSec()) : null;
    }

    public synchronized SessionReadings sendGetMeterCurrentReadingsRequest(int stationId, int page, int interval) {
        return readings(stationId, GET_METER_CURRENT_READINGS, page, interval);
    }

    public synchronized SessionReadings sendGetMeterVoltageReadingsRequest(int stationId, int page, int interval) {
        return readings(stationId, GET_METER_VOLTAGE_READINGS, page, interval);
    }

    // Energy readings come in pages of 5.
    public synchronized SessionReadings sendGetMeterEnergyReadingsRequest(int stationId, int page, int interval) {
        return readings(stationId, GET_METER_ENERGY_READINGS, page, interval);
    }

    /**
     * Requests one page; the meter values are read only when the answer is accepted.
     */
    private SessionReadings readings(int stationId, BleMessageType type, int page, int interval) {
        StationIdentity answer = request(stationId, type, new RequestedStationIdentity(type, stationId, page));
        MeterReading meter = ((null != answer) && answer.isStatusAccepted()) ? readMeterReading() : null;
        if (null == meter) {
            return null;
        }
        // Energy readings are parsed with getEnergyValues, every other type with getValues.
        float[] readings = (type == GET_METER_ENERGY_READINGS) ? meter.getEnergyValues() : meter.getValues();
        // interval is passed through from the caller unchanged; it is never sent to the station.
        return new SessionReadings(answer.getStationId(), interval, meter.getReadingSize(), readings);
    }

    // The request rides in the connector (wifiRequest) and request data (sessionTime) fields.
    public synchronized SetAcknowledgeSession sendSetWiFiAccessPoint(int stationId, int wifiRequest, int sessionTime) {
        SetWiFiAccessPointRecord record = new SetWiFiAccessPointRecord(stationId, wifiRequest, sessionTime);
        // A wifiRequest the record turns into -1 sends nothing and counts as not accepted.
        StationIdentity answer = (record.getWifiRequest() == -1) ? null : request(stationId, SET_WIFI_ACCESS_POINT,
                new RequestedStationIdentity(SET_WIFI_ACCESS_POINT, stationId, (byte) record.getWifiRequest(), record.getSessionTime()));
        // Never null: no answer gives a not-accepted result for the requested station.
        return (null != answer) ? new SetAcknowledgeSession(answer.getStationId(), answer.isStatusAccepted())
                : new SetAcknowledgeSession(stationId, false);
    }
}
