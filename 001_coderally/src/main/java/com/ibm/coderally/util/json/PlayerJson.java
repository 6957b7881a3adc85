package com.ibm.coderally.util.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A player of a race: the user's id (0 for the server's own "ai" players) and name.
 */
public class PlayerJson {

	@JsonProperty("id")
	private final int id;
	@JsonProperty("name")
	private final String name;

	@JsonCreator
	public PlayerJson(@JsonProperty("id") int id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
