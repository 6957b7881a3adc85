package com.ibm.coderally.geo;

/**
 * A direction on the track. An angle of 0 points along +x and angles grow towards +y, so the
 * direction of a rotation r is (cos r, sin r) in track pixels.
 */
public class Rotation {

	private final double radians;

	/**
	 * @param radians the angle in radians.
	 */
	public Rotation(double radians) {
		// The angle is kept as given, never wrapped into one turn.
		this.radians = radians;
	}

	/**
	 * @param degrees the angle in whole degrees.
	 */
	public Rotation(int degrees) {
		// The parameter type picks the constructor: new Rotation(90) is degrees, new
		// Rotation(90.0) is radians.
		this(Math.toRadians(degrees));
	}

	public double getRadians() {
		return radians;
	}
}
