/*
 * Enters a race on one GameServer shared by the whole class, then follows it over
 * RaceStreamerClient and checks what the client gathered: the header, the frames and the final
 * results. The server and its temporary folder are static because they are started once in
 * @BeforeAll. watch() connects and then polls every 50 ms until the status leaves RACE_STREAMING
 * or 20 s pass, so each assertion sees the client's settled state.
 */
package com.ibm.coderallyplugin.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.view.RaceStreamerClient.FinalResultPlayerEntry;
import com.ibm.coderallyplugin.view.RaceStreamerClient.RaceStreamClientStatus;
import com.ibm.coderallyplugin.view.race.Frame;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gameserver.GameServer;

/**
 * The race stream as the game server stand-in sends it: a race of 0.5 s pending and 3 s running.
 */
class RaceStreamerClientTest {

	@TempDir
	static Path data;
	static GameServer server;
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = new GameServer(0, false, data, 500, 3000);
		server.start();
		// Base URL of the web application; watch() appends the stream path to it.
		url = "http://127.0.0.1:" + server.getPort() + CodeRallyClient.CONTEXT_ROOT;
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	private static RaceStreamerClient watch(int raceId) throws InterruptedException {
		RaceStreamerClient client = new RaceStreamerClient(url + CodeRallyClient.STREAM_PATH, raceId);
		// Waits up to 10 s for the connection before polling the status.
		assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
		long deadline = System.currentTimeMillis() + 20000;
		while (client.getStatus() == RaceStreamClientStatus.RACE_STREAMING && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return client;
	}

	@Test
	void receivesHeaderFramesAndResultsThenHearsTheRaceIsOver() throws Exception {
		int userId = CodeRallyClient.getUser(url, "streamer").getId();
		VehicleJson vehicle = new VehicleJson();
		vehicle.setName("streamcar");
		String track = CodeRallyClient.getTracks(url)[0].getName();
		RaceJson race = CodeRallyClient.enterRace(url, userId, track, vehicle);

		RaceStreamerClient client = watch(race.getId());
		assertEquals(RaceStreamClientStatus.RACE_FINISHED, client.getStatus());
		RaceStreamerClient.StreamHeader header = client.getStreamHeader();
		assertNotNull(header);
		assertTrue(header.getRenderObjsList().get(0).getImageURL().endsWith("track.jpg"));
		assertFalse(header.getCheckpointList().isEmpty());
		assertNotNull(header.getCheckpointList().get(0).getStart());
		assertTrue(header.getScale() > 0);
		assertTrue(header.getEngineFrameTimeInMsecs() > 0);
		assertTrue(header.getVideoStreamEveryNthFrame() > 0);
		assertFalse(client.getFrameList().isEmpty());
		for (Frame frame : client.getFrameList()) {
			// Every frame carries one renderable per header render object, so frames can be drawn
			// by index against the header list.
			assertEquals(header.getRenderObjsList().size(), frame.getRenderables().length);
		}
		// Six entries are expected, and one of them must belong to the streamer user.
		assertEquals(6, client.getFinalResults().finalResultPlayerEntry.size());
		boolean ours = false;
		for (FinalResultPlayerEntry entry : client.getFinalResults().finalResultPlayerEntry) {
			ours |= entry.name.equals("streamer");
			// A place of -1 is accepted; any other place must start at 1.
			assertTrue(entry.place == -1 || entry.place >= 1);
		}
		assertTrue(ours);

		// A second client watching the race after it has ended still reaches RACE_FINISHED, but it
		// receives no header and no results.
		RaceStreamerClient late = watch(race.getId());
		assertEquals(RaceStreamClientStatus.RACE_FINISHED, late.getStatus());
		assertNull(late.getStreamHeader());
		assertNull(late.getFinalResults());
	}

	@Test
	void anUnknownRaceIsAnError() throws Exception {
		// An id the server has no race for ends the stream in RACE_ERROR.
		assertEquals(RaceStreamClientStatus.RACE_ERROR, watch(9999).getStatus());
	}
}
