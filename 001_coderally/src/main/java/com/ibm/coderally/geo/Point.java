package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An immutable point on the track, in pixels (y grows downwards).
 */
public class Point {

	private final double x;
	private final double y;

	@JsonCreator
	public Point(@JsonProperty("x") double x, @JsonProperty("y") double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * The cast truncates towards zero: 3.7 gives 3 and -0.5 gives 0.
	 */
	public int getIntX() {
		return (int) x;
	}

	public int getIntY() {
		return (int) y;
	}

	/**
	 * Returns a new point moved by the given offsets; this point is unchanged.
	 */
	public Point move(double dx, double dy) {
		return new Point(x + dx, y + dy);
	}

	/**
	 * Squared, so that callers comparing distances can skip the square root.
	 */
	public double getDistanceSquared(Point o) {
		double dx = o.x - x;
		double dy = o.y - y;
		return dx * dx + dy * dy;
	}

	public double getDistance(Point o) {
		return Math.sqrt(getDistanceSquared(o));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Point)) {
			return false;
		}
		Point o = (Point) obj;
		// Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, which keeps equals
		// in step with hashCode.
		return Double.compare(x, o.x) == 0 && Double.compare(y, o.y) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
