/*
 * Holds a station-settings message that is built either from field values or by parsing a JSON
 * string, and serialize turns it back into JSON. Every constructor calls initialize first, so
 * unset ints read -1, the software part is empty and the platform image is the IMAGE_1 value. The
 * setters are private, so the fields are fixed once construction ends. serialize writes the extra
 * fields only when an unack count was set, so a record made from a station id alone carries just
 * StationId.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class GetStationSettingsRecord {

    /**
     * Public identifier string for this message kind; nothing in this class reads it.
     */
    public static final String VENDOR_ID = "OpConnect GetSoftwareSettings";

    //serialization constants
    private final String IMAGE_1 = "I1";

    //variables
    private int _stationId;
    private int _unackCount;
    private int _sessionId;
    private String _softwarePart;
    private int _profileId;
    private String _platformImage;

    public GetStationSettingsRecord(int stationId, int unackCount
    , int sessionId, String softwarePart, int profileId, String platformImage) {
        initialize();
        setStationId(stationId);
        setUnackCount(unackCount);
        setSessionId(sessionId);
        setSoftwarePart(softwarePart);
        setProfileId(profileId);
        setPlatformImage(platformImage);
    }

    /**
     * Sets five fields and leaves the platform image at its IMAGE_1 default, which serialize still
     * writes whenever the unack count is set.
     */
    public GetStationSettingsRecord(int stationId, int unackCount
            , int sessionId, String softwarePart, int profileId) {
        initialize();
        setStationId(stationId);
        setUnackCount(unackCount);
        setSessionId(sessionId);
        setSoftwarePart(softwarePart);
        setProfileId(profileId);
    }

    public GetStationSettingsRecord(int stationId) {
        initialize();
        setStationId(stationId);
    }

    /**
     * Fields that are absent from the JSON, or present with the wrong token type, keep their
     * initialize defaults. A repeated name overwrites the earlier value, because each match just
     * calls the setter again. The JSON name "UnackedCount" fills the unack count field.
     */
    public GetStationSettingsRecord(String record) {
        initialize();

        JsonParser parser = new JsonParser(record);
        // read tokens until the parser reports token type 0
        int currentToken = parser.peekAtNextToken();
        // The loop peeks before each read, so it ends as soon as the next token reports type 0.
        while (currentToken != 0) {
            JsonToken token = parser.read();
            if (token.isName("StationId") && token.isNumericType())
                setStationId(token.getIntegerValue());
            else if (token.isName("UnackedCount") && token.isNumericType())
                setUnackCount(token.getIntegerValue());
            else if (token.isName("SessionId") && token.isNumericType())
                setSessionId(token.getIntegerValue());
            else if (token.isName("SoftwarePart") && token.isStringType())
                setSoftwarePart(token.getStringValue());
            else if (token.isName("ProfileId") && token.isNumericType())
                setProfileId(token.getIntegerValue());
            else if (token.isName("PlatformImage") && token.isStringType())
                setPlatformImage(token.getStringValue());
            currentToken = parser.peekAtNextToken();
        }
    }

    //implementation
    private void initialize() {
        // This runs first in every constructor; -1 marks an int field as unset, and serialize
        // tests for that value on the unack count.
        _stationId = -1;
        _unackCount = -1;
        _sessionId = -1;
        _softwarePart = "";
        _profileId = -1;
        _platformImage = IMAGE_1;
    }

    //accessor methods
    public int getStationId() {
        return _stationId;
    }

    public int getUnackCount() {
        return _unackCount;
    }

    public int getSessionId() {
        return _sessionId;
    }

    public String getSoftwarePart() {
        return _softwarePart;
    }

    public int getProfileId() {
        return _profileId;
    }

    public String getPlatformImage() { return _platformImage; }

    private void setStationId(int stationId) {
        _stationId = stationId;
    }

    private void setUnackCount(int unackCount) {
        _unackCount = unackCount;
    }

    private void setSessionId(int sessionId) {
        _sessionId = sessionId;
    }

    private void setSoftwarePart(String softwarePart) {
        _softwarePart = softwarePart;
    }

    private void setProfileId(int profileId) {
        _profileId = profileId;
    }

    private void setPlatformImage(String platformImage) { _platformImage = platformImage; }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();
        builder.addIntegerField("StationId", getStationId());

        // The -1 here is the initialize value, so only a record given an unack count, by
        // constructor or by an "UnackedCount" token, emits the other five fields. For example, new
        // GetStationSettingsRecord(12) serializes only StationId 12. An unackCount of -1 passed in
        // explicitly also suppresses them.
        if (getUnackCount() != -1) {
            builder.addIntegerField("UnackedCount", getUnackCount());
            builder.addIntegerField("SessionId", getSessionId());
            builder.addStringField("SoftwarePart", getSoftwarePart());
            builder.addIntegerField("ProfileId", getProfileId());
            builder.addStringField("PlatformImage", getPlatformImage());
        }

        return builder.serialize();
    }
}
