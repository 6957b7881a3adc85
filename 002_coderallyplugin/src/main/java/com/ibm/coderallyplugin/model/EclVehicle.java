package com.ibm.coderallyplugin.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.ibm.coderally.util.json.VehicleJson;

import java.util.Objects;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;

/**
 * A vehicle configured by the user, stored in vehicles.json. The stored keys are exactly those
 * that VehicleContentProvider.unmarshal reads. Vehicles are equal when their names are, since
 * every read of the store makes new objects for the same vehicles.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class EclVehicle implements JsonSerializable {

	/**
	 * With field visibility ANY, every field below is stored, id and libertyServerId included.
	 */
	private String alias;
	private int topSpeed;
	private int accel;
	private int weight;
	private int armor;
	private int traction;
	private int turning;
	/** Stored by its name, which is also that of the matching AiImplementation.AIType. */
	private VehicleJson.VehicleAIType aiType = VehicleJson.VehicleAIType.INTERMEDIATE;
	/** The id of the WTP server running an agent vehicle's AI. */
	private String libertyServerId;
	private int racestartAi;
	private int offtrackAi;
	private int opponentAi;
	private int checkpointAi;
	private int id;

	/**
	 * For Jackson, which fills the fields directly.
	 */
	public EclVehicle() {
	}

	public EclVehicle(String alias) {
		this.alias = alias;
	}

	/**
	 * Sets the six driving attributes together; the AI type and AI settings are left as they are.
	 */
	public void setAttributes(int topSpeed, int accel, int weight, int armor, int traction, int turning) {
		this.topSpeed = topSpeed;
		this.accel = accel;
		this.weight = weight;
		this.armor = armor;
		this.traction = traction;
		this.turning = turning;
	}

	/**
	 * @return the WTP server of libertyServerId, or null when there is none.
	 */
	public IServer getLibertyServer() {
		return libertyServerId == null ? null : ServerCore.findServer(libertyServerId);
	}

	public void setLibertyServer(IServer server) {
		// Only the id is kept, so the stored JSON holds no IServer and getLibertyServer looks the
		// server up again on each call.
		libertyServerId = server == null ? null : server.getId();
	}

	public void setLibertyServerId(String libertyServerId) {
		this.libertyServerId = libertyServerId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getTopSpeed() {
		return topSpeed;
	}

	public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
	}

	public int getAccel() {
		return accel;
	}

	public void setAccel(int accel) {
		this.accel = accel;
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

	public VehicleJson.VehicleAIType getAIType() {
		return aiType;
	}

	public void setAIType(VehicleJson.VehicleAIType aiType) {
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

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		// Equality by alias alone; two vehicles without an alias are equal. Changing the alias of
		// a vehicle held in a hashed collection changes its hash.
		return other instanceof EclVehicle && Objects.equals(alias, ((EclVehicle) other).alias);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(alias);
	}

	@Override
	public String toString() {
		return alias;
	}
}
