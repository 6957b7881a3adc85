package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;

import java.util.List;

/**
 * Helpers for car AIs. A checkpoint has two lanes, at a quarter and at three quarters of the way
 * from its start to its end.
 */
public class AIUtils {

	/**
	 * @return the lane of the checkpoint nearer the position.
	 */
	public static Point getClosestLane(CheckPoint checkpoint, Point position) {
		Point[] lanes = getLanes(checkpoint);
		// On equal distances lanes[0] wins. getAlternativeLane then answers lanes[1], so the two
		// methods never give the same lane.
		return lanes[0].getDistanceSquared(position) <= lanes[1].getDistanceSquared(position) ? lanes[0] : lanes[1];
	}

	/**
	 * @return the lane of the checkpoint farther from the position.
	 */
	public static Point getAlternativeLane(CheckPoint checkpoint, Point position) {
		Point[] lanes = getLanes(checkpoint);
		return lanes[0].getDistanceSquared(position) <= lanes[1].getDistanceSquared(position) ? lanes[1] : lanes[0];
	}

	/**
	 * The lanes are at a quarter and three quarters of the checkpoint. For a start of (0,0) and an
	 * end of (8,4), the lanes are (2,1) and (6,3).
	 */
	private static Point[] getLanes(CheckPoint checkpoint) {
		Point s = checkpoint.getStart();
		double dx = checkpoint.getEnd().getX() - s.getX();
		double dy = checkpoint.getEnd().getY() - s.getY();
		return new Point[] { s.move(dx / 4, dy / 4), s.move(dx * 3 / 4, dy * 3 / 4) };
	}

	/**
	 * Steers the car straight at its target.
	 */
	public static void recalculateHeading(Car car) {
		recalculateHeading(car, 1.0);
	}

	/**
	 * Steers the car towards its target, turning by the angle to the target divided by the factor:
	 * a factor under 1 turns further than the target, over 1 less far.
	 */
	public static void recalculateHeading(Car car, double factor) {
		Point position = car.getPosition();
		Point target = car.getTarget();
		double rotation = car.getRotation().getRadians();
		// calculateHeading answers 0 to 180 degrees and gives no side. For example, 30 degrees
		// with a factor of 2 turns 15 degrees; the side comes from the cross product below.
		double turn = Math.toRadians(car.calculateHeading(target) / factor);
		// The sign of the cross product of the car's direction and the way to the target tells
		// the side of the turn.
		double cross = Math.cos(rotation) * (target.getY() - position.getY())
				- Math.sin(rotation) * (target.getX() - position.getX());
		car.setHeading(new Rotation(cross < 0 ? rotation - turn : rotation + turn));
	}

	/**
	 * Tells whether a car is ahead of another in the race: it has a later checkpoint to reach, or
	 * the same one and is nearer to it. The checkpoints go round, so a checkpoint counts as later
	 * when it is less than half a lap further on.
	 * 
	 * @return true when car is ahead of other.
	 */
	public static boolean isCarAhead(Track track, Car car, Car other) {
		List<CheckPoint> checkpoints = track.getCheckpoints();
		int count = checkpoints.size();
		// floorMod keeps the gap in 0 to count-1 when car's index is the lower one. With 10
		// checkpoints, car at 1 and other at 9: floorMod(-8, 10) = 2, so car is two checkpoints
		// ahead.
		int ahead = Math.floorMod(checkpoints.indexOf(car.getCheckpoint()) - checkpoints.indexOf(other.getCheckpoint()), count);
		if (ahead == 0) {
			CheckPoint next = car.getCheckpoint();
			Point middle = new Point((next.getStart().getX() + next.getEnd().getX()) / 2,
					(next.getStart().getY() + next.getEnd().getY()) / 2);
			// Equal distances answer false, so neither car counts as ahead of the other.
			return car.getPosition().getDistanceSquared(middle) < other.getPosition().getDistanceSquared(middle);
		}
		// With 10 checkpoints, a gap of 1 to 5 counts as ahead and a gap of 6 to 9 as behind.
		return ahead <= count / 2;
	}
}
