package com.ibm.coderally.util.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A game server's answer to a user look-up: the user's id and name, and whether the look-up
 * created the user.
 */
public class UserResponseJson {

	@JsonProperty("id")
	private final int id;
	@JsonProperty("username")
	private final String username;
	/**
	 * The JSON key "new" is a Java keyword, hence the field name isNew.
	 */
	@JsonProperty("new")
	private final boolean isNew;

	@JsonCreator
	public UserResponseJson(@JsonProperty("id") int id, @JsonProperty("username") String username,
			@JsonProperty("new") boolean isNew) {
		this.id = id;
		this.username = username;
		this.isNew = isNew;
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public boolean isNew() {
		return isNew;
	}
}
