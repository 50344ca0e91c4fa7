/*
 * Maps the dotted configuration key strings exchanged over BLE to fixed integer codes, and maps
 * codes back to keys. Each constant pairs a label with a code from 1 to 89, and BLE_END_OF_VALUES
 * carries 99999 as the result for anything unknown. A static map keyed by code, built once at
 * class load, serves reverse lookups. Forward lookups scan every constant case-insensitively and
 * then fall back to a few prefix rules for time-window keys.
 */
package com.alvonix.ble;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * These codes are separate from Java's ordinal(). They must be unique, because the reverse map
 * keeps only the last constant for a repeated code.
 */
public enum BleConfigurationKeyEnum {

    BLE_BACK_END("op.comm.backend", 1),
    BLE_CENTRAL_SYSTEM_HTTPS("op.comm.centralSystem.https", 2),
    BLE_CENTRAL_SYSTEM_IP("op.comm.centralSystem.ip", 3),
    BLE_CENTRAL_SYSTEM_PORT("op.comm.centralSystem.port", 4),
    BLE_CENTRAL_SYSTEM_TIMEOUT_SECONDS("op.comm.centralSystem.timeoutseconds", 5),
    BLE_INTERNET_CONNECTION("op.comm.internetAccess", 6),
    BLE_LIFETIME_AUTHORIZE("op.comm.lifetime.authorize", 7),
    BLE_LIFETIME_BOOT("op.comm.lifetime.boot", 8),
    BLE_COMM_MODEL("op.comm.model", 9),
    BLE_COMM_MONITOR_DOWN_SLEEP("op.comm.monitor.sleep.down", 10),
    BLE_COMM_MONITOR_UP_SLEEP("op.comm.monitor.sleep.up", 11),
    BLE_COMM_MONITOR_ENABLED("op.comm.monitor.enabled", 12),
    BLE_LOG_WIFI_FILTERED("op.log.wifi.filter", 13),
    BLE_LOG_WIFI_LIMITED("op.log.wifi.maxStatementLimit", 14),
    BLE_SEND_METER_VALUE_OVER_BLE("op.rate.meter.sendOverBle", 15),
    BLE_RESERVE_BOOLEAN_5("op.conf.reserveBoolean5", 16),
    BLE_RESERVE_BOOLEAN_6("op.conf.reserveBoolean6", 17),
    BLE_RESERVE_BOOLEAN_7("op.conf.reserveBoolean7", 18),
    BLE_RESERVE_BOOLEAN_8("op.conf.reserveBoolean8", 19),
    BLE_RESERVE_BOOLEAN_9("op.conf.reserveBoolean9", 20),
    BLE_RESERVE_BOOLEAN_10("op.conf.reserveBoolean10", 21),
    BLE_STATION_ID("op.cs.stationid", 22),
    BLE_SERIAL_CONTROLLER_CURRENT_LIMIT("op.hw.serial.currentLimit", 23),
    BLE_STATION_CHARGER_LEVEL("op.hw.chargerLevel", 24),
    BLE_STATION_NUM_CONNECTORS("op.hw.connectors", 25),
    BLE_CONNECTOR_TOGGLE_COUNT("op.hw.serial.connectorToggle", 26),
    BLE_SIMULATED_CHARGING_SESSION_TIME("op.cs.simulatedChargeSessionTimeInMin", 27),
    BLE_SIMULATED_UNPLUG_TIME("op.cs.simulatedUnplugTimeInMin", 28),
    BLE_WIFI_SCAN_INTERVAL("op.comm.wifi.scanIntervalInSec", 29),
    BLE_WIFI_AP_WAIT_TIME("op.comm.wifi.accesssPointWaitlInSec", 30),
    BLE_WIFI_CLIENT_WAIT_TIME("op.comm.wifi.clientWaitlInSec", 31),
    BLE_RESERVE_START_STOP_TIME_1("op.conf.reserveStartStopTime1", 32),
    BLE_RESERVE_START_STOP_TIME_2("op.conf.reserveStartStopTime2", 33),
    BLE_RESERVE_START_STOP_TIME_3("op.conf.reserveStartStopTime3", 34),
    BLE_RESERVE_START_STOP_TIME_4("op.conf.reserveStartStopTime4", 35),
    BLE_RESERVE_START_STOP_TIME_5("op.conf.reserveStartStopTime5", 36),
    BLE_RESERVE_START_STOP_TIME_6("op.conf.reserveStartStopTime6", 37),
    BLE_RESERVE_START_STOP_TIME_7("op.conf.reserveStartStopTime7", 38),
    BLE_RESERVE_START_STOP_TIME_8("op.conf.reserveStartStopTime8", 39),
    BLE_RESERVE_START_STOP_TIME_9("op.conf.reserveStartStopTime9", 40),
    BLE_RESERVE_START_STOP_TIME_10("op.conf.reserveStartStopTime10", 41),
    BLE_CHARGE_SESSION_DATA_ENABLED("op.rate.chargeSessionData", 42),
    BLE_ENERGY_MGT_ALGORITHM("op.energy.algorithm", 43),
    BLE_ENERGY_MGT_MAX_PANEL_LIMIT("op.energy.maxAvailableEnergy", 44),
    BLE_ENERGY_MGT_STATION_LIST("op.energyStationIdList", 45),
    BLE_WIFI_AP_IP("op.comm.accessPointIPAddress", 46),
    BLE_WIFI_RESTRICTED_BSSID_LIST("op.comm.restrictedBssidList", 47),
    BLE_RESERVE_STRING_7("op.conf.reserveString7", 48),
    BLE_RESERVE_STRING_8("op.conf.reserveString8", 49),
    BLE_RESERVE_STRING_9("op.conf.reserveString9", 50),
    BLE_RESERVE_STRING_10("op.conf.reserveString10", 51),
    BLE_DATABASE("op.cs.database", 52),
    BLE_MODEL("op.cs.model", 53),
    BLE_PRIVATE_ACCESS("op.cs.privateAccess", 54),
    BLE_PRIVATE_ACCESS_WEEKDAY("op.cs.privateAccess_Weekday_Times", 55),
    BLE_PRIVATE_ACCESS_WEEKEND("op.cs.privateAccess_Weekend_Times", 56),
    BLE_REBOOT("op.cs.reboot", 57),
    BLE_REBOOT_MAX_DEFER_HOURS("op.cs.rebootMaxDeferHours", 58),
    BLE_REBOOT_TIME("op.cs.rebootTime", 59),
    BLE_SHUTDOWN_ALLOWED("op.cs.shutdownAllowed", 60),
    BLE_SERIAL_NUMBER("op.cs.serialnumber", 61),
    BLE_TIMEZONE("op.cs.timeZone", 62),
    BLE_CONNECTOR_MODEL("op.hw.connectorModel", 63),
    BLE_CARD_CONTROLLER("op.hw.card.controller", 64),
    BLE_CARD_ENCRYPTED("op.hw.card.encypted", 65),
    BLE_CARD_PORT("op.hw.card.port", 66),
    BLE_SWIPE_TIME("op.hw.card.swipetime", 67),
    BLE_METER_CONTROLLER("op.hw.meter.controller", 68),
    BLE_METER_PORT("op.hw.meter.port", 69),
    BLE_SERIAL_CONTROLLER("op.hw.serial.controller", 70),
    BLE_CONTROLLER_MAX_CURRENT("op.hw.serial.maxCurrent", 71),
    BLE_SERIAL_PORT("op.hw.serial.port", 72),
    BLE_LOG_FILENAME("op.log.filename", 73),
    BLE_LOG_LEVEL("op.log.loglevel", 74),
    BLE_LOG_MAX_SIZE("op.log.maxfilesize", 75),
    BLE_LOG_BACKUPS("op.log.numbackups", 76),
    BLE_ACCEPT_CREDIT_CARD("op.payment.credit", 77),
    BLE_ACCEPT_MOBILE_AUTH("op.payment.mobileAuth", 78),
    BLE_ACCEPT_OPCONNECT_CARD("op.payment.opconnect", 79),
    BLE_ACCEPT_PLUG_N_CHARGE("op.payment.PlugNCharge", 80),
    /**
     * The label starts "plugNCharge" in lower case, but the prefix rules in getBleKeyValue check
     * "PlugNCharge", and startsWith is case-sensitive.
     */
    BLE_PLUG_N_CHARGE_WEEKDAY("op.payment.plugNCharge_Weekday_Time", 81),
    BLE_PLUG_N_CHARGE_WEEKEND("op.payment.plugNCharge_Weekend_Time", 82),
    BLE_ACCEPT_WEX_CARD("op.payment.WEX", 83),
    BLE_CHARGE_SESSION_RATE("op.rate.chargeSession", 84),
    BLE_METER_READING_RATE("op.rate.meter.reading", 85),
    BLE_METER_SENDING_RATE("op.rate.meter.sending", 86),
    BLE_PLUG_IN_TIMER("op.state.plugInTime", 87),
    BLE_LOG_SCAN_PERIOD("op.comm.wifi.logScanPeriodInSec", 88),
    BLE_LOG_MAX_WIFI_STATEMENTS("op.comm.wifi.maxStatementNumber", 89),

