/*
 * Single callback telling a listener the station access list changed.
 */
package com.alvonix.manager.interfaces;

public interface IOnChargerAccessListChange {
    void stationAccessListChanged();
}
