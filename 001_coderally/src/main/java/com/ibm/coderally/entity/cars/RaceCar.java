package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.AbstractCarListener;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

/**
 * A {@link Car} in a race: the player driving it, its AI and the damage it has taken.
 */
public class RaceCar extends Car {

	private final String username;
	private final AbstractCarListener listener;
	/**
	 * Starts at 0. The replay writes it as a percent.
	 */
	private int damage;

	public RaceCar(String imageURL, float scale, Dimension size, Point position, Rotation rotation,
			AISettings ai, String username, AbstractCarListener listener) {
		super(imageURL, scale, size, position, rotation, ai);
		this.username = username;
		this.listener = listener;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * @return the AI that is told of the car's events.
	 */
	public AbstractCarListener getListener() {
		return listener;
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}
}
