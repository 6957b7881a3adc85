package com.ibm.coderally.entity.obstacle;

import org.jbox2d.dynamics.Body;

/**
 * An {@link Obstacle} with a physics body that cars collide with.
 */
public interface HardObstacle extends Obstacle {

	/**
	 * The jbox2d body in the world that cars collide with.
	 */
	Body getBody();
}
