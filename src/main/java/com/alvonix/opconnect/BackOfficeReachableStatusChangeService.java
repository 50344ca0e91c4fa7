/*
 * Keeps a process-wide set of listeners to call when back-office reachability changes. The first
 * object constructed becomes the shared instance. Register and unregister act on that instance,
 * whichever object they are called on. emitBackOfficeChange, which the monitor calls, invokes
 * every registered listener while holding the class lock. If no instance exists yet, an emit is
 * dropped.
 */
package com.alvonix.opconnect;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BackOfficeReachableStatusChangeService {
    private static BackOfficeReachableStatusChangeService _instance;
    private static final Object lock = new Object();
    private Set<IOnBackOfficeIsReachableChange> _backOfficeUIEmitToSet;
    private boolean _backOfficeChanged;

    public BackOfficeReachableStatusChangeService() {createInstance();}

    private synchronized void createInstance() {
        if (_instance == null) {
            _backOfficeUIEmitToSet = Collections.synchronizedSet(new HashSet<IOnBackOfficeIsReachableChange>());
            _backOfficeChanged = false;
            _instance = this;
        }
    }

    public void registerForBackOfficeIsReachableChanges(IOnBackOfficeIsReachableChange requestor) {
        synchronized (lock) {
            createInstance();
            _instance._backOfficeUIEmitToSet.add(requestor);
            if (_instance._backOfficeChanged) {
                for (IOnBackOfficeIsReachableChange emitObject : _instance._backOfficeUIEmitToSet) {
                    emitObject.backOfficeIsReachableChange();
                }
            }
        }
    }

    public void unregisterForBackOfficeIsReachableChanges(IOnBackOfficeIsReachableChange requestor) {
        synchronized (lock) {
            createInstance();
            _instance._backOfficeUIEmitToSet.remove(requestor);
        }
    }

    /**
     * Listeners run on the caller's thread and inside lock, so a slow listener delays any
     * register, unregister or emit on other threads.
     */
    public static void emitBackOfficeChange() {
        synchronized (lock) {
            if (_instance != null) {
                for (IOnBackOfficeIsReachableChange emitObject : _instance._backOfficeUIEmitToSet) {
                    emitObject.backOfficeIsReachableChange();
                }
            }
        }
    }
}
