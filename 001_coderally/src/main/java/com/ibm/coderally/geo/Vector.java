package com.ibm.coderally.geo;

/**
 * A vector of three components; entities moving on the track use x and y in pixels per second.
 */
public class Vector {

	private double x;
	private double y;
	private double z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Scales this vector to unit length, unless it has none.
	 * 
	 * @return the length the vector had before.
	 */
	public double normalize() {
		// z counts towards the length even where only x and y are used.
		double length = Math.sqrt(x * x + y * y + z * z);
		// A zero vector is left unchanged and 0 is returned; dividing by zero would give NaN
		// components.
		if (length > 0) {
			x /= length;
			y /= length;
			z /= length;
		}
		return length;
	}
}
