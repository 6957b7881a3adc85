/*
 * Tests of the library's client, run against the stand-in game server.
 */
package stubs.gameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.VehicleJson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameServerTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static Path data;
	private static GameServer server;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		server = new GameServer(0, false, data, 1000, 40000);
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + CodeRallyClient.CONTEXT_ROOT;
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The race stream of one race, as a client of the plug-in would read it.
	 */
	private static class Viewer extends WebSocketClient {
		final List<JsonNode> messages = new CopyOnWriteArrayList<>();
		final CountDownLatch closed = new CountDownLatch(1);
		private final int raceId;

		Viewer(int raceId) throws InterruptedException {
			super(URI.create(url.replace("http:", "ws:") + CodeRallyClient.STREAM_PATH));
			this.raceId = raceId;
			connectBlocking(10, TimeUnit.SECONDS);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			send(String.valueOf(raceId));
		}

		@Override
		public void onMessage(String message) {
			try {
				messages.add(MAPPER.readTree(message));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			closed.countDown();
		}

		@Override
		public void onError(Exception e) {
		}

		List<JsonNode> awaitEnd() throws InterruptedException {
			assertTrue(closed.await(90, TimeUnit.SECONDS), "stream not closed");
			return messages;
		}
	}

	private static Set<String> keys(JsonNode node) {
		List<String> keys = new ArrayList<>();
		node.fieldNames().forEachRemaining(keys::add);
		return Set.copyOf(keys);
	}

	@Test
	void anEnteredRaceIsStreamedAndFinishesWithPlacesAndAReplay() throws Exception {
		int userId = CodeRallyClient.getUser(url, "bob").getId();
		VehicleJson vehicle = new VehicleJson();
		vehicle.setName("Speedy");
		vehicle.setAcceleration(60);
		vehicle.setWeight(40);
		vehicle.setTraction(50);
		vehicle.setTurning(60);
		vehicle.setOpponentAi(1);
		RaceJson race = CodeRallyClient.enterRace(url, userId, "Oval", vehicle);
		assertEquals(RaceJson.Status.PENDING, race.getStatus());
		Viewer viewer = new Viewer(race.getId());

		List<JsonNode> stream = viewer.awaitEnd();
		race = RaceCodeRallyClient.getSpecificRace(url, race.getId());
		assertEquals(RaceJson.Status.FINISHED, race.getStatus());
		assertEquals(6, race.getPlayers().size());
		assertEquals(5, race.getPlayers().stream().filter(p -> p.getName().equals("ai")).count());
		assertEquals("Speedy", race.getResult(userId).getCar());
		int[] places = Arrays.stream(race.getResults()).mapToInt(r -> r.getPlace()).filter(p -> p > 0).sorted().toArray();
		assertTrue(places.length > 0);
		for (int i = 0; i < places.length; i++) {
			assertEquals(i + 1, places[i]);
		}
		assertEquals(race.getId(), CodeRallyClient.getUserRaces(url, userId, 0).get(0).getId());
		assertEquals(race.getId(), CodeRallyClient.getRecentRaces(url, 1).get(0).getId());

		JsonNode replay;
		try (InputStream in = new GZIPInputStream(CodeRallyClient.getRacePlaybackStream(race.getId(), url))) {
			replay = MAPPER.readTree(in);
		}
		assertEquals(Set.of("objs", "frames", "checkpoints", "scale", "engineFrameTimeInMsecs", "videoStreamEveryNthFrame"),
				keys(replay));
		JsonNode objs = replay.get("objs");
		assertTrue(objs.get(0).get("URL").asText().endsWith("track.jpg"));
		for (int i = 0; i < objs.size(); i++) {
			assertEquals(Set.of("rID", "URL", "opac", "scale"), keys(objs.get(i)));
			assertEquals(i, objs.get(i).get("rID").asInt());
			assertNotNull(RaceJson.class.getResource(objs.get(i).get("URL").asText()), objs.get(i).toString());
		}
		assertEquals(8, replay.get("checkpoints").size());
		assertTrue(replay.get("frames").size() > 100);
		for (JsonNode frame : replay.get("frames")) {
			JsonNode pos = frame.get("pos");
			assertEquals(objs.size(), pos.size());
			for (int i = 0; i < pos.size(); i++) {
				assertEquals(Set.of("id", "x", "y", "rot", "opacity", "username", "damage"), keys(pos.get(i)));
				assertEquals(i, pos.get(i).get("id").asInt());
			}
			assertEquals(600, pos.get(0).get("x").asDouble());
			assertEquals(400, pos.get(0).get("y").asDouble());
		}

		assertEquals(objs, stream.get(0).get("header").get("objs"));
		assertTrue(stream.subList(1, stream.size() - 1).stream().allMatch(m -> m.has("frame")));
		assertTrue(stream.size() > 100);
		JsonNode results = stream.get(stream.size() - 1).get("results").get("finalResultPlayerEntry");
		assertEquals(6, results.size());
		assertEquals(1, results.get(0).get("place").asInt());
		for (int i = 1; i < results.size(); i++) {
			int place = results.get(i).get("place").asInt();
			assertTrue(place == i + 1 || place == -1 && i >= places.length, results.toString());
		}
		assertTrue(results.findValuesAsText("name").contains("bob"));

		assertEquals(List.of(MAPPER.readTree("{\"finished\":true}")), new Viewer(race.getId()).awaitEnd());
		HttpURLConnection leaderboard = (HttpURLConnection) new URL(url + CodeRallyClient.LEADERBOARD_PATH + "?currUser=bob")
				.openConnection();
		assertTrue(new String(leaderboard.getInputStream().readAllBytes()).contains("<tr class=\"me\"><td>1</td><td>bob</td>"));
	}

	@Test
	void unknownRacesTracksAndReplaysAreToldSo() throws Exception {
		assertNull(CodeRallyClient.getRacePlaybackStream(999, url));
		assertNull(RaceCodeRallyClient.getSpecificRace(url, 999));
		assertNull(CodeRallyClient.enterRace(url, CodeRallyClient.getUser(url, "carol").getId(), "Nowhere", new VehicleJson()));
		assertEquals("No race 999", new Viewer(999).awaitEnd().get(0).get("error").asText());
		assertFalse(CodeRallyClient.isServerOnline("http://127.0.0.1:1" + CodeRallyClient.CONTEXT_ROOT));
	}
}
