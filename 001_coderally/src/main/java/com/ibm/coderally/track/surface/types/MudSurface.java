package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.collision.Collidable;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.surface.Surface;

/**
 * Mud covering the area of its obstacle, within the track: a car on it keeps half its grip.
 */
public class MudSurface implements Surface {

	private final Obstacle owner;
	private final Dimension trackSize;

	public MudSurface(Obstacle owner, Dimension trackSize) {
		this.owner = owner;
		this.trackSize = trackSize;
	}

	@Override
	public boolean contains(Point point) {
		// Points outside the track never count, even where the obstacle outline reaches past its
		// edge.
		if (point.getX() < 0 || point.getY() < 0 || point.getX() > trackSize.getWidth()
				|| point.getY() > trackSize.getHeight()) {
			return false;
		}
		// A ray from the point towards +x crosses the outline an odd number of times when the
		// point is inside.
		Point[] vertices = ((Collidable) owner).getVertices();
		boolean inside = false;
		// j trails i, so the last vertex pairs with the first and the outline is closed.
		for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
			Point a = vertices[i];
			Point b = vertices[j];
			// The first test passes only when the edge crosses the point's height, so b.getY() -
			// a.getY() is never zero in the division.
			if ((a.getY() > point.getY()) != (b.getY() > point.getY()) && point.getX() < (b.getX() - a.getX())
					* (point.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public float getTraction() {
		return 0.5f;
	}
}
