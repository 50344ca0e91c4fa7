/*
 * Runs a WebSocket client that exchanges OCPP-style JSON frames with an access point. It answers
 * the access point's ConnectionEstablished call with the user id, rejects every other incoming
 * call, and offers four blocking request methods. Each sendX method goes through
 * sendWebSocketRequest, which sends a call under a fresh UUID, records that id in
 * _sentCallMessages and waits on _blockLock. The wait ends when onMessage receives the matching
 * call result or when 15 seconds pass. The reply text comes back through the shared field
 * _accessPointResponse, so the instance lock lets only one request run at a time.
 */
package com.alvonix.ocpp;

import android.util.Log;

import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.messages.ChangeConfigurationConf;
import com.syrorex.ocpp.messages.ChangeConfigurationReq;
import com.syrorex.ocpp.messages.DataTransferConf;
import com.syrorex.ocpp.messages.DataTransferReq;
import com.syrorex.ocpp.messages.GetConfigurationConf;
import com.syrorex.ocpp.messages.GetConfigurationReq;
import com.syrorex.ocpp.messages.ResetConf;
import com.syrorex.ocpp.messages.ResetReq;
import com.syrorex.payloads.OcppWebSocketMessage;
import com.syrorex.payloads.WsConnectionEstablished;
import com.alvonix.opconnect.OpConnectApplication;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class OpConnectOcppWebSocketClient extends WebSocketClient {
	/**
	 * Sentinel meaning no reply has arrived yet; sendWebSocketRequest stores it before sending and
	 * keeps waiting while the field still holds it.
	 */
	private static final String EMPTY_RESPONSE = "xxyzz";
	
	private static final String TAG = "OcppWebClient";
	/**
	 * Guards the wait/notify handoff between a waiting sender and the socket thread that delivers
	 * the call result.
	 */
	private final Object _blockLock = new Object();
	/**
	 * Sent back in the ConnectionEstablished reply and stamped on every call result built by
	 * sendResponse.
	 */
	private int _userId;
	/**
	 * Station id taken from the access point's ConnectionEstablished payload; it stays 0 until
	 * that call arrives.
	 */
	private int _hostAcessStationId;

	/**
	 * Maps unique id to action for calls sent and still awaiting a result; onMessage only hands
	 * over results whose id is present here.
	 */
	private HashMap<String, String>		_sentCallMessages;
	/**
	 * Maps action to unique id for incoming calls awaiting a reply; because it is keyed by action,
	 * a second call with the same action replaces the first id.
	 */
	private HashMap<String, String>		_receivedCallMessages;
	/**
	 * Holds the latest reply payload, EMPTY_RESPONSE while waiting, or the rejected response after
	 * a timeout; the sendX methods read it right after sendWebSocketRequest returns.
	 */
	private String						_accessPointResponse;
	private boolean _connected = false;

	public OpConnectOcppWebSocketClient(URI stationPath, int userId) {
		super(stationPath);
		_userId = userId;
		_hostAcessStationId = 0;
		_sentCallMessages = new HashMap<String, String>();
		_receivedCallMessages = new HashMap<String, String>();
		_accessPointResponse = "";
	}
	
	/**
	 * Appends each stack frame on its own indented line to the exception message and logs the
	 * result only outside release builds; the exception is not rethrown.
	 */
	private void catchException(Exception ex) {
		String msg = ex.getMessage();
		StackTraceElement[] celements = ex.getStackTrace();
		for(int i = 0; i < celements.length; ++i) {
			msg += "\n\t\t" + celements[i].toString();
		}
		if(!OpConnectApplication.isRelease) {
			Log.d(TAG, msg);
		}
	}
	
	@Override
	public void onOpen(ServerHandshake serverHandshake) {
		if (!OpConnectApplication.isRelease) {
			Log.d(TAG, "Connected to WebSocketAccessPoint   [" + System.identityHashCode(this) + "]");
		}
	}
	
	/**
	 * Dispatches by OCPP-J message type: 2 is a call from the access point, 3 a result for one of
	 * our calls, and 4 an error, which is only logged. Any parse or send failure is caught here,
	 * so a bad frame never propagates into the socket library.
	 */
	@Override
	public void onMessage(String accessPointRequest) {
		try {
			OcppWebSocketMessage webSocketMessage = new OcppWebSocketMessage(accessPointRequest);
			int messageType = webSocketMessage.getMessageType();
			String uniqueId = webSocketMessage.getUniqueId();
			String payload = webSocketMessage.getPayload();
			if(messageType == 2) {
				String action = webSocketMessage.getAction();
				// The handshake call records the station id, then replies with a call result under
				// the same unique id that carries our user id.
				if(action.equalsIgnoreCase("ConnectionEstablished")) {
					WsConnectionEstablished wsConnectionEstablished =
							new WsConnectionEstablished(webSocketMessage.getPayload());
					_hostAcessStationId = wsConnectionEstablished.getStationId();
					if (!OpConnectApplication.isRelease) {
						Log.d(TAG, "Received Access Point Node established(stationId: " + _hostAcessStationId + ")");
					}
					wsConnectionEstablished = new WsConnectionEstablished(_userId);
					webSocketMessage = new OcppWebSocketMessage(3, uniqueId);
					webSocketMessage.setPayload(wsConnectionEstablished.serialize());
					if (!OpConnectApplication.isRelease) {
						Log.d(TAG, "Sending to Access Point Client Node established(userId: " + _userId + ")");
					}
					send(webSocketMessage);
					_connected = true;
				} else {
					// The messages cached are actions, not payloads.
					_receivedCallMessages.put(action, uniqueId);
					// The unique id is cached before this call so that sendResponse, reached
					// through receiveMessage, can find it by action.
					receiveMessage(action, payload);
				}
			} else if(messageType == 3) {
				if(_sentCallMessages.containsKey(uniqueId)) {
					// Removing inside the lock covers the case where the waiting sender timed out
					// and dropped the id between the containsKey check and taking the lock; a null
					// from remove then leaves the reply untouched.
					synchronized(_blockLock) {
						// remove dictionary entry, setting out of band response, and notify
						if(_sentCallMessages.remove(uniqueId) != null) {
							_accessPointResponse = payload;
							_blockLock.notifyAll();
						}
					}
				} else {
					// message is not handled.
					if (!OpConnectApplication.isRelease) {
						Log.d(TAG, "Received call result not handled: " + payload);
					}
				}
			} else if(messageType == 4) {
				if (!OpConnectApplication.isRelease) {
					Log.d(TAG, "WebSocket Error: " + webSocketMessage.serialize());
				}
			}
		} catch(Exception ex) {
			catchException(ex);
		}
	}
	
	/**
	 * Binary frames are decoded as UTF-8 and handled exactly like text frames.
	 */
	@Override
	public void onMessage(ByteBuffer bytes) {
		try {
			if (!OpConnectApplication.isRelease) {
				Log.d(TAG, "Received onMessage(ByteBufer) converting to string, hope it works");
			}
			onMessage(new String(bytes.array(), StandardCharsets.UTF_8));
		} catch(Exception ex) {
			catchException(ex);
		}
	}
	
	/**
	 * Raw text is parsed first so outgoing calls pass through the private send and get their
	 * unique id recorded.
	 */
	@Override
	public void send(String rawMessage) {
		try {
			OcppWebSocketMessage message = new OcppWebSocketMessage(rawMessage);
			send(message);
		} catch(Exception ex) {
			catchException(ex);
		}
	}
	
	/**
	 * Outgoing calls (type 2) are recorded by unique id before the text goes out, so even a very
	 * fast result can be matched.
	 */
	private void send(OcppWebSocketMessage webSocketMessage) {
		if(webSocketMessage.getMessageType() == 2) {
			_sentCallMessages.put(webSocketMessage.getUniqueId(), webSocketMessage.getAction());
		} else if (webSocketMessage.getMessageType() == 3) {
		}

		super.send(webSocketMessage.serialize());
	}
	
	/**
	 * Every incoming call other than ConnectionEstablished lands here and is answered with the
	 * rejected response.
	 */
	private void receiveMessage(String action, String request) {
		String response = OcppUtils.REJECTED_RESPONSE;
		if (!OpConnectApplication.isRelease) {
			Log.d(TAG, "Received unexpected action:\"" + action + "\" CALL, rejecting");
		}
		sendResponse(action, response);
	}
	
	/**
	 * Replies only when a pending call for the action is cached. The entry is removed so the same
	 * call is not answered twice, and when there is no entry nothing is sent.
	 */
	private void sendResponse(String action, String message) {
		if(_receivedCallMessages.containsKey(action)) {
			// get unique id from cache
			String uniqueId = _receivedCallMessages.get(action);
			// remove cache entry
			_receivedCallMessages.remove(action);

			OcppWebSocketMessage webSocketMessage =
					new OcppWebSocketMessage(3, uniqueId);
			webSocketMessage.setPayload(message);
			webSocketMessage.setStationUserId(_userId);

			send(webSocketMessage);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if (!OpConnectApplication.isRelease) {
			Log.d(TAG, "Disconnecting WebSocket.   [" + System.identityHashCode(this) + "] code: " + code + ", reason: " + reason
					+ ", close initiated by remote host: " + remote);
		}
	}
	
	@Override
	public void onError(Exception ex) {
		catchException(ex);
	}

	/**
	 * Callers hold this instance monitor for the whole wait, while onMessage takes only
	 * _blockLock, so the socket thread can still deliver the result.
	 */
	private synchronized void sendWebSocketRequest(int userId, String action, String request) {
		// setting out of band response
		_accessPointResponse = EMPTY_RESPONSE;

		// A fresh random UUID lets onMessage tell this call's result apart from any other.
		String uniqueId = UUID.randomUUID().toString();
		OcppWebSocketMessage webSocketMessage =
				new OcppWebSocketMessage(2, uniqueId);
		webSocketMessage.setAction(action);
		webSocketMessage.setPayload(request);
		webSocketMessage.setStationUserId(userId);

		// blocking function, waiting for response
		synchronized(_blockLock) {
			// Registering the id and sending while holding the lock means the result cannot be
			// notified before this thread starts waiting.
			_sentCallMessages.put(uniqueId, action);
			send(webSocketMessage);
			// Waits in a loop against a fixed deadline, so an early wakeup only shortens the next
			// wait; for example, woken after 4 s, it waits again for the remaining 11 s.
			long deadline = System.currentTimeMillis() + 15000;
			try {
				long remaining;
				while(_accessPointResponse.equals(EMPTY_RESPONSE)
						&& (remaining = deadline - System.currentTimeMillis()) > 0) {
					_blockLock.wait(remaining);
				}
			} catch(InterruptedException ex) {
			}
			// Dropping the id after the wait makes a late result get logged as unhandled instead
			// of being stored. An interrupt ends the wait and reaches this point the same way a
			// timeout does.
			_sentCallMessages.remove(uniqueId);
		}
		// If there was no reply by the deadline, the rejected response replaces the sentinel, so
		// callers build their Conf from it.
		if(_accessPointResponse.equals(EMPTY_RESPONSE)) {
			_accessPointResponse = OcppUtils.REJECTED_RESPONSE;
			if (!OpConnectApplication.isRelease) {
				Log.d(TAG, "Timeout waiting for Host Access Response for action: " + action);
			}
		}
	}

	/**
	 * Each sendX method blocks for up to 15 s and builds its confirmation from
	 * _accessPointResponse, which holds either the access point's payload or the rejected
	 * response.
	 */
	public synchronized ChangeConfigurationConf sendChangeConfiguration(int userId, ChangeConfigurationReq req) {
		sendWebSocketRequest(userId, "ChangeConfiguration", req.serialize());
		return(new ChangeConfigurationConf(_accessPointResponse));
	}

	public synchronized DataTransferConf sendDataTransfer(int userId, DataTransferReq req) {
		sendWebSocketRequest(userId, "DataTransfer", req.serialize());
		return(new DataTransferConf(_accessPointResponse));
	}

	public synchronized GetConfigurationConf sendGetConfiguration(int userId, GetConfigurationReq req) {
		sendWebSocketRequest(userId, "GetConfiguration", req.serialize());
		return(new GetConfigurationConf(_accessPointResponse));
	}

	public synchronized ResetConf sendReset(int userId, ResetReq req) {
		sendWebSocketRequest(userId, "Reset", req.serialize());
		return(new ResetConf(_accessPointResponse));
	}
	
	/**
	 * Returns 0 until the ConnectionEstablished call has been received.
	 */
	public int getHostAcessStationId() { return(_hostAcessStationId); }
}
