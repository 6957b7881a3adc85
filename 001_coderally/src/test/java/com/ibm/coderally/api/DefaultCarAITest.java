/*
 * Drives DefaultCarAI through its callbacks (race start, checkpoint updated, off track, time step,
 * opponent or obstacle in proximity, car collision) and checks the target, heading, throttle and
 * brake that each AI setting leaves on a car. The car starts on the first track's start straight.
 * One DefaultCarAI per test instance is handed to every car that car() builds. Each assertion
 * reads the car built most recently, so a test that builds a new car calls the callbacks after
 * building it. Positions are track pixels with y growing downwards, and heading changes are
 * compared through turn() in degrees.
 */
package com.ibm.coderally.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.SoftObstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.geo.Vector;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.awt.image.BufferedImage;

import org.jbox2d.common.Vec2;
import org.junit.jupiter.api.Test;

class DefaultCarAITest {

	/**
	 * This is the first entry of /tracks/tracks.json, and the coordinates used below (checkpoint
	 * ends, lanes at y 620 and 700) are taken from that track.
	 */
	private static final Track TRACK = Tracks.getTracks().get(0);
	private static final CheckPoint FIRST = TRACK.getCheckpoints().get(0);
	private static final CheckPoint SECOND = TRACK.getCheckpoints().get(1);
	/** Marks a heading that no AI call has set. */
	private static final Rotation UNSET = new Rotation(123.0);

	/**
	 * Only cars from car() are built with this instance; opponents get a separate DefaultCarAI
	 * each.
	 */
	private final DefaultCarAI ai = new DefaultCarAI();

	private RaceCar car(RaceStartAI start, CheckpointAI checkpoint, OffTrackAI offTrack, OpponentInProximityAI opponent) {
		// This is player 0, named "me", built with the given settings; the position and rotation
		// set next replace wherever CarFactory placed it.
		RaceCar car = CarFactory.createCar(TRACK, 0, "me", new Car.AISettings(start, checkpoint, offTrack, opponent), ai);
		// On the start straight, facing along it, between the first checkpoint's start (600,580)
		// and end (600,740).
		car.setPosition(new Point(640, 624));
		// A rotation of π points along −x, so the car faces towards x = 600, and a car with a
		// larger x is behind it.
		car.setRotation(new Rotation(Math.PI));
		return car;
	}

	private RaceCar car(OpponentInProximityAI opponent) {
		return car(RaceStartAI.AGGRESSIVE_START, CheckpointAI.ACCELERATE, OffTrackAI.ACCELERATE, opponent);
	}

	private RaceCar opponent(Point position) {
		RaceCar other = CarFactory.createCar(TRACK, 1, "ai", new Car.AISettings(RaceStartAI.AGGRESSIVE_START,
				CheckpointAI.ACCELERATE, OffTrackAI.ACCELERATE, OpponentInProximityAI.IGNORE), new DefaultCarAI());
		other.setPosition(position);
		return other;
	}

	/** The angle in degrees the heading turns from the rotation, negative to the left. */
	private static double turn(Car car) {
		// Both angles are in radians, so the difference is converted; a heading equal to the
		// rotation gives 0.
		return Math.toDegrees(car.getHeading().getRadians() - car.getRotation().getRadians());
	}

	@Test
	void raceStartSettingsPickLaneAndThrottle() {
		// The first checkpoint runs 160 px from (600,580) to (600,740). y 620 lies a quarter of
		// the way along and y 700 three quarters, so AGGRESSIVE_START takes the upper lane and the
		// other two the lower one, with SLOW_START at half throttle.
		Object[][] expected = { { RaceStartAI.AGGRESSIVE_START, new Point(600, 620), 100 },
				{ RaceStartAI.FAST_START, new Point(600, 700), 100 }, { RaceStartAI.SLOW_START, new Point(600, 700), 50 } };
		for (Object[] row : expected) {
			RaceCar car = car((RaceStartAI) row[0], CheckpointAI.ACCELERATE, OffTrackAI.ACCELERATE, OpponentInProximityAI.IGNORE);
			// The brake is set first so that the assertion below shows onRaceStart releasing it to
			// 0.
			car.setBrakePercent(100);
			ai.onRaceStart();
			assertEquals(row[1], car.getTarget(), row[0].toString());
			assertEquals(row[2], car.getAccelerationPercent());
			assertEquals(0, car.getBrakePercent());
		}
	}

