// Stand-in for a device: the Bluetooth LE side of an OpConnect charging station, the peer of
// com.alvonix.ble.BleClient. Kept with the tests' helpers because it needs Robolectric (tests and the
// start command run under it). It advertises its iBeacon (its OpConnectAd's major and minor) to the scans
// running on ShadowBluetoothLeScanner, accepts GATT connections through ShadowBluetoothDevice's connection
// interceptor and ShadowBluetoothGatt, and answers what is written on the OpConnect characteristics from
// its own state: connectors and their sessions, readings, unacknowledged sessions, system clock,
// configuration and Wi-Fi access point. The driver plugs in after an accepted remote start and unplugs
// after a remote stop (driverDelay), or when the test says so (plugIn / unplug).
package com.alvonix.stubs.charger;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.alvonix.api.response.MobileAuthError;
import com.alvonix.ble.BleConfigurationKeyEnum;
import com.syrorex.ble.BleMessageType;
import com.syrorex.ble.BleUtility;
import com.syrorex.ble.ConnectorStateEnum;
import com.syrorex.ble.OpConnectUuid;
import com.syrorex.ble.characteristic.BackOfficeId;
import com.syrorex.ble.characteristic.MeterReading;
import com.syrorex.ble.characteristic.OpConnectAd;
import com.syrorex.ble.characteristic.RequestedStationIdentity;
import com.syrorex.ble.characteristic.SessionIdentity;
import com.syrorex.ble.characteristic.StationIdentity;
import com.syrorex.payloads.GetReadingsRecord;
import com.syrorex.payloads.SetWiFiAccessPointRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Station state (sessions, meter, clock offset, back-office id, connection) is changed under this
 * object's monitor. The public mutators, received, advertisement, connected and the Peer callbacks
 * all lock it, because the timer thread, the test thread and the GATT callbacks all reach it.
 */
public class BleCharger {
    /**
     * A session draws a constant 240 V × 16 A = 3840 W. So the meter grows 3840 Wh per hour of
     * charging, and every current or voltage reading is one of these two constants.
     */
    public static final float VOLTS = 240f;
    public static final float AMPS = 16f;
    public static final int READING_INTERVAL_MIN = 1;
    /**
     * The descriptor the app writes to switch notifications on; only the station identity
     * characteristic carries it.
     */
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Meter values count as sendable only when this configuration item holds "true"
     * (Boolean.parseBoolean), so an absent or other value means not sendable.
     */
    private static final String METER_VALUES_KEY =
            BleConfigurationKeyEnum.getBleKeyValue(BleConfigurationKeyEnum.BLE_SEND_METER_VALUE_OVER_BLE.getOrdinal());

    /** A charging session: authorized, charging, or finished and kept until the app acknowledges it. */
    public static class Session {
        public final int sessionId;
        public final int connector; // zero based
        public final int userId;
        public String idTag;
        public long transactionId;
        /**
         * Times are milliseconds in the station's clock (now()), and a start or chargingEnd of 0
         * means not yet. chargingEnd can come before stop: a remote stop ends charging, and the
         * unplug that follows sets stop. meterStart and meterStop are register values in Wh.
         */
        public long start, meterStart, chargingEnd, stop, meterStop;

        Session(int sessionId, int connector, String idTag, int userId) {
            this.sessionId = sessionId;
            this.connector = connector;
            this.idTag = idTag;
            this.userId = userId;
        }

        // One reading when charging starts, then one every READING_INTERVAL_MIN while it charges.
        int readings() {
            // Example: chargingEnd − start = 150000 ms gives 150000 / 60000 = 2, so 3 readings.
            return 1 + (int) ((chargingEnd - start) / (READING_INTERVAL_MIN * 60000L));
        }

        float energy(int reading) {
            // Wh delivered up to the given reading index: 3840 W × i × 1 min / 60 = 64 Wh per
            // reading, so reading 3 gives 192 Wh.
            return VOLTS * AMPS * reading * READING_INTERVAL_MIN / 60f;
        }
    }

