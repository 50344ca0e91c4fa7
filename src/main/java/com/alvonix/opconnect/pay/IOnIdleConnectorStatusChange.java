package com.alvonix.opconnect.pay;

/**
 * Callback receiving a connector whose status has changed to idle.
 */
public interface IOnIdleConnectorStatusChange {
    void connectorStatusToIdle(ChargingConnector connector);
}
