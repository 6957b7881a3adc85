package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.util.json.VehicleJson;

import java.util.List;

/**
 * A request to an agent launcher, such as the command getNewRaces with the id of the newest race
 * the client has seen. It is posted to {@code <url>/AgentLauncher} as the form field json, with the
 * form field action set to {@link #ACTION}.
 */
public class ClientToAutoAgentRequestJson {

	/** The value of the form field action. */
	public static final String ACTION = "autonomousAgentRequest";
	/** Answers the races the agent entered after lastRaceSeen ({@link ClientToAutoAgentResponseJson}). */
	public static final String GET_NEW_RACES = "getNewRaces";
	/**
	 * Sends the agent racing: it enters numberOfRaces races, one after another, on the tracks in turn,
	 * on the game server at serverUrl as the user userId with the vehicle.
	 */
	public static final String START_RACING = "startRacing";

	/**
	 * The annotations fix the JSON names, so renaming a field leaves the wire format unchanged.
	 */
	@JsonProperty("command")
	private String command;
	@JsonProperty("lastRaceSeen")
	private int lastRaceSeen;
	@JsonProperty("serverUrl")
	private String serverUrl;
	@JsonProperty("userId")
	private int userId;
	@JsonProperty("vehicle")
	private VehicleJson vehicle;
	@JsonProperty("tracks")
	private List<String> tracks;
	@JsonProperty("numberOfRaces")
	private int numberOfRaces;

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Read with getNewRaces, as the id of the newest race the client has seen.
	 */
	public void setLastRaceSeen(int lastRaceSeen) {
		this.lastRaceSeen = lastRaceSeen;
	}

	/**
	 * Only startRacing needs these fields. A request that never sets them sends null for the
	 * objects and 0 for the numbers.
	 */
	public void setRacing(String serverUrl, int userId, VehicleJson vehicle, List<String> tracks, int numberOfRaces) {
		this.serverUrl = serverUrl;
		this.userId = userId;
		this.vehicle = vehicle;
		this.tracks = tracks;
		this.numberOfRaces = numberOfRaces;
	}

	public String getCommand() {
		return command;
	}

	public int getLastRaceSeen() {
		return lastRaceSeen;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public int getUserId() {
		return userId;
	}

	public VehicleJson getVehicle() {
		return vehicle;
	}

	public List<String> getTracks() {
		return tracks;
	}

	public int getNumberOfRaces() {
		return numberOfRaces;
	}
}
