package com.ibm.coderally.track.surface;

import com.ibm.coderally.geo.Point;

/**
 * A part of the track whose ground differs from the road, laid by an obstacle.
 */
public interface Surface {

	/**
	 * @return whether the point lies on this surface.
	 */
	boolean contains(Point point);

	/**
	 * @return the share of a car's grip kept on this surface: 1 on the road, less where the car
	 *         slides or is slowed.
	 */
	float getTraction();
}
