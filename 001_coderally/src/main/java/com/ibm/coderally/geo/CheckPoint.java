package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A line across the track between two points that the cars pass in order.
 */
public class CheckPoint {

	private final Point start;
	private final Point end;

	@JsonCreator
	public CheckPoint(@JsonProperty("start") Point start, @JsonProperty("end") Point end) {
		this.start = start;
		this.end = end;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	/**
	 * Returns where the line through the position in the rotation's direction meets this
	 * checkpoint's line, kept between its start and end. When the two lines are parallel the
	 * checkpoint's point nearest the position is returned.
	 */
	public Point getIntersectionPoint(Rotation rotation, Point position) {
		double dx = Math.cos(rotation.getRadians());
		double dy = Math.sin(rotation.getRadians());
		double ex = end.getX() - start.getX();
		double ey = end.getY() - start.getY();
		// This is the cross product of the ray direction and the checkpoint line; near zero means
		// the two are parallel.
		double denominator = dx * ey - dy * ex;
		double t;
		if (Math.abs(denominator) < 1e-9) {
			double lengthSquared = ex * ex + ey * ey;
			// A zero-length checkpoint gives t = 0, its start. Otherwise this is the position
			// projected onto the checkpoint line.
			t = lengthSquared == 0 ? 0
					: ((position.getX() - start.getX()) * ex + (position.getY() - start.getY()) * ey) / lengthSquared;
		} else {
			// t is the fraction of the way from start to end where the ray meets the line.
			t = ((position.getX() - start.getX()) * dy - (position.getY() - start.getY()) * dx) / -denominator;
		}
		// Clamping keeps the point on the segment: a t of 1.25 gives the end.
		t = Math.max(0, Math.min(1, t));
		return new Point(start.getX() + t * ex, start.getY() + t * ey);
	}
}