	@Test
	void checkpointSettingsAimAtTheNextLane() {
		RaceCar car = car(RaceStartAI.AGGRESSIVE_START, CheckpointAI.ACCELERATE, OffTrackAI.ACCELERATE, OpponentInProximityAI.IGNORE);
		car.setBrakePercent(100);
		car.setCheckpoint(SECOND);
		// The car already holds SECOND, and the callback is given FIRST, the checkpoint just
		// passed; the new target is expected on SECOND.
		ai.onCheckpointUpdated(FIRST);
		assertEquals(AIUtils.getClosestLane(SECOND, car.getPosition()), car.getTarget());
		assertEquals(100, car.getAccelerationPercent());
		assertEquals(0, car.getBrakePercent());

		for (CheckpointAI setting : new CheckpointAI[] { CheckpointAI.OVERCOMPENSATE, CheckpointAI.UNDERCOMPENSATE }) {
			car = car(RaceStartAI.AGGRESSIVE_START, setting, OffTrackAI.ACCELERATE, OpponentInProximityAI.IGNORE);
			car.setCheckpoint(SECOND);
			ai.onCheckpointUpdated(FIRST);
			double angle = car.calculateHeading(car.getTarget());
			// The lane at (302,555) lies ahead and to the right of a car facing -x on screen.
			double factor = setting == CheckpointAI.OVERCOMPENSATE ? 0.85 : 1.33;
			// calculateHeading's value is compared directly with turn's degrees. OVERCOMPENSATE
			// divides by 0.85, turning about 1.18 times the angle, and UNDERCOMPENSATE divides by
			// 1.33, turning about 0.75 times.
			assertEquals(angle / factor, turn(car), 1e-9, setting.toString());
		}
	}

	@Test
	void offTrackSettings() {
		RaceCar car = car(RaceStartAI.AGGRESSIVE_START, CheckpointAI.ACCELERATE, OffTrackAI.ACCELERATE, OpponentInProximityAI.IGNORE);
		car.setPosition(new Point(640, 800));
		car.setRotation(new Rotation(-Math.PI * 3 / 4));
		// Along −3π/4 the car reaches x = 600 after 40 px in x, at y = 760.
		// CheckPoint.getIntersectionPoint gives t = (760 − 580) / 160 = 1.125 there, which clamps
		// to 1, the end (600,740).
		ai.onOffTrack();
		// Heading up and left from (640,800), the car meets the first checkpoint's line at (600,760),
		// past its end, so the end is the target, turned to by 4/3 of its angle.
		assertEquals(FIRST.getEnd(), car.getTarget());
		assertEquals(car.calculateHeading(FIRST.getEnd()) / 0.75, turn(car), 1e-9);
		// The next checkpoint ends OFFTRACK.
		car.setCheckpoint(SECOND);
		ai.onCheckpointUpdated(FIRST);
		assertEquals(AIUtils.getClosestLane(SECOND, car.getPosition()), car.getTarget());

		car = car(RaceStartAI.AGGRESSIVE_START, CheckpointAI.ACCELERATE, OffTrackAI.STOP_AND_REALIGN, OpponentInProximityAI.IGNORE);
		car.setAccelerationPercent(100);
		ai.onOffTrack();
		assertEquals(100, car.getBrakePercent());
		assertEquals(0, car.getAccelerationPercent());
		// The car is re-aimed only once it has slowed below 5.
		car.setHeading(UNSET);
		// |(30,40)| = 50, above the threshold, so braking goes on; the next velocity has a length
		// of 3.
		car.setVelocity(new Vector(30, 40, 0));
		ai.onTimeStep();
		assertEquals(UNSET, car.getHeading());
		assertEquals(100, car.getBrakePercent());
		car.setVelocity(new Vector(3, 0, 0));
		ai.onTimeStep();
		assertNotEquals(UNSET, car.getHeading());
		assertEquals(0, car.getBrakePercent());
		assertEquals(100, car.getAccelerationPercent());

		car = car(RaceStartAI.AGGRESSIVE_START, CheckpointAI.ACCELERATE, OffTrackAI.IGNORE, OpponentInProximityAI.IGNORE);
		Point target = car.getTarget();
		car.setAccelerationPercent(100);
		ai.onOffTrack();
		assertEquals(target, car.getTarget());
		assertEquals(100, car.getAccelerationPercent());
	}

	@Test
	void timeStepInRaceReaimsOnlyWhenNotClosingIn() {
		RaceCar car = car(OpponentInProximityAI.IGNORE);
		ai.onRaceStart();
		// Moving towards the target (600,620) keeps the heading.
		car.setHeading(UNSET);
		// The distance to (600,620) falls from about 40.2 at (640,624) to about 30.1 here. At
		// (640,630) it rises to about 41.2, and the last step keeps that position, so the distance
		// stays the same.
		car.setPosition(new Point(630, 623));
		ai.onTimeStep();
		assertEquals(UNSET, car.getHeading());
		// Moving away re-aims.
		car.setPosition(new Point(640, 630));
		ai.onTimeStep();
		assertNotEquals(UNSET, car.getHeading());
		// So does standing still.
		car.setHeading(UNSET);
		ai.onTimeStep();
		assertNotEquals(UNSET, car.getHeading());
	}

