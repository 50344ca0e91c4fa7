/*
 * Holds one charging station's name, id, location, four connector states, unacked count and
 * last-heard time. A station can be built from a colon-delimited string, a BLE advertisement, a
 * location record, or a name or id alone. Every constructor starts from emptyStation defaults, and
 * some then derive a missing name from the id or a missing id from the name. toString writes the
 * braced colon format the string constructor parses, packing the connector states one byte each
 * with connector 0 highest. merge and userInterfaceDataIsDifferent fold another record of the same
 * station into this one, and isInBleRange treats the station as reachable for 20 s after its last
 * update.
 */
package com.alvonix.opconnect.pay;

import com.syrorex.ble.ConnectorStateEnum;
import com.syrorex.ble.characteristic.OpConnectAd;
import com.alvonix.api.data.StationLocation;

import java.io.Serializable;
import java.util.Date;

public class UserChargingStation implements Serializable
{
    private String _stationName;
    private String _macAddress;
    private String _stationLocation;
    private double _latitude;
    private double _longitude;
    private int _locationId;
    private int _stationId;
    private ConnectorStateEnum[] _connectorState;
    private int _unackedSize;
    private long _lastReceived;
    private boolean _hasUnacknowledgedSessions;
    private boolean _isPrivateAccess;

    /**
     * Fixed number of connector slots; slots a source does not fill stay UNAVAILABLE_STATE.
     */
    public static final int MAX_CONNECTOR=4;
    private static final String CLIENT_PREFIX="OC-CK";
    private static final String STATION_PREFIX="OC";
    /**
     * Offset between short client numbers and ids: number 7 in a name gives id 5507, and id 5507
     * gives number 7.
     */
    private static final int CLIENT_STATION_ID=5500;
    private static final int NUM_FIELDS=6;
    private static final String DELIMITER=":";
    /**
     * Milliseconds, compared with Date.getTime differences.
     */
    private static final long STATION_BLE_IS_STALE=20000;
    protected static final int EMPTY_ID=-1;

    private String _receivedRatePlanTier;

    /**
     * Parses name:location:id:status:unacked:lastReceived[:mac], with optional braces; with fewer
     * than six fields only the defaults remain. A non-numeric id, status, unacked or time field
     * throws NumberFormatException from parseInt or parseLong.
     */
    public UserChargingStation(String stationString)
    {
        emptyStation();

        int openCurlBrace=stationString.indexOf("{");
        int closeCurlBrace=stationString.indexOf("}");

        // strip the surrounding curly braces when present
        if(openCurlBrace!=-1 && closeCurlBrace!=-1)
            stationString=stationString.substring(openCurlBrace+1, closeCurlBrace);

        // The mac field may itself contain colons, so every field after index 5 is joined back
        // with the delimiter below.
        String[] fields=stationString.split(DELIMITER);

        if(fields.length>=NUM_FIELDS)
        {
            _stationName=fields[0];
            _stationLocation=fields[1];
            _stationId=Integer.parseInt(fields[2]);
            int parsedStatus=Integer.parseInt(fields[3]);
            // Takes the lowest byte for connector 3 and shifts right, ending at connector 0; a
            // status of 66051 gives bytes 0, 1, 2 and 3 for connectors 0 to 3.
            for(int i=UserChargingStation.MAX_CONNECTOR-1;i>=0;i--)
            {
                byte statusCode=(byte)(parsedStatus & 0xff);
                _connectorState[i]=ConnectorStateEnum.fromFieldValue(statusCode);
                parsedStatus>>=8;
            }
            _unackedSize=Integer.parseInt(fields[4]);
            _lastReceived=Long.parseLong(fields[5]);
            if(fields.length> NUM_FIELDS)
            {
                _macAddress=fields[NUM_FIELDS];
                for(int i=NUM_FIELDS+1;i<fields.length;i++)
                    _macAddress+=DELIMITER+fields[i];
            }
        }
        createStationName();
    }

    public UserChargingStation(String stationName, int id)
    {
        emptyStation();
        _stationName=stationName;
        _stationId=id;
    }
    UserChargingStation(int id)
    {
        emptyStation();
        _stationId=id;
        createStationName();
    }

