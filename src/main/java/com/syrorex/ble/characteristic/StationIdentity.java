/*
 * Builds and parses the byte payload of a BLE characteristic that carries a station ID, the
 * message type it answers, and fields specific to that message type: connector, status,
 * unacknowledged count, session, user, configuration key and value, or meter-value timing. Each
 * encoding constructor resets state through initialize, sets the fields for its message type, then
 * writes a layout whose leading byte gives the count of bytes that follow: a 4-byte station ID, a
 * message-type byte, then the optional fields. The byte[] constructor reverses this, choosing
 * which fields to read from that size byte and, where two layouts share a size, from the decoded
 * message type. Getters expose the decoded or packed values.
 */
package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleMessageType;
import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;

/**
 * Use this characteristic to send the EVSE station ID to other devices
 * like a wall switch, and to acknowledge start and stop transaction requests
 * by the wall switch
 */
public class StationIdentity extends Characteristic {
    /**
     * Sentinel defaults restored by initialize; EMPTY_ID stays as the station ID when a parsed
     * packet's size byte is below the 5-byte header.
     */
    private static final String EMPTY_STR = "";
    private static final int EMPTY_ID = -1;
    public static final int NO_USER_ID = 0;
    /**
     * Tested against the high nibble of a packed unacknowledged count, and compared exactly
     * against the optional trailing byte of a GET_UNACKNOWLEDGED_COUNT_V2 reply.
     */
    public static final byte METER_VALUE_SENDABLE = (byte)4;
    private static final int NO_SESSION = 0;
    private static final int NO_READINGS = 0;
    private static final int NO_UNACKNOWLEDGED_SESSIONS = 0;
    private static final byte NO_CONNECTOR = (byte)0;
    /**
     * Passed to Characteristic; the longest layout here, GET_METER_VALUES, also counts 20 bytes
     * after its size byte.
     */
    private static final int MAX_FIELD_LENGTH = 20;
    /**
     * Each size constant is the number of bytes after the leading size byte. I_M is the shared
     * header of a 4-byte station ID plus one message-type byte; the others add 1 per connector,
     * interval or status byte, 2 per short and 4 per int, so I_M_C_U_R = 5 + 1 + 2 + 2 = 10.
     */
    private static final int I_M = 5;
    private static final int I_M_S = 6;
    /**
     * Shares the value 8 with I_M_C_U, so both encoder and decoder test for
     * GET_UNACKNOWLEDGED_COUNT to tell the status-plus-count layout from the connector-plus-count
     * one.
     */
    private static final int I_M_S_U = 8; // GET_UNACKNOWLEDGED_COUNT
    /**
     * 5 header bytes, 1 status, 2 count, 8 timestamp and 4 interval: 5 + 1 + 2 + 8 + 4 = 20.
     */
    private static final int I_M_S_U_T_N = 20; // GET_METER_VALUES
    private static final int I_M_C_S = 7; // REMOTE_START_TRANSACTION
    /**
     * 5 header bytes, 1 status, a 4-byte key and 9 string bytes: 5 + 1 + 4 + 9 = 19.
     */
    private static final int I_M_S_K_VP1 = 19; // GET_CONFIGURATION
    private static final int I_M_S_U_D = 12; // GET_UNACKNOWLEDGED_COUNT_V2
    private static final int I_M_S_U_D_P = 16;  // GET_SOFTWARE_SETTINGS
    private static final int I_M_C_U = 8; // START_TRANSACTION
    private static final int I_M_C_U_R = 10; // STOP_TRANSACTION
    private static final int I_M_C_D_UI = 14; // GET_UNACKNOWLEDGED_SESSION_V2
    private static final int I_M_C_S_E = 11; // REMOTE_START_TRANSACTION_V2
    private static final int I_M_D_UI = 13; // GET_UNACKNOWLEDGED_SESSION

