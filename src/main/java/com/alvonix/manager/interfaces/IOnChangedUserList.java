/*
 * Callbacks telling a listener that either user list has changed.
 */
package com.alvonix.manager.interfaces;

public interface IOnChangedUserList {
    void userAccessListChanged();
    void requestedUserListChanged();
}
