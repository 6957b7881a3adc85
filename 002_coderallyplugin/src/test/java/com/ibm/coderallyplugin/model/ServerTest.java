/*
 * Starts a game server on a free port in a temporary directory for the whole class. Checks
 * Server's online check and user lookup against it and against a closed port, and the status check
 * after a port change. Also checks that RaceContentProvider's fetch number limits the races
 * fetched for a server held in the shared ServerContentProvider.
 */
package com.ibm.coderallyplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.UserResponseJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.view.content.RaceContentProvider;
import com.ibm.coderallyplugin.view.content.RaceContentProvider.Filter;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gameserver.GameServer;

/**
 * A configured server against the game server stand-in.
 */
class ServerTest {

	@TempDir
	static Path data;
	static GameServer gameServer;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server choose a free port, which the tests read back through getPort.
		gameServer = new GameServer(0, false, data, 60000, 1000);
		gameServer.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		gameServer.stop();
	}

	@Test
	void onlineCheckAndUserLookup() throws Exception {
		Server server = new Server("Local", "127.0.0.1", gameServer.getPort(), "carl");
		assertTrue(server.isServerOnlineBlocking());
		assertEquals(Server.ServerStatus.ONLINE, server.getServerOnline());
		assertFalse(server.getAuthEnabled());
		assertEquals(4, server.getAiAttributes().size());

		server.acquireUserIdOnCurrThread();
		// A second lookup of the same name finds the existing user instead of creating a new one.
		UserResponseJson again = server.fetchUserData("carl");
		assertFalse(again.isNew());
		assertEquals(again.getId(), server.getUserId());

		int closedPort;
		// Binding port 0 and closing the socket at once yields a port where nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Server offline = new Server("Gone", "http://127.0.0.1", closedPort, "");
		assertFalse(offline.isServerOnlineBlocking());
		assertEquals(Server.ServerStatus.OFFLINE, offline.getServerOnline());
		assertNull(offline.getAiAttributes());
		offline.acquireUserIdOnCurrThread();
		// An unreachable server leaves the user id at -1.
		assertEquals(-1, offline.getUserId());
	}

	@Test
	void aServerWhosePortChangedIsCheckedAgainInTheBackground() throws Exception {
		Server server = new Server("Moved", "127.0.0.1", gameServer.getPort(), "");
		assertEquals(Server.ServerStatus.ONLINE, statusAfterCheck(server));
		try (ServerSocket socket = new ServerSocket(0)) {
			server.setPort(socket.getLocalPort());
		}
		assertEquals(Server.ServerStatus.OFFLINE, statusAfterCheck(server));
	}

	/**
	 * Polls every 50 ms for up to 10 s while the status is UNKNOWN. A check still running after 10
	 * s returns UNKNOWN and fails the caller's assertion.
	 */
	private static Server.ServerStatus statusAfterCheck(Server server) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (server.getServerOnline() == Server.ServerStatus.UNKNOWN && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return server.getServerOnline();
	}

	@Test
	void racesOfTheStoredServersUsersAreFetchedUpToTheFetchNumber() throws Exception {
		Server server = new Server("Fetch", "127.0.0.1", gameServer.getPort(), "fran");
		server.acquireUserIdOnCurrThread();
		for (int i = 0; i < 3; i++) {
			CodeRallyClient.enterRace(server.getServerUrl(), server.getUserId(), "Oval", new VehicleJson());
		}
		// Adding the server to the shared provider is what lets refreshRacesOnNewThread find it.
		// The finally block removes it, which also rewrites servers.json.
		ServerContentProvider.getInstance().addElement(server);
		try {
			// With three races entered, a fetch number of 2 gives 2 races and 0 gives all 3.
			assertEquals(2, fetch(2).length);
			assertEquals(3, fetch(0).length);
		} finally {
			ServerContentProvider.getInstance().deleteServer(server);
		}
	}

	private static Object[] fetch(int fetchNumber) throws InterruptedException {
		// A new provider each time, so races from an earlier fetch are not counted.
		RaceContentProvider content = new RaceContentProvider(fetchNumber);
		content.refreshRacesOnNewThread();
		// A null status with ALL lets every race through.
		Filter all = new Filter(null, Filter.DateRange.ALL);
		long deadline = System.currentTimeMillis() + 10000;
		while (content.getElements(all).length == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// The first non-empty answer may come while the thread is still fetching other stored
		// servers, so a short extra wait comes before the count.
		Thread.sleep(200);
		return content.getElements(all);
	}
}
