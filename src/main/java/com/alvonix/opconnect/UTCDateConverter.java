/*
 * Static helpers that shift epoch-millisecond timestamps between UTC and device local time by the
 * default time zone's offset at that instant, and format them as date strings. Each round-trips
 * the shifted value through android.text.format.Time. On any exception each falls back to the
 * unshifted input.
 */
package com.alvonix.opconnect;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCDateConverter {

    /**
     * Subtracts the local offset: in a zone at UTC+2 the offset is 7,200,000 ms, so that much is
     * taken off the input.
     */
    public static Long localTimeToUTCTime(Long timeInMS) {
        Long result = null;
        try {
            Time utcTimeConversion = new Time();
            utcTimeConversion.set(timeInMS -
                    TimeZone.getDefault().getOffset(timeInMS));
            result = utcTimeConversion.toMillis(true);
        } catch(Exception e) {
            e.printStackTrace();
            result = timeInMS;
        }
        return result;
    }

    /**
     * Inverse of localTimeToUTCTime: adds the offset, so a UTC+2 zone adds 7,200,000 ms.
     */
    public static Long utcTimeToLocalTime(Long timeInMS) {
        Long result = null;
        try {
            Time localTimeConversion = new Time();
            localTimeConversion.set(timeInMS +
                    TimeZone.getDefault().getOffset(timeInMS));
            result = localTimeConversion.toMillis(true);
        } catch(Exception e) {
            e.printStackTrace();
            result = timeInMS;
        }
        return result;

    }

    public static String utcTimeToLocalAsString(Long timeInMS) {
        // A 12-hour clock with an AM/PM marker, formatted in the formatter's default time zone.
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        String result = "";
        try {
            Time localTimeConversion = new Time();
            localTimeConversion.set(timeInMS +
                    TimeZone.getDefault().getOffset(timeInMS));
            result = sdf.format(new Date(localTimeConversion.toMillis(true)));
        } catch(Exception e) {
            e.printStackTrace();
            result = sdf.format(new Date(timeInMS));
        }
        return result;
    }

    public static String utcTimeToHistoryString(Long timeInMS) {
        DateFormat sdf = new SimpleDateFormat("MM/dd");
        String result = "";
        try {
            Time localTimeConversion = new Time();
            localTimeConversion.set(timeInMS +
                    TimeZone.getDefault().getOffset(timeInMS));
            // Formats the already shifted instant in UTC so the local calendar date prints: 23:30
            // UTC in a UTC+2 zone becomes 01:30 and shows the next day's MM/dd.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = sdf.format(new Date(localTimeConversion.toMillis(true)));
        } catch(Exception e) {
            e.printStackTrace();
            result = sdf.format(new Date(timeInMS));
        }
        return result;
    }
}
