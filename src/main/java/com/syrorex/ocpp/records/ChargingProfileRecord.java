/*
 * Models a charging profile: its id, transaction, stack level, purpose, kind, recurrence and
 * validity window, wrapped around a ChargingScheduleRecord that it owns and exposes through
 * pass-through getScheduled and setScheduled methods. Some setters also write into the schedule:
 * setRecurrency fixes the schedule duration to one day or one week, and setValidFrom copies the
 * same instant into the schedule start. Unset values are held as sentinels (-1, Undefined,
 * START_EPOCH) that the has methods test. serialize uses those tests to leave optional fields out
 * of the JSON.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.enums.ChargingProfileKindEnum;
import com.syrorex.ocpp.enums.ChargingProfilePurposeEnum;
import com.syrorex.ocpp.enums.ChargingRateUnitTypeEnum;
import com.syrorex.ocpp.enums.RecurrencyKindEnum;

import java.util.Date;

public class ChargingProfileRecord
{
	/**
	 * START_EPOCH is the millisecond value that the has methods here and in ChargingScheduleRecord
	 * treat as a date that was never set. A real date at exactly that instant is therefore also
	 * reported as absent.
	 */
	public static long START_EPOCH	= OcppDateTime.valueOf("2010-01-01T00:00:00Z");
	public static long END_EPOCH 	= OcppDateTime.valueOf("3010-01-01T00:00:00Z");
	public static int MS_IN_SECOND 	= 1000;
	/**
	 * One day is 86400 seconds, and WEEK_IN_SECONDS is 7 times that, 604800 seconds; setRecurrency
	 * writes one of the two into the schedule duration.
	 */
	public static int DAY_IN_SECONDS = 24 * 60 * 60;
	public static int WEEK_IN_SECONDS = 7 * DAY_IN_SECONDS;

	private int _profileId;
	private int _transactionId;
	private int _stackLevel;
	private ChargingProfilePurposeEnum _purposeType;
	private ChargingProfileKindEnum _profileType;
	private RecurrencyKindEnum _recurrencyType;
	private Date _validFrom;
	private Date _validTo;
	private ChargingScheduleRecord _schedule;
	
	// Constructors
	public ChargingProfileRecord()
	{
		initialize();
	}
	
	public ChargingProfileRecord(int id)
	{
		initialize();
		// Apart from the copy and JSON constructors, this constructor is the only way to give the
		// profile an id, since no setter exists for it.
		_profileId = id;
	}
	
	private void initialize()
	{
		_profileId = -1;
		_transactionId = -1;
		_stackLevel = 0;
		_purposeType = ChargingProfilePurposeEnum.Undefined;
		_profileType = ChargingProfileKindEnum.Undefined;
		_recurrencyType = RecurrencyKindEnum.Undefined;
		_validFrom = OcppConstants.UNKNOWN_DATE;
		_validTo = OcppConstants.UNKNOWN_DATE;
		_schedule = new ChargingScheduleRecord();
	}
	
	/**
	 * The schedule is copied through its own copy constructor, so the two objects hold separate
	 * period lists. The two Date fields, though, are the same objects as in the source, because
	 * the getters return the fields themselves.
	 */
	public ChargingProfileRecord(ChargingProfileRecord profile)
	{
		_profileId = profile.getProfileId();
		_transactionId = profile.getTransactionId();
		_stackLevel = profile.getStackLevel();
		_purposeType = profile.getPurpose();
		_profileType = profile.getProfileType();
		_recurrencyType = profile.getRecurrency();
		_validFrom = profile.getValidFrom();
		_validTo = profile.getValidTo();
		_schedule = new ChargingScheduleRecord(profile._schedule);
	}
	
	public ChargingProfileRecord(String json)
	{
		initialize();
		JsonParser parser = new JsonParser(json);
		// Field order in the JSON matters. validFrom also sets the schedule start and
		// recurrencyKind also sets the schedule duration. A chargingSchedule that comes later
		// replaces the whole schedule and drops those values, while one that comes earlier has
		// them overwritten.
		for (int type = parser.peekAtNextToken(); type != 0; type = parser.peekAtNextToken())
		{
			JsonToken token = parser.read();
			// Dates are accepted either as a string converted with OcppDateTime.valueOf or as a
			// number used directly as milliseconds. The profile id is stored as given, with no
			// check.
			if ((token.isName("chargingProfileId")) && (token.isNumericType()))
				_profileId = token.getIntegerValue();
			else
			if ((token.isName("transactionId")) && (token.isNumericType()))
				setTransactionId(token.getIntegerValue());
			else
			if ((token.isName("stackLevel")) && (token.isNumericType()))
				setStackLevel(token.getIntegerValue());
			else
			if ((token.isName("chargingProfilePurpose")) && (token.isStringType()))
				setPurpose(ChargingProfilePurposeEnum.getEnumValue(token.getStringValue()));
			else
			if ((token.isName("chargingProfileKind")) && (token.isStringType()))
				setProfileType(ChargingProfileKindEnum.getEnumValue(token.getStringValue()));
			else
			if ((token.isName("recurrencyKind")) && (token.isStringType()))
				setRecurrency(RecurrencyKindEnum.getEnumValue(token.getStringValue()));
			else
			if ((token.isName("validFrom")) && (token.isStringType()))
				setValidFrom(new Date(OcppDateTime.valueOf(token.getStringValue())));
			else
			if ((token.isName("validFrom")) && (token.isNumericType()))
				setValidFrom(new Date(token.getLongValue()));
			else
			if ((token.isName("validTo")) && (token.isStringType()))
				setValidTo(new Date(OcppDateTime.valueOf(token.getStringValue())));
			else
			if ((token.isName("validTo")) && (token.isNumericType()))
				setValidTo((new Date(token.getLongValue())));
			else
			if ((token.isName("chargingSchedule")) && (token.isRecordType()))
				_schedule = new ChargingScheduleRecord(token.getStringValue());
		}
	}

	public int getProfileId()
	{
		return(_profileId);
	}

	public boolean hasTransactionId()
	{
		// Zero and the -1 default both count as no transaction, so serialize omits transactionId
		// for them.
		return(_transactionId > 0);
	}
	
	public int getTransactionId()
	{
		return(_transactionId);
	}
	
	public int getStackLevel()
	{
		return(_stackLevel);
	}
	
	public ChargingProfilePurposeEnum getPurpose()
	{
		return(_purposeType);
	}
	
	public ChargingProfileKindEnum getProfileType()
	{
		return(_profileType);
	}
	
	public boolean hasRecurrencyType()
	{
		return(_recurrencyType.getValue() != RecurrencyKindEnum.Undefined.getValue());
	}
	
	public RecurrencyKindEnum getRecurrency()
	{
		return(_recurrencyType);
	}
	
	public boolean hasValidFrom()
	{
		// Only a null date, or one equal to START_EPOCH, counts as absent.
		return((_validFrom != null) && (_validFrom.getTime() != START_EPOCH));
	}
	
	public Date getValidFrom()
	{
		return(_validFrom);
	}

	public boolean hasValidTo()
	{
		return((_validTo != null) && (_validTo.getTime() != START_EPOCH));
	}
	
	public Date getValidTo()
	{
		return(_validTo);
	}
	
	public void setTransactionId(int transactionId)
	{
		_transactionId = transactionId;
	}
	
	public void setStackLevel(int stackLevel)
	{
		_stackLevel = stackLevel;
	}
	
	public void setPurpose(ChargingProfilePurposeEnum purpose)
	{
		_purposeType = purpose;
	}

	public void setProfileType(ChargingProfileKindEnum profileType)
	{
		_profileType = profileType;
	}

	public void setRecurrency(RecurrencyKindEnum recurrency)
	{
		_recurrencyType = recurrency;
		// Only DAILY and WEEKLY change the schedule; any other value leaves its duration as it
		// was. For example, setRecurrency(WEEKLY) makes getScheduledDuration return 604800.
		if (_recurrencyType == RecurrencyKindEnum.DAILY)
			_schedule.setDuration(DAY_IN_SECONDS);
		else
		if (_recurrencyType == RecurrencyKindEnum.WEEKLY)
			_schedule.setDuration(WEEK_IN_SECONDS);
	}
	
	public void setValidFrom(Date validFrom)
	{
		// Stores a copy, so later changes to the caller's Date do not reach the profile, then
		// pushes the same instant to the schedule start. A null argument throws
		// NullPointerException.
		_validFrom = new Date(validFrom.getTime());
		_schedule.setStartSchedule(_validFrom);
	}

	public void setValidTo(Date validTo)
	{
		_validTo = new Date(validTo.getTime());
	}
	
	public boolean hasScheduledDuration()
	{
		return(_schedule.hasDuration());
	}
	
	public int getScheduledDuration()
	{
		return(_schedule.getDuration());
	}
	
	public boolean hasScheduledStart()
	{
		return(_schedule.hasStartSchedule());
	}
	
	public Date getScheduledStart()
	{
		return(_schedule.getStartSchedule());
	}
	
	public ChargingRateUnitTypeEnum getScheduledUnits()
	{
		return(_schedule.getChargingRateUnit());
	}
	
	public boolean hasScheduledMinimumRate()
	{
		return(_schedule.hasMinChargingRate());
	}
	
	public float getScheduledMinimumRate()
	{
		return(_schedule.getMinChargingRate());
	}
	
	public int getNumScheduledPeriods()
	{
		return(_schedule.getNumSchedulingPeriods());
	}
	
	public ChargingSchedulePeriodRecord getScheduledPeriod(int i)
	{
		return(_schedule.getSchedulingPeriod(i));
	}
	
	public void setScheduledDuration(int duration)
	{
		_schedule.setDuration(duration);
	}
	
	public void setScheduledStart(Date start)
	{
		_schedule.setStartSchedule(start);
	}
	
	public void setScheduledUnits(String units)
	{
		_schedule.setChargingRateUnit(ChargingRateUnitTypeEnum.getEnumValue(units));
	}
	
	public void setScheduledMinimumRate(float minRate)
	{
		_schedule.setMinChargingRate(minRate);
	}
	
	public void addScheduledPeriod(ChargingSchedulePeriodRecord p)
	{
		_schedule.addSchedulingPeriod(p);
	}
	
	// Serialize as JSON
	public String serialize()
	{
		JsonBuilder b = new JsonBuilder();
		b.addIntegerField("chargingProfileId",getProfileId());
		b.addOptionalIntegerField("transactionId",getTransactionId(),hasTransactionId());
		b.addIntegerField("stackLevel",getStackLevel());
		b.addStringField("chargingProfilePurpose",getPurpose().getName());
		b.addStringField("chargingProfileKind",getProfileType().getName());
		b.addOptionalStringField("recurrencyKind",getRecurrency().getName(),hasRecurrencyType());
		// A profile whose purpose is TX_PROFILE never carries validFrom or validTo in its JSON,
		// even when they are set.
		if (getPurpose() != ChargingProfilePurposeEnum.TX_PROFILE)
		{
			b.addOptionalDateField("validFrom",getValidFrom(),hasValidFrom());
			b.addOptionalDateField("validTo",getValidTo(),hasValidTo());
		}
		// The schedule is always written, because initialize and every constructor give the
		// profile a non-null schedule.
		b.addRecordField("chargingSchedule",_schedule.serialize());
		return(b.serialize());
	}
}
