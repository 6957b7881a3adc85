package com.ibm.coderally.entity;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;

/**
 * Anything placed on the track and drawn in a race: cars and obstacles.
 */
public interface Entity {

	/**
	 * @return the centre of the entity, in track pixels.
	 */
	Point getPosition();

	Rotation getRotation();

	/**
	 * @return the size of the entity's image, in track pixels.
	 */
	Dimension getSize();

	/**
	 * @return the angle in degrees, from 0 to 180, between the entity's rotation and the direction
	 *         from its position to the point.
	 */
	double calculateHeading(Point point);

	/**
	 * Called once for every step of the race.
	 */
	void timestep(Track track, RaceCar[] cars);

	/**
	 * @return the path of the entity's image among the game's resources.
	 */
	String getImageURL();

	float getOpacity();

	/**
	 * The replay multiplies this by its own scale when the entity is drawn.
	 */
	float getScale();
}
