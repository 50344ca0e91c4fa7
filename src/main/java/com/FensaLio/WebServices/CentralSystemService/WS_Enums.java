/*
 * Defines thirteen nested enums, each pairing every constant with an int code and offering a
 * static fromString that turns the exact name of a constant back into that constant. In every enum
 * the codes run 0, 1, 2 and so on in declaration order, so getCode() always equals ordinal(). The
 * enums share no state and need no call order: callers turn incoming text into a constant with
 * fromString and read its number with getCode. Each fromString compares case-sensitively and
 * returns null for any unmatched name, so callers must check for null before use.
 */
package com.FensaLio.WebServices.CentralSystemService;

public class WS_Enums
{
	/**
	 * Reason codes run 0 to 10, and its Other constant has code 4 while ReadingContext.Other has
	 * code 2, so a name alone does not fix the number across enums.
	 */
	public static enum Reason
	{
		EmergencyStop(0), EVDisconnected(1), HardReset(2), Local(3), Other(4), PowerLoss(5) , Reboot(6) , Remote(7), SoftReset(8), UnlockCommand( 9), DeAuthorized(10); 
		/**
		 * Set once by the constructor and never reassigned in this class; each enum below repeats
		 * this same field, constructor and getter.
		 */
		private int code;

		Reason(int code) { 
			this.code = code; 
		}
		public int getCode() { 
			return code; 
	}
		/**
		 * Walks the names in declaration order and returns the first exact match, so "Remote"
		 * gives Remote with code 7. Unlike Reason.valueOf, an unknown or differently cased name
		 * such as "remote" yields null rather than an exception, while a null val throws
		 * NullPointerException because equals is called on it.
		 */
		public static Reason fromString(String val)
		{
			if(val.equals("EmergencyStop") == true)return EmergencyStop;
			else if(val.equals("EVDisconnected") == true)return EVDisconnected;
			else if(val.equals("HardReset") == true)return HardReset;
			else if(val.equals("Local") == true)return Local;
			else if(val.equals("Other") == true)return Other;
			else if(val.equals("PowerLoss") == true)return PowerLoss;
			else if(val.equals("Reboot") == true)return Reboot;
			else if(val.equals("Remote") == true)return Remote;
			else if(val.equals("SoftReset") == true)return SoftReset;
			else if(val.equals("UnlockCommand") == true)return UnlockCommand;
			else if(val.equals("DeAuthorized") == true)return DeAuthorized;
			// Reached only when no constant name matched exactly.
			return null;
		}
	}
	public static enum ChargePointErrorCode
	{
		/**
		 * Sixteen error codes numbered 0 to 15; NoError sits in the middle at 6, so a code of 0
		 * means ConnectorLockFailure, not the absence of an error.
		 */
		ConnectorLockFailure(0), EVCommunicationError(1), GroundFailure(2), HighTemperature(3), InternalError(4), LocalListConflict(5) , NoError(6) , OtherError(7), OverCurrentFailure( 8), OverVoltage(9), PowerMeterFailure( 10), PowerSwitchFailure(11), ReaderFailure( 12), ResetFailure(13), UnderVoltage(14), WeakSignal(15); 
		private int code;

		ChargePointErrorCode(int code) { 
			this.code = code; 
		}
		public int getCode() { 
			return code; 
	}

