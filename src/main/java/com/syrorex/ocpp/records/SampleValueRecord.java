/*
 * Represents one meter reading, a value string plus context, format, measurand, phase, location
 * and unit, and builds JSON from it or reads it back. The numeric constructor maps a channel and
 * sample-type code to a measurand, a unit and, for current, a phase. The JSON constructor sets
 * only the fields it finds, and both constructors start from initialize's defaults. serialize uses
 * the has methods to leave out enum fields still at their not-set value, while the unit is forced
 * in whenever the measurand's name lacks "Energy".
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.enums.LocationEnum;
import com.syrorex.ocpp.enums.MeasurandEnum;
import com.syrorex.ocpp.enums.PhaseEnum;
import com.syrorex.ocpp.enums.ReadingContextEnum;
import com.syrorex.ocpp.enums.UnitOfMeasureEnum;
import com.syrorex.ocpp.enums.ValueFormatEnum;

public class SampleValueRecord {
    /**
     * Channel and sample-type codes for the numeric constructor; MAXIMUM_ENERGY (103) has no
     * branch of its own and lands in the power-offered fallback like any unrecognised code.
     */
    public static final int CHANNEL1         =   1;
    public static final int CHANNEL2         =   2;
    public static final int CURRENT          = 100;
    public static final int ENERGY           = 101;
    public static final int MAXIMUM_ENERGY   = 103;
    public static final int VOLTAGE          = 102;

    private ReadingContextEnum  _context;
    private ValueFormatEnum     _format;
    private LocationEnum        _location;
    private MeasurandEnum       _measurand;
    private PhaseEnum           _phase;
    private UnitOfMeasureEnum   _unit;
    private String              _value;

    /**
     * Example: (CHANNEL2, CURRENT, 16.5f) gives value "16.5", measurand CURRENT_IMPORT, unit
     * AMPERE and phase LEG_2; any channel other than CHANNEL1 picks leg 2. Phase is only set for
     * current, so every other type keeps Undefined and serialize omits it.
     */
    public SampleValueRecord(int channel, int sampleType, float fValue) {
        initialize();
        // The float overload stores String.valueOf, so 230f is kept as "230.0".
        setValue(fValue);
        if (sampleType == ENERGY) {
			setMeasurand(MeasurandEnum.ENERGY_ACTIVE_IMPORT_REGISTER);
			setUnitOfMeasure(UnitOfMeasureEnum.WATT_HOURS);
		} else if (sampleType == VOLTAGE) {
			setMeasurand(MeasurandEnum.VOLTAGE);
			setUnitOfMeasure(UnitOfMeasureEnum.VOLTAGE);
		} else if (sampleType == CURRENT) {
			setMeasurand(MeasurandEnum.CURRENT_IMPORT);
			setUnitOfMeasure(UnitOfMeasureEnum.AMPERE);
			if (channel == CHANNEL1) {
				setPhase(PhaseEnum.LEG_1_WITH_RESPECT_TO_NEUTRAL);
			} else {
				setPhase(PhaseEnum.LEG_2_WITH_RESPECT_TO_NEUTRAL);
			}
		} else {
			// Any sample type other than ENERGY, VOLTAGE or CURRENT, including MAXIMUM_ENERGY and
			// CHANNEL codes passed by mistake, is recorded as power offered in watts.
			setMeasurand(MeasurandEnum.POWER_OFFERED);
			setUnitOfMeasure(UnitOfMeasureEnum.WATT);
		}
    }

    /**
     * Context and location defaults equal the values their has methods treat as unset, so a new
     * record omits them. Format RAW, the energy-register measurand and watt-hours are not
     * Undefined, so they are written by default.
     */
    private void initialize() {
        _value     = "";
        _context   = ReadingContextEnum.SAMPLE_PERIODIC;
        _format    = ValueFormatEnum.RAW;
        _measurand = MeasurandEnum.ENERGY_ACTIVE_IMPORT_REGISTER;
        _phase     = PhaseEnum.Undefined;
        _location  = LocationEnum.OUTLET;
        _unit      = UnitOfMeasureEnum.WATT_HOURS;
    }

    public SampleValueRecord(String json) {
        initialize();

        // Only string-typed tokens are looked at; each recognised name converts its text with that
        // enum's getEnumValue, unknown names are skipped, and a later duplicate replaces an
        // earlier one.
        JsonParser parser = new JsonParser(json);
        int tokenType = parser.peekAtNextToken();
        while (tokenType != 0) {
            JsonToken token = parser.read();
            if (token.isStringType()) {
                if (token.isName("value")) {
                    // A numeric "value" fails the string check above, so the value then stays the
                    // empty string from initialize.
                    setValue(token.getStringValue());
                } else if (token.isName("context")) {
                    setContext(ReadingContextEnum.getEnumValue(token.getStringValue()));
                } else if (token.isName("format")) {
                    setFormat(ValueFormatEnum.getEnumValue(token.getStringValue()));
                } else if (token.isName("measurand")) {
                    setMeasurand(MeasurandEnum.getEnumValue(token.getStringValue()));
                } else if (token.isName("phase")) {
                    setPhase(PhaseEnum.getEnumValue(token.getStringValue()));
                } else if (token.isName("location")) {
                    setLocation(LocationEnum.getEnumValue(token.getStringValue()));
                } else if (token.isName("unit")) {
                    setUnitOfMeasure(UnitOfMeasureEnum.getEnumValue(token.getStringValue()));
                }
            }
            tokenType = parser.peekAtNextToken();
        }
    }

    public String getValue() {
        return _value;
    }

    // The following 'has' methods are used to simplify the decision process deciding if
    // To serialize values into the serialize method; if its supplied then we set it
    // if its not its left blank
    public boolean hasContext() {
        // Unset is judged against SAMPLE_PERIODIC, not Undefined, so an explicitly set
        // SAMPLE_PERIODIC context is never written either.
        return _context != ReadingContextEnum.SAMPLE_PERIODIC;
    }

    public String getContext() {
        // The enum's getName is called directly, so a null passed to setContext would throw here
        // and in serialize; the same holds for the other getters.
        return _context.getName();
    }

    public boolean hasFormat() {
        return _format != ValueFormatEnum.Undefined;
    }

    public String getFormat() {
        return _format.getName();
    }

    public boolean hasMeasurand() {
        return _measurand != MeasurandEnum.Undefined;
    }

    public String getMeasurand() {
        return _measurand.getName();
    }

    public boolean hasPhase() {
        return _phase != PhaseEnum.Undefined;
    }

    public String getPhase() {
        return _phase.getName();
    }

    public boolean hasLocation() {
        // As with context, an explicit OUTLET location is indistinguishable from the default and
        // is not written.
        return _location != LocationEnum.OUTLET;
    }

    public String getLocation() {
        return _location.getName();
    }

    public boolean hasUnitOfMeasure() {
        return _unit != UnitOfMeasureEnum.Undefined;
    }

    public String getUnitOfMeasure() {
        return _unit.getName();
    }

    public void setValue(float value) {
        _value = String.valueOf(value);
    }

    public void setValue(String value) {
        // The text is stored as given, with no parsing or length check.
        _value = value;
    }

    public void setContext(ReadingContextEnum context) {
        _context = context;
    }

    public void setFormat(ValueFormatEnum format) {
        _format = format;
    }

    public void setMeasurand(MeasurandEnum measurand) {
        _measurand = measurand;
    }

    public void setPhase(PhaseEnum phase) {
        _phase = phase;
    }

    public void setLocation(LocationEnum location) {
        _location = location;
    }

    public void setUnitOfMeasure(UnitOfMeasureEnum unit) {
        _unit = unit;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        // The value is always written, even when it is still empty.
        builder.addStringField("value", getValue());
        // Only add the item if the enum is set
        // Uses the has methods to verify its not default
        builder.addOptionalStringField("context", getContext(), hasContext());
        builder.addOptionalStringField("format", getFormat(), hasFormat());
        builder.addOptionalStringField("measurand", getMeasurand(), hasMeasurand());
        builder.addOptionalStringField("phase", getPhase(), hasPhase());

		//Unit is optional only for energy measurands
		builder.addOptionalStringField("location", getLocation(), hasLocation());
        // The test is a case-sensitive substring match on the measurand's getName text: names
        // containing "Energy" write the unit only when it is not Undefined, and every other
        // measurand writes it even when Undefined.
        if(getMeasurand().contains("Energy")){
			builder.addOptionalStringField("unit", getUnitOfMeasure(), hasUnitOfMeasure());
        }
        else{
			builder.addStringField("unit", getUnitOfMeasure());
        }
        return builder.serialize();
    }

    //Provides the String value of the reading and its unit of measure
    public String forLogging() {
        // Example: value "16.5" with unit AMPERE yields "value:16.5 " followed by the unit's
        // getName text.
        return new StringBuilder("value:").append(getValue()).append(" ").append(getUnitOfMeasure()).toString();
    }
}
