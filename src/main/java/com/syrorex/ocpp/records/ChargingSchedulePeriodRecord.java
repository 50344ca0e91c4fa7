/*
 * Describes one step of a charging schedule: an offset in seconds from the schedule start, the
 * limit in force from then on, and optionally a phase count and a phase to use. An absent optional
 * value is held as -1, which hasNumberPhases and hasPhaseToUse test so that serialize can leave
 * those fields out.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class ChargingSchedulePeriodRecord
{
	/**
	 * Upper bound for the phase-count clamp applied by the three- and four-argument constructors.
	 */
	private static int MAX_PHASES = 3;
	private int _startPeriod;	// Seconds from the start of the schedule
	private float _limit;		// Limit applied during this period
	private int _numberPhases;
	private int _phaseToUse;
	
	// Constructors
	public ChargingSchedulePeriodRecord(int startPeriod, float limit, int numberPhases, int phaseToUse)
	{
		initialize();
		_startPeriod = startPeriod;
		_limit = limit;
		// Clamps the phase count into the range 1 to 3. A count of 1 or 2 is kept, zero or less
		// becomes 1, and 3 or more becomes MAX_PHASES, so 5 gives 3 and 0 gives 1.
		if ((numberPhases > 0) && (numberPhases < MAX_PHASES))
			_numberPhases = numberPhases;
		else
		if (numberPhases <= 0)
			_numberPhases = 1;
		else
			_numberPhases = MAX_PHASES;
		_phaseToUse = phaseToUse;
	}

	private void initialize()
	{
		_startPeriod = -1;
		_limit = -1;
		_numberPhases = -1;
		// -1 marks every field as not set, yet serialize still writes startPeriod and limit even
		// while they are -1.
		_phaseToUse = -1;
	}

	public ChargingSchedulePeriodRecord(int startPeriod, float limit, int numberPhases)
	{
		initialize();
		_startPeriod = startPeriod;
		_limit = limit;
		if ((numberPhases > 0) && (numberPhases < MAX_PHASES))
			_numberPhases = numberPhases;
		else
		if (numberPhases <= 0)
			_numberPhases = 1;
		else
			_numberPhases = MAX_PHASES;
	}
	
	/**
	 * Leaves numberPhases and phaseToUse at -1, so both are omitted from the serialized JSON.
	 */
	public ChargingSchedulePeriodRecord(int startPeriod, float limit)
	{
		initialize();
		_startPeriod = startPeriod;
		_limit = limit;
	}
	
	public ChargingSchedulePeriodRecord(ChargingSchedulePeriodRecord p)
	{
		initialize();
		_startPeriod = p.getStartPeriod();
		_limit = p.getLimit();
		_numberPhases = p.getNumberPhases();
		_phaseToUse = p.getPhaseToUse();
	}
	
	public ChargingSchedulePeriodRecord(String json)
	{
		initialize();
		JsonParser parser = new JsonParser(json);
		for (int type = parser.peekAtNextToken(); type != 0; type = parser.peekAtNextToken())
		{
			JsonToken token = parser.read();
			// Values from JSON are stored as given, without the phase clamp that the constructors
			// apply; tokens that are not numeric are skipped.
			if (token.isNumericType())
			{
				if (token.isName("startPeriod"))
					_startPeriod = token.getIntegerValue();
				else
				if (token.isName("limit"))
					_limit = token.getFloatValue();
				else
				if (token.isName("numberPhases"))
					_numberPhases = token.getIntegerValue();
				else
				if (token.isName("phaseToUse"))
					_phaseToUse = token.getIntegerValue();
			}
		}
	}
	
	// Getters
	public int getStartPeriod()
	{
		return(_startPeriod);
	}
	
	public float getLimit()
	{
		return(_limit);
	}
	
	public boolean hasNumberPhases()
	{
		return(_numberPhases != -1);
	}
	
	public int getNumberPhases()
	{
		return(_numberPhases);
	}
	
	public boolean hasPhaseToUse()
	{
		return(_phaseToUse != -1);
	}
	
	public int getPhaseToUse()
	{
		return(_phaseToUse);
	}
	
	// Setters
	public void adjustStartPeriod(int t)
	{
		_startPeriod = t;
	}
	
	public void adjustLimit(float limit)
	{
		_limit = limit;
	}
	
	// Serialize as JSON
	public String serialize()
	{
		JsonBuilder b = new JsonBuilder();
		b.addIntegerField("startPeriod",getStartPeriod());
		b.addFloatField("limit",getLimit());
		b.addOptionalIntegerField("numberPhases",getNumberPhases(),hasNumberPhases());
		b.addOptionalIntegerField("phaseToUse",getPhaseToUse(),hasPhaseToUse());
		return(b.serialize());
	}
}
