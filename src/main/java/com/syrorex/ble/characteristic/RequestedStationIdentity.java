package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleMessageType;
import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;

/**
 *  This characteristic stores identity information for the request station
 *  on the client.
 *
 */
public class RequestedStationIdentity
    extends Characteristic
{
    /**
     * With a value of VP1 characters, the configuration form is 1 + 13 + 9 = 23 bytes, equal to
     * MAX_FIELD_LENGTH.
     */
    public static final int VP1 = 9;

    private final static int MAX_FIELD_LENGTH = 23;

    /**
     * This trailing byte follows a plain GET_UNACKNOWLEDGED_COUNT request and is not counted in
     * the length byte.
     */
    private final static byte ACCEPT_V2 = 2;
    private final static int BAD_STATION_ID = -1;
    private final static byte NO_CONNECTOR = 0;
    private final static int EMPTY_REQUEST_DATA = 0;
    private final static long NO_UTC_TIME = 0;
    private final static String EMPTY_STR = "";

    /**
     * These are the length-byte values, each the count of bytes after the length byte. M_S is the
     * type (1) plus the Station Id (4). M_S_C adds a connector byte, M_S_R adds four bytes of
     * request data, M_S_C_R adds both, and M_S_T adds an eight-byte clock.
     */
    private final static int M_S = 5;
    private final static int M_S_C = 6;
    private final static int M_S_R = 9;
    private final static int M_S_C_R = 10;
    private final static int M_S_T = 13;

    private BleMessageType _messageType = BleMessageType.UNKNOWN_MESSAGE;
    private int _stationId = BAD_STATION_ID;
    private byte _connectorId = NO_CONNECTOR;
    private int _requestData = EMPTY_REQUEST_DATA;
    private long _systemClock = NO_UTC_TIME;
    private int _configId = 0;
    private String _valuePart1 = EMPTY_STR;

    
    /**
     *  Template construtor
     *
     */
    public RequestedStationIdentity ()
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);
    }


    /**
     *  Constructor.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *
     */
    public RequestedStationIdentity (BleMessageType messageType,
                                     int stationId)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        checkOptionalContent(messageType,
                             stationId,
                             NO_CONNECTOR,
                             EMPTY_REQUEST_DATA,
                             NO_UTC_TIME);
    }


    /**
     *  Constructor.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *  @param  connectorId             Connector ID of the connector of
     *                                  interest.
     *
     */
    public RequestedStationIdentity (BleMessageType messageType,
                                     int stationId,
                                     byte connectorId)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        checkOptionalContent(messageType,
                             stationId,
                             connectorId,
                             EMPTY_REQUEST_DATA,
                             NO_UTC_TIME);
    }


    /**
     *  Constructor.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *  @param  connectorId             Connector ID of the connector of
     *                                  interest.
     *  @param  requestData             Request data.
     *
     */
    public RequestedStationIdentity (BleMessageType messageType,
                                     int stationId,
                                     byte connectorId,
                                     int requestData)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        checkOptionalContent(messageType,
                             stationId,
                             connectorId,
                             requestData,
                             NO_UTC_TIME);
    }


    /**
     *  Constructor.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *  @param  requestData             Request data.
     *
     */
    public RequestedStationIdentity (BleMessageType messageType,
                                     int stationId,
                                     int requestData)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        checkOptionalContent(messageType,
                             stationId,
                             NO_CONNECTOR,
                             requestData,
                             NO_UTC_TIME);
    }


    /**
     *  Constructor.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *  @param  requestData             Request data.
     *  @param  configId                Configuration ID of the configuration item.
     *  @param  valuePart1              First part of the configuration item's
     *                                  value.
     *
     */
    public RequestedStationIdentity (BleMessageType messageType,
                                     int stationId,
                                     int requestData,
                                     int configId,
                                     String valuePart1)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        // The length byte covers the type, Station Id, request data, config Id and value, which is
        // 13 plus the value length, e.g. 16 for "ABC". The parser tells this form from the clock
        // form only by a length above M_S_T, so valuePart1 needs at least one character.
        int size = M_S_R +
                   BleUtility.UNSIGNED_INTEGER_SIZE +
                   valuePart1.length();
        // One more byte is added for the length byte itself.
        super.setInstanceSize(size + BleUtility.UNSIGNED_BYTE_SIZE);

        _messageType = messageType;
        _stationId = stationId;
        _connectorId = NO_CONNECTOR;
        _requestData = requestData;
        _systemClock = NO_UTC_TIME;
        _configId = configId;
        _valuePart1 = valuePart1;

        // Update the fields.
        int offset = 0;
        offset = BleUtility.packByte(_packedFields, (byte) size, offset);
        offset = BleUtility.packByte(_packedFields,
                                     messageType.toFieldValue(),
                                     offset);
        offset = BleUtility.packInteger(_packedFields,
                                        stationId,
                                        offset);
        offset = BleUtility.packInteger(_packedFields,
                                        _requestData,
                                        offset);
        offset = BleUtility.packInteger(_packedFields,
                                        _configId,
                                        offset);
        BleUtility.packString(_packedFields,
                              _valuePart1,
                              _valuePart1.length(),
                              offset);
    }


    /**
     *  Constructor.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *  @param  systemClock             UTC system clock time.
     *
     */
    public RequestedStationIdentity (BleMessageType messageType,
                                     int stationId,
                                     long systemClock)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        checkOptionalContent(messageType,
                             stationId,
                             NO_CONNECTOR,
                             EMPTY_REQUEST_DATA,
                             systemClock);
    }


    /**
     *  Constructor.
     *
     *  @param  fieldArray              Byte array used to construct the
     *                                  characteristic information.
     *
     */
    public RequestedStationIdentity (byte[] fieldArray)
    {
        super(OpConnectUuid.REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              false);

        // Set the underlying byte array.
        super.setFieldArray(fieldArray);

        _messageType = BleMessageType.UNKNOWN_MESSAGE;
        _stationId = BAD_STATION_ID;
        _connectorId = NO_CONNECTOR;
        _requestData = EMPTY_REQUEST_DATA;
        _systemClock = NO_UTC_TIME;
        _configId = 0;
        _valuePart1 = EMPTY_STR;

        int n = 0;
        // Every later field is chosen by this length byte alone, not by the array length.
        byte messageLength = BleUtility.unpackByte(fieldArray, n);
        n += BleUtility.UNSIGNED_BYTE_SIZE;

        if (messageLength >= M_S)
        {
            _messageType = BleMessageType.fromFieldValue(BleUtility.unpackByte(fieldArray, n));
            n += BleUtility.UNSIGNED_BYTE_SIZE;

            _stationId = BleUtility.unpackInteger(fieldArray, n);
            n += BleUtility.UNSIGNED_INTEGER_SIZE;
        }
        // A five-byte GET_UNACKNOWLEDGED_COUNT may carry the extra ACCEPT_V2 byte. Only a value of
        // 2 turns it into GET_UNACKNOWLEDGED_COUNT_V2.
        if ((messageLength == M_S) &&
            (_messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT))
        {
            byte temp = BleUtility.unpackByte(fieldArray, n);
            n += BleUtility.UNSIGNED_BYTE_SIZE;
            if (temp == ACCEPT_V2)
            {
                _messageType = BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2;
            }
        }
        // The connector byte comes before the request data, matching the order in
        // checkOptionalContent().
        if ((messageLength == M_S_C_R) ||
            (messageLength == M_S_C))
        {
            _connectorId = BleUtility.unpackByte(fieldArray, n);
            n += BleUtility.UNSIGNED_BYTE_SIZE;
        }
        if ((messageLength == M_S_C_R) ||
            (messageLength == M_S_R))
        {
            _requestData = BleUtility.unpackInteger(fieldArray, n);
            n += BleUtility.UNSIGNED_INTEGER_SIZE;
        }
        if (messageLength == M_S_T)
        {
            _systemClock = BleUtility.unpackLong(fieldArray, n);
        }
        else if (messageLength > M_S_T)
        {
            // Any length above M_S_T is the configuration form: request data, config Id, then the
            // value.
            _requestData = BleUtility.unpackInteger(fieldArray, n);
            n += BleUtility.UNSIGNED_INTEGER_SIZE;
            _configId = BleUtility.unpackInteger(fieldArray, n);
            n += BleUtility.UNSIGNED_INTEGER_SIZE;
            // n is 14 here, so the string length messageLength - n + 1 is messageLength - 13. The
            // + 1 accounts for the length byte, which n counts and messageLength does not. For
            // "ABC" this gives 16 - 14 + 1 = 3.
            _valuePart1 = BleUtility.unpackString(fieldArray,
                                                  (messageLength - n + 1),
                                                  n);
        }
    }

    /**
     *  Getter.
     *
     *  @return                         Message type field.
     *
     */
    public BleMessageType getMessageType ()
    {
        return _messageType;
    }


    /**
     *  Getter.
     *
     *  @return                         Station Id field.
     *
     */
    public int getStationId ()
    {
        return _stationId;
    }


    /**
     *  Getter.
     *
     *  @return                         Connector Id field.
     *
     */
    public byte getConnectorId ()
    {
        return _connectorId;
    }


    /**
     *  Getter.
     *
     *  @return                         First value field of the request data
     *                                  for messages.
     *
     */
    public int getRequestData ()
    {
        return _requestData;
    }


    /**
     *  Getter.
     *
     *  @return                         System clock time for the message.
     *
     */
    public long getSystemClock ()
    {
        return _systemClock;
    }


    /**
     *  Getter.
     *
     *  @return                         Configuration item Id.
     *
     */
    public int getConfigId ()
    {
        return _configId;
    }


    /**
     *  Getter.
     *
     *  @return                         First part of the configuration item
     *                                  value.
     *
     */
    public String getValuePart1 ()
    {
        return _valuePart1;
    }


    /**
     *  Check optional content and properly set the internal fields and the
     *  instance fields array.
     *
     *  @param  messageType             Message type of the request message.
     *  @param  stationId               Station ID of the station.
     *  @param  connectorId             Connector ID of the connector of
     *                                  interest.
     *  @param  requestData             Request data.
     *  @param  systemClock             UTC system clock time.
     *
     */
    private void checkOptionalContent (BleMessageType messageType,
                                       int stationId,
                                       byte connectorId,
                                       int requestData,
                                       long systemClock)
    {
        // Set the length.
        int length = M_S;

        // A zero connector Id or zero request data counts as absent, so passing 0 gives the
        // shorter form. The clock is used only when both are absent.
        if (connectorId != NO_CONNECTOR)
        {
            if (requestData != EMPTY_REQUEST_DATA)
            {
                length = M_S_C_R;
            }
            else
            {
                length = M_S_C;
            }
        }
        else if (requestData != EMPTY_REQUEST_DATA)
        {
            length = M_S_R;
        }
        else if (systemClock != NO_UTC_TIME)
        {
            length = M_S_T;
        }

        // Check for the accept version 2 flag.
        boolean addAcceptV2 = false;
        // Both unacknowledged-count types go out as GET_UNACKNOWLEDGED_COUNT plus a trailing
        // ACCEPT_V2 byte, which the parser turns back into the V2 type. That byte lies outside the
        // length byte, which is why the instance size gets two extra bytes.
        if ((length == M_S) &&
            ((messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT) ||
             (messageType == BleMessageType.GET_UNACKNOWLEDGED_COUNT_V2)))
        {
            addAcceptV2 = true;
            messageType = BleMessageType.GET_UNACKNOWLEDGED_COUNT;
            super.setInstanceSize(length + (2 * BleUtility.UNSIGNED_BYTE_SIZE));
        }
        else
        {
            // One extra byte is added for the length byte itself.
            super.setInstanceSize(length + BleUtility.UNSIGNED_BYTE_SIZE);
        }

        _messageType = messageType;
        _stationId = stationId;
        _connectorId = connectorId;
        _requestData = requestData;
        _systemClock = systemClock;
        _configId = 0;
        _valuePart1 = EMPTY_STR;

        // Update the fields.
        int offset = 0;
        offset = BleUtility.packByte(_packedFields, (byte) length, offset);
        offset = BleUtility.packByte(_packedFields,
                                     messageType.toFieldValue(),
                                     offset);
        offset = BleUtility.packInteger(_packedFields,
                                        stationId,
                                        offset);
        if (addAcceptV2 == true)
        {
            // This is the last field, so the returned offset is not needed.
            BleUtility.packByte(_packedFields,
                                ACCEPT_V2,
                                offset);
        }
        else
        {
            if ((length == M_S_C) ||
                (length == M_S_C_R))
            {
                offset = BleUtility.packByte(_packedFields,
                                             connectorId,
                                             offset);
            }
            if ((length == M_S_R) ||
                (length == M_S_C_R))
            {
                offset = BleUtility.packInteger(_packedFields,
                                                requestData,
                                                offset);
            }
            if (length == M_S_T)
            {
                BleUtility.packLong(_packedFields,
                                    systemClock,
                                    offset);
            }
        }
    }
    
    
    /**
     *  Override the valueOf() function to add any custom content.
     *
     *  @return                         Field array describing the UUID.
     *
     */
    @Override
    public byte[] valueOf ()
    {
        // This returns the internal array itself, so a caller that changes it changes this
        // characteristic's bytes.
        return _packedFields;
    }    

}
