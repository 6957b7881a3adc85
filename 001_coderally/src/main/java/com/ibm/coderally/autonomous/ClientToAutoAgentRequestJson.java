package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request to an agent launcher, such as the command getNewRaces with the id of the newest race
 * the client has seen.
 */
public class ClientToAutoAgentRequestJson {

	@JsonProperty("command")
	private String command;
	@JsonProperty("lastRaceSeen")
	private int lastRaceSeen;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setLastRaceSeen(int lastRaceSeen) {
		this.lastRaceSeen = lastRaceSeen;
	}
}
