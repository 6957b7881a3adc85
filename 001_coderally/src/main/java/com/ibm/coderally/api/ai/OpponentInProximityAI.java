package com.ibm.coderally.api.ai;

/**
 * What a car does when an opponent comes near. The order of the constants is the order of a vehicle's settings.
 */
public enum OpponentInProximityAI {
	/**
	 * Keep this order, since it is the order of a vehicle's settings.
	 */
	AVOID, IGNORE, MOVE_ALONGSIDE, ATTACK
}
