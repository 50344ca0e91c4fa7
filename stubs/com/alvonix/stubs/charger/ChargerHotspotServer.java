/*
 * Stand-in for a WattagePoint charger's web API on its Wi-Fi hotspot (what the app reaches through
 * com.alvonix.api.WattagePointApi once the phone has joined the charger's hotspot). An HTTP server on
 * 127.0.0.1 answering from the charger's own state:
 *   GET  /api/systemInfo  -> {"serialNumber", "softwareVersion", "modelNumber"}
 *   GET  /api/ssidScan    -> ["<ssid>", ...], the networks the charger sees
 *   POST /api/ssid        {"name", "password"} -> the charger stores the home network; answers 1
 *                         (400 and 0 when no network name is given)
 *
 * Point the app at it with the system property "opconnect.charger.hotspot.url" = getUrl().
 */
package com.alvonix.stubs.charger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChargerHotspotServer {

    private static final Gson GSON = new Gson();

    private final String _serialNumber;
    private final String _softwareVersion;
    private final String _modelNumber;
    private final List<String> _visibleNetworks;
    private String _homeSsid = null;
    private String _homePassword = null;

    private HttpServer _server;
    private String _url;

    /**
     * @param visibleNetworks the Wi-Fi networks the charger sees (its scan list)
     */
    public ChargerHotspotServer(String serialNumber, String softwareVersion, String modelNumber, String... visibleNetworks) {
        _serialNumber = serialNumber;
        _softwareVersion = softwareVersion;
        _modelNumber = modelNumber;
        _visibleNetworks = new ArrayList<>(Arrays.asList(visibleNetworks));
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public ChargerHotspotServer start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::exchange);
        _server.start();
        _url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
        return this;
    }

    public void stop() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /** Base URL of the running server, for the "opconnect.charger.hotspot.url" property. */
    public String getUrl() {
        return _url;
    }

    /** The home network the charger was given (null until then). */
    public synchronized String getHomeSsid() {
        return _homeSsid;
    }

    public synchronized String getHomePassword() {
        return _homePassword;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/api/systemInfo")) {
                if (!method.equals("GET")) {
                    send(exchange, 405, "");
                } else {
                    send(exchange, 200, GSON.toJson(systemInfo()));
                }
            } else if (path.equals("/api/ssidScan")) {
                if (!method.equals("GET")) {
                    send(exchange, 405, "");
                } else {
                    send(exchange, 200, GSON.toJson(scan()));
                }
            } else if (path.equals("/api/ssid")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "");
                } else {
                    setSsid(exchange);
                }
            } else {
                send(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Map<String, String> systemInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("serialNumber", _serialNumber);
        info.put("softwareVersion", _softwareVersion);
        info.put("modelNumber", _modelNumber);
        return info;
    }

    private synchronized List<String> scan() {
        return new ArrayList<>(_visibleNetworks);
    }

    private void setSsid(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String name = null;
        String password = null;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                JsonObject request = element.getAsJsonObject();
                name = stringOf(request, "name");
                password = stringOf(request, "password");
            }
        } catch (RuntimeException e) {
            // not JSON: no network given
        }
        if (name == null || name.isEmpty()) {
            send(exchange, 400, "0");
            return;
        }
        synchronized (this) {
            _homeSsid = name;
            _homePassword = password == null ? "" : password;
        }
        send(exchange, 200, "1");
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