    /**
     * Instance fields, but their initializers run before any constructor body, so the status
     * ternaries in the constructors already see 0 and 1.
     */
    private byte REJECTED_STATUS = (byte) 0;
    private byte ACCEPTED_STATUS = (byte) 1;
    /**
     * These defaults are overwritten by initialize, which every constructor except the no-argument
     * one calls before setting its message-specific values.
     */
    private int _stationId = EMPTY_ID;
    private BleMessageType _messageType = BleMessageType.UNKNOWN_MESSAGE;
    private byte _connectorId = NO_CONNECTOR;
    private byte _powerInterval = NO_CONNECTOR;
    private int _unackSize = NO_UNACKNOWLEDGED_SESSIONS;
    private int _sessionId = NO_SESSION;
    private int _userId = NO_USER_ID;
    private byte _responseStatus = REJECTED_STATUS;
    private int _powerReadingSize = NO_READINGS;
    private int _key = 0;
    private String _valuePart1 = EMPTY_STR;
    private int _profileId = 0;
    private boolean _meterValuesSendable = false;
    private long _timestamp;
    private int _readingInterval;
    private int _errorCode;

    public StationIdentity()
    {
        // Only the superclass is set up; neither initialize nor checkOptionalContent runs, so no
        // payload is packed and fields keep their declared defaults.
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);
    }

    public StationIdentity(int stationId,
                           byte connectorId,
                           int unackSize) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        // START_TRANSACTION layout is a connector byte then a 2-byte unacknowledged count, 9 bytes
        // in all; the status argument is not packed for this type.
        initialize(stationId, BleMessageType.START_TRANSACTION);
        checkOptionalContent(connectorId,  REJECTED_STATUS,  unackSize, NO_READINGS, NO_USER_ID);
    }
    public StationIdentity(int stationId,
                           byte connectorId,
                           boolean stationAccepted) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        // Packs a connector byte then a status byte, size 7.
        initialize(stationId, BleMessageType.REMOTE_START_TRANSACTION);
        byte status = (stationAccepted) ? ACCEPTED_STATUS : REJECTED_STATUS;
        checkOptionalContent(connectorId, status, NO_UNACKNOWLEDGED_SESSIONS, NO_READINGS, NO_USER_ID);
    }

    public StationIdentity(int stationId,
                           byte connectorId,
                           boolean stationAccepted, int errorCode) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        // The error code travels in checkOptionalContent's unackedCount slot and is packed as a
        // 4-byte int after connector and status, size 11.
        initialize(stationId, BleMessageType.REMOTE_START_TRANSACTION_V2);
        byte status = (stationAccepted) ? ACCEPTED_STATUS : REJECTED_STATUS;
        checkOptionalContent(connectorId, status, errorCode, NO_READINGS, NO_USER_ID);
    }

    public StationIdentity(int stationId, int unackedSize, int powerReadingSize, int powerInterval) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        initialize(stationId, BleMessageType.STOP_TRANSACTION_V2);

        // The cast wraps values above 127, so 200 becomes -56. For STOP_TRANSACTION_V2 this byte
        // lands in _powerInterval, unackedSize in _unackSize and powerReadingSize in
        // _powerReadingSize, packed as byte, short, short.
        byte stationIntervalInMin = (byte) powerInterval;
        checkOptionalContent(stationIntervalInMin,
                REJECTED_STATUS,
                unackedSize,
                powerReadingSize,
                NO_USER_ID);
    }

    public StationIdentity(int stationId,
                            BleMessageType stationRespondingTo,
                            byte connectorId,
                            int unackSize,
                            int userId) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        // For GET_UNACKNOWLEDGED_SESSION and its V2 and V3 forms, unackSize is stored as the
        // session ID rather than a count; V2 and V3 also pack the connector, the first form does
        // not.
        initialize(stationId, stationRespondingTo);
        checkOptionalContent(connectorId, REJECTED_STATUS, unackSize, NO_READINGS, userId);
    }
    public StationIdentity(int stationId,
                           BleMessageType stationRespondingTo,
                           boolean stationAccepted) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        initialize(stationId, stationRespondingTo);
        byte status = (stationAccepted) ? ACCEPTED_STATUS : REJECTED_STATUS;
        // The status goes in the connectorId slot because the default branch and the status-only
        // branches of checkOptionalContent read their status from that parameter.
        checkOptionalContent(status, NO_CONNECTOR, NO_UNACKNOWLEDGED_SESSIONS, NO_READINGS, NO_USER_ID);
    }

    public StationIdentity(int stationId,
                           boolean stationAccepted,
                           int unacknowledgedCount) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        initialize(stationId, BleMessageType.GET_UNACKNOWLEDGED_COUNT);
        byte status = (stationAccepted) ? ACCEPTED_STATUS : REJECTED_STATUS;
        // Size-8 layout: status byte then a 2-byte count.
        checkOptionalContent(status, NO_CONNECTOR, unacknowledgedCount, NO_READINGS, NO_USER_ID);
    }

    public StationIdentity(int stationId,
                            boolean stationAccepted,
                            int unackSize,
                            int sessionId) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        initialize(stationId, BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2);
        byte status = (stationAccepted) ? ACCEPTED_STATUS : REJECTED_STATUS;
        // The session ID is appended as a 4-byte int after status and count, giving size 12.
        checkOptionalContent(status, NO_CONNECTOR, unackSize, sessionId, NO_USER_ID);
    }

    public StationIdentity(int stationId,
                           boolean stationAccepted,
                           int unackSize,
                           int sessionId,
                           int profileId) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        initialize(stationId, BleMessageType.GET_SOFTWARE_SETTINGS);
        byte status = (stationAccepted) ? ACCEPTED_STATUS : REJECTED_STATUS;
        // The profile ID rides in the userId slot; the layout is status, count, session, profile,
        // size 16.
        checkOptionalContent(status, NO_CONNECTOR, unackSize, sessionId, profileId);
    }

    public StationIdentity(int stationId,
                           boolean stationAccepted,
                           int unackSize,
                           long timestamp,
                           int readingInterval) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);
        initialize(stationId, BleMessageType.GET_METER_VALUES);
        // Fields are set directly because GET_METER_VALUES has no case in checkOptionalContent's
        // switch and would fall into its status-only default.
        _responseStatus = stationAccepted ? ACCEPTED_STATUS : REJECTED_STATUS;
        _unackSize = unackSize;
        _timestamp = timestamp;
        _readingInterval = readingInterval;
        // One extra byte for the leading size byte, so the array is 21 bytes.
        super.setInstanceSize(I_M_S_U_T_N + 1);
        int idx = 0;
        // Each pack call returns the index just past what it wrote, which feeds the next call.
        idx = BleUtility.packByte(_packedFields, (byte) I_M_S_U_T_N, idx);
        idx = BleUtility.packInteger(_packedFields, _stationId, idx);
        idx = BleUtility.packByte(_packedFields, _messageType.toFieldValue(), idx);
        idx = BleUtility.packByte(_packedFields, _responseStatus, idx);
        // For this size the parser keeps the whole short as the count and does not split off a
        // flag nibble.
        idx = BleUtility.packShort(_packedFields, (short)_unackSize,idx);
        idx = BleUtility.packLong(_packedFields, _timestamp, idx);
        BleUtility.packInteger(_packedFields, _readingInterval, idx);
    }

    public StationIdentity(int stationId,
                           boolean stationAccepted,
                           int key,
                           String valuePart1) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);
        // Also packed by hand; the instance size is fixed at 20 bytes whatever the string's
        // length, and the parser always reads 9 string bytes after the key.
        initialize(stationId, BleMessageType.GET_CONFIGURATION);
        _responseStatus = stationAccepted ? ACCEPTED_STATUS : REJECTED_STATUS;
        _key = key;
        _valuePart1 = valuePart1;
        super.setInstanceSize(I_M_S_K_VP1 + 1);
        int idx = 0;
        idx = BleUtility.packByte(_packedFields, (byte) I_M_S_K_VP1, idx);
        idx = BleUtility.packInteger(_packedFields, _stationId, idx);
        idx = BleUtility.packByte(_packedFields, _messageType.toFieldValue(), idx);
        idx = BleUtility.packByte(_packedFields, _responseStatus, idx);
        idx = BleUtility.packInteger(_packedFields, _key, idx);
        BleUtility.packString(_packedFields, _valuePart1, _valuePart1.length(), idx);
    }

    public StationIdentity(byte[] packedFields) {
        super(OpConnectUuid.STATION_IDENTITY_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, true);

        // The header is read from the argument: size byte at offset 0, station ID at offsets 1 to
        // 4, message type at 5.
        super.setFieldArray(packedFields);
        BleMessageType stationRespondingTo = BleMessageType.UNKNOWN_MESSAGE;
        int stationId = EMPTY_ID;

        int offset = 0;
        byte fieldSize = BleUtility.unpackByte(packedFields,offset++);
        // Packets whose size byte is under 5 keep EMPTY_ID and UNKNOWN_MESSAGE, and since no later
        // branch matches a size under 6, nothing else is read.
        if ( I_M <= fieldSize) {
            stationId = BleUtility.unpackInteger(packedFields, offset);
            offset += Integer.BYTES;
            stationRespondingTo =
                BleMessageType.fromFieldValue(BleUtility.unpackByte(packedFields, offset++));
        }
        // Called after the header is decoded so every optional field starts at its default and the
        // branches below overwrite only what this size carries.
        initialize(stationId, stationRespondingTo);

        if ( (I_M_S_U == fieldSize && _messageType !=  BleMessageType.GET_UNACKNOWLEDGED_COUNT)
            ||
             I_M_C_S == fieldSize
             ||
             I_M_C_S_E == fieldSize
             ||
             I_M_C_D_UI == fieldSize) {
            // A size-8 packet reaches here only when it is not GET_UNACKNOWLEDGED_COUNT, whose
            // layout starts with a status byte instead of a connector.
            _connectorId = BleUtility.unpackByte(packedFields, offset++);
        }
        else if (I_M_C_U_R == fieldSize) {
            // For size 10 this byte is the power interval, returned by
            // getCurrentReadingIntervalInMinutes.
            _powerInterval= BleUtility.unpackByte(packedFields, offset++);
        }

        if (I_M_S == fieldSize
                ||
                I_M_C_S == fieldSize
                ||
                I_M_C_S_E == fieldSize
                ||
                I_M_S_K_VP1 == fieldSize
                ||
                I_M_S_U_D_P == fieldSize
                ||
                I_M_S_U_T_N == fieldSize
                ||
                (I_M_S_U == fieldSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT)
                ||
                (I_M_S_U_D == fieldSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2)) {
            // A status byte sits next for the sizes listed; sizes 8 and 12 carry one only when the
            // message type confirms the status layout.
            byte status = BleUtility.unpackByte(packedFields, offset++);
            // Only the low bit decides, so 0x01 and 0x03 both count as accepted and 0x02 as
            // rejected.
            if ((status & ACCEPTED_STATUS) == ACCEPTED_STATUS) {
                _responseStatus = ACCEPTED_STATUS;
            }
            else {
                _responseStatus = REJECTED_STATUS;
            }
        }
        if (I_M_C_S_E == fieldSize
                && _messageType == BleMessageType.REMOTE_START_TRANSACTION_V2) {
            // Size 11 under REMOTE_START_TRANSACTION_V2 adds a 4-byte error code after connector
            // and status; otherwise _errorCode keeps -1 from initialize.
            _errorCode = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
        }

        // Extract unacknowledged count from standard StationIdentity.
        if ((I_M_S_U == fieldSize && _messageType != BleMessageType.GET_UNACKNOWLEDGED_COUNT)
                ||
            (I_M_S_U == fieldSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT)
            ||
            (I_M_S_U_D == fieldSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2)
            ||
            I_M_S_U_D_P == fieldSize
            ||
            I_M_S_U_T_N == fieldSize
            ||
            (I_M_C_U_R == fieldSize && (_messageType == BleMessageType.STOP_TRANSACTION || _messageType == BleMessageType.STOP_TRANSACTION_V2))) {

            /* Extract packed unacknowledged count & get sendable meter values flag */
            int packedValue = BleUtility.unpackShort(_packedFields, offset);
            offset += Short.BYTES;
            // Outside GET_METER_VALUES the top 4 bits of the short are flags and the low 12 the
            // count: 0x4005 gives flag 4, so meter values are sendable, and a count of 5. Counts
            // here therefore span 0 to 4095.
            if (I_M_S_U_T_N != fieldSize) {
                byte packedFlag = (byte) ((packedValue & 0xf000) >> 12);
                packedValue = packedValue & 0xfff;
                if ((packedFlag & METER_VALUE_SENDABLE) == METER_VALUE_SENDABLE) {
                    _meterValuesSendable = true;
                }
            }
            _unackSize = packedValue;

        }
        if (I_M_C_U_R == fieldSize && (_messageType == BleMessageType.STOP_TRANSACTION || _messageType == BleMessageType.STOP_TRANSACTION_V2))     {

            // STOP_TRANSACTION layouts end with a 2-byte count of power readings after the
            // interval and unacknowledged count.
            _powerReadingSize = (int) BleUtility.unpackShort(_packedFields, offset);
            offset += Short.BYTES;
        }
        else if ( I_M_D_UI == fieldSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_SESSION)     {

            // Session and user IDs, 4 bytes each, straight after the header since this layout has
            // no connector or status.
            _sessionId = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
            _userId = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
        }
        else if ( I_M_C_D_UI == fieldSize &&
                  (_messageType == BleMessageType.GET_UNACKNOWLEDGED_SESSION_V2 ||
                  _messageType == BleMessageType.GET_UNACKNOWLEDGED_SESSION_V3))     {
            // Same pair as above, but read after the connector byte.
            _sessionId = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
            _userId = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
        }
        else if (I_M_S_K_VP1 == fieldSize) {
            _key = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
            // Fixed at 9: the 19-byte layout leaves 19 − 5 header − 1 status − 4 key = 9 bytes for
            // the string.
            int length = 9;
            _valuePart1 = BleUtility.unpackString(_packedFields, length, offset);
        }
        else if (I_M_S_U_D_P == fieldSize ||
                (I_M_S_U_D == fieldSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2)) {
            // The session ID follows the count in both the size-12 and size-16 layouts.
            _sessionId = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
            // If the array holds a byte past the session ID (offset 13 for a size-12 packet), it
            // is read as a meter flag that must equal 4 exactly, and it replaces whatever the
            // count's flag nibble set.
            if (_messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2 && offset < _packedFields.length)     {
                byte meterFlag = BleUtility.unpackByte(_packedFields, offset);
                offset++;
                _meterValuesSendable = (meterFlag == METER_VALUE_SENDABLE);
            }
        }
        if (I_M_S_U_D_P == fieldSize) {
            // The profile ID is the last 4 bytes of the size-16 layout, after the session ID read
            // above.
            _profileId = BleUtility.unpackInteger(_packedFields, offset);
            offset += 4;
        }

        if (I_M_S_U_T_N == fieldSize) {
            // With size byte, header, status and count before it, the timestamp starts at offset 9
            // and the interval at 17, ending the 21-byte array.
            _timestamp = BleUtility.unpackLong(_packedFields, offset);
            _readingInterval = BleUtility.unpackInteger(_packedFields, offset + 8);
        }
    }
    /**
     * Resets every field to its sentinel so fields a message type does not set stay at their
     * defaults, e.g. _errorCode at -1 and _connectorId at 0.
     */
    private void initialize(int stationId, BleMessageType stationRespondingTo)     {

        _stationId = stationId;
        _messageType = stationRespondingTo;
        _connectorId = NO_CONNECTOR;
        _powerInterval = NO_CONNECTOR;
        _responseStatus = REJECTED_STATUS;
        _unackSize = NO_UNACKNOWLEDGED_SESSIONS;
        _sessionId = NO_SESSION;
        _powerReadingSize = NO_READINGS;
        _userId = NO_USER_ID;
        _key = 0;
        _valuePart1 = EMPTY_STR;
        _profileId = 0;
        _meterValuesSendable = false;
        _timestamp = 0;
        _readingInterval =  0;
        _errorCode = -1;
    }

    /**
     * Parameters are reused per message type: connectorId may carry a status or power interval,
     * unackedCount a session ID or error code, sessionId a reading count, and userId a profile ID.
     * The chosen size then drives which fields are packed after the header, in the order the
     * byte[] constructor reads them.
     */
    private void checkOptionalContent(byte connectorId,
                                      byte status,
                                      int unackedCount,
                                      int sessionId,
                                      int userId) {
        int instanceSize;

        switch(_messageType)    {

            case START_TRANSACTION:
                instanceSize = I_M_C_U;
                _connectorId = connectorId;
                _unackSize = unackedCount;
                break;
            case REMOTE_START_TRANSACTION_V2:
                instanceSize = I_M_C_S_E;
                _connectorId = connectorId;
                _responseStatus = status;
                _errorCode = unackedCount;
                break;

            case REMOTE_START_TRANSACTION:
                instanceSize = I_M_C_S;
                _connectorId = connectorId;
                _responseStatus = status;
                break;
            case GET_UNACKNOWLEDGED_SESSION_V2:
            case GET_UNACKNOWLEDGED_SESSION_V3:
                instanceSize = I_M_C_D_UI;
                _connectorId = connectorId;
                _sessionId = unackedCount;
                _userId = userId;
                break;

            case GET_UNACKNOWLEDGED_SESSION:
                instanceSize = I_M_D_UI;
                _sessionId = unackedCount;
                _userId = userId;
                break;
            case STOP_TRANSACTION_V2:
            case STOP_TRANSACTION:
                instanceSize = I_M_C_U_R;
                _powerInterval = connectorId;
                _unackSize = unackedCount;
                _powerReadingSize = sessionId;
                break;

            case GET_SOFTWARE_SETTINGS:
                instanceSize = I_M_S_U_D_P;
                _responseStatus = connectorId;
                _unackSize = unackedCount;
                _sessionId = sessionId;
                _profileId = userId;
                break;
            case GET_UNACKNOWLEDGED_COUNT_V2:
                instanceSize = I_M_S_U_D;
                _responseStatus = connectorId;
                _unackSize = unackedCount;
                _sessionId = sessionId;
                break;

            case GET_UNACKNOWLEDGED_COUNT:
                instanceSize = I_M_S_U;
                _responseStatus = connectorId;
                _unackSize = unackedCount;
                break;

            default:
                // Any other message type packs only the status taken from the first parameter,
                // size 6.
                instanceSize = I_M_S;
                _responseStatus= connectorId;
        }

        // Plus one for the size byte, so START_TRANSACTION yields a 9-byte array.
        super.setInstanceSize(instanceSize + 1);
        int idx = 0;
        idx = BleUtility.packByte(_packedFields, (byte) instanceSize, idx);
        idx = BleUtility.packInteger(_packedFields, _stationId, idx);
        idx = BleUtility.packByte(_packedFields, _messageType.toFieldValue(), idx);
        // The same size-and-type tests as the decoder, applied in the same order, so each field
        // lands at the offset the decoder expects.
        if ( (I_M_S_U ==  instanceSize &&
              _messageType != BleMessageType.GET_UNACKNOWLEDGED_COUNT) ||
             I_M_C_S ==  instanceSize ||
             I_M_C_S_E ==  instanceSize ||
             I_M_C_D_UI == instanceSize) {
            idx = BleUtility.packByte(_packedFields, _connectorId, idx);
        }
        else if (I_M_C_U_R ==  instanceSize) {
            idx = BleUtility.packByte(_packedFields, _powerInterval, idx);
        }
        if (I_M_S == instanceSize ||
                I_M_C_S == instanceSize ||
                I_M_C_S_E == instanceSize ||
                I_M_S_U_D_P == instanceSize ||
                (I_M_S_U ==  instanceSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT) ||
                (I_M_S_U_D ==  instanceSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2)) {
            idx = BleUtility.packByte(_packedFields, _responseStatus, idx);  // Status ACCEPTED/REJECTED
        }

        if (I_M_C_S_E == instanceSize &&
                _messageType == BleMessageType.REMOTE_START_TRANSACTION_V2) {
            idx = BleUtility.packInteger(_packedFields, _errorCode, idx);
        }
        if ((I_M_S_U == instanceSize && _messageType != BleMessageType.GET_UNACKNOWLEDGED_COUNT) ||
                (I_M_S_U == instanceSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT) ||
                I_M_S_U_D_P == instanceSize ||
                (I_M_S_U_D == instanceSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2) ||
                (I_M_C_U_R ==  instanceSize && (_messageType == BleMessageType.STOP_TRANSACTION ||   _messageType == BleMessageType.STOP_TRANSACTION_V2)))     {

            // Written as a short; the decoder keeps only the low 12 bits of it for these layouts.
            idx = BleUtility.packShort(_packedFields, (short) _unackSize, idx);
        }
        if (I_M_C_U_R ==  instanceSize && (_messageType == BleMessageType.STOP_TRANSACTION ||   _messageType == BleMessageType.STOP_TRANSACTION_V2))     {

            idx = BleUtility.packShort(_packedFields, (short) _powerReadingSize, idx);
        }
        else if (I_M_D_UI ==  instanceSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_SESSION)     {

            idx = BleUtility.packInteger(_packedFields, _sessionId, idx);
            idx = BleUtility.packInteger(_packedFields, _userId, idx);
        }
        else if (I_M_C_D_UI ==  instanceSize &&
                 (_messageType == BleMessageType.GET_UNACKNOWLEDGED_SESSION_V2 ||
                 _messageType == BleMessageType.GET_UNACKNOWLEDGED_SESSION_V3))     {

            idx = BleUtility.packInteger(_packedFields, _sessionId, idx);
            idx = BleUtility.packInteger(_packedFields, _userId, idx);
        }
        else if (I_M_S_U_D_P == instanceSize ||
                 (I_M_S_U_D == instanceSize && _messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2)) {
            idx = BleUtility.packInteger(_packedFields, _sessionId, idx);
        }
        if (I_M_S_U_D_P == instanceSize ) {
            idx = BleUtility.packInteger(_packedFields, _profileId, idx);
        }
    }

    // Formatted message to be sent to station modem
    @Override
    public byte[] valueOf() {

        // Defers to Characteristic for the packed bytes.
        return super.valueOf();
    }

    public BleMessageType getMessageType() {
        return _messageType;
    }

    // Returns the station ID present in the characteristic
    public int getStationId() { return _stationId; }

    // Was this message sent as response to the message of responseType
    public boolean isExpectedResponse(BleMessageType responseType)
    {
        // Compares the encoded byte values rather than the enum constants.
        return (_messageType.toFieldValue() == responseType.toFieldValue());
    }

    // Returns the connector ID, or 1 when no connector was set
    public byte getConnectorId()
    {
        // Ensure that this byte is not 0x00
        return ( _connectorId == 0) ? (byte)1 : _connectorId;
    }

    // Returns the meter reading interval in minutes
    public int getCurrentReadingIntervalInMinutes()
    {
        // Widening the byte sign-extends, so a stored interval above 127 comes back negative.
        return (int) _powerInterval;
    }

    // Returns the number of unacknowledged sessions
    public int getUnackSize()
    {
        return _unackSize;
    }
    // Returns the number of power readings
    public int getCurrentReadingSize() { return _powerReadingSize; }

    // Whether the station accepted the request
    public boolean isStatusAccepted()  { return ( _responseStatus == ACCEPTED_STATUS); }

    /**
     * Set by the session, unacknowledged-count V2 and software-settings layouts; 0 otherwise.
     */
    public int getSessionId() { return _sessionId; }
    public int getUserId() { return _userId; }
    public int getKey() { return _key; }
    public String getValuePart1() { return _valuePart1; }
    public int getProfileId() { return _profileId; }
    /**
     * True from the count's flag nibble or the trailing V2 byte; false for every other layout.
     */
    public boolean areMeterValuesSendable() { return _meterValuesSendable; }
    public long firstMeterValueTimestamp() { return _timestamp; }
    /**
     * Set only by GET_METER_VALUES layouts; 0 otherwise.
     */
    public int meterValueReadingIntervalInSec() { return _readingInterval; }
    /**
     * -1 unless a REMOTE_START_TRANSACTION_V2 message supplied a code.
     */
    public int getErrorCode() { return _errorCode; }

}
