/*
 * Callback that BackOfficeReachableStatusChangeService invokes when back-office reachability
 * changes.
 */
package com.alvonix.opconnect;

public interface IOnBackOfficeIsReachableChange {

    void backOfficeIsReachableChange();
}
