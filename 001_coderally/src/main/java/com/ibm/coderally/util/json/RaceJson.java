package com.ibm.coderally.util.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

/**
 * A race on a game server. Its results are aligned with its players: entry i of
 * {@link #getResults()} and of {@link #getRaceTimes()} belongs to player i.
 */
public class RaceJson {

	public enum Status {
		/**
		 * Jackson writes and reads these constants by name by default, not by this id.
		 */
		PENDING(0), IN_PROGRESS(1), FINISHED(2);

		private final int id;

		Status(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	@JsonProperty("id")
	private final int id;
	@JsonProperty("created")
	private final Date created;
	@JsonProperty("track")
	private final TrackJson track;
	@JsonProperty("status")
	private Status status = Status.PENDING;
	@JsonProperty("players")
	private List<PlayerJson> players;
	@JsonProperty("results")
	private ResultJson[] results;

	/**
	 * The server the race was read from, kept by the client only.
	 */
	@JsonIgnore
	private Object server;

	@JsonCreator
	public RaceJson(@JsonProperty("id") int id, @JsonProperty("created") Date created,
			@JsonProperty("track") TrackJson track) {
		this.id = id;
		this.created = created;
		this.track = track;
	}

	public int getId() {
		return id;
	}

	public Date getCreated() {
		return created;
	}

	public TrackJson getTrack() {
		return track;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public List<PlayerJson> getPlayers() {
		return players;
	}

	public void setPlayers(List<PlayerJson> players) {
		this.players = players;
	}

	public ResultJson[] getResults() {
		return results;
	}

	public void setResults(ResultJson[] results) {
		this.results = results;
	}

	/**
	 * @return the race times of the players in milliseconds, in the order of the players.
	 */
	@JsonIgnore
	public long[] getRaceTimes() {
		// results must be set first; null here throws NullPointerException.
		long[] times = new long[results.length];
		for (int i = 0; i < results.length; i++) {
			times[i] = results[i].getTime();
		}
		return times;
	}

	/**
	 * @return the result of the user's player in this race, or null when the user has none.
	 */
	public ResultJson getResult(int userId) {
		// The first player with the id wins, so user id 0 finds the first ai player. This needs
		// results to be at least as long as players.
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).getId() == userId) {
				return results[i];
			}
		}
		return null;
	}

	@JsonIgnore
	public Object getServer() {
		return server;
	}

	@JsonIgnore
	public void setServer(Object server) {
		this.server = server;
	}
}
