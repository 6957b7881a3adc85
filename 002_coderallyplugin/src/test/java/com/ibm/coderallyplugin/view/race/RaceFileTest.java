/*
 * Enters a race on the Oval track of a local GameServer and polls every 200 ms, for up to 20 s,
 * until it is FINISHED. It then gunzips the playback stream and parses it with Jackson into
 * VideoCreator.RaceFile. The checks tie each frame to the file header: every frame holds one
 * renderable per header renderable, in the same order and with matching ids, which lets playback
 * pair them by index.
 */
package com.ibm.coderallyplugin.view.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.view.race.VideoCreator.RaceFile;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gameserver.GameServer;

/**
 * A finished race's replay from the game server stand-in, read as VideoCreator reads it.
 */
class RaceFileTest {

	@TempDir
	Path data;

	@Test
	void theReplayOfAFinishedRaceReadsAsARaceFile() throws Exception {
		GameServer server = new GameServer(0, false, data, 200, 2000);
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getPort() + CodeRallyClient.CONTEXT_ROOT;
			VehicleJson vehicle = new VehicleJson();
			vehicle.setName("replaycar");
			RaceJson race = CodeRallyClient.enterRace(url, CodeRallyClient.getUser(url, "replayer").getId(), "Oval", vehicle);
			long deadline = System.currentTimeMillis() + 20000;
			while (race.getStatus() != RaceJson.Status.FINISHED && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
				race = RaceCodeRallyClient.getSpecificRace(url, race.getId());
			}
			assertEquals(RaceJson.Status.FINISHED, race.getStatus());

			RaceFile file;
			// The playback stream is gzip-compressed, so it is wrapped before Jackson reads it;
			// try-with-resources closes both streams.
			try (InputStream in = new GZIPInputStream(CodeRallyClient.getRacePlaybackStream(race.getId(), url))) {
				file = new ObjectMapper().readValue(in, RaceFile.class);
			}
			assertTrue(file.getRenderables()[0].getImageURL().endsWith("track.jpg"));
			// The Oval track is expected to have eight checkpoints.
			assertEquals(8, file.getCheckpoints().length);
			assertNotNull(file.getCheckpoints()[0].getEnd());
			assertTrue(file.getScale() > 0 && file.getEngineFrameTimeInMsecs() > 0 && file.getVideoStreamEveryNthFrame() > 0);
			assertTrue(file.getFrames().length > 10);
			for (Frame frame : file.getFrames()) {
				assertEquals(file.getRenderables().length, frame.getRenderables().length);
				for (int i = 0; i < frame.getRenderables().length; i++) {
					// Ids match by position, so renderable i of every frame belongs to renderable
					// i of the header.
					assertEquals(file.getRenderables()[i].getID(), frame.getRenderables()[i].getId());
				}
			}
			// Renderable 0 is the track image, and renderable 1 belongs to the user who entered
			// the race.
			assertEquals("replayer", file.getFrames()[0].getRenderables()[1].getUser());
		} finally {
			server.stop();
		}
	}
}
