package com.ibm.coderally.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ibm.coderally.util.json.RaceJson;

/**
 * Reads single races from a game server (see {@link CodeRallyClient} for the API).
 */
public class RaceCodeRallyClient {

	public static final String RACE_PATH = "/api/race";

	/**
	 * @return the race, or null when the server has no such race.
	 */
	public static RaceJson getSpecificRace(String serverUrl, int raceId) {
		// Any failure, not only a missing race, answers null.
		return CodeRallyClient.call("GET", serverUrl + RACE_PATH + "?id=" + raceId, null, new TypeReference<RaceJson>() {
		});
	}
}
