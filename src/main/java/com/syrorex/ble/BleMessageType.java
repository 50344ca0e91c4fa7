/*
 * Maps each BLE message command to the one-byte code sent on the wire, and turns a received byte
 * back into its constant. toFieldValue gives the byte for sending, while fromFieldValue scans
 * values() in declaration order and returns the first constant whose code matches.
 */
package com.syrorex.ble;

public enum BleMessageType {
    UNKNOWN_MESSAGE(((byte)0x00)),
    REMOTE_START_TRANSACTION(((byte)0x01)),
    REMOTE_STOP_TRANSACTION(((byte)0x02)),
    START_TRANSACTION(((byte)0x03)),
    STOP_TRANSACTION(((byte)0x04)),
    GET_SESSION_CURRENT_READINGS(((byte)0x05)),
    GET_SESSION_VOLTAGE_READINGS(((byte)0x06)),
    GET_UNACKNOWLEDGED_SESSION((byte)0x07),
    SET_ACKNOWLEDGED_SESSION((byte)0x08),
    SET_SYSTEM_CLOCK((byte)0x09),
    GET_UNACKNOWLEDGED_COUNT((byte)0x0a),
    GET_CONFIGURATION((byte)0x0b),
    CHANGE_CONFIGURATION((byte)0x0c),
    RESET((byte)0x0d),
    GET_UNACKNOWLEDGED_SESSION_V2((byte)0x0e),
    STOP_TRANSACTION_V2((byte)0x0f),
    GET_UNACKNOWLEDGED_SESSION_V3((byte)0x10),
    GET_UNACKNOWLEDGED_COUNT_V2((byte)0x11),
    GET_SOFTWARE_SETTINGS((byte)0x12),
    SET_WIFI_ACCESS_POINT((byte)0x13),
    GET_METER_VALUES((byte)0x14),
    GET_METER_CURRENT_READINGS((byte)0x15),
    GET_METER_VOLTAGE_READINGS((byte)0x16),
    GET_METER_ENERGY_READINGS((byte)0x17),
    REMOTE_START_TRANSACTION_V2((byte)0x18),

    /**
     * Sentinel code; fromFieldValue treats it like any other constant, so byte 0x7e decodes to
     * this value rather than UNKNOWN_MESSAGE.
     */
    LAST_TYPE_DO_NOT_DELETE(((byte)0x7e));
    
    private byte messageType;

    private BleMessageType(byte type) {
        this.messageType = type;
    }
    
    public byte toFieldValue() 
    {
        return this.messageType;
    }

    public static BleMessageType fromFieldValue(byte value)
    {
        BleMessageType results;

        // Default for bytes with no matching constant, e.g. 0x19 through 0x7d or any negative
        // byte, so callers never get null.
        results = UNKNOWN_MESSAGE;

        for (BleMessageType type:BleMessageType.values()) {
            if (type.toFieldValue() == value) {
                results = type;
                break;
            }
        }

        return results;
    }


}
