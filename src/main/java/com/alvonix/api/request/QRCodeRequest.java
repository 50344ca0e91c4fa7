/*
 * Builds a request from the JSON text of a scanned code by copying any known keys into fields,
 * then adds the user ID and connector. getRadioMeshId then picks a single device ID from the three
 * ID fields.
 */
package com.alvonix.api.request;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class QRCodeRequest
{
    public String Level = null;
    public int MeshId = 0;
    public int NexusId = 0;
    public int Port = 0;
    public int RadioId = 0;
    public String Start = null;
    public int UserId = 0;
    public boolean Throttable = false;
    public int Connector = 0;

    public QRCodeRequest(String json, int userId, int connector)
    {
        JsonParser parser = new JsonParser();
        // The text must parse to a JSON object, or Gson throws; any key missing from it leaves its
        // field at 0 or null.
        JsonObject obj = parser.parse(json).getAsJsonObject();

        if(obj.has("RadioId") == true) {
            RadioId = obj.get("RadioId").getAsInt();
        }
        if(obj.has("MeshId") == true) {
            MeshId = obj.get("MeshId").getAsInt();
        }
        if(obj.has("NexusId") == true) {
            NexusId = obj.get("NexusId").getAsInt();
        }
        if(obj.has("Start") == true) {
            Start = obj.get("Start").getAsString();
        }
        if(obj.has("Port") == true) {
            Port = obj.get("Port").getAsInt();
        }
        if(obj.has("Level") == true) {
            Level = obj.get("Level").getAsString();
        }

        UserId = userId;
        Connector = connector;
    }

    /**
     * Returns the first nonzero value among RadioId, MeshId and NexusId, so 0, 12, 7 gives 12, and
     * all zeros give 0.
     */
    public int getRadioMeshId() {
        int id = RadioId;
        if(id == 0) {
            id = MeshId;
        }
        if(id == 0) {
            id = NexusId;
        }

        return id;
    }
}
