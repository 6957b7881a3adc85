package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.track.surface.types.ObstacleSurfaceFactory;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * Represents the various types of obstacles that are available to the game.
 */
public enum ObstacleType {

	/**
	 * These identifiers are compared exactly, including case, against the "type" value of each
	 * obstacle.json.
	 */
	SOFT("soft"),
	TIRE("tire"),
	BLIMP("blimp"),
	AABB("aabb"),
	VORTEX("vortex");

	private final String identifier;

	/**
	 * Creates a new instance of an {@code ObstacleType} with the specified id.
	 * 
	 * @param identifier the id.
	 */
	private ObstacleType(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Returns the id associated with this object, read from the configuration JSON.
	 * 
	 * @return the id of this object.
	 */
	public String getId() {
		return identifier;
	}

	/**
	 * Creates an obstacle with the specified type.
	 * 
	 * @param world the world.
	 * @param pos the position.
	 * @param image the image.
	 * @param scale the scale.
	 * 
	 * @return the new obstacle.
	 */
	public Obstacle createObstacle(World world, Vec2 pos, BufferedImage image,
			float scale, Dimension trackSize, ObstacleFactory.ObstacleDescription desc, Random rand) {
		Obstacle obstacle;
		// Every constant needs a case here. The default case is reached only when a constant has
		// none.
		switch (this) {
			// handles the creation of SoftObstacles
			case SOFT:
				// The surface is attached after construction because the surface factory takes the
				// finished obstacle as its owner.
				SoftObstacle soft = new SoftObstacle(world, pos, image, scale, desc.imagePaths[0]);
				Surface surface = createSurface(desc.surfaceClass, soft, trackSize);
				soft.setSurface(surface);
				obstacle = soft;
				break;
			// handles the creation of HardObstacles
			case TIRE:
				// The first listed image path is recorded as the URL, whichever image was actually
				// drawn.
				obstacle = new TireObstacle(world, pos, image, scale, desc.imagePaths[0]);
				break;
			case BLIMP:
				// Unlike the other types, a blimp receives the whole description and the shared
				// Random.
				obstacle = new BlimpObstacle(world, pos, image, scale, desc, rand);
				break;
			case AABB:
				obstacle = new AABBObstacle(world, image, pos, scale, desc.imagePaths[0]);
				break;
			case VORTEX:
				obstacle = new VortexObstacle(world, pos, image, scale, desc.imagePaths[0]);
				break;
			default:
				throw new IllegalStateException("No constructor for obstacle type " + name() + " exists");
		}

		return obstacle;
	}

	/**
	 * Finds the obstacle type for the specified identifier.
	 * 
	 * @param id the obstacle identifier.
	 * @return the obstacle type for the specified identifier.
	 * @throws IllegalArgumentException if no obstacle type matches the identifier.
	 */
	public static ObstacleType getType(String id) {
		// A null or unknown id matches nothing and ends in the IllegalArgumentException below.
		for (ObstacleType t : values()) {
			if (t.identifier.equals(id)) {
				return t;
			}
		}

		throw new IllegalArgumentException("No obstacle matching " + id + " was found");
	}

	/**
	 * Creates a new {@link Surface} of the specified type.
	 * 
	 * @param className the surface type.
	 * @param obstacle the owner of the surface.
	 * @param size the size of the track.
	 * @return a new surface.
	 */
	public Surface createSurface(String className, Obstacle obstacle, Dimension size) {
		ObstacleSurfaceFactory factory = ObstacleSurfaceFactory.getInstance();
		return factory.createSurface(className, obstacle, size);
	}

}
