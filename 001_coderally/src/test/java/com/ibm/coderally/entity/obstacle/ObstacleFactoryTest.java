/*
 * Tests that the obstacle factory turns a one-type track definition into obstacles of the expected
 * class, surface, body type, size and position, and that the moving ones act over timesteps. Every
 * test but the last two goes through build, which parses a small track JSON naming one obstacle
 * type and a scale. It then asks an ObstacleFactory for a random obstacle group centred at
 * (300,150). The tests share the zero-gravity jbox2d World field, which JUnit's default per-method
 * lifecycle creates anew for each test.
 */
package com.ibm.coderally.entity.obstacle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.junit.jupiter.api.Test;

class ObstacleFactoryTest {

	private final World world = new World(new Vec2(0, 0), true);

	private Obstacle[] build(String type, float scale) throws Exception {
		// The scale is spliced in as a JSON number (2 becomes "2.0"), the obstacles array holds
		// the one type under test, and the checkpoints are left empty.
		Track track = new ObjectMapper().readValue("{\"name\":\"T\",\"image\":\"/tracks/oval/track.jpg\",\"scale\":" + scale
				+ ",\"obstacles\":[\"" + type + "\"],\"checkpoints\":[]}", Track.class);
		// A Random seeded with 1 fixes the factory's random choices, so the offsets and sizes
		// asserted below repeat on every run.
		return new ObstacleFactory(track).getRandomObstacle(world, new Vec2(300, 150), new Random(1));
	}

	@Test
	void softObstacleLaysItsSurface() throws Exception {
		Obstacle[] obstacles = build("soft", 1);
		assertEquals(1, obstacles.length);
		SoftObstacle mud = assertInstanceOf(SoftObstacle.class, obstacles[0]);
		assertEquals("/obstacles/soft/mud.png", mud.getImageURL());
		assertEquals(0.5f, mud.getSurface().getTraction());
		assertTrue(mud.getSurface().contains(new Point(300, 150)));
		// The 60x40 image is turned by 90 degrees, so 25 pixels beside the centre is off it.
		assertFalse(mud.getSurface().contains(new Point(325, 150)));
		// After the quarter turn the 60-pixel side runs along y, so the half-extent there is 30
		// and a point 25 below the centre is still on the mud.
		assertTrue(mud.getSurface().contains(new Point(300, 175)));
	}

	@Test
	void tiresAreScaledDynamicBodiesAtTheirOffsets() throws Exception {
		Obstacle[] tires = build("tire", 2);
		assertEquals(3, tires.length);
		for (Obstacle tire : tires) {
			assertEquals(BodyType.DYNAMIC, assertInstanceOf(TireObstacle.class, tire).getBody().getType());
			// At scale 2 each tire is 40 pixels wide.
			assertEquals(40, tire.getSize().getWidth());
			assertNull(tire.getSurface());
		}
		// Offsets (20,0) and (10,-18) are doubled by the scale.
		assertEquals(340, tires[1].getPosition().getX(), 1e-3);
		// The third tire's offset (10,-18) doubles to (20,-36), so its y is 150 - 36 = 114.
		assertEquals(114, tires[2].getPosition().getY(), 1e-3);
	}

	@Test
	void cratesAreStaticBoxes() throws Exception {
		Obstacle[] crates = build("aabb", 1);
		assertEquals(2, crates.length);
		HardObstacle crate = assertInstanceOf(AABBObstacle.class, crates[1]);
		assertEquals(BodyType.STATIC, crate.getBody().getType());
		// The second crate sits 44 pixels right of the centre: 300 + 44 = 344.
		assertEquals(344, crate.getPosition().getX(), 1e-3);
		// The fixture is tested in body coordinates, so each pixel point is divided by 15.
		// (350,155) lies inside the crate and (370,155) lies beyond it.
		assertTrue(crate.getBody().getFixtureList().testPoint(new Vec2(350f / 15, 155f / 15)));
		assertFalse(crate.getBody().getFixtureList().testPoint(new Vec2(370f / 15, 155f / 15)));
	}

	@Test
	void blimpDriftsAndComesBackOnTheOtherSide() throws Exception {
		Obstacle blimp = assertInstanceOf(BlimpObstacle.class, build("blimp", 1)[0]);
		assertEquals(0.5f, blimp.getOpacity());
		// The first known track's image size is the area the blimp must stay inside.
		Track track = Tracks.getTracks().get(0);
		double width = track.getImage().getWidth();
		double height = track.getImage().getHeight();
		// Over 2000 steps the blimp must move on every step and stay within the image, so drifting
		// off one edge has to bring it back rather than leave it outside.
		for (int i = 0; i < 2000; i++) {
			Point before = blimp.getPosition();
			blimp.timestep(track, new RaceCar[0]);
			Point after = blimp.getPosition();
			assertTrue(after.getX() >= 0 && after.getX() < width && after.getY() >= 0 && after.getY() < height);
			assertNotEquals(before, after);
		}
	}

	@Test
	void vortexTurnsOnlyTheCarsWithinIt() throws Exception {
		Obstacle vortex = assertInstanceOf(VortexObstacle.class, build("vortex", 1)[0]);
		Track track = Tracks.getTracks().get(0);
		RaceCar near = CarFactory.createCar(track, 0, "a", null, new DefaultCarAI());
		RaceCar far = CarFactory.createCar(track, 1, "b", null, new DefaultCarAI());
		// The near car is put 10 pixels from the vortex centre on each axis; the far car stays
		// where CarFactory placed it for grid slot 1.
		near.setPosition(new Point(310, 160));
		double nearRotation = near.getRotation().getRadians();
		double farRotation = far.getRotation().getRadians();
		vortex.timestep(track, new RaceCar[] { near, far });
		// One timestep turns the near car by exactly 0.1 radians and leaves the far one unchanged.
		assertEquals(nearRotation + 0.1, near.getRotation().getRadians(), 1e-9);
		assertEquals(farRotation, far.getRotation().getRadians());
	}

	@Test
	void unknownTypesAndSurfacesAreRefused() {
		// Type names must match exactly: "soft" works in build above, but "Soft" is refused.
		assertThrows(IllegalArgumentException.class, () -> ObstacleType.getType("Soft"));
		assertThrows(IllegalArgumentException.class, () -> ObstacleType.SOFT.createSurface("LavaSurface", null, null));
	}

	@Test
	void softObstacleVerticesAreTurnedAboutItsCentre() {
		SoftObstacle soft = new SoftObstacle(world, new Vec2(100, 100), new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), 1, "/x.png");
		// The 40x20 image is turned a quarter turn, so the corners span 20 on x and 40 on y around
		// (100,100), listed top-left, top-right, bottom-right, bottom-left.
		Point[] expected = { new Point(90, 80), new Point(110, 80), new Point(110, 120), new Point(90, 120) };
		Point[] vertices = soft.getVertices();
		for (int i = 0; i < 4; i++) {
			// Casting toward zero may leave a corner one pixel short.
			assertEquals(expected[i].getX(), vertices[i].getX(), 1.0);
			assertEquals(expected[i].getY(), vertices[i].getY(), 1.0);
		}
	}
}
