/*
 * Maps each connector state to the single byte exchanged over BLE; fromFieldValue scans values()
 * for a match and returns UNAVAILABLE_STATE for any byte it does not recognize, so decoding never
 * yields null.
 */
package com.syrorex.ble;

public enum ConnectorStateEnum {
    UNAVAILABLE_STATE(((byte)0x00)),
    IDLE_STATE(((byte)0x01)),
    SWIPE_STATE(((byte)0x02)),
    AUTHORIZING_STATE(((byte)0x03)),
    PLUG_IN_STATE(((byte)0x04)),
    CHARGING_STATE(((byte)0x05)),
    QR_CODE_IDLE_STATE(((byte)0x06));

    private byte state;

    private ConnectorStateEnum(byte newState) {
        this.state = newState;
    }

    public byte toFieldValue() {
        return this.state;
    }

    public static ConnectorStateEnum fromFieldValue(byte value) {
        ConnectorStateEnum results;

        results = UNAVAILABLE_STATE;

        for (ConnectorStateEnum state:ConnectorStateEnum.values()) {
            if (state.toFieldValue() == value) {
                results = state;
                break;
            }
        }

        return results;
    }
}
