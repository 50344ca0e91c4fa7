package com.alvonix.ocpp;

import android.content.res.Resources;
import android.util.Log;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.OpConnectApplication;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Runs the OCPP-J web socket to an OpConnect charger on a thread of its own. For the Wi-Fi provisioning
 * the phone joins the charger's hotspot and the socket goes to the charger's fixed address there
 * (the system property "opconnect.charger.websocket.url" overrides it). The thread builds the
 * OpConnectOcppWebSocketClient once the phone is connected to the charger and builds it again if the
 * connection fails or drops, until shutdown().
 */
public class OcppWebSocketManager {
    private static final String TAG = "OcppWsManager";

    public static final String CHARGER_WEBSOCKET_URL_PROPERTY = "opconnect.charger.websocket.url";
    public static final String CHARGER_WEBSOCKET_URL = "ws://192.168.4.1:8080/";

    private static final long RETRY_INTERVAL = 1000L;
    private static final int CONNECT_TIMEOUT_SECONDS = 10;

    private final Object _lock = new Object();
    private URI _stationPath = null;
    private boolean _connected = false;
    private boolean _running = false;
    private Thread _webSocketThread = null;
    private volatile OpConnectOcppWebSocketClient _webSocketClient = null;

    /**
     * @param resources the caller's resources (the charger's address is fixed, nothing is read from them)
     */
    public OcppWebSocketManager(Resources resources) {
    }

    /**
     * The socket is for the Wi-Fi provisioning: it goes to the charger over its hotspot.
     */
    public void setWifiProvisioning() {
        synchronized (_lock) {
            _stationPath = URI.create(System.getProperty(CHARGER_WEBSOCKET_URL_PROPERTY, CHARGER_WEBSOCKET_URL));
        }
    }

    /**
     * Starts the web socket thread unless it is running already.
     */
    public void startWebSocketThreadIfNeeded() {
        synchronized (_lock) {
            if (_stationPath != null && (_webSocketThread == null || !_webSocketThread.isAlive())) {
                _running = true;
                _webSocketThread = new Thread(this::runWebSocket, TAG);
                _webSocketThread.start();
            }
        }
    }

    /**
     * The phone is connected to the charger's network: the thread may open the socket.
     */
    public void setAsConnected() {
        synchronized (_lock) {
            _connected = true;
            _lock.notifyAll();
        }
    }

    /**
     * @return the current web socket client, or null until the thread has built one.
     */
    public OpConnectOcppWebSocketClient getWebSocketClient() {
        return _webSocketClient;
    }

    /**
     * Closes the socket and ends the thread.
     */
    public void shutdown() {
        Thread thread;
        synchronized (_lock) {
            _running = false;
            thread = _webSocketThread;
            _webSocketThread = null;
            _lock.notifyAll();
        }
        if (thread != null) {
            thread.interrupt();
        }
        OpConnectOcppWebSocketClient client = _webSocketClient;
        _webSocketClient = null;
        if (client != null) {
            client.close();
        }
    }

    private void runWebSocket() {
        URI stationPath;
        synchronized (_lock) {
            // wait until the phone is on the charger's network
            while (_running && !_connected) {
                try {
                    _lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            stationPath = _stationPath;
        }

        while (isRunning()) {
            OpConnectOcppWebSocketClient client = _webSocketClient;
            if (client == null || client.isClosed()) {
                client = new OpConnectOcppWebSocketClient(stationPath, new UserAccountService().getUserId());
                _webSocketClient = client;
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "Connecting to the charger at " + stationPath);
                }
                try {
                    if (!client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        client.close();
                    }
                } catch (InterruptedException e) {
                    // shutdown() came while connecting
                    client.close();
                    break;
                }
                if (!isRunning()) {
                    // shutdown() came while connecting
                    client.close();
                    break;
                }
            }
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private boolean isRunning() {
        synchronized (_lock) {
            return _running;
        }
    }
}
