package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * A {@code BlimpObstacle} is an {@link Obstacle} flying over the track: it has no physics body, is
 * drawn half transparent and drifts in a random direction, coming back in on the other side when
 * it leaves the track.
 */
public class BlimpObstacle implements Obstacle {

	/**
	 * Pixels flown in each time step, at scale 1.
	 */
	private static final double SPEED = 1.5;

	private final BufferedImage image;
	private final String imageURL;
	private final Rotation rotation;
	private final float scale;

	private Point point;

	/**
	 * Creates a new blimp.
	 * 
	 * @param world the world.
	 * @param pos the position, in pixels.
	 * @param image the image.
	 * @param scale the scale.
	 * @param desc the description of the obstacle, whose first image is recorded as the URL.
	 * @param rand picks the direction of flight.
	 */
	public BlimpObstacle(World world, Vec2 pos, BufferedImage image, float scale,
			ObstacleFactory.ObstacleDescription desc, Random rand) {
		this.image = image;
		this.imageURL = desc.imagePaths[0];
		this.scale = scale;
		// The direction is drawn once, uniformly from 0 up to 2π, and never changes afterwards
		// because the field is final.
		this.rotation = new Rotation(rand.nextDouble() * 2 * Math.PI);
		this.point = new Point(pos.x, pos.y);
	}

	@Override
	public Surface getSurface() {
		// A blimp flies over the track, so it lays no surface.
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
		return 0.5f;
	}

	@Override
	public double calculateHeading(Point point) {
		// A blimp has no heading to compute, so any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void timestep(Track track, RaceCar[] cars) {
		double width = track.getImage().getWidth();
		double height = track.getImage().getHeight();
		// Each step covers SPEED times scale pixels: at scale 2 that is 3 pixels along the fixed
		// direction.
		double x = point.getX() + SPEED * scale * Math.cos(rotation.getRadians());
		double y = point.getY() + SPEED * scale * Math.sin(rotation.getRadians());
		// Adding the size before taking % keeps the result non-negative, because Java's % keeps
		// the sign of x. With width 800, x = -1.2 becomes 798.8. This holds only while one step is
		// shorter than the track.
		point = new Point((x + width) % width, (y + height) % height);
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
