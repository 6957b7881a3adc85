package com.ibm.coderally.api.ai;

/**
 * What a car does when it reaches a checkpoint. The order of the constants is the order of a vehicle's settings.
 */
public enum CheckpointAI {
	/**
	 * Keep this order, since it is the order of a vehicle's settings.
	 */
	ACCELERATE, OVERCOMPENSATE, UNDERCOMPENSATE
}