		/**
		 * Same case-sensitive lookup as Reason.fromString without the explicit == true comparison;
		 * "NoError" returns NoError, while "noerror" returns null.
		 */
		public static ChargePointErrorCode fromString(String val)
		{
			if(val.equals("ConnectorLockFailure"))return ConnectorLockFailure;
			else if(val.equals("EVCommunicationError"))return EVCommunicationError;
			else if(val.equals("GroundFailure"))return GroundFailure;
			else if(val.equals("HighTemperature"))return HighTemperature;
			else if(val.equals("InternalError"))return InternalError;
			else if(val.equals("LocalListConflict"))return LocalListConflict;
			else if(val.equals("NoError"))return NoError;
			else if(val.equals("OtherError"))return OtherError;
			else if(val.equals("OverCurrentFailure"))return OverCurrentFailure;
			else if(val.equals("OverVoltage"))return OverVoltage;
			else if(val.equals("PowerMeterFailure"))return PowerMeterFailure;
			else if(val.equals("PowerSwitchFailure"))return PowerSwitchFailure;
			else if(val.equals("ReaderFailure"))return ReaderFailure;
			else if(val.equals("ResetFailure"))return ResetFailure;
			else if(val.equals("UnderVoltage"))return UnderVoltage;
			else if(val.equals("WeakSignal"))return WeakSignal;
			return null;
		}
	}
	public static enum ChargePointStatus
	{
		/**
		 * Nine statuses with codes 0 to 8; Available is 0, so a zero code is a real status here
		 * rather than an unset value.
		 */
		Available(0), Preparing(1), Charging(2), SuspendedEV(3), SuspendedEVSE(4), Finishing(5) , Reserved(6) , Faulted(7), Unavailable( 8); 
		private int code;

		ChargePointStatus(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		/**
		 * equals compares whole strings, so "SuspendedEVSE" does not match the earlier SuspendedEV
		 * branch and reaches its own, returning SuspendedEVSE with code 4.
		 */
		public static ChargePointStatus fromString(String val)
		{
			if(val.equals("Available"))return Available;
			else if(val.equals("Preparing"))return Preparing;
			else if(val.equals("Charging"))return Charging;
			else if(val.equals("SuspendedEV"))return SuspendedEV;
			else if(val.equals("SuspendedEVSE"))return SuspendedEVSE;
			else if(val.equals("Finishing"))return Finishing;
			else if(val.equals("Reserved"))return Reserved;
			else if(val.equals("Faulted"))return Faulted;
			else if(val.equals("Unavailable"))return Unavailable;
			return null;
		}
	}
	public static enum UnitOfMeasure
	{
		Celsius(0), Fahrenheit(1), Wh(2), kWh(3), varh(4), kvarh(5) , W(6) , kW(7), VA( 8), kVA(9), var( 10), kvar(11), A( 12), V(13), K(14), Percent(15); 
		private int code;

		UnitOfMeasure(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		/**
		 * Case matters in the lookup: "kWh" gives kWh with code 3, while "KWH" or "kwh" gives
		 * null, and "W" (6) and "kW" (7) are separate constants.
		 */
		public static UnitOfMeasure fromString(String val)
		{
			if(val.equals("Celsius"))return Celsius;
			else if(val.equals("Fahrenheit"))return Fahrenheit;
			else if(val.equals("Wh"))return Wh;
			else if(val.equals("kWh"))return kWh;
			else if(val.equals("varh"))return varh;
			else if(val.equals("kvarh"))return kvarh;
			else if(val.equals("W"))return W;
			else if(val.equals("kW"))return kW;
			else if(val.equals("VA"))return VA;
			else if(val.equals("kVA"))return kVA;
			else if(val.equals("var"))return var;
			else if(val.equals("kvar"))return kvar;
			else if(val.equals("A"))return A;
			else if(val.equals("V"))return V;
			else if(val.equals("K"))return K;
			else if(val.equals("Percent"))return Percent;
			return null;
		}

	}
	public static enum Location
	{
		Body(0), Cable(1), EV(2), Inlet(3), Outlet(4) ; 
		private int code;

		Location(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		/**
		 * Five locations, codes 0 to 4; any other name returns null.
		 */
		public static Location fromString(String val)
		{
			if(val.equals("Body"))return Body;
			else if(val.equals("Cable"))return Cable;
			else if(val.equals("EV"))return EV;
			else if(val.equals("Inlet"))return Inlet;
			else if(val.equals("Outlet"))return Outlet;
			return null;
		}
	}
	public static enum Phase
	{
		L1(0), L2(1), L3(2), N(3), L1N(4), L2N(5) , L3N(6) , L1L2(7), L2L3( 8), L3L1(9); 
		private int code;

