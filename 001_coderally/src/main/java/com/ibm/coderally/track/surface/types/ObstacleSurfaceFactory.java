package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.track.surface.Surface;

/**
 * Creates the surfaces of obstacles by the class names that the obstacle descriptions give.
 */
public class ObstacleSurfaceFactory {

	private static final ObstacleSurfaceFactory instance = new ObstacleSurfaceFactory();

	public static ObstacleSurfaceFactory getInstance() {
		return instance;
	}

	/**
	 * Creates a surface.
	 * 
	 * @param className the class of the surface, a simple name standing for a class of this package.
	 * @param obstacle the obstacle owning the surface.
	 * @param trackSize the size of the track.
	 * @return the new surface.
	 * @throws IllegalArgumentException when no such surface class exists.
	 */
	public Surface createSurface(String className, Obstacle obstacle, Dimension trackSize) {
		// A name without a dot is taken from this package, so "MudSurface" becomes
		// com.ibm.coderally.track.surface.types.MudSurface. Dotted names are used as they stand.
		String name = className.indexOf('.') < 0 ? getClass().getPackage().getName() + "." + className : className;
		try {
			// The class needs a public constructor taking exactly (Obstacle, Dimension).
			return (Surface) Class.forName(name).getConstructor(Obstacle.class, Dimension.class)
					.newInstance(obstacle, trackSize);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalArgumentException("No surface " + className, e);
		}
	}
}
