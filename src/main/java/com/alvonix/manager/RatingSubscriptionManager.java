/*
 * Decides when to raise a session-rating or application-rating trigger and which subscribed screen
 * receives it. The first instance created becomes _instance and starts a "RatingChecker" thread
 * that sleeps and then checks, repeatedly, while no popup is up and no charging-session
 * communication is active. Screens register through addSubscription with a tab and a fragment
 * class name. A trigger goes to the first subscriber whose tab currently shows that fragment,
 * while the back office is reachable. Application rating takes precedence over session rating, and
 * popupIsTerminated must be called when the popup closes to allow the next one.
 */
package com.alvonix.manager;

import android.util.Log;

import com.syrorex.TimeCounter;
import com.alvonix.manager.interfaces.IOnRatingTriggered;
import com.alvonix.model.ApplicationRatingModel;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.pay.ChargingSessionCommunication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RatingSubscriptionManager {

     private static final String TAG = "RateSubMgr";

     private IFragmentManagement        _fm;
     private SessionRatingModel         _sessionRating;
     private List<Subscriber>           _sessionSubscribers;
     private ApplicationRatingModel     _applicationRating;
     private List<Subscriber>           _applicationSubscribers;

     /**
      * Volatile because the checker thread reads these flags while other threads set them through
      * shutdown() and popupIsTerminated().
      */
     private volatile boolean           _isRunning;
     private volatile boolean           _popupIsDisplayed;

     private static volatile RatingSubscriptionManager  _instance;

     /**
      * One registration: the tab to inspect, the fragment class name expected on top of it and the
      * callback to fire.
      */
     private static class Subscriber {
         private final int _tab;
         private final String _className;
         private final IOnRatingTriggered _callMe;

         Subscriber(int tab, String cName, IOnRatingTriggered callback) {
             _tab = tab;
             _className = cName;
             _callMe = callback;
         }
     }

     /**
      * Guards the checker's iteration of both subscriber lists against additions from
      * addSubscription; the synchronized lists alone do not protect a for-each loop.
      */
     private static final Object _syncLock = new Object();

     public RatingSubscriptionManager(){
        createInstance();
     }

     /**
      * Only the first call does anything, and the fragment tab manager is captured once here and
      * not fetched again.
      */
     private synchronized void createInstance() {
         if (_instance == null) {
             _sessionRating = new SessionRatingModel();
             _sessionSubscribers = Collections.synchronizedList(new ArrayList<Subscriber>());
             _applicationRating = new ApplicationRatingModel();
             _applicationSubscribers = Collections.synchronizedList(new ArrayList<Subscriber>());
             _fm = MainActivity.getFragmentTabManager();
             _isRunning = true;
             _popupIsDisplayed = false;
             _instance = this;

             final Runnable timeCheck = () -> {
                 while (_instance._isRunning) {
                     try { TimeCounter.sleepCounter(2000); } catch (Exception e) { e.printStackTrace(); }
                     // While a popup is up or a charging session is communicating, the whole check
                     // is skipped, so triggerRatingPopup() is not consulted at those times.
                     if (!_instance._popupIsDisplayed && !ChargingSessionCommunication.isCommActive()) {
                         synchronized (_syncLock) {
                             // Each model is asked only when it has subscribers, and the session
                             // model is asked only when this application condition is false.
                             if (_instance._applicationSubscribers.size() > 0 && _applicationRating.triggerRatingPopup()) {
                                 for (Subscriber subscriber : _instance._applicationSubscribers) {
                                     String tabClassName = _instance._fm.peekOnTab(subscriber._tab);
                                     boolean onVisibleFragment = tabClassName.equalsIgnoreCase(subscriber._className);
                                     // Setting _popupIsDisplayed before the callback makes the
                                     // remaining subscribers in this pass, and all later passes,
                                     // skip until popupIsTerminated() is called.
                                     if (OpConnectApplication.getBackOfficeIsReachable() && onVisibleFragment && !_instance._popupIsDisplayed) {
                                        _instance._popupIsDisplayed = true;
                                        Log.d(TAG, "raiseTrigger(subscriptionType=APPLICATION, onTag=" + subscriber._tab + ", className=" + subscriber._className + ")");
                                        // 15 = application rating
                                        subscriber._callMe.raiseTrigger(15);
                                    }
                                 }
                             } else if (_instance._sessionSubscribers.size() > 0 && _sessionRating.triggerRatingPopup()) {
                                 for (Subscriber subscriber : _instance._sessionSubscribers) {
                                     String tabClassName = _instance._fm.peekOnTab(subscriber._tab);
                                     boolean onVisibleFragment = tabClassName.equalsIgnoreCase(subscriber._className);
                                     if (OpConnectApplication.getBackOfficeIsReachable() && onVisibleFragment && !_instance._popupIsDisplayed) {
                                        _instance._popupIsDisplayed = true;
                                        Log.d(TAG, "raiseTrigger(subscriptionType=SESSION, onTag=" + subscriber._tab + ", className=" + subscriber._className + ")");
                                        // 13 = session rating
                                        subscriber._callMe.raiseTrigger(13);
                                     }
                                 }
                             }
                         }
                     }  // if popupIsDisplayed == false
                 }  // while running
             };

             (new Thread(null, timeCheck, "RatingChecker")).start();

         }
     }

     /**
      * Stops the checker loop after its current sleep and pass; the thread is not interrupted.
      */
     public void shutdown() {
        _instance._isRunning = false;
     }

     /**
      * The UI must call this when the rating popup closes; otherwise no further triggers are
      * raised.
      */
     public void popupIsTerminated() { _instance._popupIsDisplayed = false; }

     /**
      * An entry with the same tab and case-insensitive class name gets its callback replaced
      * instead of a duplicate being added; for example, re-registering tab 2 with the same class
      * swaps in the new callback.
      */
     private void addSessionSubscription(int tab, String className, IOnRatingTriggered callback) {
         Log.d(TAG, "addSessionSubscription(onTab=" + tab + ", className=" + className + ")");
         boolean found = false;
         for (int i = 0; i < _instance._sessionSubscribers.size(); i++) {
             Subscriber item = _instance._sessionSubscribers.get(i);
             Log.d(TAG, "addSessionSubscription() checking entry[" + i + "] tab=" + item._tab + ", className=" + item._className);
             if (tab == item._tab && className.equalsIgnoreCase(item._className)) {
                 found = true;
                 _instance._sessionSubscribers.set(i, new Subscriber(tab, className, callback));
                 break;
             }
         }
         if (!found) {
             Log.d(TAG, "addSessionSubscription() adding onTag=" + tab + ", className=" + className );
             _instance._sessionSubscribers.add(  new Subscriber(tab, className, callback));
         }
     }

    /**
     * Applies the same replace-or-append rule as addSessionSubscription to the application list.
     */
    private void addApplicationSubscription(int tab, String className, IOnRatingTriggered callback) {
         Log.d(TAG, "addApplicationSubscription(onTab=" + tab + ", className=" + className + ")");
        boolean found = false;
        for (int i=0 ; i<_instance._applicationSubscribers.size() ; i++ ) {
            Subscriber item = _instance._applicationSubscribers.get(i);
            Log.d(TAG, "addApplicationSubscription() checking entry[" + i + "] tab=" + item._tab + ", className=" + item._className);
            if (tab == item._tab && className.equalsIgnoreCase(item._className)) {
                found = true;
                _instance._applicationSubscribers.set(i, new Subscriber(tab, className, callback));
                break;
            }
        }
        if (!found) {
            Log.d(TAG, "addApplicationSubscription() adding onTag=" + tab + ", className=" + className );
            _instance._applicationSubscribers.add(  new Subscriber(tab, className, callback));
        }
    }

    /**
     * Subscription types other than 13 and 15 are ignored without any error.
     */
    public synchronized void addSubscription(int subscriptionType, int tab, String className, IOnRatingTriggered callback) {
         synchronized (_syncLock) {
             // 13 = session rating, 15 = application rating
             if (subscriptionType == 13)
                 addSessionSubscription(tab, className, callback);
             else if (subscriptionType == 15)
                 addApplicationSubscription(tab, className, callback);
         }
    }

}  // end class RatingSubscriptionManager