		Phase(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		/**
		 * Names are compared whole, so "L1" matches only L1 with code 0 and never the longer L1N
		 * (4) or L1L2 (7).
		 */
		public static Phase fromString(String val)
		{
			if(val.equals("L1"))return L1;
			else if(val.equals("L2"))return L2;
			else if(val.equals("L3"))return L3;
			else if(val.equals("N"))return N;
			else if(val.equals("L1N"))return L1N;
			else if(val.equals("L2N"))return L2N;
			else if(val.equals("L3N"))return L3N;
			else if(val.equals("L1L2"))return L1L2;
			else if(val.equals("L2L3"))return L2L3;
			else if(val.equals("L3L1"))return L3L1;
			return null;
		}
	}
	public static enum Measurand
	{
		/**
		 * Twenty-two measurands with codes 0 to 21; Register and Interval variants are separate
		 * constants, for example EnergyActiveImportRegister is 4 and EnergyActiveImportInterval is
		 * 8.
		 */
		CurrentExport(0), CurrentImport(1), CurrentOffered(2), EnergyActiveExportRegister(3), EnergyActiveImportRegister(4), EnergyReactiveExportRegister(5) , EnergyReactiveImportRegister(6) , EnergyActiveExportInterval(7), EnergyActiveImportInterval( 8), EnergyReactiveExportInterval(9), EnergyReactiveImportInterval( 10), Frequency(11), PowerActiveExport( 12), PowerActiveImport(13), PowerFactor(14), PowerOffered(15), PowerReactiveExport(16), PowerReactiveImport(17), RPM(18), SoC(19), Temperature(20), Voltage(21); 
		private int code;

		Measurand(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		public static Measurand fromString(String val)
		{
			if(val.equals("CurrentExport"))return CurrentExport;
			else if(val.equals("CurrentImport"))return CurrentImport;
			else if(val.equals("CurrentOffered"))return CurrentOffered;
			else if(val.equals("EnergyActiveExportRegister"))return EnergyActiveExportRegister;
			else if(val.equals("EnergyActiveImportRegister"))return EnergyActiveImportRegister;
			else if(val.equals("EnergyReactiveExportRegister"))return EnergyReactiveExportRegister;
			else if(val.equals("EnergyReactiveImportRegister"))return EnergyReactiveImportRegister;
			else if(val.equals("EnergyActiveExportInterval"))return EnergyActiveExportInterval;
			else if(val.equals("EnergyActiveImportInterval"))return EnergyActiveImportInterval;
			else if(val.equals("EnergyReactiveExportInterval"))return EnergyReactiveExportInterval;
			else if(val.equals("EnergyReactiveImportInterval"))return EnergyReactiveImportInterval;
			else if(val.equals("Frequency"))return Frequency;
			else if(val.equals("PowerActiveExport"))return PowerActiveExport;
			else if(val.equals("PowerActiveImport"))return PowerActiveImport;
			else if(val.equals("PowerFactor"))return PowerFactor;
			else if(val.equals("PowerOffered"))return PowerOffered;
			else if(val.equals("PowerReactiveExport"))return PowerReactiveExport;
			else if(val.equals("PowerReactiveImport"))return PowerReactiveImport;
			else if(val.equals("RPM"))return RPM;
			else if(val.equals("SoC"))return SoC;
			else if(val.equals("Temperature"))return Temperature;
			else if(val.equals("Voltage"))return Voltage;
			return null;
		}
	}
	public static enum ValueFormat
	{
		Raw(0), SignedData(1); 
		private int code;

