package com.ibm.coderallyplugin.view;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderallyplugin.view.race.Frame;
import com.ibm.coderallyplugin.view.race.VideoCreator;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Receives the stream of one race from a game server's WSRaceStreamingEndpoint, in the format
 * com.ibm.coderally.client.CodeRallyClient describes: once connected it sends the race id, then
 * keeps the stream header, the frames and the final results as they arrive. The header and the
 * frame list are guarded by {@link #getDataLock()}.
 */
public class RaceStreamerClient extends WebSocketClient {

	private static final Logger log = Logger.getLogger("coderally");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * RACE_STREAMING until the server sends the results or says the race had already finished
	 * (RACE_FINISHED), or the stream fails or ends early (RACE_ERROR).
	 */
	public enum RaceStreamClientStatus {
		RACE_STREAMING, RACE_FINISHED, RACE_ERROR
	}

	private final int raceId;
	private final Object dataLock = new Object();
	private final List<Frame> frameList = new ArrayList<Frame>();
	private volatile StreamHeader streamHeader;
	private volatile FinalResults finalResults;
	private volatile RaceStreamClientStatus status = RaceStreamClientStatus.RACE_STREAMING;

	/**
	 * @param endpointUrl the endpoint's address, http:// or ws://, such as
	 *            http://127.0.0.1:9080/CodeRallyWeb/WSRaceStreamingEndpoint
	 * @param raceId the race to receive
	 */
	public RaceStreamerClient(String endpointUrl, int raceId) {
		super(URI.create(endpointUrl.replaceFirst("^http", "ws")));
		this.raceId = raceId;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		// The race id goes out as decimal text, and the stream only starts once the server has it.
		send(Integer.toString(raceId));
	}

	@Override
	public void onMessage(String message) {
		try {
			// Malformed JSON throws a subclass of IOException and is handled as a stream error.
			// Keys are tested in this order, so a message carrying two of them is taken by the
			// first.
			JsonNode json = MAPPER.readTree(message);
			if (json.has("header")) {
				StreamHeader header = MAPPER.treeToValue(json.get("header"), StreamHeader.class);
				// The header is converted outside the lock, so the lock covers only the
				// assignment.
				synchronized (dataLock) {
					streamHeader = header;
				}
			} else if (json.has("frame")) {
				Frame frame = MAPPER.treeToValue(json.get("frame"), Frame.class);
				synchronized (dataLock) {
					frameList.add(frame);
				}
			} else if (json.has("results")) {
				// Results are written before the volatile status, so a reader that sees
				// RACE_FINISHED also sees them.
				finalResults = MAPPER.treeToValue(json.get("results"), FinalResults.class);
				status = RaceStreamClientStatus.RACE_FINISHED;
			} else if (json.has("finished")) {
				status = RaceStreamClientStatus.RACE_FINISHED;
			} else {
				// Anything else counts as a failure. path() gives empty text rather than throwing
				// when there is no "error".
				log.warning("Race stream of race " + raceId + ": " + json.path("error").asText());
				status = RaceStreamClientStatus.RACE_ERROR;
			}
		} catch (IOException e) {
			onError(e);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Only a stream still running turns into an error. A finished status survives close(), and
		// the job relies on that.
		if (status == RaceStreamClientStatus.RACE_STREAMING) {
			status = RaceStreamClientStatus.RACE_ERROR;
		}
	}

	@Override
	public void onError(Exception e) {
		log.log(Level.WARNING, "Race stream of race " + raceId, e);
		if (status == RaceStreamClientStatus.RACE_STREAMING) {
			status = RaceStreamClientStatus.RACE_ERROR;
		}
	}

	public RaceStreamClientStatus getStatus() {
		return status;
	}

	/**
	 * Unlike onClose and onError, this overwrites any status, finished ones included.
	 */
	public void setStatus(RaceStreamClientStatus status) {
		this.status = status;
	}

	public Object getDataLock() {
		return dataLock;
	}

	/**
	 * @return the frames received so far, oldest first; read it under {@link #getDataLock()}.
	 */
	public List<Frame> getFrameList() {
		// This is the live list, not a copy, so it must not be iterated while frames can still be
		// added unless the lock is held.
		return frameList;
	}

	/**
	 * @return the stream header, or null until it has arrived.
	 */
	public StreamHeader getStreamHeader() {
		return streamHeader;
	}

	/**
	 * @return the final results, or null until they have arrived.
	 */
	public FinalResults getFinalResults() {
		return finalResults;
	}

	/**
	 * The stream header: the replay's fields without its frames.
	 */
	public static class StreamHeader {
		@JsonProperty("objs")
		private List<VideoCreator.RenderObj> renderObjs;
		@JsonProperty("checkpoints")
		private List<VideoCreator.CheckPoint> checkpoints;
		@JsonProperty("scale")
		private float scale;
		@JsonProperty("engineFrameTimeInMsecs")
		private long engineFrameTimeInMsecs;
		@JsonProperty("videoStreamEveryNthFrame")
		private long videoStreamEveryNthFrame;

		public List<VideoCreator.RenderObj> getRenderObjsList() {
			return renderObjs;
		}

		public List<VideoCreator.CheckPoint> getCheckpointList() {
			return checkpoints;
		}

		public float getScale() {
			return scale;
		}

		public long getEngineFrameTimeInMsecs() {
			return engineFrameTimeInMsecs;
		}

		public long getVideoStreamEveryNthFrame() {
			return videoStreamEveryNthFrame;
		}
	}

	public static class FinalResults {
		/**
		 * The field name is the JSON key.
		 */
		public List<FinalResultPlayerEntry> finalResultPlayerEntry;
	}

	/**
	 * One car's result: its player, its place (-1 when it did not finish) and its time in ms.
	 */
	public static class FinalResultPlayerEntry {
		public String name;
		public int place;
		public long time;
	}
}
