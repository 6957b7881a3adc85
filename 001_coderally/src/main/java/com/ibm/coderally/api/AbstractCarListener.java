package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

/**
 * The AI of a car: the race calls these methods on the car's events, and they steer the car
 * through {@link #getCar()}. Each method does nothing unless a subclass overrides it.
 */
public abstract class AbstractCarListener {

	private Car car;
	private Track track;

	/**
	 * Gives the AI its car and the track, before the race starts.
	 */
	public void init(Car car, Track track) {
		// Until init is called, getCar and getTrack answer null.
		this.car = car;
		this.track = track;
	}

	public Car getCar() {
		return car;
	}

	public Track getTrack() {
		return track;
	}

	/**
	 * Called once, when the race starts.
	 */
	public void onRaceStart() {
	}

	/**
	 * Called when the car has passed its checkpoint and has a new one.
	 * 
	 * @param oldCheckpoint the checkpoint just passed.
	 */
	public void onCheckpointUpdated(CheckPoint oldCheckpoint) {
	}

	/**
	 * Called when the car leaves the track.
	 */
	public void onOffTrack() {
	}

	/**
	 * Called when the car hits another car.
	 */
	public void onCarCollision(Car other) {
	}

	/**
	 * Called when another car comes near.
	 */
	public void onOpponentInProximity(Car car) {
	}

	/**
	 * Called when an obstacle comes near.
	 */
	public void onObstacleInProximity(Obstacle obstacle) {
	}

	/**
	 * Called on every step of the race.
	 */
	public void onTimeStep() {
	}
}