    public UserChargingStation(String stationName, boolean forPageCreation)
    {
        emptyStation();
        _stationName=stationName;
        // The id comes from the name's digits through createStationId.
        createStationId();
    }

    UserChargingStation(OpConnectAd clientAd, String macAddress)
    {
        emptyStation();
        _stationName=clientAd.getStationName();
        _stationId=clientAd.getStationId();
        _macAddress=macAddress;
        // Copies only as many connectors as the advertisement reports; the remaining slots keep
        // UNAVAILABLE_STATE.
        for(int i=0;i<clientAd.getConnectorSize();i++)
            _connectorState[i]=clientAd.getConnectorState(i);
        // Stamping the current time makes a freshly advertised station count as in BLE range.
        _lastReceived=new Date().getTime();
        _hasUnacknowledgedSessions=clientAd.stationHasUnacknowlededSessions();
        _isPrivateAccess = clientAd.stationIsPrivateAccess();

        createStationName();
    }

    UserChargingStation(String stationName, StationLocation location)
    {
        emptyStation();
        _stationName=stationName;
        String description=location.getDescription();
        int maxLength = 29;
        // Descriptions longer than 30 characters are cut to their first 29; a 30-character
        // description is kept whole.
        if(description.length()>30)
            description=description.substring(0, maxLength);
        _stationLocation=description;
        _locationId=location.ID;
        _latitude=location.getLatitude();
        _longitude=location.getLongitude();
    }

