package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An agent launcher's answer: the races its agents entered since the race the client saw last.
 */
public class ClientToAutoAgentResponseJson {

	/**
	 * A race an agent entered, and the game server it runs on.
	 */
	public static class NewRaceJson {
		@JsonProperty("raceId")
		private int raceId;
		@JsonProperty("serverUrl")
		private String serverUrl;

		/**
		 * Jackson needs this constructor to create the object before it fills the annotated
		 * fields.
		 */
		public NewRaceJson() {
		}

		public NewRaceJson(int raceId, String serverUrl) {
			this.raceId = raceId;
			this.serverUrl = serverUrl;
		}

		public int getRaceId() {
			return raceId;
		}

		public String getServerUrl() {
			return serverUrl;
		}
	}

	@JsonProperty("newRaces")
	private List<NewRaceJson> newRaces;

	public List<NewRaceJson> getNewRaces() {
		return newRaces;
	}

	public void setNewRaces(List<NewRaceJson> newRaces) {
		this.newRaces = newRaces;
	}
}
