/*
 * Groups the enumerations that the SOAP classes convert to and from element text. Each constant
 * carries an integer code equal to its position in the declaration, starting at 0. Each enum also
 * has a static fromString that maps the exact wire text back to a constant and returns null for
 * anything else. Writing goes the other way through toString. For most enums that is the
 * constant's name, which already equals the wire text. Phase, Measurand and ReadingContext store a
 * separate xmlValue because their wire text holds characters a Java identifier cannot, so
 * fromString(c.toString()) returns c for every constant.
 */
package com.obdafen.soap.android;

/**
 * Only a namespace for the nested enums; it holds no state of its own.
 */
public class Enums {
	/**
	 * Read by DataTransferResponse for its status element, where Accepted is also the default.
	 */
	public enum DataTransferStatus
	{
		Accepted (0),
		Rejected (1),
		UnknownMessageId (2),
		UnknownVendorId (3);
		/**
		 * Set once by the constructor; the values 0 to 3 follow declaration order, so code equals
		 * ordinal() here.
		 */
		private int code;
	
	    DataTransferStatus(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Matching is exact and case-sensitive, so accepted or a trailing space gives null, and a
	     * null text throws NullPointerException because equals is called on it. Unlike valueOf,
	     * unknown text returns null instead of throwing.
	     */
	    public static DataTransferStatus fromString(String text) {
	        if (text.equals("Accepted")) {
	               return Accepted;
	        } else if (text.equals("Rejected")) {
	               return Rejected;
	        } else if (text.equals("UnknownMessageId")) {
	               return UnknownMessageId;
	        } else if (text.equals("UnknownVendorId")) {
	               return UnknownVendorId;
	        }
	        // This null reaches callers such as DataTransferResponse.loadProperty, which stores it
	        // as the status.
	        return null;
	   }
	}

	/**
	 * Four constants with codes 0 to 3, and wire text equal to the names.
	 */
	public enum DiagnosticsStatus
	{
		Idle (0),
		Uploaded (1),
		UploadFailed (2),
		Uploading (3);
		private int code;
	
	    DiagnosticsStatus(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Idle here is a different constant from FirmwareStatus.Idle even though both read the
	     * same text; the enum the caller chooses decides which one comes back.
	     */
	    public static DiagnosticsStatus fromString(String text) {
	        if (text.equals("Idle")) {
	               return Idle;
	        } else if (text.equals("Uploaded")) {
	               return Uploaded;
	        } else if (text.equals("UploadFailed")) {
	               return UploadFailed;
	        } else if (text.equals("Uploading")) {
	               return Uploading;
	        }
	        return null;
	   }
	}

	/**
	 * Seven constants with codes 0 to 6 in declaration order, so Idle has code 3 here but code 0
	 * in DiagnosticsStatus; codes cannot be compared across enums.
	 */
	public enum FirmwareStatus
	{
		Downloaded (0),
		DownloadFailed (1),
		Downloading (2),
		Idle (3),
		InstallationFailed (4),
		Installed (5),
		Installing (6);
		private int code;
	
	    FirmwareStatus(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Every branch compares the whole text, so DownloadFailed and Downloaded cannot be
	     * confused whatever order the checks run in.
	     */
	    public static FirmwareStatus fromString(String text) {
	        if (text.equals("Downloaded")) {
	               return Downloaded;
	        } else if (text.equals("DownloadFailed")) {
	               return DownloadFailed;
	        } else if (text.equals("Downloading")) {
	               return Downloading;
	        } else if (text.equals("Idle")) {
	               return Idle;
	        } else if (text.equals("InstallationFailed")) {
	               return InstallationFailed;
	        } else if (text.equals("Installed")) {
	               return Installed;
	        } else if (text.equals("Installing")) {
	               return Installing;
	        }
	        return null;
	   }
	}

	/**
	 * Nine states with codes 0 to 8; SuspendedEV and SuspendedEVSE are separate constants.
	 */
	public enum ChargePointStatus
	{
		Available (0),
		Preparing (1),
		Charging (2),
		SuspendedEV (3),
		SuspendedEVSE (4),
		Finishing (5),
		Reserved (6),
		Faulted (7),
		Unavailable (8);
		private int code;
	
