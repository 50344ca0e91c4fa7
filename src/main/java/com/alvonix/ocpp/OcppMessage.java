package com.alvonix.ocpp;

// Base of the OpConnect DataTransfer messages in com.alvonix.ocpp.req and .conf: the message id, the action
// and, for responses, the time the response was received (-1 when unset).
public class OcppMessage {

    private final String messageId;
    private final String action;
    private final long eventTime;

    public OcppMessage(String messageId, String action, long eventTime) {
        this.messageId = messageId;
        this.action = action;
        this.eventTime = eventTime;
    }

    public OcppMessage(String messageId, String action) {
        this(messageId, action, -1);
    }

    public OcppMessage() {
        this("", "", -1);
    }
}
