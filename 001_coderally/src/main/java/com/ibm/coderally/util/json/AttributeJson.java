package com.ibm.coderally.util.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One choice of an intermediate AI setting: its id, the index of the constant in its api.ai enum,
 * and its name.
 */
public class AttributeJson {

	@JsonProperty("id")
	public final int id;
	@JsonProperty("name")
	public final String name;

	@JsonCreator
	public AttributeJson(@JsonProperty("id") int id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}
}