	    ChargePointStatus(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Whole-string equality matters for SuspendedEV: the text SuspendedEVSE does not match it,
	     * falls through, and matches SuspendedEVSE one branch later.
	     */
	    public static ChargePointStatus fromString(String text) {
	        if (text.equals("Available")) {
	               return Available;
	        } else if (text.equals("Preparing")) {
	               return Preparing;
	        } else if (text.equals("Charging")) {
	               return Charging;
	        } else if (text.equals("SuspendedEV")) {
	               return SuspendedEV;
	        } else if (text.equals("SuspendedEVSE")) {
	               return SuspendedEVSE;
	        } else if (text.equals("Finishing")) {
	               return Finishing;
	        } else if (text.equals("Reserved")) {
	               return Reserved;
	        } else if (text.equals("Faulted")) {
	               return Faulted;
	        } else if (text.equals("Unavailable")) {
	               return Unavailable;
	        }
	        return null;
	   }
	}

	/**
	 * Sixteen constants with codes 0 to 15; NoError is an ordinary constant with code 6, not an
	 * absent value.
	 */
	public enum ChargePointErrorCode
	{
		ConnectorLockFailure (0),
		EVCommunicationError (1),
		GroundFailure (2),
		HighTemperature (3),
		InternalError (4),
		LocalListConflict (5),
		NoError (6),
		OtherError (7),
		OverCurrentFailure (8),
		OverVoltage (9),
		PowerMeterFailure (10),
		PowerSwitchFailure (11),
		ReaderFailure (12),
		ResetFailure (13),
		UnderVoltage (14),
		WeakSignal (15);
		private int code;
	
	    ChargePointErrorCode(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * A linear chain of up to sixteen comparisons; text that matches none, such as NoErrors,
	     * returns null after all of them.
	     */
	    public static ChargePointErrorCode fromString(String text) {
	        if (text.equals("ConnectorLockFailure")) {
	               return ConnectorLockFailure;
	        } else if (text.equals("EVCommunicationError")) {
	               return EVCommunicationError;
	        } else if (text.equals("GroundFailure")) {
	               return GroundFailure;
	        } else if (text.equals("HighTemperature")) {
	               return HighTemperature;
	        } else if (text.equals("InternalError")) {
	               return InternalError;
	        } else if (text.equals("LocalListConflict")) {
	               return LocalListConflict;
	        } else if (text.equals("NoError")) {
	               return NoError;
	        } else if (text.equals("OtherError")) {
	               return OtherError;
	        } else if (text.equals("OverCurrentFailure")) {
	               return OverCurrentFailure;
	        } else if (text.equals("OverVoltage")) {
	               return OverVoltage;
	        } else if (text.equals("PowerMeterFailure")) {
	               return PowerMeterFailure;
	        } else if (text.equals("PowerSwitchFailure")) {
	               return PowerSwitchFailure;
	        } else if (text.equals("ReaderFailure")) {
	               return ReaderFailure;
	        } else if (text.equals("ResetFailure")) {
	               return ResetFailure;
	        } else if (text.equals("UnderVoltage")) {
	               return UnderVoltage;
	        } else if (text.equals("WeakSignal")) {
	               return WeakSignal;
	        }
	        return null;
	   }
	}

	/**
	 * Used by BootNotificationResponse for its status; the codes are Accepted 0, Pending 1 and
	 * Rejected 2.
	 */
	public enum RegistrationStatus
	{
		Accepted (0),
		Pending (1),
		Rejected (2);
		private int code;
	
	    RegistrationStatus(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Any other text, including lower-case pending, returns null, and BootNotificationResponse
	     * then stores that null as its status.
	     */
	    public static RegistrationStatus fromString(String text) {
	        if (text.equals("Accepted")) {
	               return Accepted;
	        } else if (text.equals("Pending")) {
	               return Pending;
	        } else if (text.equals("Rejected")) {
	               return Rejected;
	        }
	        return null;
	   }
	}

	/**
	 * Five locations with codes 0 to 4, wire text equal to the names.
	 */
	public enum Location
	{
		Body (0),
		Cable (1),
		EV (2),
		Inlet (3),
		Outlet (4);
		private int code;
	
	    Location(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * EV must match exactly; text such as Ev returns null.
	     */
	    public static Location fromString(String text) {
	        if (text.equals("Body")) {
	               return Body;
	        } else if (text.equals("Cable")) {
	               return Cable;
	        } else if (text.equals("EV")) {
	               return EV;
	        } else if (text.equals("Inlet")) {
	               return Inlet;
	        } else if (text.equals("Outlet")) {
	               return Outlet;
	        }
	        return null;
	   }
	}

