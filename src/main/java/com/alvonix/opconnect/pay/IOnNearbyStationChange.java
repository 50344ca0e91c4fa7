package com.alvonix.opconnect.pay;

/**
 * Callback signalling that the nearby station list has changed.
 */
public interface IOnNearbyStationChange {
	void nearbyStationListChanged();
}
