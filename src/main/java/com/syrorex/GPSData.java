package com.syrorex;

public class GPSData {

	private final GPSCoordinate _latitude;
	private final GPSCoordinate _longitude;

	/**
	 * Construct the GPSData with the latitude and longitude angles specified
	 * as fractional degrees (DDD.DDD format).
	 *
	 */
	public GPSData(double latitudeInDegrees, double longitudeInDegrees) {
		_latitude = new GPSCoordinate(latitudeInDegrees);
		_longitude = new GPSCoordinate(longitudeInDegrees);
	}

	/**
	 * Construct the GPSData with the latitude and longitude angles specified
	 * in DDDMM.MMMMD format, where 'D' is one of "NSEW".
	 *
	 */
	public GPSData(String latitudeString, String longitudeString) {
		_latitude = new GPSCoordinate(latitudeString);
		_longitude = new GPSCoordinate(longitudeString);
	}

	public GPSCoordinate getLatitude() {
		return _latitude;
	}

	public GPSCoordinate getLongitude() {
		return _longitude;
	}

	@Override
	public String toString() {
		// Six decimals each, for example "48.117300,11.516667".
		return _latitude.toString() + "," + _longitude.toString();
	}

	/**
	 * Bounds are inclusive, ±90 for latitude and ±180 for longitude. The constructors accept any
	 * value, so range is only enforced by callers that check here.
	 */
	public boolean isValid() {
		return ((Math.abs(_latitude.toDegrees()) <= 90) &&
			(Math.abs(_longitude.toDegrees()) <= 180));
	}
}
