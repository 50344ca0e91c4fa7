/*
 * Holds a charging schedule: an optional duration, an optional start time, a rate unit, an
 * optional minimum rate and an ordered list of periods, and converts it to and from JSON. Optional
 * values use sentinels, -1 for numbers and START_EPOCH for the start, which the has methods test
 * so that serialize can drop absent fields. Periods keep the order in which they were added, and
 * that is the order written to the JSON array.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.enums.ChargingRateUnitTypeEnum;

import java.util.ArrayList;
import java.util.Date;

public class ChargingScheduleRecord
{
	private int _duration;
	private Date _startSchedule;
	private ChargingRateUnitTypeEnum _units;
	private float _minChargingRate;
	private ArrayList<ChargingSchedulePeriodRecord> _periods;
	
	// Constructors
	public ChargingScheduleRecord()
	{
		initialize();
		// START_EPOCH is the value hasStartSchedule treats as unset, so a freshly built schedule
		// reports no start.
		setStartSchedule(new Date(ChargingProfileRecord.START_EPOCH));	// Default to the start of 2010
	}
	
	private void initialize()
	{
		_duration = -1;
		_startSchedule = OcppConstants.UNKNOWN_DATE;
		_units = ChargingRateUnitTypeEnum.Undefined;
		_minChargingRate = -1;
		_periods = new ArrayList<ChargingSchedulePeriodRecord>();
	}
	
	/**
	 * Each period is copied through its own copy constructor, so editing a period in the copy does
	 * not touch the source.
	 */
	public ChargingScheduleRecord(ChargingScheduleRecord s)
	{
		initialize();
		setDuration(s.getDuration());
		setStartSchedule(s.getStartSchedule());
		setChargingRateUnit(s.getChargingRateUnit());
		setMinChargingRate(s.getMinChargingRate());
		_periods = new ArrayList<ChargingSchedulePeriodRecord>();
		for (int i = 0; i < s.getNumSchedulingPeriods(); i++)
			addSchedulingPeriod(new ChargingSchedulePeriodRecord(s.getSchedulingPeriod(i)));
	}
	
	public ChargingScheduleRecord(String json)
	{
		initialize();
		JsonParser parser = new JsonParser(json);
		for (int type = parser.peekAtNextToken(); type != 0; type = parser.peekAtNextToken())
		{
			JsonToken token = parser.read();
			if ((token.isName("duration")) && (token.isNumericType()))
				setDuration(token.getIntegerValue());
			else
			if ((token.isName("startSchedule")) && (token.isStringType()))
				setStartSchedule(new Date(OcppDateTime.valueOf(token.getStringValue())));
			else
			if ((token.isName("startSchedule")) && (token.isNumericType()))
				setStartSchedule(new Date(token.getLongValue()));
			else
			if ((token.isName("chargingRateUnit")) && (token.isStringType()))
				setChargingRateUnit(ChargingRateUnitTypeEnum.getEnumValue(token.getStringValue()));
			else
			if ((token.isName("minChargingRate")) && (token.isNumericType()))
				setMinChargingRate(token.getFloatValue());
			else
			if ((token.isName("chargingSchedulePeriod")) && (token.isArrayType()))
			{
				// The array token is read the same way as the outer parser. Elements that are not
				// records are skipped, and each record becomes a period appended in array order.
				JsonParser.JsonArrayToken array = (JsonParser.JsonArrayToken)token;
				for (int subtype = array.peekAtNextToken(); subtype != 0; subtype = array.peekAtNextToken())
				{
					JsonToken subtoken = array.read();
					if (subtoken.isRecordType())
						addSchedulingPeriod(new ChargingSchedulePeriodRecord(subtoken.getStringValue()));
				}
			}
		}
	}

	// Getters
	public boolean hasDuration()
	{
		// A zero or negative duration, including the -1 default, counts as no duration.
		return(_duration > 0);
	}
	
	public int getDuration()
	{
		return(_duration);
	}
	
	public boolean hasStartSchedule()
	{
		return((_startSchedule != null) && (_startSchedule.getTime() != ChargingProfileRecord.START_EPOCH));
	}
	
	public Date getStartSchedule()
	{
		return(_startSchedule);
	}
	
	public ChargingRateUnitTypeEnum getChargingRateUnit()
	{
		return(_units);
	}
	
	public boolean hasMinChargingRate()
	{
		return(_minChargingRate != -1);
	}
	
	public float getMinChargingRate()
	{
		return(_minChargingRate);
	}
	
	public int getNumSchedulingPeriods()
	{
		return(_periods.size());
	}
	
	public ChargingSchedulePeriodRecord getSchedulingPeriod(int i)
	{
		if ((i >= 0) && (i < _periods.size()))
			return(_periods.get(i));
		// An out-of-range index, such as -1 or the list size, returns null instead of throwing.
		return(null);
	}
		
	// Setters
	public void setDuration(int duration)
	{
		_duration = duration;
	}
	
	public void setStartSchedule(Date date)
	{
		// Stores a copy of the date; a null argument throws NullPointerException from getTime.
		_startSchedule = new Date(date.getTime());
	}
	
	public void setChargingRateUnit(ChargingRateUnitTypeEnum units)
	{
		_units = units;
	}
	
	public void setMinChargingRate(float rate)
	{
		_minChargingRate = rate;
	}
	
	public void addSchedulingPeriod(ChargingSchedulePeriodRecord p)
	{
		_periods.add(p);
	}
	
	public void addSchedulingPeriod(int pos, ChargingSchedulePeriodRecord p)
	{
		// Inserts at pos and shifts later periods along. ArrayList throws
		// IndexOutOfBoundsException when pos is negative or greater than the list size.
		_periods.add(pos,p);
	}
	
	// Serialize as JSON
	public String serialize()
	{
		JsonBuilder b = new JsonBuilder();
		b.addOptionalIntegerField("duration",getDuration(),hasDuration());
		b.addOptionalDateField("startSchedule",getStartSchedule(),hasStartSchedule());
		// chargingRateUnit is always written, even while it is Undefined.
		b.addStringField("chargingRateUnit",getChargingRateUnit().getName());
		// Builds the array body by joining each period's JSON with commas: two periods give
		// first,second, and an empty list passes an empty string to addArrayField.
		String schedule = "";
		for (ChargingSchedulePeriodRecord p : _periods)
		{
			if (!schedule.isEmpty())
				schedule = schedule + ",";
			schedule = schedule + p.serialize();
		}
		b.addArrayField("chargingSchedulePeriod",schedule);
		b.addOptionalFloatField("minChargingRate",getMinChargingRate(),hasMinChargingRate());
		return(b.serialize());
	}
}