    private void createStationName()
    {
        // Runs only when the name is blank. Id 5507 is below 5600, so 5507-5500=7, one digit,
        // gives OC-CK007; 5542 gives OC-CK042; 6000 stays as 6000.
        if(_stationName.trim().isEmpty())
        {
            int stationId=_stationId;

            if(stationId<5600) stationId-= CLIENT_STATION_ID;
            String newStationId=String.valueOf(stationId);
            if(newStationId.length()==1)
                _stationName= CLIENT_PREFIX+"00"+newStationId;
            else if(newStationId.length()==2)
                _stationName=CLIENT_PREFIX+"0"+newStationId;
            else if(stationId<100)
                _stationName=CLIENT_PREFIX+ stationId;
            else
                _stationName=newStationId;
        }
    }
    private void createStationId()
    {
        // Inverse of createStationName. OC-CK007 loses OC-CK00, leaving 7, which is below 100 and
        // becomes 5507; OC123 loses OC and stays 123. Longer prefixes are tried first because the
        // client prefix begins with the station prefix, and an unparsable rest leaves EMPTY_ID.
        if(_stationId==EMPTY_ID)
        {
            String id=_stationName;
            if(id.startsWith(CLIENT_PREFIX+"00"))
                id=id.substring((CLIENT_PREFIX+"00").length());
            else if(id.startsWith(CLIENT_PREFIX+"0"))
                id=id.substring((CLIENT_PREFIX+"0").length());
            else if(id.startsWith(CLIENT_PREFIX))
                id=id.substring(CLIENT_PREFIX.length());
            else if(id.startsWith(STATION_PREFIX))
                id=id.substring(STATION_PREFIX.length());
            int stationId=EMPTY_ID;

            try
            {
                stationId=Integer.parseInt(id);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            if(stationId<100 && stationId!=EMPTY_ID) stationId+= CLIENT_STATION_ID;
            _stationId=stationId;
        }
    }

    private void emptyStation()
    {
        // Every constructor calls this first, so no String field is null and all four connector
        // slots hold a value.
        _stationName="";
        _stationLocation="";
        _stationId=EMPTY_ID;
        _macAddress="";
        _connectorState=new ConnectorStateEnum[MAX_CONNECTOR];
        for(int i=0;i<MAX_CONNECTOR;i++)
            _connectorState[i]=ConnectorStateEnum.UNAVAILABLE_STATE;
        _unackedSize=0;
        _lastReceived=0;
        _receivedRatePlanTier="";
        _ui=null;
        _hasUnacknowledgedSessions=false;
        _isPrivateAccess=false;
    }

    public String getStationName() { return _stationName; }

    public int getStationId() { return _stationId; }

    String getMacAddress()
    {
        return _macAddress;
    }

    String getStationLocation()
    {
        return _stationLocation;
    }

    double getLatitude()
    {
        return _latitude;
    }

    double getLongitude()
    {
        return _longitude;
    }

    int getLocationId()
    {
        return _locationId;
    }

    int getNumConnector()
    {
        // Counts filled slots rather than the highest filled index: filled slots 0 and 2 give 2.
        int result=0;
        for(int i=0;i<MAX_CONNECTOR;i++)
        {
            if(_connectorState[i]!=ConnectorStateEnum.UNAVAILABLE_STATE)
                result++;
        }

        return result;
    }

    ConnectorStateEnum getConnectorStatus(int connectorNum)
    {
        // An out-of-range index reads as UNAVAILABLE_STATE instead of throwing.
        if(connectorNum>=0 && connectorNum<MAX_CONNECTOR)
            return _connectorState[connectorNum];
        return ConnectorStateEnum.UNAVAILABLE_STATE;
    }

    int getUnackedSize()
    {
        return _unackedSize;
    }

    boolean hasUnacknowledgedSessions()
    {
        return _hasUnacknowledgedSessions;
    }

    long getLastReceived()
    {
        return _lastReceived;
    }

    boolean isPrivateAccessStation() { return _isPrivateAccess; }

    void updateConnectorStatus(int connectorNum, ConnectorStateEnum connectorStatus)
    {
        // Out-of-range indexes are ignored; a valid update also refreshes the last-heard time and
        // so keeps the station in range.
        if(connectorNum>=0 && connectorNum<MAX_CONNECTOR)
        {
            _connectorState[connectorNum] = connectorStatus;
            _lastReceived=new Date().getTime();
        }
    }

    void setStationName(String newStationName)
    {
        _stationName=newStationName;
    }

    void setUnackSize(int unackSize)
    {
        _unackedSize=unackSize;
    }

    void updateBleStatus(boolean bleConnected)
    {
        // False leaves the timestamp alone, so the station drops out of range 20 s after its last
        // update.
        if(bleConnected)
            _lastReceived=new Date().getTime();
    }
    void setMacAddress(String macAddress) { _macAddress=macAddress; }
    void setLastReceivedTime(long timeStamp) { _lastReceived=timeStamp; }

    boolean isInBleRange()
    {
        long currentTime=new Date().getTime();
        // Strictly less than: last heard 19999 ms ago is in range, 20000 ms is not, and a station
        // never heard (time 0) is out of range.
        return (currentTime-_lastReceived)<STATION_BLE_IS_STALE;
    }

    protected void merge(UserChargingStation anotherStation)
    {
        // Only records whose names match ignoring case are merged. After the id fill-in, the
        // if/else chain runs at most one of three steps: take a missing mac, else refresh
        // connectors when the ids match, else fill a missing location. Connector copies cover the
        // other station's filled-slot count, starting at index 0.
        if(this.getStationName().equalsIgnoreCase(anotherStation.getStationName()))
        {
            if(this.getStationId()==EMPTY_ID && anotherStation.getStationId()!=EMPTY_ID)
            {
                _stationId=anotherStation.getStationId();
                for(int i=0;i<anotherStation.getNumConnector();i++)
                    _connectorState[i]=anotherStation.getConnectorStatus(i);
                _lastReceived=anotherStation._lastReceived;
            }
            if(this.getMacAddress().isEmpty() && !anotherStation.getMacAddress().isEmpty())
            {
                _macAddress=anotherStation.getMacAddress();
            }
            else if(this.getStationId()!=EMPTY_ID && this.getStationId()==anotherStation.getStationId())
            {
                for(int i=0;i<anotherStation.getNumConnector();i++)
                    _connectorState[i]=anotherStation.getConnectorStatus(i);
                _lastReceived=anotherStation._lastReceived;
            }
            else if(this.getStationLocation().isEmpty() && !anotherStation.getStationLocation().isEmpty())
            {
                _stationLocation=anotherStation.getStationLocation();
                _locationId=anotherStation.getLocationId();
                _latitude=anotherStation.getLatitude();
                _longitude=anotherStation.getLongitude();
            }
            if(_ui==null && anotherStation._ui!=null)
                _ui=anotherStation._ui;
            if(!_hasUnacknowledgedSessions && anotherStation.hasUnacknowledgedSessions())
                _hasUnacknowledgedSessions=anotherStation.hasUnacknowledgedSessions();
            if(!_isPrivateAccess && anotherStation.isPrivateAccessStation())
                _isPrivateAccess=anotherStation.isPrivateAccessStation();
        }
    }

    public boolean userInterfaceDataIsDifferent(UserChargingStation anotherStation)
    {
        // Both reports and applies changes: name, id and location are copied from the other
        // station when they differ and the other value is set, while connector count and private
        // access are only compared. A null station returns false.
        if(anotherStation==null) return false;

        boolean interfaceDataChanged=false;
        if(!this.getStationName().equalsIgnoreCase(anotherStation.getStationName()) &&
                !anotherStation.getStationName().isEmpty())
        {
            interfaceDataChanged=true;
            _stationName=anotherStation.getStationName();
        }
        if(this.getStationId()!=anotherStation.getStationId() && anotherStation.getStationId()!=EMPTY_ID)
        {
            interfaceDataChanged=true;
            _stationId=anotherStation.getStationId();
        }
        if(!this.getStationLocation().equalsIgnoreCase(anotherStation.getStationLocation()) &&
                !anotherStation.getStationLocation().isEmpty())
        {
            interfaceDataChanged=true;
            _stationLocation=anotherStation.getStationLocation();
        }
        if(this.getNumConnector()!= anotherStation.getNumConnector())
            interfaceDataChanged=true;
        if(_isPrivateAccess!=anotherStation.isPrivateAccessStation())
            interfaceDataChanged=true;
        if(!interfaceDataChanged)
        {
            // Per-connector field values are compared only when nothing above changed, over this
            // station's filled-slot count.
            for(int i=0;i<this.getNumConnector();i++)
            {
                ConnectorStateEnum thisConnectorState=this.getConnectorStatus(i);
                ConnectorStateEnum anotherConnectorState=anotherStation.getConnectorStatus(i);
                if(thisConnectorState.toFieldValue()!=anotherConnectorState.toFieldValue())
                    interfaceDataChanged=true;
            }
        }
        return interfaceDataChanged;
    }

    /**
     * Within this class _ui gets a value only by being copied from another station in merge;
     * setRatePlanTier notifies it.
     */
    private IOnStationRatePlanReceived _ui;

    protected String getRatePlanTier()
    {
        return _receivedRatePlanTier;
    }

    protected void setRatePlanTier(String ratePlanTier)
    {
        _receivedRatePlanTier=ratePlanTier;
        if(_ui!=null)
            _ui.announceStationRatePlan(ratePlanTier);
    }

    protected void setStationLocation(String stationLocation)
    {
        _stationLocation=stationLocation;
    }

    protected void unregisterForRatePlanTier()
    {
        _ui=null;
    }

    @Override public String toString()
    {
        String returnString="{"+ _stationName +":";
        returnString+= _stationLocation +":";
        returnString+= _stationId +":";

        // If the four connector field values are 0, 1, 2 and 3, the shifts pack them into 66051,
        // matching the string constructor's unpacking.
        int connectorStatus=0;
        for(int i=0;i<MAX_CONNECTOR;i++)
        {
            connectorStatus|=_connectorState[i].toFieldValue();
            if(i+1<MAX_CONNECTOR)
                connectorStatus<<=8;
        }

        returnString+=connectorStatus+":";
        returnString+= _unackedSize +":";
        returnString+= _lastReceived +":";
        returnString+= _macAddress;
        returnString+="}";

        return returnString;
    }

    public int getRadioMeshIdForBLE() {
        // Ids above 10000 pass through unchanged, seven specific ids map to fixed values, and any
        // other id is returned as is.
        int returnMeshId = _stationId;

        if (_stationId > 10000)
            return returnMeshId;
        else if(_stationId == 21)
            return 5521;
        else if(_stationId == 22)
            return 5522;
        else if(_stationId == 23)
            return 5523;
        else if(_stationId == 24)
            return 5524;
        else if(_stationId == 5525)
            return 11025;
        else if(_stationId == 5526)
            return 11026;
        else if(_stationId == 5527)
            return 11027;
        return returnMeshId;
    }
}
