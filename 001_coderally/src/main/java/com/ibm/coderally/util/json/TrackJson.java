package com.ibm.coderally.util.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A track a game server offers, by name.
 */
public class TrackJson {

	@JsonProperty("name")
	private final String name;

	@JsonCreator
	public TrackJson(@JsonProperty("name") String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
