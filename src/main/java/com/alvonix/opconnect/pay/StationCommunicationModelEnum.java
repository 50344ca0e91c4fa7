/*
 * Names station communication models, compared by name against model argument strings.
 */
package com.alvonix.opconnect.pay;

public enum StationCommunicationModelEnum
{
    NONE_OCPP,
    BLE_DISCOVER_CELLULAR,
    BLE_WITH_CELLULAR,
    BLE_NO_CELLULAR,
    HYBRID_NONE,
    NONE_NONE;

}
