package com.alvonix.api.data;

/** Class used to hold a Network profile scheduling object. */
public class ScheduledTimeEvent {
	// Time is number of minutes since the start of the day, it's an offset
	private static int MIN_TIME = 0;
	/**
	 * MAX_TIME is exclusive: valid values are 0 to 1439 minutes, and 1440 itself is rejected.
	 */
	private static int MAX_TIME = 1440;

	// Time, as minutes since the start of the day
	public int StartTime;
	/**
	 * The stop time is checked on its own range only; nothing requires it to come after StartTime.
	 */
	public int StopTime;

	// It's true if this is a scheduled time insertion point, or false for a
	// valid event
	public boolean Anytime;

	
	/**
	 * Ctor to define an empty scheduled event.
	 */
	public ScheduledTimeEvent() {
		// Properly initialize the anytime flag
		Anytime = true;

		// Set the start and stop times to the lowest value possible not to
		// confuse with a valid event
		StartTime = StopTime = MIN_TIME;
	}

	// Ctor's
	/**
	 * Ctor to define a choice based on a start and stop time.
	 * 
	 * @param startTime
	 *            Time of day to start the event.
	 * @param stopTime
	 *            Time of day to end the event.
	 */
	public ScheduledTimeEvent(int startTime, int stopTime) {
		// Defaulted initialization
		StartTime = StopTime = MIN_TIME;
		// Anytime is false here, so even a rejected range still yields a scheduled event.
		Anytime = false;

		// Range protection, set the valid values
		setStartTime(startTime);
		// Out-of-range input is reset to 0, not clamped: 1500 becomes 0, not 1439. Direct writes
		// to the public fields skip this check.
		setStopTime(stopTime);
	}

	/**
	 * Ctor to create a default anytime event. If the anytime flag is set to
	 * false this will be treated as a scheduled event.
	 * 
	 * @param isAnytime
	 *            Flag used to specify the anytime flag.
	 */
	public ScheduledTimeEvent(boolean isAnytime) {
		// Defaulted initialization
		StartTime = StopTime = MIN_TIME;

		// Properly initialize the anytime flag
		Anytime = isAnytime;

		// Set the start and stop times to the lowest value possible not to
		// confuse with a valid event
		setStartTime(MIN_TIME);
		setStopTime(MIN_TIME);
	}

	/**
	 * Local calling method used to protect the scheduled event start time.
	 * 
	 * @param startTime
	 *            Scheduled event start time.
	 */
	public void setStartTime(int startTime) {
		// Verify the value is in the proper range
		if ((startTime >= MIN_TIME) && (startTime <= (MAX_TIME - 1))) {
			// The value is in the proper range, store it
			StartTime = startTime;
		} else {
			// The value is not in the proper range, store in the default
			// event time segment
			StartTime = MIN_TIME;
		}
	}

	/**
	 * Local calling method used to protect the scheduled event stop time.
	 * 
	 * @param stopTime
	 *            Scheduled event stop time.
	 */
	public void setStopTime(int stopTime) {
		// Verify the value is in the proper range
		if ((stopTime >= MIN_TIME) && (stopTime <= (MAX_TIME - 1))) {
			// The value is in the proper range, store it
			StopTime = stopTime;
		} else {
			// The value is not in the proper range, store in the default
			// event time segment
			StopTime = MIN_TIME;
		}
	}

}
