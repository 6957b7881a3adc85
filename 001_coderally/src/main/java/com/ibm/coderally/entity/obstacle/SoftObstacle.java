/*
 * Represents an obstacle with no physics body, drawn from a scaled image at a position that only
 * changes through setPosition, with a rotation fixed at construction. Its effect on cars comes
 * entirely from the Surface attached afterwards through setSurface; the SOFT case in ObstacleType
 * attaches it right after construction. getVertices derives the corner points from the position
 * and the image size, while velocity, timestep and heading describe an object that does not move.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.collision.Collidable;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.geo.Vector;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * A {@code SoftObstacle} is an {@link Obstacle} without a physics body; its effect comes from its
 * {@link Surface}.
 */
public class SoftObstacle implements Collidable, Obstacle {

	private final BufferedImage image;
	private final String imageURL;
	private final Rotation rotation;
	private final float scale;

	private Point point;
	private Surface surface;

	/**
	 * Shared by every instance as the velocity returned by getVelocityVector, since no body moves
	 * this obstacle.
	 */
	private final static Vector ZERO = new Vector(0.0, 0.0, 1.0);

	/**
	 * Creates a new obstacle with the specified image and position.
	 * 
	 * @param world the world in which the obstacle is created.
	 * @param image the image.
	 * @param pos the position.
	 */
	public SoftObstacle(World world, Vec2 pos, BufferedImage image, float scale, String imageURL) {
		this.image = image;
		this.imageURL = imageURL;
		// The rotation is final, so getRotation returns this same object for the obstacle's whole
		// life, and getVertices rotates the corners by it.
		rotation = new Rotation(90);
		this.scale = scale;

		this.setPosition(new Point(pos.x, pos.y));
	}
	
	/**
	 * Returns null until setSurface is called, so code that creates a SoftObstacle outside
	 * ObstacleType must attach a surface itself.
	 */
	@Override
	public Surface getSurface() {
		return surface;
	}

	/**
	 * Sets the {@link Surface} of this obstacle.
	 * 
	 * @param surface the surface.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	@Override
	public Point getPosition() {
		return point;
	}

	public void setPosition(Point point) {
		this.point = point;
	}

	@Override
	public Rotation getRotation() {
		return rotation;
	}

	public BufferedImage getImage() {
		return image;
	}

	public float getOpacity() {
		return 1.0f;
	}

	@Override
	public Dimension getSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public Point[] getVertices() {
		Point[] ret = new Point[4];
		Point pos = getPosition();
		Dimension size = getSize();

		// The first corner is centred on the position. For a 20x10 image at (100,50), the corners
		// come out as (90,55), (90,45), (110,45) and (110,55) before rotation.
		Point origin = new Point(pos.getX() - size.getWidth() / 2, pos.getY() + size.getHeight() / 2);
		double rot = getRotation().getRadians();

		ret[0] = origin;
		ret[1] = origin.move(0, -size.getHeight());
		ret[2] = origin.move(size.getWidth(), -size.getHeight());
		ret[3] = origin.move(size.getWidth(), 0);

		// A non-zero rotation turns each corner about the position with the standard 2D rotation
		// matrix.
		if (rot != 0) {
			double cos = Math.cos(rot);
			double sin = Math.sin(rot);
			int cx = getPosition().getIntX();
			int cy = getPosition().getIntY();
			for (int i = 0; i < ret.length; i++) {
				// The centre comes from getIntX/getIntY and the results are cast to int, so the
				// rotated corners are truncated to whole pixels.
				int x = cx + (int) ((ret[i].getX() - cx) * cos - (ret[i].getY() - cy) * sin);
				int y = cy + (int) ((ret[i].getX() - cx) * sin + (ret[i].getY() - cy) * cos);
				ret[i] = new Point(x, y);
			}

			return ret;
		}

		return ret;
	}

	public Vector getVelocityVector() {
		return ZERO;
	}

	@Override
	public double calculateHeading(Point point) {
		// Callers must not ask a soft obstacle for a heading, because this always throws.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void timestep(Track track, RaceCar[] cars) {
	}

	public String getImageURL() {
		return imageURL;
	}
	
	@Override
	public float getScale() {
		return scale;
	}

}
