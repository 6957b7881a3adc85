package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.track.surface.Surface;

/**
 * An {@link Entity} put on the track by the {@link ObstacleFactory}.
 */
public interface Obstacle extends Entity {

	/**
	 * @return the surface that this obstacle lays on the track, or null when it has none.
	 */
	Surface getSurface();
}