	@Test
	void opponentAvoidAndIgnore() {
		RaceCar car = car(OpponentInProximityAI.AVOID);
		ai.onRaceStart();
		// From (610,700) the end (600,740) is about 41.2 px away and the start about 120.4, so the
		// car takes the start. After the move to (610,590) the start is about 14.1 away and the
		// end about 150.3, so the car switches to the end.
		RaceCar other = opponent(new Point(610, 700));
		// The other car is nearer the checkpoint's end, so the car heads for the start.
		ai.onOpponentInProximity(other);
		assertEquals(FIRST.getStart(), car.getTarget());
		// AVOID follows the other car on each step and ignores checkpoint updates.
		other.setPosition(new Point(610, 590));
		ai.onTimeStep();
		assertEquals(FIRST.getEnd(), car.getTarget());
		car.setCheckpoint(SECOND);
		ai.onCheckpointUpdated(FIRST);
		assertEquals(FIRST.getEnd(), car.getTarget());

		car = car(OpponentInProximityAI.IGNORE);
		ai.onRaceStart();
		ai.onOpponentInProximity(opponent(new Point(610, 700)));
		// With IGNORE the car keeps its AGGRESSIVE_START lane despite the same nearby car.
		assertEquals(new Point(600, 620), car.getTarget());
	}

	@Test
	void moveAlongsideOnlyBehindACarInTheSameLane() {
		RaceCar car = car(OpponentInProximityAI.MOVE_ALONGSIDE);
		ai.onRaceStart();
		// At x = 700 this car is 60 px behind the car under test and shares its target, yet the
		// lane is kept.
		RaceCar behind = opponent(new Point(700, 624));
		behind.setTarget(car.getTarget());
		ai.onOpponentInProximity(behind);
		assertEquals(new Point(600, 620), car.getTarget());

		// At x = 620 this car is 20 px ahead in the same lane, so the car under test moves to the
		// other lane at (600,700).
		RaceCar ahead = opponent(new Point(620, 624));
		ahead.setTarget(car.getTarget());
		ai.onOpponentInProximity(ahead);
		assertEquals(new Point(600, 700), car.getTarget());
	}

	@Test
	void attackFollowsTheCarAheadUntilTheyCollide() {
		RaceCar car = car(OpponentInProximityAI.ATTACK);
		ai.onRaceStart();
		car.setAccelerationPercent(0);
		ai.onOpponentInProximity(opponent(new Point(700, 624)));
		assertEquals(0, car.getAccelerationPercent(), "a car behind is not attacked");

		// The attacker first takes this car's target (600,700) and full throttle, then on each
		// time step targets the car's current position.
		RaceCar ahead = opponent(new Point(620, 640));
		ahead.setTarget(new Point(600, 700));
		ai.onOpponentInProximity(ahead);
		assertEquals(new Point(600, 700), car.getTarget());
		assertEquals(100, car.getAccelerationPercent());
		ai.onTimeStep();
		assertEquals(ahead.getPosition(), car.getTarget());

		// A collision with another car leaves the attack on.
		ai.onCarCollision(opponent(new Point(650, 600)));
		ahead.setPosition(new Point(610, 650));
		ai.onTimeStep();
		assertEquals(ahead.getPosition(), car.getTarget());

		// Hitting the attacked car ends it; the car races on.
		ai.onCarCollision(ahead);
		ahead.setPosition(new Point(605, 655));
		ai.onTimeStep();
		assertNotEquals(ahead.getPosition(), car.getTarget());
	}

	@Test
	void collisionInRaceSwitchesLaneWhenBothAimAtTheSamePoint() {
		RaceCar car = car(OpponentInProximityAI.IGNORE);
		ai.onRaceStart();
		car.setAccelerationPercent(0);
		// Both cars aim at (600,620), the upper lane, so after the collision the car under test
		// takes the lower lane (600,700) and goes from the 0 set above to full throttle.
		RaceCar other = opponent(new Point(650, 630));
		other.setTarget(new Point(600, 620));
		ai.onCarCollision(other);
		assertEquals(new Point(600, 700), car.getTarget());
		assertEquals(100, car.getAccelerationPercent());
	}

	@Test
	void obstacleIsAvoidedTowardsTheFarEnd() {
		RaceCar car = car(OpponentInProximityAI.ATTACK);
		ai.onRaceStart();
		// The obstacle is placed at (600,590), 10 px from the first checkpoint's start (600,580).
		// The car is expected to aim at the end (600,740), 150 px away, and to turn away from its
		// rotation.
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		ai.onObstacleInProximity(new SoftObstacle(null, new Vec2(600, 590), image, 1, "/mud.png"));
		assertEquals(FIRST.getEnd(), car.getTarget());
		assertNotEquals(0.0, turn(car));
	}
}
