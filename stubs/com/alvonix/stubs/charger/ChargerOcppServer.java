/*
 * Stand-in for an OpConnect charger's OCPP-J web socket, as the charger offers it on its own Wi-Fi
 * hotspot for the Wi-Fi provisioning (what com.alvonix.ocpp.OcppWebSocketManager connects its
 * OpConnectOcppWebSocketClient to). A web socket server on 127.0.0.1 speaking the charger's side:
 *   - on connect it calls [2,"<id>","ConnectionEstablished",{"StationId":..,"StationConnectorValues":{..}}]
 *     and takes the phone's result [3,"<id>",{"UserId":..}];
 *   - it answers the phone's DataTransfer calls [2,<stationId>,"<id>","DataTransfer",{"vendorId","data"}]:
 *     vendor "OpConnect SetLocalRouter" with a router record for this station stores the router
 *     (SSID, protocol, passcode) and answers Accepted; a record for another station, one without an
 *     SSID, or one sent before the connection was established is Rejected; other vendors get UnknownVendorId.
 *     Other actions get a CALLERROR NotImplemented.
 *
 * Point the app at it with the system property "opconnect.charger.websocket.url" = getUrl().
 */
package com.alvonix.stubs.charger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChargerOcppServer {

    private static final String SET_LOCAL_ROUTER_VENDOR_ID = "OpConnect SetLocalRouter";

    private final int _stationId;
    private final String _stationType;
    private final int _maxCurrent;

    /** Per connection: the id of the ConnectionEstablished call awaiting its result, then the user id. */
    private final Map<WebSocket, String> _pendingEstablished = new HashMap<>();
    private final Map<WebSocket, Integer> _userIds = new HashMap<>();

    private String _routerSsid = null;
    private int _routerProtocol = 0;
    private String _routerPasscode = null;

    private Server _server;
    private String _url;

    /**
     * @param stationId   the charger's station id (sent in ConnectionEstablished)
     * @param stationType its type name, e.g. "OpConnect_One_L2"
     * @param maxCurrent  its connector's maximum current in amperes
     */
    public ChargerOcppServer(int stationId, String stationType, int maxCurrent) {
        _stationId = stationId;
        _stationType = stationType;
        _maxCurrent = maxCurrent;
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public ChargerOcppServer start(int port) throws IOException {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setReuseAddr(true);
        server.start();
        try {
            if (!server._started.await(10, TimeUnit.SECONDS) || server._startError != null) {
                throw new IOException("Charger web socket did not start", server._startError);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        _server = server;
        _url = "ws://127.0.0.1:" + server.getPort() + "/";
        return this;
    }

    public void stop() {
        if (_server != null) {
            try {
                _server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _server = null;
        }
    }

    /** URL of the running server, for the "opconnect.charger.websocket.url" property. */
    public String getUrl() {
        return _url;
    }

    /** The router the charger was given (null until then). */
    public synchronized String getRouterSsid() {
        return _routerSsid;
    }

    public synchronized String getRouterPasscode() {
        return _routerPasscode;
    }

    /** The router's protocol code from the record (1 WEP, 2 WPA, 3 EAP; 0 until given). */
    public synchronized int getRouterProtocol() {
        return _routerProtocol;
    }

    private synchronized void opened(WebSocket conn) {
        String uniqueId = UUID.randomUUID().toString();
        _pendingEstablished.put(conn, uniqueId);

        JsonObject connector = new JsonObject();
        connector.addProperty("ConnectorStatus", "Available");
        connector.addProperty("MaxCurrentDraw", _maxCurrent);
        connector.addProperty("ConnectorProfileUnit", "A");
        connector.addProperty("ConnectorProfileLimit", (float) _maxCurrent);
        JsonArray connectors = new JsonArray();
        connectors.add(connector);
        JsonObject values = new JsonObject();
        values.addProperty("StationType", _stationType);
        values.addProperty("ConnectorNum", 1);
        values.add("ConnectorValues", connectors);
        JsonObject payload = new JsonObject();
        payload.addProperty("StationId", _stationId);
        payload.add("StationConnectorValues", values);

        JsonArray call = new JsonArray();
        call.add(2);
        call.add(uniqueId);
        call.add("ConnectionEstablished");
        call.add(payload);
        conn.send(call.toString());
    }

    private synchronized void closed(WebSocket conn) {
        _pendingEstablished.remove(conn);
        _userIds.remove(conn);
    }

    private synchronized void received(WebSocket conn, String message) {
        JsonArray frame;
        try {
            frame = JsonParser.parseString(message).getAsJsonArray();
        } catch (RuntimeException e) {
            return; // not an OCPP-J frame: ignored, as there is no id to answer
        }
        int messageType = frame.get(0).getAsInt();
        // An optional station/user id may follow the message type
        int index = frame.get(1).getAsJsonPrimitive().isNumber() ? 2 : 1;
        String uniqueId = frame.get(index).getAsString();

        if (messageType == 3) {
            if (uniqueId.equals(_pendingEstablished.get(conn))) {
                _pendingEstablished.remove(conn);
                JsonObject payload = frame.get(index + 1).getAsJsonObject();
                _userIds.put(conn, payload.has("UserId") ? payload.get("UserId").getAsInt() : -1);
            }
            return;
        }
        if (messageType != 2) {
            return;
        }

        String action = frame.get(index + 1).getAsString();
        JsonObject payload = frame.size() > index + 2 && frame.get(index + 2).isJsonObject()
                ? frame.get(index + 2).getAsJsonObject() : new JsonObject();
        if (action.equals("DataTransfer")) {
            JsonObject result = new JsonObject();
            result.addProperty("status", dataTransfer(conn, payload));
            JsonArray callResult = new JsonArray();
            callResult.add(3);
            callResult.add(uniqueId);
            callResult.add(result);
            conn.send(callResult.toString());
        } else {
            JsonArray callError = new JsonArray();
            callError.add(4);
            callError.add(uniqueId);
            callError.add("NotImplemented");
            callError.add("Action " + action + " is not supported");
            callError.add(new JsonObject());
            conn.send(callError.toString());
        }
    }

    private String dataTransfer(WebSocket conn, JsonObject request) {
        String vendorId = stringOf(request, "vendorId");
        if (!SET_LOCAL_ROUTER_VENDOR_ID.equals(vendorId)) {
            return "UnknownVendorId";
        }
        if (!_userIds.containsKey(conn)) {
            return "Rejected"; // the connection was not established
        }
        String data = stringOf(request, "data");
        JsonObject record;
        try {
            record = JsonParser.parseString(data == null ? "" : data).getAsJsonObject();
        } catch (RuntimeException e) {
            return "Rejected";
        }
        int stationId = record.has("StationId") ? record.get("StationId").getAsInt() : -1;
        String ssid = stringOf(record, "RouterSsid");
        if (stationId != _stationId || ssid == null || ssid.isEmpty()) {
            return "Rejected";
        }
        _routerSsid = ssid;
        _routerProtocol = record.has("Protocol") ? record.get("Protocol").getAsInt() : 0;
        String passcode = stringOf(record, "RouterPasscode");
        _routerPasscode = passcode == null ? "" : passcode;
        return "Accepted";
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private class Server extends WebSocketServer {
        final CountDownLatch _started = new CountDownLatch(1);
        volatile Exception _startError = null;

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            _started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // the server itself failed (e.g. could not bind)
                _startError = ex;
                _started.countDown();
            }
        }
    }
}
