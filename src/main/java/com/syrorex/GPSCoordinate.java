/*
 * Converts a DDMM.MMMM coordinate ending in N, S, E or W into signed decimal degrees, or wraps a
 * decimal angle as given.
 */
package com.syrorex;

import java.math.BigDecimal;

public class GPSCoordinate {

	private final double _angle;

	public GPSCoordinate(String input) {
		int dotOffset = input.indexOf('.');
		// The two digits before the dot are minutes, and the direction letter sits at dotOffset+5;
		// "4807.0380N" gives 48 + 7.038/60 = 48.1173.
		int degreesLength = dotOffset - 2;
		int degrees = Integer.parseInt(input.substring(0,degreesLength));
		BigDecimal minutesAndFractionOfMinutes =
			new BigDecimal(input.substring(degreesLength, dotOffset+5));
		int directionOffset = dotOffset + 5;
		char direction = input.charAt(directionOffset);

		double angle = degrees + (minutesAndFractionOfMinutes.doubleValue()/60);
		if ((direction == 'S') || (direction == 'W')) {
			angle = angle * -1.0d;
		}
		_angle = angle;
	}

	public GPSCoordinate(double angle) {
		_angle = angle;
	}

	public double toDegrees() {
		return _angle;
	}

	@Override
	public String toString() {
		return String.format("%.6f", _angle);
	}
}
