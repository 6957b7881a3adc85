/*
 * Part of the stand-in for the Code Rally game server, which can't be had: its race stream
 * endpoint, WSRaceStreamingEndpoint. It is not the real server.
 */
package stubs.gameserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The race stream (see com.ibm.coderally.client.CodeRallyClient for its messages), on a port of
 * its own on the loopback address that the game server's relay hands WebSocket upgrades to.
 */
class RaceStreamEndpoint extends WebSocketServer {

	private static final Logger log = Logger.getLogger("coderally");

	private final GameServer server;
	private final CountDownLatch started = new CountDownLatch(1);

	RaceStreamEndpoint(GameServer server) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		this.server = server;
	}

	void awaitStart() throws InterruptedException {
		started.await();
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
	}

	/**
	 * The client names the race to watch.
	 */
	@Override
	public void onMessage(WebSocket connection, String message) {
		int raceId;
		try {
			raceId = Integer.parseInt(message.trim());
		} catch (NumberFormatException e) {
			raceId = -1;
		}
		server.watch(raceId, connection);
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket connection, Exception e) {
		log.log(Level.FINE, "Race stream", e);
	}
}
