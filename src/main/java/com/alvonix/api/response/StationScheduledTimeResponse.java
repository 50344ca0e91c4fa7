/*
 * A station name with weekday and weekend schedule events, all null by default, plus received and
 * initialized flags that start false.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.ScheduledTimeEvent;

public class StationScheduledTimeResponse {
    public String StationName = null;
    public ScheduledTimeEvent Weekdays = null;
    public ScheduledTimeEvent Weekends = null;
    public boolean Received = false;
    public boolean Initialized = false;
}
