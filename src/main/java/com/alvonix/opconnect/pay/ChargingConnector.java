/*
 * Record of one watched connector: station id, connector id as a byte, a charging flag and a start
 * time in milliseconds. serialize and the String constructor share the text form
 * "{station,connector,charging,start}", so an entry can be stored and read back.
 */
package com.alvonix.opconnect.pay;

import java.util.Date;

public class ChargingConnector
{
    private int _stationId;
    private byte _connectorId;
    private long _sessionStartTime;
    private boolean _isCharging;

    /**
     * Stamped with the current time, which later drives the 18-hour age check.
     */
    ChargingConnector(int stationId, byte connectorId)
    {
        _stationId = stationId;
        _connectorId = connectorId;
        _isCharging = false;
        _sessionStartTime = (new Date()).getTime();
    }

    /**
     * Braces are optional. Fields are set only when there are exactly four comma-separated parts:
     * "{7,2,true,1000}" gives 7, 2, true, 1000. Any other count leaves them at 0 and false, and a
     * non-numeric part throws NumberFormatException.
     */
    ChargingConnector(String itemString)
    {
        int indx = itemString.indexOf("{");
        int lastIndx = itemString.indexOf("}");

        if (indx != -1 && lastIndx != -1)
            itemString = itemString.substring(indx + 1, lastIndx);

        String[] splitItem = itemString.split(",");

        if (splitItem.length == 4)
        {
            _stationId = Integer.parseInt(splitItem[0]);
            // Accepts -128 to 127, the signed values that serialize writes, so -56 reads back
            // unchanged.
            _connectorId = Byte.parseByte(splitItem[1]);
            // Gives true only for "true" in any letter case; any other text gives false.
            _isCharging = Boolean.parseBoolean(splitItem[2]);
            _sessionStartTime = Long.parseLong(splitItem[3]);
        }
    }

    protected int getStationId() { return _stationId; }
    protected byte getConnectorId() { return _connectorId; }
    protected long getSessionStart() { return _sessionStartTime; }
    protected boolean hasStartedCharging() { return _isCharging; }

    protected void isNowCharging()
    {
        _isCharging = true;
    }

    /**
     * Writes the form the String constructor reads, with no spaces, for example "{7,2,true,1000}".
     */
    protected String serialize()
    {
        String itemString = "{";
        itemString += String.valueOf(_stationId) + ",";
        itemString += String.valueOf(_connectorId) + ",";
        itemString += String.valueOf(_isCharging) + ",";
        itemString += String.valueOf(_sessionStartTime);
        itemString += "}";

        return itemString;
    }
}