		ValueFormat(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		/**
		 * Only two names are recognised; any other text, or the same text in different
		 * capitalisation, returns null.
		 */
		public static ValueFormat fromString(String val)
		{
			if(val.equals("Raw"))return Raw;

			else if(val.equals("SignedData"))return SignedData;
			return null;
		}

	}
	public static enum ReadingContext
	{
		InterruptionBegin(0), InterruptionEnd(1), Other(2), SampleClock(3), SamplePeriodic(4), TransactionBegin(5) , TransactionEnd(6) , Trigger(7); 
		private int code;

		ReadingContext(int code) { 
			this.code = code; 
		}
		public int getCode() { 
			return code; 
		}

		/**
		 * Eight contexts with codes 0 to 7; TransactionBegin is 5 and TransactionEnd is 6.
		 */
		public static ReadingContext fromString(String val)
		{
			if(val.equals("InterruptionBegin"))return InterruptionBegin;
			else if(val.equals("InterruptionEnd"))return InterruptionEnd;
			else if(val.equals("Other"))return Other;
			else if(val.equals("SampleClock"))return SampleClock;
			else if(val.equals("SamplePeriodic"))return SamplePeriodic;
			else if(val.equals("TransactionBegin"))return TransactionBegin;
			else if(val.equals("TransactionEnd"))return TransactionEnd;
			else if(val.equals("Trigger"))return Trigger;
			return null;
		}

	}
	public static enum FirmwareStatus
	{
		/**
		 * Idle has code 3 here but code 0 in DiagnosticsStatus, so codes taken from different
		 * enums are not interchangeable.
		 */
		Downloaded(0), DownloadFailed(1), Downloading(2), Idle(3), InstallationFailed(4), Installed(5), Installing(6); 
		private int code;

		FirmwareStatus(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		public static FirmwareStatus fromString(String val)
		{
			if(val.equals("Downloaded"))return Downloaded;
			else if(val.equals("DownloadFailed"))return DownloadFailed;
			else if(val.equals("Downloading"))return Downloading;
			else if(val.equals("Idle"))return Idle;
			else if(val.equals("InstallationFailed"))return InstallationFailed;
			else if(val.equals("Installed"))return Installed;
			else if(val.equals("Installing"))return Installing;
			return null;
		}
	}
	public static enum DiagnosticsStatus
	{
		Idle(0), Uploaded(1), UploadFailed(2), Uploading(3);  
		private int code;

		DiagnosticsStatus(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		public static DiagnosticsStatus fromString(String val)
		{
			if(val.equals("Idle"))return Idle;
			else if(val.equals("Uploaded"))return Uploaded;
			else if(val.equals("UploadFailed"))return UploadFailed;
			else if(val.equals("Uploading"))return Uploading;
			return null;
		}

	}

	public static enum AuthorizationStatus
	{
		/**
		 * Five statuses with codes 0 to 4, Accepted at 0.
		 */
		Accepted(0), Blocked(1), Expired(2), Invalid(3), ConcurrentTx(4) ; 
		private int code;
		AuthorizationStatus(int code) { 
			this.code = code; 
		}
		public int getCode() { 
			return code; 
		}
		public static AuthorizationStatus fromString(String val)
		{
			if(val.equals("Accepted"))return Accepted;
			else if(val.equals("Blocked"))return Blocked;
			else if(val.equals("Expired"))return Expired;
			else if(val.equals("Invalid"))return Invalid;
			else if(val.equals("ConcurrentTx"))return ConcurrentTx;
			return null;
		}
	}

	public static enum SoapProtocolVersion
	{
		/**
		 * Default takes code 0, ahead of Soap11 at 1 and Soap12 at 2; fromString accepts just
		 * these three names.
		 */
		Default(0), Soap11(1), Soap12(2); 
		private int code;

		SoapProtocolVersion(int code) { 
			this.code = code; 
		}

		public int getCode() { 
			return code; 
		}
		public static SoapProtocolVersion fromString(String val)
		{
			if(val.equals("Default"))return Default;
			else if(val.equals("Soap11"))return Soap11;
			else if(val.equals("Soap12"))return Soap12;
			return null;
		}

	}
}
