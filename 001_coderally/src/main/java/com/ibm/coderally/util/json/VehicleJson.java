package com.ibm.coderally.util.json;

/**
 * The vehicle a player enters a race with: its name, its attributes and its AI. The four settings
 * of an intermediate AI are indexes into the values() of the api.ai enums RaceStartAI,
 * OffTrackAI, OpponentInProximityAI and CheckpointAI, as listed by the server's attributes.
 */
public class VehicleJson {

	public enum VehicleAIType {
		INTERMEDIATE, ADVANCED, AGENT
	}

	/**
	 * These fields carry no annotations, so Jackson maps them by their getter and setter names;
	 * renaming an accessor renames the JSON property.
	 */
	private String name;
	private int topSpeed;
	private int acceleration;
	private int weight;
	private int armor;
	private int traction;
	private int turning;
	/**
	 * A vehicle whose type is never set counts as INTERMEDIATE.
	 */
	private VehicleAIType aiType = VehicleAIType.INTERMEDIATE;
	/**
	 * These four are indexes into the values() of the api.ai enums. Nothing here checks their
	 * range.
	 */
	private int racestartAi;
	private int offtrackAi;
	private int opponentAi;
	private int checkpointAi;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTopSpeed() {
		return topSpeed;
	}

	public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
	}

	public int getAcceleration() {
		return acceleration;
	}

	public void setAcceleration(int acceleration) {
		this.acceleration = acceleration;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getArmor() {
		return armor;
	}

	public void setArmor(int armor) {
		this.armor = armor;
	}

	public int getTraction() {
		return traction;
	}

	public void setTraction(int traction) {
		this.traction = traction;
	}

	public int getTurning() {
		return turning;
	}

	public void setTurning(int turning) {
		this.turning = turning;
	}

	public VehicleAIType getAiType() {
		return aiType;
	}

	public void setAiType(VehicleAIType aiType) {
		this.aiType = aiType;
	}

	public int getRacestartAi() {
		return racestartAi;
	}

	public void setRacestartAi(int racestartAi) {
		this.racestartAi = racestartAi;
	}

	public int getOfftrackAi() {
		return offtrackAi;
	}

	public void setOfftrackAi(int offtrackAi) {
		this.offtrackAi = offtrackAi;
	}

	public int getOpponentAi() {
		return opponentAi;
	}

	public void setOpponentAi(int opponentAi) {
		this.opponentAi = opponentAi;
	}

	public int getCheckpointAi() {
		return checkpointAi;
	}

	public void setCheckpointAi(int checkpointAi) {
		this.checkpointAi = checkpointAi;
	}
}