	/**
	 * Ten phase values with codes 0 to 9; constants whose wire text contains a hyphen keep that
	 * text in xmlValue instead of the name.
	 */
	public enum Phase
	{
		L1 (0, "L1"),
		L2 (1, "L2"),
		L3 (2, "L3"),
		N (3, "N"),
		L1_x002D_N (4, "L1-N"),
		L2_x002D_N (5, "L2-N"),
		L3_x002D_N (6, "L3-N"),
		L1_x002D_L2 (7, "L1-L2"),
		L2_x002D_L3 (8, "L2-L3"),
		L3_x002D_L1 (9, "L3-L1");
		private int code;
		/**
		 * The text used on the wire, for example L1-N for L1_x002D_N.
		 */
		private String xmlValue;
	
	    Phase(int c, String xmlVal) { 
	        code = c;
	        this.xmlValue = xmlVal;
	    }
	
	    public int getCode() {
	       return code;
	    }
	
	    /**
	     * Overriding toString makes it return xmlValue, so L1_x002D_N prints as L1-N; name() still
	     * returns the identifier, and valueOf would expect the identifier, not the wire text.
	     */
	    public String toString() {
	       return this.xmlValue;
	    }
	    
	    /**
	     * Maps wire text, not identifiers: L1-N gives L1_x002D_N, while the text L1_x002D_N
	     * returns null.
	     */
	    public static Phase fromString(String text) {
	        if (text.equals("L1")) {
	               return L1;
	        } else if (text.equals("L2")) {
	               return L2;
	        } else if (text.equals("L3")) {
	               return L3;
	        } else if (text.equals("N")) {
	               return N;
	        } else if (text.equals("L1-N")) {
	               return L1_x002D_N;
	        } else if (text.equals("L2-N")) {
	               return L2_x002D_N;
	        } else if (text.equals("L3-N")) {
	               return L3_x002D_N;
	        } else if (text.equals("L1-L2")) {
	               return L1_x002D_L2;
	        } else if (text.equals("L2-L3")) {
	               return L2_x002D_L3;
	        } else if (text.equals("L3-L1")) {
	               return L3_x002D_L1;
	        }
	        return null;
	   }
	}

	/**
	 * Sixteen units with codes 0 to 15; the names match the wire text exactly, including case, so
	 * kWh, kW and K must arrive in that exact spelling.
	 */
	public enum UnitOfMeasure
	{
		Celsius (0),
		Fahrenheit (1),
		Wh (2),
		kWh (3),
		varh (4),
		kvarh (5),
		W (6),
		kW (7),
		VA (8),
		kVA (9),
		var (10),
		kvar (11),
		A (12),
		V (13),
		K (14),
		Percent (15);
		private int code;
	
	    UnitOfMeasure(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Case matters: W gives W and Wh gives Wh, while KWH or k return null.
	     */
	    public static UnitOfMeasure fromString(String text) {
	        if (text.equals("Celsius")) {
	               return Celsius;
	        } else if (text.equals("Fahrenheit")) {
	               return Fahrenheit;
	        } else if (text.equals("Wh")) {
	               return Wh;
	        } else if (text.equals("kWh")) {
	               return kWh;
	        } else if (text.equals("varh")) {
	               return varh;
	        } else if (text.equals("kvarh")) {
	               return kvarh;
	        } else if (text.equals("W")) {
	               return W;
	        } else if (text.equals("kW")) {
	               return kW;
	        } else if (text.equals("VA")) {
	               return VA;
	        } else if (text.equals("kVA")) {
	               return kVA;
	        } else if (text.equals("var")) {
	               return var;
	        } else if (text.equals("kvar")) {
	               return kvar;
	        } else if (text.equals("A")) {
	               return A;
	        } else if (text.equals("V")) {
	               return V;
	        } else if (text.equals("K")) {
	               return K;
	        } else if (text.equals("Percent")) {
	               return Percent;
	        }
	        return null;
	   }
	}

	/**
	 * Two formats, Raw with code 0 and SignedData with code 1.
	 */
	public enum ValueFormat
	{
		Raw (0),
		SignedData (1);
		private int code;
	
	    ValueFormat(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    public static ValueFormat fromString(String text) {
	        if (text.equals("Raw")) {
	               return Raw;
	        } else if (text.equals("SignedData")) {
	               return SignedData;
	        }
	        return null;
	   }
	}