    public final int stationId;
    public final String macAddress;
    /** Milliseconds the driver takes to plug in after a remote start, or to unplug after a remote stop; -1: never. */
    public volatile long driverDelay = 1000L;
    /** Configuration items by key (BleConfigurationKeyEnum labels). */
    public final Map<String, String> configuration = new ConcurrentHashMap<>();
    /** The last Wi-Fi access point request accepted. */
    public volatile SetWiFiAccessPointRecord wifiAccessPoint = null;
    /** Finished sessions the app has not acknowledged, oldest first. */
    public final List<Session> unacknowledged = new CopyOnWriteArrayList<>();

    private final OpConnectAd _ad;
    /**
     * One slot per connector. A slot is non-null from an accepted remote start until unplug, and a
     * start of 0 there means authorized but not plugged in yet.
     */
    private final Session[] _sessions;
    private final BluetoothAdapter _adapter;
    private final BluetoothDevice _device;
    private final BluetoothGattService _service;
    /**
     * One daemon thread runs both the advertising and the delayed driver actions, so those never
     * overlap and do not keep the JVM alive.
     */
    private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BleCharger");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set by SET_SYSTEM_CLOCK so that now() follows the app's clock instead of this machine's.
     */
    private long _clockOffset = 0L;
    /**
     * Starts at 100000 Wh; every finished session moves it to that session's meterStop.
     */
    private long _meter = 100000L; // energy register, Wh
    /**
     * Session ids start at 1 and are shared by remote starts and addUnacknowledgedSession; answers
     * use 0 for "no session".
     */
    private int _lastSessionId = 0;
    /**
     * The session most recently ended by unplug. STOP_TRANSACTION_V2, STOP_TRANSACTION and the
     * session reading pages refer to it.
     */
    private Session _lastStopped = null;
    /**
     * Chosen by GET_METER_VALUES; the later GET_METER_* reading pages read from it.
     */
    private Session _meterValues = null;
    /**
     * The app writes this characteristic before the request that needs it. Remote start, start and
     * stop transactions, meter values and configuration changes read the idTag, transaction id or
     * value part from it.
     */
    private BackOfficeId _backOfficeId = new BackOfficeId();
    private BluetoothGatt _gatt = null;
    private BluetoothGattCallback _app = null;
    /**
     * True only after the app writes the enable value to the descriptor; a new connection or any
     * state other than connected clears it.
     */
    private boolean _notifying = false;

