package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * An {@code AABBObstacle} is an {@link Obstacle} that never moves: a static, axis-aligned box the
 * size of its image.
 */
public class AABBObstacle implements HardObstacle {

	private final BufferedImage image;
	private final String imageURL;
	private final float scale;
	private Body body;

	/**
	 * Creates a new instance of {@code AABBObstacle}.
	 * 
	 * @param world the world.
	 * @param image the image.
	 * @param position the position, in pixels.
	 */
	public AABBObstacle(World world, BufferedImage image, Vec2 position, float scale, String imageURL) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyType.STATIC;
		// Pixels are converted to physics units by dividing by 15, as for the tires.
		bodyDef.position = position.mul(1 / 15f);
		// Static: the body never moves, so its position stays where it was created.
		body = world.createBody(bodyDef);

		PolygonShape shape = new PolygonShape();
		// setAsBox takes half sizes, and width / 15 / 2 = width / 30. A 60-pixel-wide image gives
		// a half-width of 2 units, 4 units across, which is 60 pixels again.
		shape.setAsBox(image.getWidth() / 30f, image.getHeight() / 30f);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		body.createFixture(fixtureDef);

		this.image = image;
		this.imageURL = imageURL;
		this.scale = scale;
	}

	@Override
	public Body getBody() {
		return body;
	}

	@Override
	public Surface getSurface() {
		// An obstacle has no surface of its own, so callers have to handle null.
		return null;
	}

	@Override
	public Point getPosition() {
		// Back from physics units to pixels, the inverse of the division by 15 above.
		return new Point(body.getPosition().x * 15, body.getPosition().y * 15);
	}

	@Override
	public Rotation getRotation() {
		// A static body keeps its angle of 0, so this is a quarter turn.
		return new Rotation(Math.PI / 2 + body.getAngle());
	}

	@Override
	public Dimension getSize() {
		// Unscaled image pixels; scale is not applied here.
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
		// Obstacles have no heading, so this throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void timestep(Track track, RaceCar[] cars) {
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
