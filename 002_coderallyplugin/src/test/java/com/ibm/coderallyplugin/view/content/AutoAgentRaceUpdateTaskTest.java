/*
 * Exercises the static helpers of AutoAgentRaceUpdateTask. The first test starts a GameServer and
 * an AgentLauncher on free ports and registers a user. It has the launcher race a vehicle as that
 * user over HTTP, and polls the launcher's new-race list until the race appears. The other two
 * tests check pruneToNewest and findServer on plain objects, with no network.
 */
package com.ibm.coderallyplugin.view.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.autonomous.ClientToAutoAgentResponseJson.NewRaceJson;
import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.model.Server;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gameserver.AgentLauncher;
import stubs.gameserver.GameServer;

/**
 * The agent-race monitor: its requests to an agent launcher (the stand-in), and how it prunes and
 * matches the new races.
 */
class AutoAgentRaceUpdateTaskTest {

	@TempDir
	Path data;

	@Test
	void theAgentRacesAndTheMonitorFindsItsRaces() throws Exception {
		// The long first timing value keeps the entered race pending through the checks below, as
		// the message on the size assertion expects.
		GameServer gameServer = new GameServer(0, false, data, 60000, 1000);
		gameServer.start();
		AgentLauncher launcher = new AgentLauncher(0);
		launcher.start();
		try {
			String serverUrl = "http://127.0.0.1:" + gameServer.getPort() + CodeRallyClient.CONTEXT_ROOT;
			int user = CodeRallyClient.getUser(serverUrl, "agent").getId();
			URL url = new URL("http://127.0.0.1:" + launcher.getPort() + "/LibertyCodeRallyVehicles/AgentLauncher");
			ObjectMapper om = new ObjectMapper();
			// Before any racing the launcher reports nothing; -1 as the last seen id asks for
			// every new race.
			assertTrue(AutoAgentRaceUpdateTask.queryNewRaces(url, -1, om).isEmpty());

			VehicleJson vehicle = new VehicleJson();
			vehicle.setName("Cloudy");
			vehicle.setAiType(VehicleJson.VehicleAIType.AGENT);
			// Returns true when the launcher accepts the request to race this vehicle as the user
			// on the Oval track.
			assertTrue(AutoAgentRaceUpdateTask.startRacing(url, serverUrl, user, vehicle, Arrays.asList("Oval"), 3));
			List<NewRaceJson> races = AutoAgentRaceUpdateTask.queryNewRaces(url, -1, om);
			// Polls up to 100 times at 100 ms, about 10 s, because the agent enters its race after
			// startRacing has returned.
			for (int i = 0; i < 100 && races.isEmpty(); i++) {
				Thread.sleep(100);
				races = AutoAgentRaceUpdateTask.queryNewRaces(url, -1, om);
			}
			assertEquals(1, races.size(), "one race at a time, while it is pending");
			assertEquals(serverUrl, races.get(0).getServerUrl());
			int raceId = races.get(0).getRaceId();
			// A result for the user in that race shows that the agent entered under the user's id.
			assertNotNull(RaceCodeRallyClient.getSpecificRace(serverUrl, raceId).getResult(user), "the agent races as the user");
			// Passing the newest seen race id filters that race out, so later polls return only
			// races not yet seen.
			assertTrue(AutoAgentRaceUpdateTask.queryNewRaces(url, raceId, om).isEmpty());

			// With an empty track list the launch request is refused.
			assertFalse(AutoAgentRaceUpdateTask.startRacing(url, serverUrl, user, vehicle, new ArrayList<String>(), 1));
		} finally {
			launcher.stop();
			gameServer.stop();
		}
	}

	@Test
	void aBatchIsPrunedToTheTenNewestRaces() {
		List<NewRaceJson> races = new ArrayList<NewRaceJson>();
		for (int id = 1; id <= 12; id++) {
			races.add(new NewRaceJson(id, "http://127.0.0.1:9080/CodeRallyWeb"));
		}
		List<NewRaceJson> pruned = AutoAgentRaceUpdateTask.pruneToNewest(races);
		assertEquals(10, pruned.size());
		// Twelve races with ids 1 to 12 prune to ten, newest first: ids 12 down to 3, with 1 and 2
		// dropped.
		assertEquals(12, pruned.get(0).getRaceId());
		assertEquals(3, pruned.get(9).getRaceId());
		List<NewRaceJson> few = new ArrayList<NewRaceJson>(races.subList(0, 10));
		// A list already at ten comes back as the very same object, not a copy.
		assertSame(few, AutoAgentRaceUpdateTask.pruneToNewest(few));
	}

	@Test
	void aRaceGoesToTheFirstServerWithItsHostAndPort() {
		Server other = new Server("Other", "127.0.0.1", 9080, "ann");
		Server local = new Server("Local", "127.0.0.1", 9168, "ann");
		Server again = new Server("Again", "127.0.0.1", 9168, "bob");
		Server[] servers = { other, local, again };
		assertSame(local, AutoAgentRaceUpdateTask.findServer("http://127.0.0.1:9168/CodeRallyWeb", servers));
		assertNull(AutoAgentRaceUpdateTask.findServer("http://127.0.0.1:9170/CodeRallyWeb", servers));
	}
}