	/**
	 * Twenty-two measurands with codes 0 to 21; most wire names contain dots, so each constant
	 * keeps its wire text in xmlValue.
	 */
	public enum Measurand
	{
		Current_x002E_Export (0, "Current.Export"),
		Current_x002E_Import (1, "Current.Import"),
		Current_x002E_Offered (2, "Current.Offered"),
		Energy_x002E_Active_x002E_Export_x002E_Register (3, "Energy.Active.Export.Register"),
		Energy_x002E_Active_x002E_Import_x002E_Register (4, "Energy.Active.Import.Register"),
		Energy_x002E_Reactive_x002E_Export_x002E_Register (5, "Energy.Reactive.Export.Register"),
		Energy_x002E_Reactive_x002E_Import_x002E_Register (6, "Energy.Reactive.Import.Register"),
		Energy_x002E_Active_x002E_Export_x002E_Interval (7, "Energy.Active.Export.Interval"),
		Energy_x002E_Active_x002E_Import_x002E_Interval (8, "Energy.Active.Import.Interval"),
		Energy_x002E_Reactive_x002E_Export_x002E_Interval (9, "Energy.Reactive.Export.Interval"),
		Energy_x002E_Reactive_x002E_Import_x002E_Interval (10, "Energy.Reactive.Import.Interval"),
		Frequency (11, "Frequency"),
		Power_x002E_Active_x002E_Export (12, "Power.Active.Export"),
		Power_x002E_Active_x002E_Import (13, "Power.Active.Import"),
		Power_x002E_Factor (14, "Power.Factor"),
		Power_x002E_Offered (15, "Power.Offered"),
		Power_x002E_Reactive_x002E_Export (16, "Power.Reactive.Export"),
		Power_x002E_Reactive_x002E_Import (17, "Power.Reactive.Import"),
		RPM (18, "RPM"),
		SoC (19, "SoC"),
		Temperature (20, "Temperature"),
		Voltage (21, "Voltage");
		private int code;
		private String xmlValue;
	
	    Measurand(int c, String xmlVal) { 
	        code = c;
	        this.xmlValue = xmlVal;
	    }
	
	    public int getCode() {
	       return code;
	    }
	
	    /**
	     * Returns the dotted text, e.g. Energy.Active.Import.Register for code 4, which is what a
	     * serializer calling toString sends.
	     */
	    public String toString() {
	       return this.xmlValue;
	    }
	    
	    /**
	     * The inverse of toString: Power.Factor gives Power_x002E_Factor with code 14, while
	     * undotted text such as PowerFactor returns null.
	     */
	    public static Measurand fromString(String text) {
	        if (text.equals("Current.Export")) {
	               return Current_x002E_Export;
	        } else if (text.equals("Current.Import")) {
	               return Current_x002E_Import;
	        } else if (text.equals("Current.Offered")) {
	               return Current_x002E_Offered;
	        } else if (text.equals("Energy.Active.Export.Register")) {
	               return Energy_x002E_Active_x002E_Export_x002E_Register;
	        } else if (text.equals("Energy.Active.Import.Register")) {
	               return Energy_x002E_Active_x002E_Import_x002E_Register;
	        } else if (text.equals("Energy.Reactive.Export.Register")) {
	               return Energy_x002E_Reactive_x002E_Export_x002E_Register;
	        } else if (text.equals("Energy.Reactive.Import.Register")) {
	               return Energy_x002E_Reactive_x002E_Import_x002E_Register;
	        } else if (text.equals("Energy.Active.Export.Interval")) {
	               return Energy_x002E_Active_x002E_Export_x002E_Interval;
	        } else if (text.equals("Energy.Active.Import.Interval")) {
	               return Energy_x002E_Active_x002E_Import_x002E_Interval;
	        } else if (text.equals("Energy.Reactive.Export.Interval")) {
	               return Energy_x002E_Reactive_x002E_Export_x002E_Interval;
	        } else if (text.equals("Energy.Reactive.Import.Interval")) {
	               return Energy_x002E_Reactive_x002E_Import_x002E_Interval;
	        } else if (text.equals("Frequency")) {
	               return Frequency;
	        } else if (text.equals("Power.Active.Export")) {
	               return Power_x002E_Active_x002E_Export;
	        } else if (text.equals("Power.Active.Import")) {
	               return Power_x002E_Active_x002E_Import;
	        } else if (text.equals("Power.Factor")) {
	               return Power_x002E_Factor;
	        } else if (text.equals("Power.Offered")) {
	               return Power_x002E_Offered;
	        } else if (text.equals("Power.Reactive.Export")) {
	               return Power_x002E_Reactive_x002E_Export;
	        } else if (text.equals("Power.Reactive.Import")) {
	               return Power_x002E_Reactive_x002E_Import;
	        } else if (text.equals("RPM")) {
	               return RPM;
	        } else if (text.equals("SoC")) {
	               return SoC;
	        } else if (text.equals("Temperature")) {
	               return Temperature;
	        } else if (text.equals("Voltage")) {
	               return Voltage;
	        }
	        return null;
	   }
	}

