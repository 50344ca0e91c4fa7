package com.syrorex.ocpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The history ranges and the sessions' start times go to the back office in OCPP's date form and come back from it.
public class OcppDateTimeTest {

    @Test
    public void writesAndReadsTheOcppForm() {
        assertEquals("2010-01-01T00:00:00Z", OcppDateTime.valueOf(1262304000000L));
        assertEquals(1262304000000L, OcppDateTime.valueOf("2010-01-01T00:00:00Z"));
        assertEquals(1262304000000L, OcppDateTime.valueOf("2010-01-01T01:00:00.000+01:00"));
        assertEquals(0L, OcppDateTime.valueOf(""));
        assertEquals(0L, OcppDateTime.valueOf("not a date"));
    }
}
