package com.ibm.coderally.util.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A player's result in a race: the vehicle's name (null for an "ai" car), the race time in
 * milliseconds and the place, -1 while the race runs or when the car did not finish.
 */
public class ResultJson {

	@JsonProperty("car")
	private final String car;
	@JsonProperty("time")
	private final int time;
	@JsonProperty("place")
	private final int place;

	@JsonCreator
	public ResultJson(@JsonProperty("car") String car, @JsonProperty("time") int time,
			@JsonProperty("place") int place) {
		this.car = car;
		this.time = time;
		this.place = place;
	}

	public String getCar() {
		return car;
	}

	public int getTime() {
		return time;
	}

	public int getPlace() {
		return place;
	}
}
