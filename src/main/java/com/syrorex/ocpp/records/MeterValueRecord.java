/*
 * Holds one meter reading, a timestamp and an ordered list of sampled values, and converts it to
 * and from JSON. initialize sets the timestamp to the current time and creates an empty list. A
 * timestamp is therefore always written, and the list exists before the JSON constructor appends
 * to it. Each sampled value is a SampleValueRecord built from its own JSON object or from
 * location, measurand and value. serialize writes them back as an array of records in insertion
 * order.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppDateTime;

import java.util.ArrayList;
import java.util.Date;

public class MeterValueRecord {

    private Date _timestamp;
    private ArrayList<SampleValueRecord> _sampledValue;

    public MeterValueRecord() {
        initialize();
    }

    public MeterValueRecord(String json) {
        initialize();

        JsonParser parser = new JsonParser(json);

        int token = parser.peekAtNextToken();
        while (token != 0) {
            JsonToken field = parser.read();
            if (field.isName("timestamp") && field.isStringType()) {
                this.setTimestamp(new Date(OcppDateTime.valueOf(field.getStringValue())));
            } else if (field.isName("timestamp") && field.isNumericType()) {
                this.setTimestamp(new Date(field.getLongValue()));
            } else if (field.isName("sampledValue") && field.isArrayType()) {
                // The array token has its own peek and read cursor, so elements are read until it
                // returns 0. Non-record elements are skipped, and each record keeps its position
                // in the list.
                JsonParser.JsonArrayToken field2 = (JsonParser.JsonArrayToken) field;

                int token2 = field2.peekAtNextToken();
                while (token2 != 0) {
                    JsonToken arrayElement = field2.read();
                    if (arrayElement.isRecordType()) {
                        SampleValueRecord record = new SampleValueRecord(arrayElement.getStringValue());
                        _sampledValue.add(record);
                    }
                    token2 = field2.peekAtNextToken();
                }
            }

            token = parser.peekAtNextToken();
        }
    }

    private void initialize() {
        // The timestamp defaults to construction time, so a JSON object without timestamp yields
        // the moment of parsing.
        _timestamp = new Date();
        _sampledValue = new ArrayList<SampleValueRecord>();
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public int getSampleValueSize() {
        return _sampledValue.size();
    }

    public SampleValueRecord getSampleValue(int index) {
        SampleValueRecord result = null;

        // Example: with two samples, index 1 returns the second and index 2 returns null; a
        // negative index passes this check and ArrayList.get throws IndexOutOfBoundsException.
        if (index < getSampleValueSize()) {
            result = _sampledValue.get(index);
        }

        return result;
    }

    public void setTimestamp(Date dateTime) {
        _timestamp = dateTime;
    }

    public void addSampleValue(SampleValueRecord record) {
        _sampledValue.add(record);
    }

    public void addSampleValue(int location, int measurand, float value) {
        // Builds the record with SampleValueRecord's three-argument constructor and appends it
        // after any existing samples.
        SampleValueRecord record = new SampleValueRecord(location, measurand, value);
        this.addSampleValue(record);
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addDateField("timestamp", getTimestamp());
        builder.startArray("sampledValue");
        int size = getSampleValueSize();
        for (int i = 0; i < size; i++) {
            // Each element's serialize is called, so a null record added through addSampleValue
            // makes this throw NullPointerException.
            builder.addRecordField(getSampleValue(i).serialize());
        }
        builder.closeArray();
        builder.closeRecord();

        return builder.serialize();
    }
}