    /** A station with this id (5501-5599, or 5600 and up: its name is then the id) and Bluetooth address. */
    public BleCharger(int stationId, String macAddress, int connectors) {
        this.stationId = stationId;
        this.macAddress = macAddress;
        _sessions = new Session[connectors];
        // The advertisement carries the station id and connector count; every connector starts
        // idle.
        _ad = new OpConnectAd(String.valueOf(stationId), stationId, (byte) connectors, false, false);
        for (int i = 0; i < connectors; i++) {
            _ad.updateConnectorStatus(i, ConnectorStateEnum.IDLE_STATE);
        }
        _service = new BluetoothGattService(OpConnectUuid.CHARGING_STATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // All five characteristics are readable, writable and notifiable, so the app can use any
        // of them the way it would on a real station.
        for (UUID uuid : new UUID[] {OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, OpConnectUuid.METER_READING_CHARACTERISTIC_UUID,
                OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID, OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
                OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID}) {
            _service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        characteristic(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID).addDescriptor(new BluetoothGattDescriptor(
                CLIENT_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        // The phone has a Bluetooth LE radio, switched on, and the station is in range.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        _adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(_adapter).setEnabled(true);
        _device = _adapter.getRemoteDevice(macAddress);
        // The app's connectGatt to this address then reaches connected() with the BluetoothGatt it
        // just created.
        shadowOf(_device).setGattConnectionInterceptor(this::connected);
        // Advertises at once and then every second until close().
        _timer.scheduleAtFixedRate(this::advertise, 0L, 1000L, TimeUnit.MILLISECONDS);
    }

    public void close() {
        // Stops the advertising and drops any driver plug-in or unplug still waiting.
        _timer.shutdownNow();
    }

    public synchronized void setPrivateAccess(boolean privateAccess) {
        _ad.setPrivateAccess(privateAccess);
    }

    public synchronized ConnectorStateEnum connectorState(int connector) {
        return _ad.getConnectorState(connector);
    }

    /** A session that ended while no phone was near. */
    public synchronized Session addUnacknowledgedSession(int connector, String idTag, long transactionId, int userId, long start, long stop) {
        // chargingEnd is set to stop, so energy counts over the whole span. Example: a one-hour
        // session with the meter at 100000 ends at 103840 Wh and moves the meter there.
        Session s = new Session(++_lastSessionId, connector, idTag, userId);
        s.transactionId = transactionId;
        s.start = start;
        s.meterStart = _meter;
        s.chargingEnd = stop;
        finish(s, stop);
        return s;
    }

    /** The driver plugs in: an authorized session starts and the station sends StartTransaction. */
    public synchronized void plugIn(int connector) {
        Session s = _sessions[connector];
        // Does nothing without an authorized session or once it has started, so a test's plugIn
        // and the scheduled one can both run.
        if ((s == null) || (s.start != 0L)) {
            return;
        }
        s.start = now();
        s.meterStart = _meter;
        _ad.updateConnectorStatus(connector, ConnectorStateEnum.CHARGING_STATE);
        set(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, new MeterReading(s.meterStart, s.start).valueOf());
        // The StartTransaction notification; the count includes every unacknowledged session.
        notifyApp(new StationIdentity(stationId, (byte) connector, unackSize(0)).valueOf());
    }

    /** The driver unplugs: the session ends and the station sends StopTransaction. */
    public synchronized void unplug(int connector) {
        Session s = _sessions[connector];
        // The slot is freed and the connector goes idle even when the driver never plugged in.
        // Such a session is dropped without being recorded.
        _sessions[connector] = null;
        _ad.updateConnectorStatus(connector, ConnectorStateEnum.IDLE_STATE);
        if ((s == null) || (s.start == 0L)) {
            return;
        }
        // A remote stop has already fixed chargingEnd; keeping it ends the energy at the remote
        // stop while stop records the unplug.
        if (s.chargingEnd == 0L) {
            s.chargingEnd = now();
        }
        finish(s, now());
        _lastStopped = s;
        stopTransaction(s);
    }

    private void finish(Session s, long stop) {
        s.stop = stop;
        // Example: 30 min of charging gives 3840 × 1800000 / 3600000 = 1920 Wh, truncated to whole
        // Wh.
        s.meterStop = s.meterStart + (long) (VOLTS * AMPS * (s.chargingEnd - s.start) / 3600000f);
        _meter = s.meterStop;
        unacknowledged.add(s);
    }

    private long now() {
        return System.currentTimeMillis() + _clockOffset;
    }

    private boolean meterValuesSendable() {
        return Boolean.parseBoolean(configuration.get(METER_VALUES_KEY));
    }

    private int unackSize(int excluded) {
        // The count sits in the low bits and the meter-values flag is shifted 12 bits up, so the
        // two stay apart while fewer than 4096 sessions are unacknowledged. Example: 3 sessions
        // with excluded 1 gives 2, plus the flag when it is set.
        return (unacknowledged.size() - excluded) | (meterValuesSendable() ? StationIdentity.METER_VALUE_SENDABLE << 12 : 0);
    }

    private void driver(Runnable action) {
        // Any negative delay schedules nothing; the test must then call plugIn or unplug itself.
        if (driverDelay >= 0) {
            _timer.schedule(action, driverDelay, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTransaction(Session s) {
        set(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, new MeterReading(s.meterStop, s.start, s.stop, s.chargingEnd).valueOf());
        // finish() has already added this session to unacknowledged, so unackSize(1) leaves it out
        // of the count the notification reports.
        notifyApp(new StationIdentity(stationId, unackSize(1), s.readings(), READING_INTERVAL_MIN).valueOf());
    }

    // ---------- Radio ----------

    private void advertise() {
        // A RuntimeException from a scan callback is only logged. Without the catch,
        // scheduleAtFixedRate would suppress every later advertisement.
        try {
            ScanResult result = advertisement();
            BluetoothLeScanner scanner = _adapter.getBluetoothLeScanner();
            if (scanner != null) {
                // Every registered scan callback gets the result; scan filters are not applied
                // here.
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        } catch (RuntimeException e) {
            Log.w("BleCharger", "advertising: " + e);
        }
    }

    // Flags, then Apple's manufacturer data: iBeacon type and length, service UUID, major, minor, power.
    private synchronized ScanResult advertisement() {
        // Refreshing this flag before reading major and minor lets the advertisement show whether
        // unacknowledged sessions are waiting.
        _ad.updateUnacknowledgedStatus(!unacknowledged.isEmpty());
        byte[] uuid = new byte[BleUtility.GENERIC_UUID_SIZE];
        BleUtility.packGenericUuid(uuid, OpConnectUuid.CHARGING_STATION_SERVICE_UUID, 0, true);
        // The 30 bytes must hold the header, the UUID, two shorts and the power byte. If they do
        // not fit, ByteBuffer throws and advertise() logs it.
        byte[] data = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .put(uuid).putShort(_ad.getMajor()).putShort(_ad.getMinor()).put((byte) -59).array();
        return new ScanResult(_device, ScanRecord.parseFromBytes(data), -60, SystemClock.elapsedRealtimeNanos());
    }

    private synchronized void connected(BluetoothGatt gatt) {
        // The app's callback is swapped for a Peer before notifyConnection, so every later
        // callback passes through this station first.
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        _gatt = gatt;
        _app = shadow.getGattCallback();
        _notifying = false;
        shadow.setGattCallback(new Peer(_app));
        shadow.addDiscoverableService(_service);
        shadow.allowCharacteristicNotification(characteristic(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID));
        // Registering the service and allowing notification on the station identity characteristic
        // must come before this, so discovery finds the service and notifications can flow.
        shadow.notifyConnection(macAddress);
    }

    // Sees what the app does on the connection before passing it on to the app's callback.
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback _callback;

        Peer(BluetoothGattCallback callback) {
            _callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state other than connected clears notification, so notifyApp stops calling the
            // app after a disconnect.
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                synchronized (BleCharger.this) {
                    _notifying = false;
                }
            }
            _callback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            _callback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleCharger.this) {
                // The last descriptor write decides: writing any value other than the enable value
                // switches notifications off.
                _notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            _callback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            _callback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The app first sees its write complete, then received() may answer through
            // onCharacteristicChanged, the same order a real station gives.
            _callback.onCharacteristicWrite(gatt, characteristic, status);
            received(characteristic.getUuid(), characteristic.getValue());
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return _service.getCharacteristic(uuid);
    }

    private void set(UUID uuid, byte[] value) {
        // Only stores the value for the app's next read; no notification is sent.
        characteristic(uuid).setValue(value);
    }

    private void notifyApp(byte[] value) {
        BluetoothGattCharacteristic station = characteristic(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID);
        // The value is stored even while notifications are off, so a later read still returns the
        // answer.
        station.setValue(value);
        if (_notifying && (_app != null)) {
            _app.onCharacteristicChanged(_gatt, station, value);
        }
    }

    // ---------- Requests ----------

    private synchronized void received(UUID uuid, byte[] value) {
        if (OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID.equals(uuid)) {
            // Stored only; the request that follows reads it.
            _backOfficeId = new BackOfficeId(value);
            return;
        }
        if (!OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID.equals(uuid)) {
            return;
        }
        RequestedStationIdentity request = new RequestedStationIdentity(value);
        // A request for another station gets no answer at all.
        if (request.getStationId() != stationId) {
            return;
        }
        BleMessageType type = request.getMessageType();
        int connector = request.getConnectorId();
        Session s;
        switch (type) {
            case SET_SYSTEM_CLOCK:
                // Example: an app clock 1000 ms ahead of this machine gives an offset of 1000,
                // which now() then adds.
                _clockOffset = request.getSystemClock() - System.currentTimeMillis();
                notifyApp(new StationIdentity(stationId, type, true).valueOf());
                break;
            case SET_ACKNOWLEDGED_SESSION:
                notifyApp(new StationIdentity(stationId, type,
                        unacknowledged.removeIf(u -> u.sessionId == request.getRequestData())).valueOf());
                break;
            case REMOTE_START_TRANSACTION:
            case REMOTE_START_TRANSACTION_V2: {
                // Accepted only for a connector in range that has no session, and only after the
                // back-office id supplied an idTag. The V2 answer adds STATION_REJECT or NONE.
                boolean accepted = (connector < _sessions.length) && (_sessions[connector] == null)
                        && !_backOfficeId.getIdTag().isEmpty();
                if (accepted) {
                    // The request data becomes the session's user id.
                    _sessions[connector] = new Session(++_lastSessionId, connector, _backOfficeId.getIdTag(), request.getRequestData());
                    _ad.updateConnectorStatus(connector, ConnectorStateEnum.PLUG_IN_STATE);
                    driver(() -> plugIn(connector));
                }
                notifyApp((type == BleMessageType.REMOTE_START_TRANSACTION ? new StationIdentity(stationId, (byte) connector, accepted)
                        : new StationIdentity(stationId, (byte) connector, accepted,
                        (accepted ? MobileAuthError.NONE : MobileAuthError.STATION_REJECT).ordinal())).valueOf());
                break;
            }
            case START_TRANSACTION: // StartTransaction.conf: the back office's transaction id, or the idTag to use
                s = (connector < _sessions.length) ? _sessions[connector] : null;
                if (s != null) {
                    // A back-office transaction id replaces the session's; with none, the idTag
                    // given replaces the session's idTag.
                    if (_backOfficeId.getTransactionId() != 0L) {
                        s.transactionId = _backOfficeId.getTransactionId();
                    } else {
                        s.idTag = _backOfficeId.getIdTag();
                    }
                }
                break;
            case REMOTE_STOP_TRANSACTION:
                s = null;
                for (Session active : _sessions) {
                    // Only a session that is charging qualifies: started and not yet ended. It
                    // must match the back-office transaction id when one is given, otherwise the
                    // idTag. If several match, the highest connector wins.
                    if ((active != null) && (active.start != 0L) && (active.chargingEnd == 0L)
                            && ((_backOfficeId.getTransactionId() != 0L) ? active.transactionId == _backOfficeId.getTransactionId()
                            : active.idTag.equals(_backOfficeId.getIdTag()))) {
                        s = active;
                    }
                }
                if (s != null) {
                    // Charging ends now, so the energy stops here even though the unplug comes
                    // after driverDelay.
                    s.chargingEnd = now();
                    final int stopped = s.connector;
                    driver(() -> unplug(stopped));
                }
                notifyApp(new StationIdentity(stationId, type, s != null).valueOf());
                break;
            case STOP_TRANSACTION_V2: // the app asks again for the StopTransaction it has not confirmed
                // Resent only while the last stopped session is still unacknowledged.
                if ((_lastStopped != null) && unacknowledged.contains(_lastStopped)) {
                    stopTransaction(_lastStopped);
                }
                break;
            case STOP_TRANSACTION: // StopTransaction.conf
                // Only a confirmation with request data 1 acknowledges the session; any other
                // value leaves it waiting.
                if (request.getRequestData() == 1) {
                    unacknowledged.remove(_lastStopped);
                }
                break;
            case GET_UNACKNOWLEDGED_COUNT_V2: {
                // The id of the newest unacknowledged session, or 0 when none are waiting.
                int lastId = unacknowledged.isEmpty() ? 0 : unacknowledged.get(unacknowledged.size() - 1).sessionId;
                // Arrays.copyOf pads the answer with zeros to 14 bytes, and byte 13 then carries
                // the meter-values flag.
                byte[] answer = Arrays.copyOf(new StationIdentity(stationId, true, unackSize(0), lastId).valueOf(), 14);
                answer[13] = meterValuesSendable() ? StationIdentity.METER_VALUE_SENDABLE : 0;
                notifyApp(answer);
                break;
            }
            case GET_UNACKNOWLEDGED_SESSION_V2:
            case GET_UNACKNOWLEDGED_SESSION_V3:
                s = null;
                for (int i = 0; i < unacknowledged.size(); i++) {
                    Session u = unacknowledged.get(i);
                    // V2 picks by position in the list (oldest is 0); V3 picks by session id.
                    if ((type == BleMessageType.GET_UNACKNOWLEDGED_SESSION_V2) ? (i == request.getRequestData())
                            : (u.sessionId == request.getRequestData())) {
                        s = u;
                    }
                }
                if (s != null) {
                    set(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID, (s.transactionId != 0L
                            ? new SessionIdentity(s.transactionId) : new SessionIdentity(s.idTag)).valueOf());
                    set(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID,
                            new MeterReading(s.meterStop - s.meterStart, s.start, s.stop, s.chargingEnd).valueOf());
                }
                // The connector is sent one-based, so 0 means no session was found.
                notifyApp(new StationIdentity(stationId, type, (byte) (s == null ? 0 : s.connector + 1),
                        s == null ? 0 : s.sessionId, s == null ? 0 : s.userId).valueOf());
                break;
            case GET_METER_VALUES:
                _meterValues = null;
                // The last unacknowledged session with the back-office transaction id wins; with
                // id 0 that is the last session that never got one.
                for (Session u : unacknowledged) {
                    if (u.transactionId == _backOfficeId.getTransactionId()) {
                        _meterValues = u;
                    }
                }
                s = _meterValues;
                notifyApp(new StationIdentity(stationId, s != null, s == null ? 0 : s.readings(),
                        s == null ? 0L : s.start, READING_INTERVAL_MIN * 60).valueOf());
                break;
            case GET_SESSION_CURRENT_READINGS:
            case GET_SESSION_VOLTAGE_READINGS:
                // Session pages read the last stopped session; meter pages read the session
                // GET_METER_VALUES chose.
                readings(type, _lastStopped, request.getRequestData());
                break;
            case GET_METER_CURRENT_READINGS:
            case GET_METER_VOLTAGE_READINGS:
            case GET_METER_ENERGY_READINGS:
                readings(type, _meterValues, request.getRequestData());
                break;
            case CHANGE_CONFIGURATION: {
                String key = BleConfigurationKeyEnum.getBleKeyValue(request.getConfigId());
                // The end-of-values marker is the only key rejected. The stored value merges part
                // 1 from the request with part 2 from the back-office id.
                boolean accepted = !key.equals(BleConfigurationKeyEnum.getBleKeyValue(BleConfigurationKeyEnum.BLE_END_OF_VALUES.getOrdinal()));
                if (accepted) {
                    configuration.put(key, BleUtility.mergeConfigurationValue(request.getValuePart1(), _backOfficeId.getValuePart2()));
                }
                notifyApp(new StationIdentity(stationId, type, accepted).valueOf());
                break;
            }
            case SET_WIFI_ACCESS_POINT: { // the Wi-Fi request rides in the connector field, the session time in the request data
                SetWiFiAccessPointRecord record = new SetWiFiAccessPointRecord(stationId, connector, request.getRequestData());
                // A request of -1 is refused and the previous access point is kept.
                if (record.getWifiRequest() != -1) {
                    wifiAccessPoint = record;
                }
                notifyApp(new StationIdentity(stationId, type, record.getWifiRequest() != -1).valueOf());
                break;
            }
            default:
                break;
        }
    }

    // One page of a session's readings: current and voltage by 10, energy (Wh since the start) by 5.
    private void readings(BleMessageType type, Session s, int page) {
        boolean energy = (type == BleMessageType.GET_METER_ENERGY_READINGS);
        boolean voltage = (type == BleMessageType.GET_SESSION_VOLTAGE_READINGS) || (type == BleMessageType.GET_METER_VOLTAGE_READINGS);
        int pageSize = energy ? GetReadingsRecord.MAX_BLE_ENERGY_ENTRIES : GetReadingsRecord.MAX_BLE_READING_ENTRIES;
        // Example with 10 per page and 23 readings: page 0 gives 10, page 1 gives 10, page 2 gives
        // 3, and page 3 gives 0, held at zero by Math.max.
        int count = (s == null) ? 0 : Math.max(0, Math.min(pageSize, s.readings() - page * pageSize));
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Energy page 1 (5 per page) gives readings 5 to 9: 320, 384, 448, 512 and 576 Wh.
            values[i] = energy ? s.energy(page * pageSize + i) : (voltage ? VOLTS : AMPS);
        }
        set(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID,
                (energy ? new MeterReading(values, count) : new MeterReading(count, values)).valueOf());
        // The answer is true whenever a session exists, even for a page past its end.
        notifyApp(new StationIdentity(stationId, type, s != null).valueOf());
    }
}