	/**
	 * Eight reading contexts with codes 0 to 7; as in Measurand, the dotted wire text lives in
	 * xmlValue.
	 */
	public enum ReadingContext
	{
		Interruption_x002E_Begin (0, "Interruption.Begin"),
		Interruption_x002E_End (1, "Interruption.End"),
		Other (2, "Other"),
		Sample_x002E_Clock (3, "Sample.Clock"),
		Sample_x002E_Periodic (4, "Sample.Periodic"),
		Transaction_x002E_Begin (5, "Transaction.Begin"),
		Transaction_x002E_End (6, "Transaction.End"),
		Trigger (7, "Trigger");
		private int code;
		private String xmlValue;
	
	    ReadingContext(int c, String xmlVal) { 
	        code = c;
	        this.xmlValue = xmlVal;
	    }
	
	    public int getCode() {
	       return code;
	    }
	
	    public String toString() {
	       return this.xmlValue;
	    }
	    
	    /**
	     * Other and Trigger have no dots, so their xmlValue equals their name; dotted text maps as
	     * well, e.g. Sample.Periodic to the constant with code 4.
	     */
	    public static ReadingContext fromString(String text) {
	        if (text.equals("Interruption.Begin")) {
	               return Interruption_x002E_Begin;
	        } else if (text.equals("Interruption.End")) {
	               return Interruption_x002E_End;
	        } else if (text.equals("Other")) {
	               return Other;
	        } else if (text.equals("Sample.Clock")) {
	               return Sample_x002E_Clock;
	        } else if (text.equals("Sample.Periodic")) {
	               return Sample_x002E_Periodic;
	        } else if (text.equals("Transaction.Begin")) {
	               return Transaction_x002E_Begin;
	        } else if (text.equals("Transaction.End")) {
	               return Transaction_x002E_End;
	        } else if (text.equals("Trigger")) {
	               return Trigger;
	        }
	        return null;
	   }
	}

	/**
	 * Eleven reasons with codes 0 to 10; DeAuthorized is declared last and so takes the highest
	 * code.
	 */
	public enum Reason
	{
		EmergencyStop (0),
		EVDisconnected (1),
		HardReset (2),
		Local (3),
		Other (4),
		PowerLoss (5),
		Reboot (6),
		Remote (7),
		SoftReset (8),
		UnlockCommand (9),
		DeAuthorized (10);
		private int code;
	
	    Reason(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Other here is Reason.Other, a different constant from ReadingContext.Other even though
	     * both read the same text.
	     */
	    public static Reason fromString(String text) {
	        if (text.equals("EmergencyStop")) {
	               return EmergencyStop;
	        } else if (text.equals("EVDisconnected")) {
	               return EVDisconnected;
	        } else if (text.equals("HardReset")) {
	               return HardReset;
	        } else if (text.equals("Local")) {
	               return Local;
	        } else if (text.equals("Other")) {
	               return Other;
	        } else if (text.equals("PowerLoss")) {
	               return PowerLoss;
	        } else if (text.equals("Reboot")) {
	               return Reboot;
	        } else if (text.equals("Remote")) {
	               return Remote;
	        } else if (text.equals("SoftReset")) {
	               return SoftReset;
	        } else if (text.equals("UnlockCommand")) {
	               return UnlockCommand;
	        } else if (text.equals("DeAuthorized")) {
	               return DeAuthorized;
	        }
	        return null;
	   }
	}

	/**
	 * Five authorization results with codes 0 to 4.
	 */
	public enum AuthorizationStatus
	{
		Accepted (0),
		Blocked (1),
		Expired (2),
		Invalid (3),
		ConcurrentTx (4);
		private int code;
	
	    AuthorizationStatus(int c) {
	        code = c;
	    }
	
	    public int getCode() {
	       return code;
	    }
	    
	    /**
	     * Text outside the five names, for example accepted in lower case, returns null.
	     */
	    public static AuthorizationStatus fromString(String text) {
	        if (text.equals("Accepted")) {
	               return Accepted;
	        } else if (text.equals("Blocked")) {
	               return Blocked;
	        } else if (text.equals("Expired")) {
	               return Expired;
	        } else if (text.equals("Invalid")) {
	               return Invalid;
	        } else if (text.equals("ConcurrentTx")) {
	               return ConcurrentTx;
	        }
	        return null;
	   }
	}

}
