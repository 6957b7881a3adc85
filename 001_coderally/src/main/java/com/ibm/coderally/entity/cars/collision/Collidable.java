package com.ibm.coderally.entity.cars.collision;

import com.ibm.coderally.geo.Point;

/**
 * An area on the track that a car can drive onto.
 */
public interface Collidable {

	/**
	 * @return the corners of the area, in order around it.
	 */
	Point[] getVertices();
}