    // Returned when a key or ordinal is not found.
    BLE_END_OF_VALUES("This.is.the.end.my.friend", 99999);

    /**
     * Matched case-insensitively when looking up by key string.
     */
    private String _keyLabel;
    /**
     * Boxed, and unboxed when returned as int.
     */
    private Integer _ordinal;

    /**
     * Enum constants are built before static fields and blocks run, so the block below sees every
     * constant.
     */
    private static final Map<Integer, BleConfigurationKeyEnum> _map = new HashMap<Integer, BleConfigurationKeyEnum>();
    static {
        for (BleConfigurationKeyEnum entry : EnumSet.allOf(BleConfigurationKeyEnum.class)) {
            // If a code appeared twice, the later constant would replace the earlier entry here.
            _map.put(entry._ordinal, entry);
        }
    }

    BleConfigurationKeyEnum(String keyLabel, Integer ordinal) {
        _keyLabel = keyLabel;
        _ordinal = ordinal;
    }

    /**
     * Returns 99999 when nothing matches. A null key passes the loop, because
     * equalsIgnoreCase(null) is false, then throws NullPointerException at the first startsWith.
     */
    public static int getBleKeyValue(String key) {
        for (BleConfigurationKeyEnum entry : EnumSet.allOf(BleConfigurationKeyEnum.class)) {
            // Exact match ignoring case, for example "OP.CS.REBOOT" gives 57.
            if (entry._keyLabel.equalsIgnoreCase(key)) {
                return entry._ordinal;
            }
        }

        // Keys carrying a suffix map to the shared window code. For example,
        // "op.cs.privateAccess_Weekday_Start" gives 55, and "op.payment.PlugNCharge_Weekday_Start"
        // gives 81. "op.payment.plugNCharge_Weekday_Start" with a lower-case p matches no rule and
        // gives 99999.
        if (key.startsWith("op.cs.privateAccess_Weekday_")) {
            return BLE_PRIVATE_ACCESS_WEEKDAY._ordinal;
        } else if (key.startsWith("op.cs.privateAccess_Weekend_")) {
            return BLE_PRIVATE_ACCESS_WEEKEND._ordinal;
        } else if (key.startsWith("op.payment.PlugNCharge_Weekday_")) {
            return BLE_PLUG_N_CHARGE_WEEKDAY._ordinal;
        } else if (key.startsWith("op.payment.PlugNCharge_Weekend_")) {
            return BLE_PLUG_N_CHARGE_WEEKEND._ordinal;
        } else {
            return BLE_END_OF_VALUES._ordinal;
        }
    }

    /**
     * Reverse lookup: 57 gives "op.cs.reboot". Codes with no entry, such as 0 or 90, give the
     * sentinel label, and so does 99999.
     */
    public static String getBleKeyValue(int ordinal) {
        if (_map != null && _map.containsKey(ordinal)) {
            return _map.get(ordinal)._keyLabel;
        } else {
            return BLE_END_OF_VALUES._keyLabel;
        }
    }

    /**
     * Returns the custom code, not the position: BLE_REBOOT gives 57 while its ordinal() is 56.
     */
    public int getOrdinal() {
        return _ordinal;
    }
}
