package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * A {@code VortexObstacle} is an {@link Obstacle} without a physics body that spins: on each time
 * step it turns every car within its radius.
 */
public class VortexObstacle implements Obstacle {

	/**
	 * Radians a car within the vortex, and the vortex itself, turn in each time step.
	 */
	private static final double SPIN = 0.1;

	private final BufferedImage image;
	private final String imageURL;
	private final float scale;
	private final Point point;

	/**
	 * Starts at 0 and grows by SPIN every step; it is never wrapped back into 0 to 2π.
	 */
	private Rotation rotation = new Rotation(0.0);

	/**
	 * Creates a new vortex.
	 * 
	 * @param world the world.
	 * @param pos the position, in pixels.
	 * @param image the image.
	 */
	public VortexObstacle(World world, Vec2 pos, BufferedImage image, float scale, String imageURL) {
		this.image = image;
		this.imageURL = imageURL;
		this.scale = scale;
		this.point = new Point(pos.x, pos.y);
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public Point getPosition() {
		return point;
	}

	@Override
	public Rotation getRotation() {
		return rotation;
	}

	@Override
	public Dimension getSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public BufferedImage getImage() {
		return image;
	}

	@Override
	public float getOpacity() {
		return 1.0f;
	}

	@Override
	public double calculateHeading(Point point) {
		// A vortex has no heading to compute, so any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void timestep(Track track, RaceCar[] cars) {
		rotation = new Rotation(rotation.getRadians() + SPIN);
		// The radius comes from the image width alone: a 64-pixel-wide image gives 32, whatever
		// the scale.
		double radius = image.getWidth() / 2.0;
		for (RaceCar car : cars) {
			// Squared distances are compared to avoid a square root. A car exactly on the radius
			// is not turned.
			if (car.getPosition().getDistanceSquared(point) < radius * radius) {
				// Only the car's rotation changes, by the same SPIN as the vortex and towards
				// growing angles.
				car.setRotation(new Rotation(car.getRotation().getRadians() + SPIN));
			}
		}
	}

	@Override
	public String getImageURL() {
		return imageURL;
	}

	@Override
	public float getScale() {
		return scale;
	}

}
