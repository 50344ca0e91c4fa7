/*
 * Carries a connection-established message that names either a station with its connector values
 * or a user, and converts it to and from JSON. Both ids use -1 to mean absent, and the has*
 * methods test against -1 or null. serialize writes the station fields when a station id is set,
 * and otherwise writes only UserId.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class WsConnectionEstablished {

    public static final String ACTION = "ConnectionEstablished";

    private int _stationId;
    private StationConnectorValues _stationValues;
    private int _userId;

    /**
     * Stores a new StationConnectorValues built from the argument, not the argument itself.
     */
    public WsConnectionEstablished( int stationId, StationConnectorValues stationValues ) {

        initialize();
        setStationId(stationId);
        _stationValues = new StationConnectorValues(stationValues);
    }

    public WsConnectionEstablished( int userId) {

        initialize();
        setUserId(userId);
    }

    private void initialize() {

        _stationId = -1;
        _stationValues = null;
        _userId = -1;
    }

    /**
     * Reads fields until peekAtNextToken returns 0 and skips unknown names or wrongly typed
     * values. Each field found fills its own slot, so one parsed message can set both ids.
     */
    public WsConnectionEstablished( String serializedObject ) {

        initialize();
        JsonParser parser = new JsonParser(serializedObject);
        int nextTokenId = parser.peekAtNextToken();
        while( nextTokenId != 0 ) {

            JsonToken token = parser.read();
            if( token.isName("StationId") && token.isNumericType() ) {

                setStationId(token.getIntegerValue());
            }
            else if( token.isName("StationConnectorValues") && token.isRecordType() ) {

                _stationValues = new StationConnectorValues(token.getStringValue());
            }
            else if( token.isName("UserId") && token.isNumericType() ) {

                setUserId(token.getIntegerValue());
            }

            nextTokenId = parser.peekAtNextToken();
        }
    }

    public boolean hasStationId() {

        // A real id of -1 cannot be told apart from an unset one.
        return _stationId != -1;
    }

    public int getStationId() {

        return _stationId;
    }

    public boolean hasStationConnectorValues() {

        return _stationValues != null;
    }

    public StationConnectorValues getStationConnectorValues() {

        return _stationValues;
    }

    public boolean hasUserId() {

        return _userId != -1;
    }

    public int getUserId() {

        return _userId;
    }

    private void setStationId( int stationId ) {

        _stationId = stationId;
    }

    private void setUserId( int userId ) {

        _userId = userId;
    }

    /**
     * The station form takes priority: when StationId is set, UserId is not written even if it
     * holds a value.
     */
    public String serialize() {

        JsonBuilder builder = new JsonBuilder();
        if( hasStationId() ) {

            builder.addIntegerField("StationId", getStationId());
            builder.addRecordField("StationConnectorValues", getStationConnectorValues().serialize());
        }
        else {

            builder.addIntegerField("UserId", getUserId());
        }

        return builder.serialize();
    }
}
