/*
 * Sets weekday and weekend schedules for a named station, each held as a ScheduledTimeEvent.
 */
package com.alvonix.api.request;

import com.alvonix.api.data.ScheduledTimeEvent;

public class StationScheduledTimeRequest
{
    public String StationName = null;
    public ScheduledTimeEvent Weekdays = null;
    public ScheduledTimeEvent Weekends = null;

    /**
     * Both schedules start as default events, so neither one is null.
     */
    public StationScheduledTimeRequest(String stationName)
    {
        this.StationName = stationName;
        this.Weekdays = new ScheduledTimeEvent();
        this.Weekends = new ScheduledTimeEvent();
    }

    /**
     * Each setter replaces the whole event, built either from a force flag or from a start and end
     * time, so calls don't merge and the last call for a period wins.
     */
    public void setWeekdaySchedule(boolean force)
    {
        this.Weekdays = new ScheduledTimeEvent(force);
    }

    public void setWeekdaySchedule(int startTime, int endTime)
    {
        this.Weekdays = new ScheduledTimeEvent(startTime, endTime);
    }


    public void setWeekendSchedule(boolean force)
    {
        this.Weekends = new ScheduledTimeEvent(force);
    }

    public void setWeekendSchedule(int startTime, int endTime)
    {
        this.Weekends = new ScheduledTimeEvent(startTime, endTime);
    }
}
