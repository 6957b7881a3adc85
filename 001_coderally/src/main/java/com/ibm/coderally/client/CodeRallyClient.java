package com.ibm.coderally.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.util.json.AttributeJson;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.TrackJson;
import com.ibm.coderally.util.json.UserResponseJson;
import com.ibm.coderally.util.json.VehicleJson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client of a game server. A server URL is the server's address with its context root and
 * no trailing slash, such as {@code http://127.0.0.1:9080/CodeRallyWeb}; every path below is
 * relative to it. Every call answers null (false for the yes/no questions) when the server
 * cannot be reached or refuses the request.
 *
 * <h2>JSON API</h2>
 * <ul>
 * <li>GET {@value #VERSION_PATH}: the server's version, a JSON string.</li>
 * <li>POST {@value #USER_PATH}?name=NAME: looks the user up, creating it when there is none;
 * a {@link UserResponseJson}.</li>
 * <li>GET {@value #AUTH_PATH}: whether sign-in is enabled, true or false.</li>
 * <li>GET {@value #ATTRIBUTES_PATH}: the choices of the intermediate AI settings, an object
 * whose keys racestart, offtrack, opponent and checkpoint hold arrays of {@link AttributeJson}.</li>
 * <li>GET {@value #TRACKS_PATH}: the tracks, an array of {@link TrackJson}.</li>
 * <li>GET {@value #RACES_PATH}?count=N[&amp;user=ID]: the newest races first, all of them for a
 * count of 0, only the user's when a user is given; an array of {@link RaceJson}.</li>
 * <li>GET {@value RaceCodeRallyClient#RACE_PATH}?id=ID: one race, a {@link RaceJson}.</li>
 * <li>GET {@value #REPLAY_PATH}?id=ID: the replay of a finished race, gzip-compressed JSON in
 * the format below; 404 when there is none.</li>
 * <li>POST {@value #ENTER_PATH}?user=ID&amp;track=NAME with a {@link VehicleJson} as the body:
 * enters the vehicle in a new race on the track; the race, a {@link RaceJson}.</li>
 * </ul>
 * The paths the plug-in's browser and its own requests use are {@value #LOGIN_PAGE_PATH},
 * {@value #LOGIN_SERVLET_PATH} and {@value #LEADERBOARD_PATH}.
 *
 * <h2>Replay</h2>
 * One JSON object: {@code objs}, the things drawn, each {@code {"rID":i,"URL":path,"opac":f,"scale":f}}
 * where rID is the index in objs and URL the path of the image among the game's resources (object
 * 0 is the track, its URL ending in track.jpg); {@code frames}, each {@code {"pos":[...]}} with
 * one entry per object, {@code {"id":i,"x":px,"y":px,"rot":radians,"opacity":f,"username":name or
 * null,"damage":percent, -1 for all but cars}}, x and y being the object's centre on the track
 * image (the track's is the image's centre); {@code checkpoints}, each
 * {@code {"start":{"x":px,"y":px},"end":{"x":px,"y":px}}}; {@code scale}, by which every object's
 * scale is multiplied; {@code engineFrameTimeInMsecs}, the time of one step of the race; and
 * {@code videoStreamEveryNthFrame}, the number of steps between two frames.
 *
 * <h2>Race stream</h2>
 * A WebSocket at {@value #STREAM_PATH}, on the server's HTTP port (ws://HOST:PORT/CodeRallyWeb/WSRaceStreamingEndpoint).
 * The client sends one text message, the race's id such as {@code 17}. The server answers with
 * text messages, each a JSON object with a single key:
 * <ul>
 * <li>{@code {"header":{"objs":[...],"checkpoints":[...],"scale":f,"engineFrameTimeInMsecs":n,"videoStreamEveryNthFrame":n}}},
 * as in the replay, once, when the race starts (at once when it is running);</li>
 * <li>{@code {"frame":{"pos":[...]}}}, a frame as in the replay, each time one is made while the
 * race runs;</li>
 * <li>{@code {"results":{"finalResultPlayerEntry":[{"name":player,"place":n,"time":ms},...]}}}
 * when the race is over, in place order, place -1 meaning "did not finish" (those last); then
 * the server closes the connection;</li>
 * <li>{@code {"finished":true}} when the race had already finished (its replay is to be fetched
 * instead), or {@code {"error":text}} when there is no such race; then the server closes the
 * connection.</li>
 * </ul>
 */
public class CodeRallyClient {

	/** The context root of a game server's paths. */
	public static final String CONTEXT_ROOT = "/CodeRallyWeb";
	public static final String VERSION_PATH = "/api/version";
	public static final String USER_PATH = "/api/user";
	public static final String AUTH_PATH = "/api/auth";
	public static final String ATTRIBUTES_PATH = "/api/attributes";
	public static final String TRACKS_PATH = "/api/tracks";
	public static final String RACES_PATH = "/api/races";
	public static final String REPLAY_PATH = "/api/replay";
	public static final String ENTER_PATH = "/api/enter";
	public static final String STREAM_PATH = "/WSRaceStreamingEndpoint";
	public static final String LOGIN_PAGE_PATH = "/jsp/login.jsp";
	public static final String LOGIN_SERVLET_PATH = "/LoginServlet";
	public static final String LEADERBOARD_PATH = "/Leaderboard";

	/**
	 * The same 10 seconds limit both connecting and each read.
	 */
	private static final int TIMEOUT_MSECS = 10000;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Logger log = Logger.getLogger("coderally");

	/**
	 * @return the server's version, or null when it tells none.
	 */
	public static String getServerVersion(String serverUrl) {
		// The version comes as a JSON string, so the mapper strips its quotes.
		return call("GET", serverUrl + VERSION_PATH, null, new TypeReference<String>() {
		});
	}

	/**
	 * @return whether the server answers at all.
	 */
	public static boolean isServerOnline(String serverUrl) {
		try {
			// Any HTTP answer, error codes included, counts as online. Only an IOException, such
			// as a refused connection or a timeout, counts as offline.
			open("GET", serverUrl + VERSION_PATH).getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Looks a user up by name, creating it when the server has none of that name.
	 */
	public static UserResponseJson getUser(String serverUrl, String username) {
		// The name goes in the query, URL-encoded. The POST has no body.
		return call("POST", serverUrl + USER_PATH + "?name=" + encode(username), null,
				new TypeReference<UserResponseJson>() {
				});
	}

	public static boolean isAuthEnabled(String serverUrl) {
		// A failed call answers null, which reads as false here.
		return Boolean.TRUE.equals(call("GET", serverUrl + AUTH_PATH, null, new TypeReference<Boolean>() {
		}));
	}

	/**
	 * @return the choices of each intermediate AI setting by the keys racestart, offtrack,
	 *         opponent and checkpoint.
	 */
	public static Map<String, AttributeJson[]> getAiAttributes(String serverUrl) {
		return call("GET", serverUrl + ATTRIBUTES_PATH, null, new TypeReference<Map<String, AttributeJson[]>>() {
		});
	}

	public static TrackJson[] getTracks(String serverUrl) {
		return call("GET", serverUrl + TRACKS_PATH, null, new TypeReference<TrackJson[]>() {
		});
	}

	/**
	 * @param count the number of races, 0 for all.
	 * @return the user's races, newest first.
	 */
	public static List<RaceJson> getUserRaces(String serverUrl, int userId, int count) {
		return races(serverUrl + RACES_PATH + "?count=" + count + "&user=" + userId);
	}

	/**
	 * @param count the number of races, 0 for all.
	 * @return the races of all users, newest first.
	 */
	public static List<RaceJson> getRecentRaces(String serverUrl, int count) {
		return races(serverUrl + RACES_PATH + "?count=" + count);
	}

	private static List<RaceJson> races(String url) {
		RaceJson[] races = call("GET", url, null, new TypeReference<RaceJson[]>() {
		});
		// Arrays.asList gives a fixed-size list backed by the array, so adding or removing throws.
		return races == null ? null : Arrays.asList(races);
	}

	/**
	 * Enters a vehicle in a new race.
	 * 
	 * @return the race, pending.
	 */
	public static RaceJson enterRace(String serverUrl, int userId, String trackName, VehicleJson vehicle) {
		// The vehicle is written as the JSON body of the POST.
		return call("POST", serverUrl + ENTER_PATH + "?user=" + userId + "&track=" + encode(trackName), vehicle,
				new TypeReference<RaceJson>() {
				});
	}

	/**
	 * @return the gzip-compressed replay of a finished race, or null when there is none.
	 */
	public static InputStream getRacePlaybackStream(int raceId, String serverUrl) {
		try {
			HttpURLConnection connection = open("GET", serverUrl + REPLAY_PATH + "?id=" + raceId);
			// Any code other than 200, 404 included, answers null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				// The body is read whole so the connection can be released. The bytes stay
				// gzip-compressed, and the caller has to decompress them.
				return new ByteArrayInputStream(in.readAllBytes());
			}
		} catch (IOException e) {
			log.log(Level.FINE, "No replay of race " + raceId, e);
			return null;
		}
	}

	/**
	 * Package-private so that RaceCodeRallyClient shares it. Only 200 counts as success; 201 or
	 * 204 answer null too. A JSON body of null also answers null.
	 */
	static <T> T call(String method, String url, Object body, TypeReference<T> type) {
		try {
			HttpURLConnection connection = open(method, url);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					// The body has to be written before getResponseCode, which sends the request.
					MAPPER.writeValue(out, body);
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log.fine(method + " " + url + ": " + connection.getResponseCode());
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return MAPPER.readValue(in, type);
			}
		} catch (IOException e) {
			log.log(Level.FINE, method + " " + url, e);
			// Jackson's parse errors are IOExceptions, so a malformed answer also gives null
			// rather than an exception.
			return null;
		}
	}

	private static HttpURLConnection open(String method, String url) throws IOException {
		// A malformed URL throws MalformedURLException, an IOException, so callers turn it into
		// null or false.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MSECS);
		connection.setReadTimeout(TIMEOUT_MSECS);
		return connection;
	}

	private static String encode(String value) {
		// UTF-8 form encoding: a space becomes '+' and '&' becomes %26, so a name cannot break the
		// query.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
