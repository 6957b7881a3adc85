/*
 * Represents a tire as a dynamic JBox2D circle that cars can push around. The constructor creates
 * the body in the given world and converts pixel coordinates to world units by dividing by 15.
 * getPosition multiplies by 15 to convert back. The rendered rotation follows the body's angle, so
 * the image turns with the physics. Tires have no surface and do nothing per timestep; all motion
 * comes from the world's simulation.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * A {@code TireObstacle} is an {@link Obstacle} that represents a tire on the track.
 */
public class TireObstacle implements HardObstacle {

	private final BufferedImage image;
	private final String imageURL;
	private final float scale;
	private Body body;

	/**
	 * Creates a new instance of {@code TireObstacle}.
	 * 
	 * @param world the world.
	 * @param position the position.
	 * @param image the image.
	 */
	public TireObstacle(World world, Vec2 position, BufferedImage image,
			float scale, String imageURL) {
		// Define the dynamic body
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyType.DYNAMIC;
		// Pixels to world units: a position of (300,150) becomes (20,10), and getPosition converts
		// it back to (300,150).
		bodyDef.position = position.mul(1 / 15f);
		body = world.createBody(bodyDef);
		this.imageURL = imageURL;
		CircleShape shape = new CircleShape();
		// The radius is set in world units from the scale alone, not divided by 15 like the
		// position.
		shape.m_radius = .75f * scale;

		// Define the dynamic body fixture
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		// Dividing by the circle's area keeps the mass at 0.85 for any scale. With scale 1, the
		// radius is 0.75, the area is about 1.767 and the density is about 0.481.
		fixtureDef.density = (float) (0.85f / (shape.m_radius * shape.m_radius * Math.PI));
		body.createFixture(fixtureDef);

		// The strong damping makes a pushed tire stop sliding and spinning quickly.
		body.setLinearDamping(4.0f);
		body.setAngularDamping(10.0f);

		this.image = image;
		this.scale = scale;
	}

	@Override
	public Body getBody() {
		return body;
	}

	@Override
	public Surface getSurface() {
		// A tire changes nothing about the ground under it, so there is no surface.
		return null;
	}

	@Override
	public Point getPosition() {
		return new Point(body.getPosition().x * 15, body.getPosition().y * 15);
	}

	@Override
	public Rotation getRotation() {
		// A quarter turn is added to the body angle, so a body angle of 0 gives a rotation of
		// PI/2.
		return new Rotation(Math.PI / 2 + body.getAngle());
	}

	@Override
	public Dimension getSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public BufferedImage getImage() {
		return image;
	}

	public float getOpacity() {
		return 1.0f;
	}

	@Override
	public double calculateHeading(Point point) {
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
