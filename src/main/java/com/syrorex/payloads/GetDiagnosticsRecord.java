/*
 * Gathers a station's diagnostic snapshot and writes it out as a single JSON object. The snapshot
 * covers identity, firmware, devices, boot and heartbeat times, flags, connector statuses, a
 * composite schedule, active faults and installed folders. The constructor sets the identity
 * fields and empty collections. The add and set methods then fill the rest, in any order, before
 * serialize is called. Each list is turned into a comma-joined string of its elements' own
 * serialize output and handed to addArrayField. The class only produces JSON and never parses it.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;

import java.util.ArrayList;
import java.util.Date;

public class GetDiagnosticsRecord {

	private String _chargeBoxId;
	private int _stationId;
	private String _platformImage;
	private String _connectorModel;

	private ArrayList<StationFirmwareRecord> _firmwareList;	
	private ArrayList<String> _devices;
	/**
	 * Both timestamps are epoch milliseconds and stay 0 until set, so serialize writes the
	 * epoch-zero date for any time that was never set.
	 */
	private long _lastBootNotification;
	private long _lastHeartbeat;
	private boolean _isPrivateAccess;
	private boolean _isPlugNCharge;
	
	/**
	 * Written as "UnackedCount" in the output.
	 */
	private int _unacknowledgedSessionCount;
	
	/**
	 * Filled by setConnectorStatus, which only appends. Calling it twice for the same connector
	 * produces two entries.
	 */
	private ArrayList<ConnectorStatus> _connectorStatus;

	/**
	 * Stays null until setCompositeSchedule is called, and is passed unchanged to addRecordField.
	 */
	private String _compositeSchedule;

	private ArrayList<ActiveFaultRecord> _activeFaults;
	private ArrayList<InstalledFolderRecord> _installedFolders;
	
	/**
	 * One connector's status entry. This is a non-static inner class, created only by
	 * setConnectorStatus.
	 */
	private class ConnectorStatus {
		private int _connectorNum;
		private String _status;
		private long _timestamp;
		
		
		private ConnectorStatus(int connectorNum, String status, long timestamp) {
			super();
			_connectorNum = connectorNum;
			_status = status;
			_timestamp = timestamp;
		}
		
		private int getConnectorNum() {
			return _connectorNum;
		}
		private String getStatus() {
			return _status;
		}
		private long getTimestamp() {
			return _timestamp;
		}
		
		/**
		 * The stored epoch milliseconds are wrapped in a Date just for output.
		 */
		public String serialize() {
			String json;
			
			JsonBuilder builder = new JsonBuilder();
			
			builder.addIntegerField("ConnectorNum", getConnectorNum());
			builder.addStringField("Status",  getStatus());
			builder.addDateField("Timestamp", new Date(getTimestamp()));
			json = builder.serialize();
			
			return json;
		}
	}

	
	/**
	 * Starts with empty lists, zero timestamps, false flags, a count of 0 and a null schedule.
	 */
	public GetDiagnosticsRecord(String chargeBoxId, int stationId,
			String platformImage, String connectorModel) {
		super();
		_chargeBoxId = chargeBoxId;
		_stationId = stationId;
		_platformImage = platformImage;
		_connectorModel = connectorModel;
		
		_firmwareList = new ArrayList<StationFirmwareRecord>();
		_devices = new ArrayList<String>();
		
		_lastBootNotification = 0;
		_lastHeartbeat = 0;

		_isPrivateAccess = false;
		_isPlugNCharge = false;
		_unacknowledgedSessionCount = 0;
		
		_connectorStatus = new ArrayList<ConnectorStatus>();
		_compositeSchedule = null;
		
		_activeFaults = new ArrayList<ActiveFaultRecord>();
		_installedFolders = new ArrayList<InstalledFolderRecord>();
		

	}

	private String getChargeBoxId() {
		return _chargeBoxId;
	}


	private int getStationId() {
		return _stationId;
	}


	private String getPlatformImage() {
		return _platformImage;
	}


	private String getConnectorModel() {
		return _connectorModel;
	}


	private int getFirmwareListSize() {
		return _firmwareList.size();
	}
	
	private StationFirmwareRecord getFirmwareItem(int i) {
		if (i>=0 && i<=getFirmwareListSize())
			return _firmwareList.get(i);
		return null;
	}
	
	
	private ArrayList<String> getDeviceList() {
		return _devices;
	}


	/**
	 * A new Date is built from the stored milliseconds on each call.
	 */
	private Date getLastBootNotificationTime() {
		return new Date(_lastBootNotification);
	}


	private Date getLastHeartbeatTime() {
		return new Date(_lastHeartbeat);
	}


	private boolean isPrivateAccess() {
		return _isPrivateAccess;
	}
	
	private boolean isPlugNCharge() {
		return _isPlugNCharge;
	}

	private int getUnacknowledgedSessionCount() {
		return _unacknowledgedSessionCount;
	}
	
	private int maxConnectors() {
		return _connectorStatus.size();
	}
	
	private ConnectorStatus getConnectorStatus(int i) {
		if (i>=0 && i<=maxConnectors())
			return _connectorStatus.get(i);
		return null;
	}

	private String getCompositeScheduleContent() {
		return _compositeSchedule;
	}

	private int getActiveFaultSize() {
		return _activeFaults.size();
	}
	
	private ActiveFaultRecord getActiveFault(int i) {
		if (i>=0 && i<=getActiveFaultSize())
			return _activeFaults.get(i);
		return null;
	}

	private int getInstalledFolderListSize() {
		return _installedFolders.size();
	}

	private InstalledFolderRecord getInstalledFolder(int i) {
		if (i>=0 && i<=getInstalledFolderListSize())
			return _installedFolders.get(i);
		return null;
	}

	/**
	 * Devices keep the order in which they were added.
	 */
	public void addDeviceDiagnostic(String value) {
		_devices.add(value);
	}
	
	
	/**
	 * Stores a new StationFirmwareRecord built from the argument, not the argument object itself.
	 */
	public void addFirmwareValues(StationFirmwareRecord firmwareVersion) {
		_firmwareList.add(new StationFirmwareRecord(firmwareVersion));
	}

	public void setBootNotificationTimestamp(long timestamp) {
		_lastBootNotification = timestamp;
	}

	public void setHeartbeatTimestamp(long timestamp) {
		_lastHeartbeat = timestamp;
	}

	public void setPrivateAccessFlag(boolean state) {
		_isPrivateAccess = state;
	}
	
	public void setPlugNChangeFlag(boolean state) {
		_isPlugNCharge = state;
	}

	public void setUnacknowlegedSessionCount(int count) {
		_unacknowledgedSessionCount = count;
	}
	
	/**
	 * Appends a new entry; it never replaces an earlier one for the same connector number.
	 */
	public void setConnectorStatus(int connectorNum, String status, long timestamp) {
		
		ConnectorStatus connectorStatusObj;
		connectorStatusObj = new ConnectorStatus(connectorNum, status, timestamp);
		
		_connectorStatus.add(connectorStatusObj);
	}

	public void setCompositeSchedule(String compositeSchedule) {
		_compositeSchedule = compositeSchedule;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list appear in
	 * serialize.
	 */
	public void setActiveFaultList(ArrayList<ActiveFaultRecord> list) {
		_activeFaults = list;
	}

	/**
	 * Like addFirmwareValues, this stores a new InstalledFolderRecord built from the argument.
	 */
	public void addInstalledFolder(InstalledFolderRecord installedFolderObj) {
		_installedFolders.add(new InstalledFolderRecord(installedFolderObj));
	}
	
	/**
	 * Fields are written in a fixed order. Each list becomes a comma-joined string; for example,
	 * two firmware records give "F1,F2". An empty list gives an empty string, and the array field
	 * is still written.
	 */
	public String serialize() {
		String json;
		String value;

		JsonBuilder builder = new JsonBuilder();

		builder.addStringField("chargeBoxIdentity", getChargeBoxId());
		builder.addIntegerField("StationId", getStationId());
		builder.addStringField("PlatformImage", getPlatformImage());
		builder.addStringField("ConnectorModel", getConnectorModel());
		
		value="";
		for (int i=0; i< getFirmwareListSize(); i++) {
        	if (!value.isEmpty())
        		value += ",";
        	value += getFirmwareItem(i).serialize();
		}
		builder.addArrayField("FirmwareVersion", value);

		
		// Devices passes the String list straight to addArrayField, whereas the other arrays pass
		// prebuilt joined strings.
		builder.addArrayField("Devices", getDeviceList());
		builder.addDateField("LastBootNotificationTime",  getLastBootNotificationTime());
		builder.addDateField("LastHeartbeatTime", getLastHeartbeatTime());
		builder.addBooleanField("isPrivateAccess", isPrivateAccess());
		builder.addBooleanField("isPlugNCharge", isPlugNCharge());
		builder.addIntegerField("UnackedCount", getUnacknowledgedSessionCount());

		value="";
		for (int i=0; i< maxConnectors(); i++) {
        	if (!value.isEmpty())
        		value += ",";
        	value += getConnectorStatus(i).serialize();
		}
		builder.addArrayField("ConnectorStatus", value);
		
		// The schedule text is embedded as a record value rather than quoted as a string.
		builder.addRecordField("CompositeSchedule",  getCompositeScheduleContent());

		value = "";
		for (int i=0; i<getActiveFaultSize(); i++) {
        	if (!value.isEmpty())
        		value += ",";
			value += getActiveFault(i).serialize();
		}
		builder.addArrayField("ActiveFaults", value);
		
        value = "";
        for (int i=0; i< getInstalledFolderListSize(); i++) {
        	
        	if (value.isEmpty() == false)
        		value += ",";
        	
        	
        	value += getInstalledFolder(i).serialize();
        }
        // The installed folder list is written under the name "InstalledFiles".
        builder.addArrayField("InstalledFiles",  value);

		json = builder.serialize();

		return json;

	}

}
