package com.ibm.coderally.api.ai;

/**
 * How a car gets back on the track. The order of the constants is the order of a vehicle's settings.
 */
public enum OffTrackAI {
	/**
	 * Keep this order, since it is the order of a vehicle's settings.
	 */
	ACCELERATE, STOP_AND_REALIGN, IGNORE
}
