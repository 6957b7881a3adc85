/*
 * A stand-in for the agent launcher that a Liberty or Bluemix server runs for an agent vehicle
 * (the application in the LibertyCodeRallyVehicles project), which can't be had. It answers the
 * agent requests of the plug-in and races as the agent, entering races on a game server through
 * the library's client; it is not the real agent.
 */
package stubs.gameserver;

import com.ibm.coderally.autonomous.ClientToAutoAgentRequestJson;
import com.ibm.coderally.autonomous.ClientToAutoAgentResponseJson;
import com.ibm.coderally.autonomous.ClientToAutoAgentResponseJson.NewRaceJson;
import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent launcher on http://127.0.0.1:PORT/PROJECT/AgentLauncher (any PROJECT): a form POST
 * with action={@value ClientToAutoAgentRequestJson#ACTION} and json, a
 * {@link ClientToAutoAgentRequestJson}. Any other path answers a short page, so that the
 * application counts as up.
 */
public class AgentLauncher {

	private static final Logger log = Logger.getLogger("coderally");

	private final HttpServer http;
	/** The races the agent entered, oldest first. */
	private final List<NewRaceJson> entered = new ArrayList<>();

	public AgentLauncher(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "agentlauncher");
			thread.setDaemon(true);
			return thread;
		}));
	}

	public void start() {
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!exchange.getRequestURI().getPath().endsWith("/AgentLauncher")) {
				send(exchange, 200, "text/plain", "Agent launcher stand-in");
				return;
			}
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!ClientToAutoAgentRequestJson.ACTION.equals(form.get("action")) || form.get("json") == null) {
				send(exchange, 400, "text/plain", "Expected action=" + ClientToAutoAgentRequestJson.ACTION + " and json");
				return;
			}
			ClientToAutoAgentRequestJson request = GameServer.MAPPER.readValue(form.get("json"), ClientToAutoAgentRequestJson.class);
			if (ClientToAutoAgentRequestJson.GET_NEW_RACES.equals(request.getCommand())) {
				ClientToAutoAgentResponseJson response = new ClientToAutoAgentResponseJson();
				response.setNewRaces(newRaces(request.getLastRaceSeen()));
				send(exchange, 200, "application/json", GameServer.MAPPER.writeValueAsString(response));
			} else if (ClientToAutoAgentRequestJson.START_RACING.equals(request.getCommand()) && request.getTracks() != null
					&& !request.getTracks().isEmpty() && request.getVehicle() != null) {
				Thread racer = new Thread(() -> race(request), "agent");
				racer.setDaemon(true);
				racer.start();
				send(exchange, 200, "application/json", "{}");
			} else {
				send(exchange, 400, "text/plain", "Unknown command " + request.getCommand());
			}
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Agent request failed", e);
			send(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	private synchronized List<NewRaceJson> newRaces(int lastRaceSeen) {
		List<NewRaceJson> races = new ArrayList<>();
		for (NewRaceJson race : entered) {
			if (race.getRaceId() > lastRaceSeen) {
				races.add(race);
			}
		}
		return races;
	}

	/**
	 * Enters the races one after another, each once the one before has finished.
	 */
	private void race(ClientToAutoAgentRequestJson request) {
		for (int i = 0; i < request.getNumberOfRaces(); i++) {
			String track = request.getTracks().get(i % request.getTracks().size());
			RaceJson race = CodeRallyClient.enterRace(request.getServerUrl(), request.getUserId(), track, request.getVehicle());
			if (race == null) {
				log.warning("The agent could not enter a race on " + track + " at " + request.getServerUrl());
				return;
			}
			synchronized (this) {
				entered.add(new NewRaceJson(race.getId(), request.getServerUrl()));
			}
			log.info("The agent entered race " + race.getId() + " on " + track);
			while (race != null && race.getStatus() != RaceJson.Status.FINISHED) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				race = RaceCodeRallyClient.getSpecificRace(request.getServerUrl(), race.getId());
			}
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] entry = pair.split("=", 2);
			form.put(URLDecoder.decode(entry[0], StandardCharsets.UTF_8),
					entry.length < 2 ? "" : URLDecoder.decode(entry[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
