package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleUtility;
import com.syrorex.ble.ConnectorStateEnum;
import com.syrorex.ble.OpConnectUuid;

/**
 *  This class encapsulates the logic for generating and parsing the OpConnect
 *  advertising beacon.
 *
 */
public class OpConnectAd
    extends Characteristic
{
    public static final int MAX_CONNECTORS = 4;
    public final static int MAX_OPCONNECT_AD_SIZE = 17;
    public final static int MIN_OPCONNECT_AD_SIZE = 14;

    private final static String CLIENT_PREFIX = "OC-CK";
    private final static String EMPTY_NAME = "";
    private final static int EMPTY_ID = 0;
    private final static int MIN_CONNECTORS = 1;
    private final static int NAME_SIZE = 8;
    /**
     * Bits 12 and 13 of the minor value hold the connector count minus one. Bits 14 and 15 hold
     * the unacknowledged and private flags.
     */
    private final static int CONNECTOR_SHIFT = 12;
    private final static int CONNECTOR_STATE_BIT_SIZE = 3;
    /**
     * Each connector state takes three bits: (1 << 3) - 1 = 7.
     */
    private final static byte CONNECTOR_STATE_MASK = (((byte) 0x1) << CONNECTOR_STATE_BIT_SIZE) - 1;
    private final static byte CONNECTOR_MASK = 15;
    /**
     * Connector 0's state sits in bits 9-11, and each following connector sits three bits lower.
     * Four connectors therefore fill bits 0-11, below the count.
     */
    private final static int CONNECTOR_STATE_SHIFT = CONNECTOR_SHIFT - CONNECTOR_STATE_BIT_SIZE;
    private final static int STATION_NAME_NUMBER_TO_STATION_ID = 5500;

    private String _stationName = EMPTY_NAME;
    private int _stationId = EMPTY_ID;
    private byte _maxConnectors = MIN_CONNECTORS;
    private ConnectorStateEnum[] _connectorState = { ConnectorStateEnum.UNAVAILABLE_STATE,
                                                     ConnectorStateEnum.UNAVAILABLE_STATE,
                                                     ConnectorStateEnum.UNAVAILABLE_STATE,
                                                     ConnectorStateEnum.UNAVAILABLE_STATE };
    private boolean _haveUnacknowledgedSessions = false;
    private boolean _isPrivateAccess = false;
    /**
     * This flag is static, so every OpConnectAd instance shares it; setting it through one is seen
     * through all.
     */
    private static boolean _stateChanged = false;


    /**
     *  Template constructor.
     *
     */
    public OpConnectAd ()
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID,
              MAX_OPCONNECT_AD_SIZE,
              true);

        _stationName = EMPTY_NAME;
        _stationId = EMPTY_ID;
        _maxConnectors = MIN_CONNECTORS;
        _connectorState = new ConnectorStateEnum[]
        { ConnectorStateEnum.UNAVAILABLE_STATE,
          ConnectorStateEnum.UNAVAILABLE_STATE,
          ConnectorStateEnum.UNAVAILABLE_STATE,
          ConnectorStateEnum.UNAVAILABLE_STATE };
        _haveUnacknowledgedSessions = false;
        _isPrivateAccess = false;
    }

    
    /**
     *  Parameter constructor.
     *
     *  @param  stationName             Name of the station.
     *  @param  stationId               Station Id of the station.
     *  @param  maxConnectors           Number of connectors tracked.
     *  @param  haveUnacknowledgedSessions
     *                                  True if the station has unacknowledged
     *                                  sessions.
     *  @param  isPrivateAccess         True if the station is private.
     *
     */
    public OpConnectAd (String stationName,
                        int stationId,
                        byte maxConnectors,
                        boolean haveUnacknowledgedSessions,
                        boolean isPrivateAccess)
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID,
              MAX_OPCONNECT_AD_SIZE,
              true);

        _stationName = EMPTY_NAME;
        _stationId = EMPTY_ID;
        _maxConnectors = MIN_CONNECTORS;
        _connectorState = new ConnectorStateEnum[]
        { ConnectorStateEnum.UNAVAILABLE_STATE,
          ConnectorStateEnum.UNAVAILABLE_STATE,
          ConnectorStateEnum.UNAVAILABLE_STATE,
          ConnectorStateEnum.UNAVAILABLE_STATE };
        _haveUnacknowledgedSessions = false;
        _isPrivateAccess = false;

        // A name with the client prefix is stored without it. The byte-array constructor re-adds
        // the prefix to names of three characters or fewer, so "OC-CK042" round-trips. stationName
        // must not be null.
        if (stationName.startsWith(CLIENT_PREFIX))
        {
            _stationName = stationName.substring(CLIENT_PREFIX.length());
        }
        else if (stationName.length() <= NAME_SIZE)
        {
            _stationName = stationName;
        }
        else
        {
            // Keep the last NAME_SIZE characters.
            int start = stationName.length() - NAME_SIZE;
            // For example "STATION1234" has 11 characters, starts at 3 and keeps "TION1234".
            _stationName = stationName.substring(start);
        }

        _stationId = stationId;

        // Out-of-range counts are clamped rather than rejected: 0 or below gives 1, and above 4
        // gives 4.
        if (maxConnectors < MIN_CONNECTORS)
        {
            maxConnectors = MIN_CONNECTORS;
        }
        else if (maxConnectors > MAX_CONNECTORS)
        {
            maxConnectors = MAX_CONNECTORS;
        }

        _maxConnectors = maxConnectors;
        _haveUnacknowledgedSessions = haveUnacknowledgedSessions;
        _isPrivateAccess = isPrivateAccess;
        // The array is sized to the clamped count, so every index below _maxConnectors is valid
        // and the getters turn away the rest.
        _connectorState = new ConnectorStateEnum[_maxConnectors];
        for (int n = 0;
             n < _maxConnectors;
             ++n)
        {
            _connectorState[n] = ConnectorStateEnum.UNAVAILABLE_STATE;
        }

        // The name and Station Id are followed by one run-state byte and one state byte per
        // connector. With one-byte and four-byte fields this gives 14 for one connector and 17 for
        // four, which match MIN_OPCONNECT_AD_SIZE and MAX_OPCONNECT_AD_SIZE.
        int size = (1 + _maxConnectors) * BleUtility.UNSIGNED_BYTE_SIZE +
                   (NAME_SIZE +
                    BleUtility.UNSIGNED_INTEGER_SIZE);
        super.setInstanceSize(size);

        // Packing here makes valueOf() reflect the arguments without a later update call.
        updateCharacteristic();
    }

    
    /**
     *  Constructor.
     *
     *  @param  stationNumber           Number of the station which maps to
     *                                  the name of the station and its
     *                                  Station Id.
     *  @param  flags                   Flags indicating the station configuration.
     *
     */
    public OpConnectAd (short stationNumber, short flags)
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID,
              MAX_OPCONNECT_AD_SIZE,
              true);

        synchronized (_connectorState)
        {
            _stationName = EMPTY_NAME;
            _stationId = EMPTY_ID;
            _haveUnacknowledgedSessions = false;
            _isPrivateAccess = false;
            _maxConnectors = MIN_CONNECTORS;
            _connectorState = new ConnectorStateEnum[MAX_CONNECTORS];
            for (int n = 0;
                 n < MAX_CONNECTORS;
                 ++n)
            {
                _connectorState[n] = ConnectorStateEnum.UNAVAILABLE_STATE;
            }

            // Set the name.
            String sn = String.valueOf(stationNumber);
            // One- and two-digit numbers are zero-padded to three digits: 7 gives "OC-CK007" and
            // 42 gives "OC-CK042". Numbers of 100 or more are used bare, so 1234 gives "1234".
            // Only negative numbers reach the inner test with three or more characters.
            if (sn.length() == 1)
            {
                _stationName = CLIENT_PREFIX + "00" + sn;
            }
            else if (sn.length() == 2)
            {
                _stationName = CLIENT_PREFIX + "0" + sn;
            }
            else
            {
                if (stationNumber < 100)
                {
                    _stationName = CLIENT_PREFIX + sn;
                }
                else
                {
                    _stationName = sn;
                }
            }

            // Set the Station Id.
            if (stationNumber < 100)
            {
                // Numbers below 100 map into the 5500 range, so 7 gives 5507. Larger numbers are
                // the Station Id itself. getMajor() reverses this mapping.
                _stationId = STATION_NAME_NUMBER_TO_STATION_ID + stationNumber;
            }
            else
            {
                _stationId = stationNumber;
            }

            // Set the unacknowledged session state.
            if ((flags & 0x8000) != 0)
            {
                // Bit 15 marks unacknowledged sessions. It is cleared so that the connector count
                // read below sees only bits 12 and 13.
                _haveUnacknowledgedSessions = true;
                flags = (short) (flags & 0x7fff);
            }
            else
            {
                _haveUnacknowledgedSessions = false;
            }

            // Set the private access state.
            if ((flags & 0x4000) != 0)
            {
                // Bit 14 marks private access. With bits 14 and 15 both cleared, the count read
                // below is always 1 to 4.
                _isPrivateAccess = true;
                flags = (short) (flags & 0x3fff);
            }
            else
            {
                _isPrivateAccess = false;
            }

            // Set the number of connectors.
            _maxConnectors = (byte) (((flags >> CONNECTOR_SHIFT) &
                                      CONNECTOR_MASK) + 1);
            // Bits 12-13 hold the count minus one, so 0x3000 gives 4 connectors.
            if (_maxConnectors < MIN_CONNECTORS)
            {
                _maxConnectors = MIN_CONNECTORS;
            }
            else if (_maxConnectors > MAX_CONNECTORS)
            {
                _maxConnectors = MAX_CONNECTORS;
            }

            // Set the connector states.
            byte cs = 0;
            // Connector 0 reads bits 9-11, connector 1 reads bits 6-8, and so on. For example,
            // flags 0x1AC0 give a count of 2, connector 0 state 5 and connector 1 state 3.
            // Connectors past the count stay UNAVAILABLE_STATE.
            int shift = CONNECTOR_STATE_SHIFT;
            for (int n = 0;
                 n < _maxConnectors;
                 ++n)
            {
                cs = (byte) ((flags >> shift) & CONNECTOR_STATE_MASK);
                shift -= CONNECTOR_STATE_BIT_SIZE;
                _connectorState[n] = ConnectorStateEnum.fromFieldValue(cs);
            }
        }
    }


    /**
     *  Constructor.
     *
     *  @param  fieldArray              Byte array used to construct the
     *                                  beacon.
     *
     */
    public OpConnectAd (byte[] fieldArray)
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID,
              MAX_OPCONNECT_AD_SIZE,
              true);

        // Set the underlying byte array.
        super.setFieldArray(fieldArray);

        synchronized (_connectorState)
        {
            // Reset all fields.
            _stationName = EMPTY_NAME;
            _stationId = EMPTY_ID;
            _haveUnacknowledgedSessions = false;
            _isPrivateAccess = false;
            _maxConnectors = MIN_CONNECTORS;
            _connectorState = new ConnectorStateEnum[MAX_CONNECTORS];
            for (int n = 0;
                 n < MAX_CONNECTORS;
                 ++n)
            {
                _connectorState[n] = ConnectorStateEnum.UNAVAILABLE_STATE;
            }

            // Now process the field array.
            int n = 0;

            // Station Name
            if (fieldArray.length >= NAME_SIZE)
            {
                // The layout is NAME_SIZE name bytes, the Station Id, one run-state byte, then one
                // state byte per connector. Each field is read only if the array reaches it, so a
                // short array keeps the defaults for the rest.
                String dn = BleUtility.unpackString(fieldArray,
                                                    NAME_SIZE,
                                                    n);
                n += NAME_SIZE;
                // Short names get CLIENT_PREFIX back, mirroring the parameter constructor, which
                // strips it before packing.
                if (dn.length() <= 3)
                {
                    _stationName = CLIENT_PREFIX + dn;
                }
                else
                {
                    _stationName = dn;
                }
            }

            // Station ID
            if (fieldArray.length >= (NAME_SIZE +
                                      BleUtility.UNSIGNED_INTEGER_SIZE))
            {
                _stationId = BleUtility.unpackInteger(fieldArray, n);
                n += BleUtility.UNSIGNED_INTEGER_SIZE;
            }

            // Activity and Maximum Connector Count
            if (fieldArray.length >= (NAME_SIZE +
                                      BleUtility.UNSIGNED_INTEGER_SIZE +
                                      BleUtility.UNSIGNED_BYTE_SIZE))
            {
                byte litem = BleUtility.unpackByte(fieldArray, n);
                // In the run-state byte, 0x20 marks unacknowledged sessions and 0x10 marks private
                // access. The low three bits hold the count (0 to 7, clamped to 1..4), as packed
                // by updateCharacteristic().
                _haveUnacknowledgedSessions = (litem & (byte) 0x20) != 0;
                _isPrivateAccess = (litem & (byte) 0x10) != 0;
                _maxConnectors = (byte) (litem & (byte) 7);
                if (_maxConnectors < MIN_CONNECTORS)
                {
                    _maxConnectors = MIN_CONNECTORS;
                }
                else if (_maxConnectors > MAX_CONNECTORS)
                {
                    _maxConnectors = MAX_CONNECTORS;
                }
                n += BleUtility.UNSIGNED_BYTE_SIZE;
            }

            // Connector State
            for (int m = 0;
                 (n < fieldArray.length) && (m < MAX_CONNECTORS);
                 ++m)
            {
                // Up to four state bytes are read whatever the count says. States past
                // _maxConnectors are stored, but getConnectorState() does not return them.
                byte ls = BleUtility.unpackByte(fieldArray, n);
                n += BleUtility.UNSIGNED_BYTE_SIZE;
                _connectorState[m] = ConnectorStateEnum.fromFieldValue(ls);
            }
        }
    }


    /**
     *  Update the state of the specified connector.
     *  @param  connectorIndex          Index of the connector (zero base).
     *  @param  state                   New connector state.
     *
     */
    public void updateConnectorStatus (int connectorIndex,
                                       ConnectorStateEnum state)
    {
        // Out-of-range indexes are ignored silently. The fields are repacked and the shared
        // changed flag is raised only when the wire value differs, not just the enum constant.
        if ((connectorIndex >= 0) &&
            (connectorIndex < _maxConnectors))
        {
            if (_connectorState[connectorIndex].toFieldValue() !=
                state.toFieldValue())
            {
                _connectorState[connectorIndex] = state;

                // Redo the field array.
                updateCharacteristic();

                setStateChanged(true);
            }
        }
    }


    /**
     *  Update the unacknowledged status.
     *  @param  haveUnacknowledgedSessions
     *                                  True if there are unacknowleded sessions
     *                                  for this station; false otherwise.
     *
     */
    public void updateUnacknowledgedStatus (boolean haveUnacknowledgedSessions)
    {
        // The fields are repacked and the flag raised only on an actual change, so repeating the
        // same value leaves the flag alone.
        if (_haveUnacknowledgedSessions != haveUnacknowledgedSessions)
        {
            _haveUnacknowledgedSessions = haveUnacknowledgedSessions;

            // Redo the field array.
            updateCharacteristic();

            setStateChanged(true);
        }
    }


    /**
     *  Used to set the private access state of the client's beacon advertisement.
     *  @param  isPrivateAccess         True if the station is private; false
     *                                  otherwise.
     *
     */
    public void setPrivateAccess (boolean isPrivateAccess)
    {
        if (_isPrivateAccess != isPrivateAccess)
        {
            _isPrivateAccess = isPrivateAccess;
            updateCharacteristic();
            setStateChanged(true);
        }
    }


    /**
     *  Update the characteristic fields.
     *
     */
    private void updateCharacteristic ()
    {
        // This must stay in step with the byte-array constructor: name, Station Id, run-state
        // byte, then _maxConnectors state bytes.
        int index = 0;
        index = BleUtility.packString(_packedFields,
                                      _stationName,
                                      NAME_SIZE,
                                      index);
        index = BleUtility.packInteger(_packedFields,
                                       _stationId,
                                       index);
        // 32 is 0x20 and 16 is 0x10, the bits the byte-array constructor reads back.
        byte runState = _haveUnacknowledgedSessions ? ((byte) 32) : ((byte) 0);
        if (_isPrivateAccess == true)
        {
            runState |= (byte) 16;
        }
        // _maxConnectors is kept within 1..4, so it fits the low three bits without touching the
        // flag bits.
        runState |= (_maxConnectors & 7);
        index = BleUtility.packByte(_packedFields,
                                    runState,
                                    index);
        for (int n = 0;
             n < _maxConnectors;
             ++n)
        {
            index = BleUtility.packByte(_packedFields,
                                        _connectorState[n].toFieldValue(),
                                        index);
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
        return super.valueOf();
    }


    /**
     *  Get the major value of the beacon advertisement.
     *
     *  @return                         Major value of the beacon advertisement.
     *
     */
    public short getMajor ()
    {
        // This reverses the Station Id mapping: 5507 gives 7, while 5600 gives 100 and so returns
        // 5600.
        int major = _stationId - STATION_NAME_NUMBER_TO_STATION_ID;
        if (major >= 100)
        {
            major = _stationId;
        }

        return((short) major);
    }


    /**
     *  Get the minor value of the beacon advertisement.
     *
     *  @return                         Minor value of the beacon advertisement.
     *
     */
    public short getMinor ()
    {
        // This uses the same bit layout the (short, short) constructor parses: bit 15 for
        // unacknowledged sessions, bit 14 for private access, bits 12-13 for the count minus one,
        // then three bits per connector from bit 9 down.
        short retval = 0;
        if (_haveUnacknowledgedSessions)
        {
            retval |= ((short) 0x8000);
        }
        if (_isPrivateAccess)
        {
            retval |= ((short) 0x4000);
        }
        retval |= ((short) ((_maxConnectors - 1) & 0x3) << CONNECTOR_SHIFT);
        int shift = CONNECTOR_STATE_SHIFT;
        for (int n = 0;
             n < _maxConnectors;
             ++n)
        {
            // Masking to three bits keeps a state value from spilling into the next connector or
            // into the count.
            retval |= ((_connectorState[n].toFieldValue() & CONNECTOR_STATE_MASK) << shift);
            shift -= CONNECTOR_STATE_BIT_SIZE;
        }

        return(retval);
    }


    /**
     *  Getter.
     *
     *  @return                         The station name of the beacon.
     *
     */
    public String getStationName ()
    {
        String result = "";

        synchronized (_connectorState)
        {
            result = _stationName;
        }

        return(result);
    }


    /**
     *  Getter.
     *
     *  @return                         The station ID of the beacon.
     *
     */
    public int getStationId ()
    {
        int result = EMPTY_ID;

        synchronized (_connectorState)
        {
            result = _stationId;
        }

        return(result);
    }


    /**
     *  Getter.
     *
     *  @return                         The number of connectors tracked by the
     *                                  beacon.
     *
     */
    public byte getConnectorSize ()
    {
        byte result = 0;

        synchronized (_connectorState)
        {
            result = _maxConnectors;
        }

        return(result);
    }


    /**
     *  Getter.
     *
     *  @param  connectorIndex          Index (zero base) of the connector.
     *  @return                         The state of the specified connector.
     *
     */
    public ConnectorStateEnum getConnectorState (int connectorIndex)
    {
        // Indexes outside 0 to _maxConnectors - 1 give UNAVAILABLE_STATE instead of throwing.
        ConnectorStateEnum result = ConnectorStateEnum.UNAVAILABLE_STATE;

        synchronized (_connectorState)
        {
            if ((connectorIndex >= 0) &&
                (connectorIndex < _maxConnectors))
            {
                result = _connectorState[connectorIndex];
            }
        }

        return(result);
    }


    /**
     *  Used to review the state changed flag.
     */
    public boolean isStateChanged ()
    {
        return _stateChanged;
    }


    /**
     *  Used to set the state changed flag.
     *
     *  @param  f                       State changed flag to be set.
     *
     */
    public void setStateChanged (boolean f)
    {
        _stateChanged = f;
    }

    
    /**
     *  Determine if the station has unacknowledged sessions to report.
     *
     *  @return                         True if the station has unacknowledged
     *                                  sessions to report; false otherwise.
     *
     */
    public boolean stationHasUnacknowlededSessions ()
    {
        boolean f = false;

        synchronized (_connectorState)
        {
            f = _haveUnacknowledgedSessions;
        }

        return(f);
    }


    /**
     *  Determine if the station is private access only.
     *
     *  @return                         True if the station is private access
     *                                  only; false otherwise.
     *
     */
    public boolean stationIsPrivateAccess ()
    {
        boolean f = false;

        synchronized (_connectorState)
        {
            f = _isPrivateAccess;
        }

        return(f);
    }

}
