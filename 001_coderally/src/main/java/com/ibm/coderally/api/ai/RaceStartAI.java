package com.ibm.coderally.api.ai;

/**
 * How a car leaves the start line. The order of the constants is the order of a vehicle's settings.
 */
public enum RaceStartAI {
	/**
	 * Keep this order, since it is the order of a vehicle's settings.
	 */
	AGGRESSIVE_START, FAST_START, SLOW_START
}
