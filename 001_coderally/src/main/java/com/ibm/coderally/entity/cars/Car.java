/*
 * Holds a car's state, shared between its AI and the race. The AI writes the target, heading,
 * acceleration and brake, and the race writes the position, rotation, velocity and checkpoint.
 * Heading and target start at the starting rotation and position, so they are never null before
 * the AI acts. The checkpoint stays null until setCheckpoint is called.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.geo.Vector;
import com.ibm.coderally.track.Track;

/**
 * A car as its AI sees it. The AI sets the target, heading, acceleration and brake; the race moves
 * the car and updates its position, rotation, velocity and checkpoint.
 */
public class Car implements Entity {

	/**
	 * The four settings of an intermediate AI.
	 */
	public static class AISettings {
		/**
		 * Set once in the constructor and never changed, so a car keeps its AI choices for the
		 * whole race.
		 */
		private final RaceStartAI startAI;
		private final CheckpointAI checkpointAI;
		private final OffTrackAI offtrackAI;
		private final OpponentInProximityAI opponentAI;

		public AISettings(RaceStartAI startAI, CheckpointAI checkpointAI, OffTrackAI offtrackAI,
				OpponentInProximityAI opponentAI) {
			this.startAI = startAI;
			this.checkpointAI = checkpointAI;
			this.offtrackAI = offtrackAI;
			this.opponentAI = opponentAI;
		}

		public RaceStartAI getStartAI() {
			return startAI;
		}

		public CheckpointAI getCheckpointAI() {
			return checkpointAI;
		}

		public OffTrackAI getOfftrackAI() {
			return offtrackAI;
		}

		public OpponentInProximityAI getOpponentAI() {
			return opponentAI;
		}
	}

	private final String imageURL;
	private final float scale;
	private final Dimension size;
	private final AISettings ai;

	private Point position;
	private Rotation rotation;
	/**
	 * The direction asked for by the AI, which can differ from rotation, the direction the car
	 * faces.
	 */
	private Rotation heading;
	/**
	 * Velocity is kept as two components so that every getVelocity call builds a new Vector.
	 */
	private double velocityX;
	private double velocityY;
	private Point target;
	/**
	 * No range is enforced on either percentage here, and both start at 0.
	 */
	private int accelerationPercent;
	private int brakePercent;
	private CheckPoint checkpoint;

	public Car(String imageURL, float scale, Dimension size, Point position, Rotation rotation, AISettings ai) {
		this.imageURL = imageURL;
		this.scale = scale;
		this.size = size;
		this.position = position;
		this.rotation = rotation;
		this.heading = rotation;
		this.target = position;
		this.ai = ai;
	}

	public AISettings getAI() {
		return ai;
	}

	@Override
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	@Override
	public Rotation getRotation() {
		return rotation;
	}

	public void setRotation(Rotation rotation) {
		this.rotation = rotation;
	}

	/**
	 * @return the direction the car steers towards.
	 */
	public Rotation getHeading() {
		return heading;
	}

	public void setHeading(Rotation heading) {
		this.heading = heading;
	}

	/**
	 * @return a copy of the velocity, in pixels per second.
	 */
	public Vector getVelocity() {
		// The returned Vector is new, so changing it does not move the car; its z is always 0.
		return new Vector(velocityX, velocityY, 0);
	}

	public void setVelocity(Vector velocity) {
		// Only x and y are kept, and a z component passed in is dropped.
		this.velocityX = velocity.getX();
		this.velocityY = velocity.getY();
	}

	public Point getTarget() {
		return target;
	}

	public void setTarget(Point target) {
		this.target = target;
	}

	public int getAccelerationPercent() {
		return accelerationPercent;
	}

	public void setAccelerationPercent(int accelerationPercent) {
		this.accelerationPercent = accelerationPercent;
	}

	public int getBrakePercent() {
		return brakePercent;
	}

	public void setBrakePercent(int brakePercent) {
		this.brakePercent = brakePercent;
	}

	/**
	 * @return the checkpoint the car has to pass next.
	 */
	public CheckPoint getCheckpoint() {
		return checkpoint;
	}

	public void setCheckpoint(CheckPoint checkpoint) {
		this.checkpoint = checkpoint;
	}

	@Override
	public double calculateHeading(Point point) {
		// Both angles are measured from the x axis by atan2, in radians.
		double toPoint = Math.atan2(point.getY() - position.getY(), point.getX() - position.getX());
		// Java's % keeps the sign of the left side, so the difference can still be negative here.
		double difference = Math.toDegrees(toPoint - rotation.getRadians()) % 360;
		if (difference < 0) {
			difference += 360;
		}
		// Gives the unsigned angle between 0 and 180: facing 0 with the point straight up at -90
		// degrees gives -90, then 270, then 90. Which side to turn must be found elsewhere, as
		// AIUtils does with a cross product.
		return difference > 180 ? 360 - difference : difference;
	}

	@Override
	public Dimension getSize() {
		return size;
	}

	/**
	 * A car is moved by the race, not by itself.
	 */
	@Override
	public void timestep(Track track, RaceCar[] cars) {
	}

	@Override
	public String getImageURL() {
		return imageURL;
	}

	@Override
	public float getOpacity() {
		// Cars are always drawn fully opaque.
		return 1.0f;
	}

	@Override
	public float getScale() {
		return scale;
	}
}
