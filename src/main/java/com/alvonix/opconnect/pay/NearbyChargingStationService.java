/*
 * Tracks charging stations heard over Bluetooth LE. It sorts each station into an idle list, a
 * QR-code idle list and an actively charging list, and tells registered listeners when the nearby
 * picture changes. Every object of the class forwards to one shared static instance, which
 * createInstance builds once: that step loads stored quick-start stations from ObjectBox and
 * starts a monitor thread. Each advertisement passed to receiveOpconnectAd rebuilds a station
 * record, moves it between the lists, reports registered connectors that have gone idle, and emits
 * at most one UI change. The monitor thread waits for the BLE client, hands it the stored
 * quick-start stations, then calls ageNearbyStations repeatedly until terminatingService stops the
 * loop.
 */
package com.alvonix.opconnect.pay;

import android.util.Log;

import com.syrorex.TimeCounter;
import com.syrorex.ble.ConnectorStateEnum;
import com.syrorex.ble.characteristic.OpConnectAd;
import com.alvonix.api.data.ChargingStation;
import com.alvonix.api.data.StationLocation;
import com.alvonix.ble.BleClient;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.QuickStartStations;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NearbyChargingStationService
{
	/**
	 * Guards every add, remove and iteration of the two listener sets, so a notification loop
	 * never sees its set change under it.
	 */
	private final Object _syncLock = new Object();
	// This list is designed to inform the UI View to list / render recharger available locations
	private List<Integer>	 		 _nearbyLocationList;
	// Collection of charging locations, geo descriptions, and available chargers
	private ConcurrentHashMap<Integer, NearbyStationLocation> _stationLocationsMap = null;
	// List under construction and finalization
	private List<UserChargingStation> _idleStationList;
	/**
	 * Stations whose latest advertisement had at least one connector in the QR-code idle state;
	 * ageNearbyStations drops them as soon as they leave BLE range.
	 */
	private List<UserChargingStation> _idleQrCodeStationList;
	/**
	 * Stations with at least one connector that is both registered with the auto-terminate manager
	 * and reported as charging. A station can sit here and on the idle lists at the same time.
	 */
	private List<UserChargingStation> _activeChargingStationList;
	// Age Data
	private List<StationBleStatus> _ageIdleBleStatusList;
	/**
	 * Each age list records, per station name, the BLE range flag seen when ageNearbyStations
	 * first met that station; a later mismatch removes the station.
	 */
	private List<StationBleStatus> _ageChargingBleStatusList;
	// Service for charging session status updates
	private ChargingSessionService _service;
	/**
	 * Becomes true on the first emit and is only reset when the shared instance is first built, so
	 * listeners that register later get an immediate callback.
	 */
	private volatile boolean _haveDataToEmit;
	/**
	 * Created lazily by the first advertisement, so connector lookups only begin once ads arrive.
	 */
	private AutoTerminateChargingSessionManager _connectionManager = null;
	/**
	 * UI listeners called by emitNearbyListChanged.
	 */
	private Set<IOnNearbyStationChange> 		_uiEmitTo;
	// Service List Quick Start data
	private volatile boolean _haveQuickStart = false;
	/**
	 * Holds the enabled flag last sent to the BLE client. It changes only while a quick-start
	 * station exists, or when the monitor thread starts.
	 */
	private volatile boolean _quickStartEnabled = false;
	/**
	 * Set by the monitor thread after it has handed the stored quick-start stations to the BLE
	 * client.
	 */
	private volatile boolean _quickStartInitialized = false;
	/**
	 * Quick-start stations loaded from the database at start. addToQuickStartList narrows it to a
	 * single station, and updateQuickStartList writes every change back.
	 */
	private List<UserChargingStation>         _quickStartList;
	/**
	 * Service listeners told when a registered connector that had started charging reports idle or
	 * QR-code idle.
	 */
	private Set<IOnIdleConnectorStatusChange> _serviceEmitTo;
	/**
	 * ObjectBox box and query for the persisted quick-start stations; the query runs once, inside
	 * createInstance.
	 */
	private 	 Box<QuickStartStations>   _quickStartBox;
	private 	 Query<QuickStartStations> _quickStartQuery;
	// allows proper initialization and final destruction of the Monitor
	private  static volatile boolean _monitorIsRunning;
	/**
	 * The one object holding real state. Every public method calls createInstance first and then
	 * works through this reference rather than through its own fields.
	 */
	private volatile static NearbyChargingStationService _instance = null;

	/**
	 * Runs the setup only while no shared instance exists; any later object returns at once with
	 * its own fields left null, which is why all access goes through _instance. Order matters
	 * here: the containers and the quick-start list are filled before _instance is published, and
	 * the monitor thread starts last because it reads _instance._quickStartList straight away.
	 */
	private synchronized void createInstance()
	{
		if(_instance == null)
		{
			_service = new ChargingSessionService();
			_uiEmitTo = Collections.synchronizedSet( new HashSet<IOnNearbyStationChange>() );
			_serviceEmitTo = Collections.synchronizedSet( new HashSet<IOnIdleConnectorStatusChange>() );

			// Create UI Message List containers
			_stationLocationsMap = new ConcurrentHashMap<>();
			_nearbyLocationList  = Collections.synchronizedList( new ArrayList<>() );
			_idleStationList     = Collections.synchronizedList( new ArrayList<>() );
			_idleQrCodeStationList= Collections.synchronizedList( new ArrayList<>() );
			_activeChargingStationList = Collections.synchronizedList( new ArrayList<>() );
			_ageIdleBleStatusList    = Collections.synchronizedList( new ArrayList<>() );
			_ageChargingBleStatusList= Collections.synchronizedList( new ArrayList<>() );

			// Initialize Station Services data
			_haveDataToEmit = false;
			_connectionManager = null;

			_quickStartList = Collections.synchronizedList( new ArrayList<>() );
			_quickStartInitialized = false;

			// Read the Quick Start Database into List format so
			// it can be quickly processed as stations are found by the Bluetooth Adaptor
			_quickStartBox = ObjectBox.get().boxFor(QuickStartStations.class);
			_quickStartQuery = _quickStartBox.query().build();
			// Each stored row becomes a UserChargingStation carrying its name, radio id and MAC
			// address, ready for the monitor thread to pass to the BLE client.
			List<QuickStartStations> results = _quickStartQuery.find();
			
			for(int j = 0; j < results.size(); j++ )
			{
				int    radioId = results.get(j).stationRadioId;
				String stationName = results.get(j).stationName;
				String macAddress = results.get(j).macAddress;
				UserChargingStation newStation = new UserChargingStation( stationName, radioId );
				newStation.setMacAddress(macAddress);
				_quickStartList.add(newStation);
			}

			// Spin off a monitor thread
			// to clean up stale OpConnect Station advertisements
			_monitorIsRunning = true;
			_instance = this;
			Runnable runnableMonitor = new ChargingStationMonitor();
			Thread t = new Thread(null, runnableMonitor,"OpConStaMon");
			t.start();
		}
	}

	/**
	 * Clears the static flag; the monitor finishes its current pause and aging pass, then leaves
	 * its loop.
	 */
	public static void terminatingService()
	{
		_monitorIsRunning = false;
	}
	
	/**
	 * Every construction calls createInstance, but only the first one made while no instance
	 * exists builds state and starts the monitor thread.
	 */
	public NearbyChargingStationService()
	{
		createInstance();
	}

	/**
	 * Empties the location map, the nearby ids, the idle list and both age lists, then emits a
	 * change. The QR-code idle list, the charging list and the quick-start data are kept.
	 */
	public void flushAdData()
	{
		createInstance();
		
		_instance._stationLocationsMap.clear();
		_instance._nearbyLocationList.clear();
		_instance._idleStationList.clear();
		_instance._ageIdleBleStatusList.clear();
		_instance._ageChargingBleStatusList.clear();
		_instance.emitNearbyListChanged();
	}

	public void registerForStationChanges( IOnNearbyStationChange waitingStationChangeEvent )
	{
		createInstance();
	
		// Adding under _syncLock keeps the set stable for emit loops running on other threads.
		synchronized( _instance._syncLock )
		{
			_instance._uiEmitTo.add( waitingStationChangeEvent );
		}
		
		// A listener that registers after data has already been emitted is called straight away,
		// outside the lock, so it can fetch the current lists.
		if( _instance._haveDataToEmit )
		{
		  waitingStationChangeEvent.nearbyStationListChanged();
		}
	}
	
	public void unregisterForStationChanges( IOnNearbyStationChange waitingStationChangeEvent )
	{
		createInstance();
		
		synchronized( _instance._syncLock )
		{
			_instance._uiEmitTo.remove( waitingStationChangeEvent );
		}
	}

	/**
	 * Listeners registered here receive connectorStatusToIdle from receiveOpconnectAd; unlike UI
	 * registration, no catch-up call is made.
	 */
	public void registerForConnectorChanges( IOnIdleConnectorStatusChange connectorStatusChangeEvent )
	{
		createInstance();

		synchronized( _instance._syncLock )
		{
			_instance._serviceEmitTo.add( connectorStatusChangeEvent );
		}
	}

	public void unregisterForConnectorChanges( IOnIdleConnectorStatusChange connectorStatusChangeEvent )
	{
		createInstance();

		synchronized( _instance._syncLock )
		{
			_instance._serviceEmitTo.remove( connectorStatusChangeEvent );
		}
	}

	
	/**
	 * Returns a fresh copy, so callers can iterate or change it without touching the internal
	 * list; the station objects inside are the same references.
	 */
	public List<UserChargingStation> getIdleStationList()
	{
		createInstance();

		List<UserChargingStation> copyList = Collections.synchronizedList( new ArrayList<>() );
		copyList.addAll(_instance._idleStationList);
		return copyList;
	}

	public List<UserChargingStation> getQrCodeIdleStationList()
	{
		createInstance();

		List<UserChargingStation> copyList = Collections.synchronizedList( new ArrayList<>() );
		copyList.addAll(_instance._idleQrCodeStationList);
		return copyList;
	}

	/**
	 * Reads the live list's size without copying it.
	 */
	public int getChargingStationSize()
	{
		createInstance();
		return _instance._activeChargingStationList.size();
	}

	public List<UserChargingStation> getChargingStationList()
	{
		createInstance();

		List<UserChargingStation> copyList = Collections.synchronizedList( new ArrayList<>() );
		copyList.addAll(_instance._activeChargingStationList);
		return copyList;
	}

	public List<Integer> getNearbyStationLocationList()
	{
		createInstance();

		List<Integer> copyList = Collections.synchronizedList( new ArrayList<>() );
		copyList.addAll(_instance._nearbyLocationList);
		return copyList;
  }

	/**
	 * Matches names case-insensitively and scans the whole list, so with duplicates the last match
	 * wins; returns null when nothing matches.
	 */
	public UserChargingStation getNamedIdleStation( String stationName )
	{
		createInstance();

		UserChargingStation searchForStation = null;
	  for(int j = 0; j < _instance._idleStationList.size(); j++ )
			if (_instance._idleStationList.get(j).getStationName().equalsIgnoreCase(stationName))
				searchForStation = _instance._idleStationList.get(j);
		return searchForStation; 		
  }
	
	/**
	 * The argument is not consulted: the result comes from whichever key the map's iterator yields
	 * first. It is empty text when the map is missing or empty. A found location's description is
	 * null unless the back office was unreachable when that location was built.
	 */
	public String getNearbyLocationDescription( String txtLocationId )
	{ 
	  createInstance();
	  
		if( _instance._stationLocationsMap != null && !_instance._stationLocationsMap.isEmpty() )
		{
		  int locId = _instance._stationLocationsMap.keySet().iterator().next();
		  NearbyStationLocation location = _instance._stationLocationsMap.get(locId);
			if( location != null )
			  return location.getDescription();
			else
			  return "";
		}
		else
      return ""; 		
  }

	/**
	 * Marks that data now exists for late registrants, then calls every UI listener under
	 * _syncLock. Each call has its own catch, so a listener that throws is logged with its stack
	 * frames and the remaining listeners are still called.
	 */
	private void emitNearbyListChanged()
	{
		_instance._haveDataToEmit = true;

		synchronized( _instance._syncLock )
		{
			Iterator<IOnNearbyStationChange> waitingEvents = _instance._uiEmitTo.iterator();
			while( waitingEvents.hasNext() )
			{
				IOnNearbyStationChange event = waitingEvents.next();
				try
				{
					event.nearbyStationListChanged();
					
				}catch( Exception ex )
				{
					Log.e("ERROR", String.valueOf(ex.getMessage()));
          for(StackTraceElement ste:ex.getStackTrace())
          	Log.e("ERROR",ste.getClassName()+"."+ste.getMethodName()+" "+ste.getLineNumber());
				}
			}
		}
	}

	/**
	 * Matches on equal station id or on case-insensitive name, stops at the first hit, and leaves
	 * the list unchanged.
	 */
	private synchronized boolean foundStationInList( List<UserChargingStation> searchList, UserChargingStation newStationData )
	{
		boolean foundStation = false;
	  for(int j = 0; (!foundStation && j < searchList.size()); j++ )
	  {
	  	UserChargingStation compare = searchList.get(j);
      if( compare.getStationId() == newStationData.getStationId() ||
          compare.getStationName().equalsIgnoreCase(newStationData.getStationName()) )
      {
      	foundStation = true;
      }
	  }
	  return foundStation; 		
	}

	/**
	 * Merges the new data into the first matching entry and reports whether the UI-visible data
	 * differed. The check runs before the merge, so it compares against the old values. An id of
	 * -1 never matches by id, so such stations match only by name. Returns false when nothing
	 * matches, and does not add the new record.
	 */
	private synchronized boolean mergeStationDataInList( List<UserChargingStation> searchList, UserChargingStation newStationData )
	{
		boolean emitNewData = false;

		boolean foundStation = false;
	  for(int j = 0; (!foundStation && j < searchList.size()); j++ )
  	{
	  	UserChargingStation compare = searchList.get(j);
      if( (compare.getStationId() == newStationData.getStationId() && 
      		  newStationData.getStationId() != -1) ||  
      		compare.getStationName().equalsIgnoreCase(newStationData.getStationName()) )
      {
      	foundStation = true;
    		emitNewData = compare.userInterfaceDataIsDifferent(newStationData);
      	compare.merge( newStationData );
    		
      }
	  }
	  return emitNewData; 		
	}

	/**
	 * Removes only the first entry that matches by id or name. The loop ends on that hit, so the
	 * index shift caused by remove never matters.
	 */
	private synchronized void removeStationDataFromList( List<UserChargingStation> searchList, UserChargingStation removeStationData )
	{
		boolean foundStation = false;
	  for(int j = 0; (!foundStation && j < searchList.size()); j++ )
  	{
	  	UserChargingStation compare = searchList.get(j);
      if( compare.getStationId() == removeStationData.getStationId() ||  
      		compare.getStationName().equalsIgnoreCase(removeStationData.getStationName()) )
      {
      	foundStation = true;
      	searchList.remove( compare );
      }
	  }
	}
	
	/**
	 * Adds the id only when it is absent. The list holds Integer while the loop compares with an
	 * int, so each element is unboxed and compared by value.
	 */
	private void addToNearbyStationLocationList( int locationId )
	{
		boolean foundLocation = false;
	  for(int j = 0; j < _instance._nearbyLocationList.size(); j++ )
	  	if (_instance._nearbyLocationList.get(j) == locationId)
	  		foundLocation = true;
	  		
	  if( !foundLocation )
	  	_instance._nearbyLocationList.add( locationId );
	}
	
	/**
	 * Returns the first location, in map iteration order, whose station list holds the name
	 * compared case-insensitively, or null. The inner flag also ends the outer loop.
	 */
	private NearbyStationLocation findStationLocationForStation( String stationName )
	{
		boolean foundLocation = false;
		NearbyStationLocation foundLocationInfo = null;

	  for(int idx : _instance._stationLocationsMap.keySet() )
	  {
	  	NearbyStationLocation existingStationLocation = _instance._stationLocationsMap.get(idx);
	  	
	  	for( int j = 0; (!foundLocation && j < existingStationLocation._stationList.size()); j++ )
      	if( existingStationLocation._stationList.get(j).getStationName().equalsIgnoreCase(stationName) )
      	{
      		foundLocation = true;
      		foundLocationInfo = existingStationLocation;
      	}
	  	if( foundLocation )
	  		break;
	  }
	  
	  return foundLocationInfo;  		
	}

	public boolean haveQuickStart()
	{
		createInstance();

		return _instance._haveQuickStart;
	}

	/**
	 * Accepts only a station currently on the idle list. The list is cleared first, so exactly one
	 * quick-start station remains after this call. That station is handed to the BLE client by id
	 * and MAC address, flagged, and written to the database.
	 */
	public void addToQuickStartList( String stationName )
	{
		createInstance();

		UserChargingStation namedIdleStation = _instance.getNamedIdleStation(stationName);
		if( namedIdleStation != null )
		{
			_instance._quickStartList.clear();
			_instance._quickStartList.add( namedIdleStation );
		  MainActivity.getBleClient().addToQuickStartList(namedIdleStation.getStationId(), namedIdleStation.getMacAddress());
			_instance._haveQuickStart = true;
  		updateQuickStartList();
		}
	}

	/**
	 * Returns the first quick-start station, or null when there is none.
	 */
	public UserChargingStation getQuickStartList()
	{
		createInstance();

		if( _instance._quickStartList.size() > 0 )
	    return _instance._quickStartList.get(0);
		else return null;
	}

	/**
	 * Returns empty text when no quick-start station exists.
	 */
	public String getQuickStartStationName()
	{
		createInstance();

		if( _instance._quickStartList.size() > 0 )
	    return _instance._quickStartList.get(0).getStationName();
		else return "";
	}

	/**
	 * Stays false until the monitor thread has found the BLE client and passed it the stored
	 * quick-start stations.
	 */
	public boolean getQuickStartInitialized() // volatile toggle safe
	{
		createInstance();
		return _instance._quickStartInitialized;
	}

	/**
	 * Rewrites the database to match the in-memory list: all stored rows are removed, then one row
	 * is put per station. Example: a list of [A] over stored rows [A, B] leaves only A stored.
	 */
	private void updateQuickStartList()
	{
	  _instance._quickStartBox.removeAll();

		for(int j = 0; j < _instance._quickStartList.size(); j++ )
		{
			UserChargingStation qcStation = _instance._quickStartList.get(j);

			QuickStartStations quickStart = new QuickStartStations();
			quickStart.stationRadioId = qcStation.getStationId();
			quickStart.stationName = qcStation.getStationName();
			quickStart.macAddress = qcStation.getMacAddress();
			_instance._quickStartBox.put(quickStart);
		}
	}

	/**
	 * Removes the first case-insensitive name match from the list and, by station id, from the BLE
	 * client. The quick-start flag drops only when that removal empties the list, and the database
	 * is rewritten only when something was removed.
	 */
	public void removeFromQuickStartList( String stationName )
	{
		createInstance();

		boolean foundStation = false;

	  for(int j = 0; (!foundStation && j < _instance._quickStartList.size()); j++ )
	  	if (_instance._quickStartList.get(j).getStationName().equalsIgnoreCase(stationName))
	  	{
	  		UserChargingStation chargingStation = _instance._quickStartList.get(j);
        MainActivity.getBleClient().removeFromQuickStartList(chargingStation.getStationId());
	  		_instance._quickStartList.remove(chargingStation);
	  		foundStation = true;
	  	}

	  if( foundStation && _instance._quickStartList.isEmpty() )
	  	_instance._haveQuickStart = false;

	  if( foundStation ) updateQuickStartList();
  }

	/**
	 * Ignored when no quick-start station exists; otherwise the value is stored and forwarded to
	 * the BLE client.
	 */
	public void setQuickStartEnabled(boolean enabled)
	{
		createInstance();
	
		if( _instance._haveQuickStart )
		{
	    _instance._quickStartEnabled = enabled;
		   MainActivity.getBleClient().setQuickStartEnabled(_instance._quickStartEnabled);
		}
	}

	/**
	 * Handles one advertisement in three passes. First it reads each connector's state, then it
	 * updates the charging, idle and QR-code idle lists, and finally it emits one UI change if the
	 * charging or idle list changed. Changes to the QR-code list alone never emit.
	 */
	public void receiveOpconnectAd(OpConnectAd newOpConAd, String associatedAddress)
	{
		createInstance();
		
		boolean emitNearbyStationsChanged = false;
		if( _instance._connectionManager == null )
			_instance._connectionManager = new AutoTerminateChargingSessionManager();

		// A fresh record is built from each ad and marked as in BLE range. A matching existing
		// entry absorbs it through merge; otherwise this same object is added, possibly to several
		// lists.
		UserChargingStation newStationData = new UserChargingStation( newOpConAd, associatedAddress );
		newStationData.updateBleStatus(true);

		boolean activeConnectorsExist = false;
		boolean inactiveConnectorsExist = false;
		boolean idleQrCodeConnectorsExist = false;
		// Detect any terminated connectors, and inform the listeners
		for(int connectorIndex = 0; connectorIndex < newStationData.getNumConnector(); connectorIndex++ )
		{
			ConnectorStateEnum	newConnectorState = newStationData.getConnectorStatus(connectorIndex);
			// Null unless this connector of this station is on the manager's registered list.
			ChargingConnector connector = _instance._connectionManager.connectorOnRegisteredList( newOpConAd.getStationId(), connectorIndex );
			if( newConnectorState.toFieldValue() == ConnectorStateEnum.IDLE_STATE.toFieldValue() )
			{
				inactiveConnectorsExist = true;

				// Only connectors that are registered and have started charging raise
				// connectorStatusToIdle; unregistered or not-yet-started connectors raise nothing.
				if( connector != null && _instance._serviceEmitTo != null && connector.hasStartedCharging() )
				{
					if (!OpConnectApplication.isRelease)
						Log.d("NearSvc","User Charging Connector is now detected to be Idle: " + connector.serialize());
					synchronized( _instance._syncLock )
					{
						Iterator<IOnIdleConnectorStatusChange> waitingEvents = _instance._serviceEmitTo.iterator();
						while( waitingEvents.hasNext() )
							waitingEvents.next().connectorStatusToIdle( connector );
					}
				}
			}
			else if( newConnectorState.toFieldValue() == ConnectorStateEnum.QR_CODE_IDLE_STATE.toFieldValue() )
			{
				idleQrCodeConnectorsExist = true;
				if( connector != null && _instance._serviceEmitTo != null && connector.hasStartedCharging() )
				{
					if (!OpConnectApplication.isRelease)
						Log.d("NearSvc","User Charging Connector for QR Scan is now detected to be Idle: " + connector.serialize());
					synchronized( _instance._syncLock )
					{
						Iterator<IOnIdleConnectorStatusChange> waitingEvents = _instance._serviceEmitTo.iterator();
						while( waitingEvents.hasNext() )
							waitingEvents.next().connectorStatusToIdle( connector );
					}
				}
			}
			else if( connector != null &&
			         newConnectorState.toFieldValue() == ConnectorStateEnum.CHARGING_STATE.toFieldValue() )
			{
				activeConnectorsExist = true;
				_instance._connectionManager.connectorIsCharging(newOpConAd.getStationId(), connectorIndex);
			}
		}

		// Synchronize new informaion in the Charging List, and notify UI as needed
		boolean isOnActiveStationList = foundStationInList(_instance._activeChargingStationList, newStationData);
	  // Station is in use for charging
    if( activeConnectorsExist )
    {
    	// Example: an ad whose connectors read IDLE and registered CHARGING sets both flags, so
    	// the same station is kept on this list and on the idle list.
    	if( isOnActiveStationList )
    		emitNearbyStationsChanged = _instance.mergeStationDataInList(_instance._activeChargingStationList, newStationData);
    	else
    	{
 	      _instance._activeChargingStationList.add(newStationData);
   			emitNearbyStationsChanged = true;
    	}
    }
    // OpConnect is now free of Charging
	  else if( isOnActiveStationList )
	  {
	  	// Change the station's active session status to idle
	  	_instance._service.changeActiveSessionStatusToIdleForStation(newStationData.getStationName());

	  	// The session status is switched to idle before removal. Dropping the charging age entry
	  	// as well means a later return starts with a fresh range record.
	  	_instance.removeStationDataFromList(_instance._activeChargingStationList, newStationData);
	  	_instance.removeAgeStatusEntry(_instance._ageChargingBleStatusList, newStationData.getStationName() );
			emitNearbyStationsChanged = true;
		}
	  
	  // Synchronize new informaion in the Idle List, and notify UI as needed
	  boolean isOnIdleStationList = _instance.foundStationInList(_instance._idleStationList, newStationData);

	  // The idle merge result is OR-ed into the flag, so a change already found on the charging
	  // list is not lost.
	  if( inactiveConnectorsExist )
	  {
	   	if( isOnIdleStationList )
	  		emitNearbyStationsChanged |= _instance.mergeStationDataInList(_instance._idleStationList, newStationData);
	  	else
	  	{
		  	_instance._idleStationList.add(newStationData);
		  	emitNearbyStationsChanged = true;
	  	}
	  }
	  // station is no longer Idle
	  else	  if( isOnIdleStationList )
	  {
	  	// remove out of Idle List
	  	_instance.removeStationDataFromList(_instance._idleStationList, newStationData);

		  // unconditionally remove from Age List
	  	_instance.removeAgeStatusEntry(_instance._ageIdleBleStatusList, newStationData.getStationName() );

	  	emitNearbyStationsChanged = true;
	  }

	  // Synchronize new information in the Idle QR Code List
	  boolean isOnIdleQrCodeStationList = _instance.foundStationInList(_instance._idleQrCodeStationList, newStationData);
	  
	  // Changes here never set the emit flag; the QR-code list is read through
	  // getQrCodeIdleStationList.
	  if( idleQrCodeConnectorsExist )
	  {
	   	if( isOnIdleQrCodeStationList )
	  		_instance.mergeStationDataInList(_instance._idleQrCodeStationList, newStationData);
	  	else
		  	_instance._idleQrCodeStationList.add(newStationData);
	  }
	  // station is no longer Idle QR Code
	  else if( isOnIdleQrCodeStationList )
	  {
	  	_instance.removeStationDataFromList(_instance._idleQrCodeStationList, newStationData);
	  }

    if( emitNearbyStationsChanged )
    	_instance.emitNearbyListChanged();
	}	
	
	/**
	 * Returns the first case-insensitive name match, or null.
	 */
	private  StationBleStatus getKnownBleStatus( List<StationBleStatus> searchList, String stationName )
	{
    for( int index = 0; index < searchList.size(); index++ )
    {
    	StationBleStatus possibleMatch = searchList.get(index);
      if( possibleMatch.getStationName().equalsIgnoreCase(stationName) )
      	return possibleMatch;
    }
  	return null;
	}
	
	/**
	 * Iterates a copy, so removing from the live list does not shift the indices being walked.
	 * Setting index to the copy's size ends the loop after the first match.
	 */
	private void removeAgeStatusEntry(List<StationBleStatus> searchList, String stationName )
	{
		List<StationBleStatus> copyList = Collections.synchronizedList( new ArrayList<>() );
		copyList.addAll(searchList);
    for( int index = 0; index < copyList.size(); index++ )
    {
    	StationBleStatus possibleMatch = copyList.get(index);
      if( possibleMatch.getStationName().equalsIgnoreCase(stationName) )
      {
      	searchList.remove(possibleMatch);
      	index = copyList.size();
      }
    }
	} 

	/**
	 * Called by the monitor thread on each pass. On the idle and charging lists, a station without
	 * an age entry gets one holding its current range flag. A station whose current flag differs
	 * from the recorded one is removed together with its age entry. The recorded flag is never
	 * updated here, so the first change removes the station until a new ad adds it back.
	 */
	private void ageNearbyStations()
	{
		boolean emitNearbyStationsChanged = false;

		// Process the Idle Station List
    for(int index = 0; index < _instance._idleStationList.size(); index++)
    {
    	UserChargingStation stationData = _instance._idleStationList.get(index);
    	boolean newInRange = stationData.isInBleRange();
    	StationBleStatus knownBleStatus = getKnownBleStatus( _instance._ageIdleBleStatusList, stationData.getStationName() ); 
      if( knownBleStatus == null )
      {
			  knownBleStatus = new StationBleStatus( stationData.getStationName(), newInRange ); 
				_instance._ageIdleBleStatusList.add( knownBleStatus );

				emitNearbyStationsChanged = true;
	    }else if( knownBleStatus.inBleRange() != newInRange )  		
      {
      	// remove from idle List
      	removeStationDataFromList(_instance._idleStationList, stationData);
 
			  // unconditionally remove from Age List
		  	removeAgeStatusEntry(_instance._ageIdleBleStatusList, stationData.getStationName() );

		  	emitNearbyStationsChanged = true;
      }
	  }
    
		// Process the Idle QR Code Station List
    for(int index = 0; index < _instance._idleQrCodeStationList.size(); index++)
    {
    	UserChargingStation stationData = _instance._idleQrCodeStationList.get(index);
    	boolean newInRange = stationData.isInBleRange();
    	if( !newInRange )
    	{
    		
    		// remove from IdleQrCode station List
      	removeStationDataFromList(_instance._idleQrCodeStationList, stationData);
      	// remove from Charging station List
      	if( foundStationInList(getChargingStationList(), stationData) )
      	{
        	removeStationDataFromList(_instance._activeChargingStationList, stationData);
          
        	emitNearbyStationsChanged = true;
      	}
    	}
	  }

		// Process the Charging Station List
    for(int index = 0; index < _instance._activeChargingStationList.size(); index++)
    {
    	// Same aging rule as the idle list, using the charging age list.
    	UserChargingStation stationData = _instance._activeChargingStationList.get(index);
    	boolean newInRange = stationData.isInBleRange();
    	StationBleStatus knownBleStatus = getKnownBleStatus( _instance._ageChargingBleStatusList, stationData.getStationName() ); 
      if( knownBleStatus == null )
      {
			  knownBleStatus = new StationBleStatus( stationData.getStationName(), newInRange ); 
				_instance._ageChargingBleStatusList.add( knownBleStatus );

				emitNearbyStationsChanged = true;
	    }
      else
      if( knownBleStatus.inBleRange() != newInRange )  		
      {
      	// remove from active List
      	removeStationDataFromList(_instance._activeChargingStationList, stationData);
 
			  // unconditionally remove from Age List
		  	removeAgeStatusEntry(_instance._ageChargingBleStatusList, stationData.getStationName() );

        emitNearbyStationsChanged = true;
      }
    }

    // ..update UI
		if( emitNearbyStationsChanged ) emitNearbyListChanged();
	}

	/**
	 * Holds the range flag recorded for a station name when aging first met it; changeBleRange
	 * replaces that flag.
	 */
	class  StationBleStatus
	{
		volatile String _stationName;
		volatile boolean _inBleRange;
		
		StationBleStatus( String stationName, boolean  inBleRange )
		{
			_stationName = stationName;
			_inBleRange  = inBleRange;
		}
		
		String getStationName()
		{   return _stationName; }

		boolean inBleRange()
		{   return _inBleRange;  }

		void changeBleRange( boolean newBleRange )
		{   _inBleRange = newBleRange; }
	}
	
	/**
	 * Groups the stations of one back-office location. Building one also records the location id
	 * in the shared instance's nearby id list.
	 */
	class  NearbyStationLocation
	{
		private volatile String _locationDescription;
		private final List<UserChargingStation> _stationList;
		
		NearbyStationLocation( StationLocation location )
		{
			// The description is set only when the back office is unreachable; otherwise it stays
			// null.
			if( !OpConnectApplication.getBackOfficeIsReachable() )
				_locationDescription = "no Internet available";
			
			_stationList = Collections.synchronizedList( new ArrayList<>() );
		  addToNearbyStationLocationList( location.ID );
		  for( ChargingStation station : location.getStations() )
		  {
		  	  String	 stationName = station.Title;
					// Station titles are cut at the first space: "North-1 Lobby" gives index 7 and
					// the name "North-1". A title without a space is kept whole.
					if( stationName.contains(" ") )
					{
					  int	 cutDesktopNameIndex = stationName.indexOf(" ");
					  if( cutDesktopNameIndex != -1 )
					  	stationName = stationName.substring(0, cutDesktopNameIndex);
					}
		  	addStation( new UserChargingStation( stationName, location) );
		  }
		}

		void addStation( UserChargingStation newStationAtLocation  )
		{
			_stationList.add(newStationAtLocation);
		}
		
		public String getDescription()
		{
		  return _locationDescription; 		
		}
	}
	
	/**
	 * Body of the monitor thread started by createInstance.
	 */
	class ChargingStationMonitor implements Runnable
	{
		public void run()
		{
			// Polls until the main activity provides a BLE client, pausing through TimeCounter
			// between checks and printing any sleep error.
			BleClient bleAdapter = MainActivity.getBleClient();
			if (bleAdapter == null)
			{
		    // Pause until we get a reference to the Android MainActivity
				// then continue with Bluetooth Low Energy Service
      	do
				{
		      try{ TimeCounter.sleepCounter( 100 ); }
		      catch (Exception e) { e.printStackTrace(); }
     	    bleAdapter = MainActivity.getBleClient();
				}
				while (bleAdapter == null);
			}

			// Pushes each stored quick-start station to the BLE client once. The have-quick-start
			// flag follows whether any were stored, and enabled starts equal to it.
			if (_instance._quickStartList.size() > 0)
			{
				for(int j = 0; j < _instance._quickStartList.size(); j++ )
				{
				  UserChargingStation qcStation = _instance._quickStartList.get(j);
					bleAdapter.addToQuickStartList(qcStation.getStationId(), qcStation.getMacAddress());
				}

				_instance._haveQuickStart = true;
			}
			else _instance._haveQuickStart = false;

			// set quick start enabled state
			_instance._quickStartEnabled = _instance._haveQuickStart;

			// Unqualified, this writes the same field as _instance, because the monitor was
			// created by that object. It is set only after the BLE client has the stations.
			_quickStartInitialized = true;
			
			// Ages the lists on each pause until terminatingService clears the flag; an exception
			// in one pass is printed and the loop goes on.
			while( _monitorIsRunning )
      {
      	try
      	{
          TimeCounter.sleepCounter( 1000 );  	
					ageNearbyStations();
				}
      	catch (Exception e) { e.printStackTrace(); }
      }
		}
	}
}
