/*
 * A stand-in for the Code Rally game server, which can't be had. It serves what the library's
 * client and the plug-in call, and runs races with the library's classes and a simple motion step
 * of its own; it is not the real engine.
 */
package stubs.gameserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.util.json.AttributeJson;
import com.ibm.coderally.util.json.PlayerJson;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.ResultJson;
import com.ibm.coderally.util.json.TrackJson;
import com.ibm.coderally.util.json.UserResponseJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.java_websocket.WebSocket;

/**
 * The stand-in game server. Under http://127.0.0.1:PORT{@value CodeRallyClient#CONTEXT_ROOT} it
 * serves the API that {@link CodeRallyClient} describes, the sign-in page and servlet, the
 * leaderboard and the race stream. The JDK's HttpServer and the WebSocket endpoint listen on
 * ports of their own on the loopback address; a small relay on PORT hands each connection to one
 * of them, WebSocket upgrades to the endpoint, so both share PORT.
 * <p>
 * Settings, each as a command-line option or else a system property (gameserver.NAME):
 * {@code --port} (9080), {@code --auth} true|false, whether sign-in is enabled (false),
 * {@code --data} the folder keeping users, races and replays (~/.coderally-gameserver),
 * {@code --pending} the seconds an entered race waits before it starts (5), {@code --timelimit}
 * the seconds after which a race ends, unfinished cars getting place -1 (90), {@code --agentport}
 * the port of the {@link AgentLauncher} stand-in (PORT + 2).
 */
public class GameServer {

	private static final String VERSION = "1.0.0-stand-in";
	static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Logger log = Logger.getLogger("coderally");
	private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket");

	record User(int id, String username, String account) {
	}

	private final int requestedPort;
	private final boolean authEnabled;
	private final Path dataDir;
	final long pendingMsecs;
	final long timeLimitMsecs;

	private final List<User> users = new ArrayList<>();
	private final Map<Integer, RaceJson> races = new TreeMap<>();
	/** The races not finished yet. */
	private final Map<Integer, Race> active = new ConcurrentHashMap<>();
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, GameServer::daemon);
	private final ExecutorService pool = Executors.newCachedThreadPool(GameServer::daemon);

	private HttpServer http;
	private RaceStreamEndpoint stream;
	private ServerSocket front;

	public GameServer(int port, boolean authEnabled, Path dataDir, long pendingMsecs, long timeLimitMsecs) {
		this.requestedPort = port;
		this.authEnabled = authEnabled;
		this.dataDir = dataDir;
		this.pendingMsecs = pendingMsecs;
		this.timeLimitMsecs = timeLimitMsecs;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		GameServer server = new GameServer(Integer.parseInt(setting(options, "port", "9080")),
				Boolean.parseBoolean(setting(options, "auth", "false")),
				Paths.get(setting(options, "data", System.getProperty("user.home") + "/.coderally-gameserver")),
				Long.parseLong(setting(options, "pending", "5")) * 1000,
				Long.parseLong(setting(options, "timelimit", "90")) * 1000);
		server.start();
		log.info("Game server stand-in at http://127.0.0.1:" + server.getPort() + CodeRallyClient.CONTEXT_ROOT
				+ " (sign-in " + (server.authEnabled ? "enabled" : "disabled") + ", data in " + server.dataDir + ")");
		AgentLauncher launcher = new AgentLauncher(Integer.parseInt(setting(options, "agentport", String.valueOf(server.getPort() + 2))));
		launcher.start();
		log.info("Agent launcher stand-in at http://127.0.0.1:" + launcher.getPort() + "/LibertyCodeRallyVehicles/AgentLauncher");
	}

	private static String setting(Map<String, String> options, String name, String fallback) {
		return options.getOrDefault(name, System.getProperty("gameserver." + name, fallback));
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "gameserver");
		thread.setDaemon(true);
		return thread;
	}

	public void start() throws IOException, InterruptedException {
		front = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(CodeRallyClient.CONTEXT_ROOT, this::handle);
		http.setExecutor(pool);
		http.start();
		stream = new RaceStreamEndpoint(this);
		stream.start();
		stream.awaitStart();
		daemon(this::accept).start();
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() throws IOException, InterruptedException {
		front.close();
		http.stop(0);
		stream.stop(1000);
		scheduler.shutdownNow();
		pool.shutdownNow();
	}

	// The relay on the shared port.

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				pool.execute(() -> relay(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try (client) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int matched = 0;
			while (matched < 4) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
				matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
			}
			boolean upgrade = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
			int port = upgrade ? stream.getPort() : http.getAddress().getPort();
			try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), port)) {
				backend.getOutputStream().write(head.toByteArray());
				Future<?> back = pool.submit(() -> pump(backend.getInputStream(), client.getOutputStream(), client));
				pump(in, backend.getOutputStream(), backend);
				back.get();
			}
		} catch (Exception e) {
			log.log(Level.FINE, "Relay ended", e);
		}
	}

	private static Void pump(InputStream in, OutputStream out, Socket target) throws IOException {
		try {
			in.transferTo(out);
		} finally {
			if (!target.isClosed()) {
				target.shutdownOutput();
			}
		}
		return null;
	}

	// HTTP

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(CodeRallyClient.CONTEXT_ROOT.length());
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		try (exchange) {
			switch (path) {
			case CodeRallyClient.VERSION_PATH:
				json(exchange, VERSION);
				break;
			case CodeRallyClient.USER_PATH:
				String name = query.getOrDefault("name", "");
				if (name.isEmpty()) {
					send(exchange, 400, "text/plain", "No name");
				} else {
					json(exchange, findOrCreateUser(name));
				}
				break;
			case CodeRallyClient.AUTH_PATH:
				json(exchange, authEnabled);
				break;
			case CodeRallyClient.ATTRIBUTES_PATH:
				Map<String, AttributeJson[]> attributes = new LinkedHashMap<>();
				attributes.put("racestart", attributes(RaceStartAI.values()));
				attributes.put("offtrack", attributes(OffTrackAI.values()));
				attributes.put("opponent", attributes(OpponentInProximityAI.values()));
				attributes.put("checkpoint", attributes(CheckpointAI.values()));
				json(exchange, attributes);
				break;
			case CodeRallyClient.TRACKS_PATH:
				json(exchange, Tracks.getTracks().stream().map(t -> new TrackJson(t.getName())).toArray());
				break;
			case CodeRallyClient.RACES_PATH:
				send(exchange, 200, "application/json",
						races(Integer.parseInt(query.getOrDefault("count", "0")), query.get("user")));
				break;
			case RaceCodeRallyClient.RACE_PATH:
				String race = race(Integer.parseInt(query.getOrDefault("id", "-1")));
				if (race == null) {
					send(exchange, 404, "text/plain", "No such race");
				} else {
					send(exchange, 200, "application/json", race);
				}
				break;
			case CodeRallyClient.REPLAY_PATH:
				Path replay = replayFile(Integer.parseInt(query.getOrDefault("id", "-1")));
				if (Files.exists(replay)) {
					exchange.getResponseHeaders().set("Content-Type", "application/gzip");
					exchange.sendResponseHeaders(200, Files.size(replay));
					Files.copy(replay, exchange.getResponseBody());
				} else {
					send(exchange, 404, "text/plain", "No replay");
				}
				break;
			case CodeRallyClient.ENTER_PATH:
				VehicleJson vehicle = MAPPER.readValue(exchange.getRequestBody(), VehicleJson.class);
				String entered = enter(Integer.parseInt(query.getOrDefault("user", "-1")), query.getOrDefault("track", ""),
						vehicle);
				if (entered == null) {
					send(exchange, 400, "text/plain", "Unknown user or track");
				} else {
					send(exchange, 200, "application/json", entered);
				}
				break;
			case CodeRallyClient.LOGIN_PAGE_PATH:
				send(exchange, 200, "text/html", loginPage(query));
				break;
			case CodeRallyClient.LOGIN_SERVLET_PATH:
				int status = signIn(query.getOrDefault("user", ""), query.getOrDefault("id", "")) ? 201 : 403;
				exchange.sendResponseHeaders(status, -1);
				break;
			case CodeRallyClient.LEADERBOARD_PATH:
				send(exchange, 200, "text/html", leaderboard(query.get("currUser")));
				break;
			default:
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Request " + exchange.getRequestURI() + " failed", e);
			send(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] entry = pair.split("=", 2);
				query.put(URLDecoder.decode(entry[0], StandardCharsets.UTF_8),
						entry.length < 2 ? "" : URLDecoder.decode(entry[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void json(HttpExchange exchange, Object value) throws IOException {
		send(exchange, 200, "application/json", MAPPER.writeValueAsString(value));
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static AttributeJson[] attributes(Enum<?>[] values) {
		AttributeJson[] attributes = new AttributeJson[values.length];
		for (int i = 0; i < values.length; i++) {
			String name = values[i].name().replace('_', ' ').toLowerCase(Locale.ROOT);
			attributes[i] = new AttributeJson(i, Character.toUpperCase(name.charAt(0)) + name.substring(1));
		}
		return attributes;
	}

	// Users, sign-in and the leaderboard

	private synchronized UserResponseJson findOrCreateUser(String name) throws IOException {
		for (User user : users) {
			if (user.username().equals(name)) {
				return new UserResponseJson(user.id(), name, false);
			}
		}
		User user = new User(users.size() + 1, name, null);
		users.add(user);
		write("users.json", users);
		return new UserResponseJson(user.id(), name, true);
	}

	private synchronized User user(int id) {
		return id > 0 && id <= users.size() ? users.get(id - 1) : null;
	}

	/**
	 * @return whether the account is the user's; the first sign-in binds it to the user.
	 */
	private synchronized boolean signIn(String name, String account) throws IOException {
		if (account.isEmpty() || account.equals("null")) {
			return false;
		}
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if (user.username().equals(name)) {
				if (user.account() == null) {
					users.set(i, new User(user.id(), name, account));
					write("users.json", users);
					return true;
				}
				return user.account().equals(account);
			}
		}
		return false;
	}

	private static String loginPage(Map<String, String> query) {
		String user = escape(query.getOrDefault("user", ""));
		String body;
		if ("true".equals(query.get("end"))) {
			body = "<p>Signed in as " + user + " with account " + escape(query.getOrDefault("id", "")) + ".</p>";
		} else {
			body = "<p>Sign-in stand-in: no sign-in provider here. The account you type stands in for the one a "
					+ "provider would give.</p><form method=\"get\" action=\"login.jsp\">"
					+ "<input type=\"hidden\" name=\"end\" value=\"true\"><input type=\"hidden\" name=\"user\" value=\""
					+ user + "\"><label>Account of " + user + ": <input name=\"id\" required pattern=\"[A-Za-z0-9_.@-]+\">"
					+ "</label> <button type=\"submit\">Sign in</button></form>";
		}
		return "<!DOCTYPE html><html><head><title>Code Rally sign-in</title></head><body>" + body + "</body></html>";
	}

	private synchronized String leaderboard(String currentUser) {
		Map<String, int[]> board = new HashMap<>();
		for (RaceJson race : races.values()) {
			if (race.getStatus() != RaceJson.Status.FINISHED) {
				continue;
			}
			for (int i = 0; i < race.getPlayers().size(); i++) {
				if (race.getPlayers().get(i).getId() > 0) {
					int[] row = board.computeIfAbsent(race.getPlayers().get(i).getName(), n -> new int[2]);
					row[0] += race.getResults()[i].getPlace() == 1 ? 1 : 0;
					row[1]++;
				}
			}
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Leaderboard</title>"
				+ "<style>td,th{padding:4px 12px} tr.me{background:#ffd966;font-weight:bold}</style></head><body>"
				+ "<h1>Leaderboard</h1><table><tr><th>#</th><th>Player</th><th>Wins</th><th>Races</th></tr>");
		List<Map.Entry<String, int[]>> rows = board.entrySet().stream()
				.sorted(Comparator.comparing((Map.Entry<String, int[]> e) -> -e.getValue()[0])
						.thenComparing(e -> -e.getValue()[1]).thenComparing(Map.Entry::getKey))
				.collect(Collectors.toList());
		for (int i = 0; i < rows.size(); i++) {
			String name = rows.get(i).getKey();
			html.append(name.equals(currentUser) ? "<tr class=\"me\">" : "<tr>").append("<td>").append(i + 1)
					.append("</td><td>").append(escape(name)).append("</td><td>").append(rows.get(i).getValue()[0])
					.append("</td><td>").append(rows.get(i).getValue()[1]).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Races

	/**
	 * @return the races, newest first, of the user when one is given, as JSON.
	 */
	private synchronized String races(int count, String user) throws IOException {
		List<RaceJson> list = new ArrayList<>();
		for (RaceJson race : races.values()) {
			if (user == null || race.getResult(Integer.parseInt(user)) != null) {
				list.add(0, race);
			}
		}
		return MAPPER.writeValueAsString(count > 0 && count < list.size() ? list.subList(0, count) : list);
	}

	private synchronized String race(int id) throws IOException {
		return races.containsKey(id) ? MAPPER.writeValueAsString(races.get(id)) : null;
	}

	/**
	 * Enters the vehicle in a new race, which starts after the pending time.
	 * 
	 * @return the race as JSON, or null when there is no such user or track.
	 */
	private synchronized String enter(int userId, String trackName, VehicleJson vehicle) throws IOException {
		User user = user(userId);
		Track track = Tracks.getTracks().stream().filter(t -> t.getName().equalsIgnoreCase(trackName)).findFirst()
				.orElse(null);
		if (user == null || track == null) {
			return null;
		}
		int id = races.isEmpty() ? 1 : ((TreeMap<Integer, RaceJson>) races).lastKey() + 1;
		RaceJson json = new RaceJson(id, new Date(), new TrackJson(track.getName()));
		races.put(id, json);
		Race race = new Race(this, json, track, new PlayerJson(user.id(), user.username()), vehicle);
		active.put(id, race);
		scheduler.schedule(race::start, pendingMsecs, TimeUnit.MILLISECONDS);
		return MAPPER.writeValueAsString(json);
	}

	/**
	 * Sets a race's players and results, and its status, and keeps them.
	 */
	synchronized void update(RaceJson race, List<PlayerJson> players, ResultJson[] results, RaceJson.Status status) {
		race.setPlayers(players);
		race.setResults(results);
		race.setStatus(status);
		if (status == RaceJson.Status.FINISHED) {
			active.remove(race.getId());
		}
		saveRaces();
	}

	/**
	 * Sends the race stream of a race to a client (see {@link CodeRallyClient}).
	 */
	void watch(int raceId, WebSocket connection) {
		Race race = active.get(raceId);
		if (race != null) {
			race.addViewer(connection);
			return;
		}
		boolean known;
		synchronized (this) {
			known = races.containsKey(raceId);
		}
		connection.send(known ? "{\"finished\":true}" : "{\"error\":\"No race " + raceId + "\"}");
		connection.close();
	}

	// Keeping the data

	Path replayFile(int raceId) {
		return dataDir.resolve("replays").resolve(raceId + ".json.gz");
	}

	void saveReplay(int raceId, JsonNode replay) throws IOException {
		Files.createDirectories(replayFile(raceId).getParent());
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(replayFile(raceId)))) {
			MAPPER.writeValue(out, replay);
		}
	}

	private synchronized void saveRaces() {
		try {
			write("races.json", races.values());
		} catch (IOException e) {
			log.log(Level.WARNING, "Races not saved", e);
		}
	}

	private void write(String file, Object value) throws IOException {
		Files.createDirectories(dataDir);
		MAPPER.writeValue(dataDir.resolve(file).toFile(), value);
	}

	/**
	 * Reads the users and races kept; a race that was not finished when the server stopped is
	 * finished with no places.
	 */
	private synchronized void load() throws IOException {
		if (Files.exists(dataDir.resolve("users.json"))) {
			users.addAll(MAPPER.readValue(dataDir.resolve("users.json").toFile(), new TypeReference<List<User>>() {
			}));
		}
		if (Files.exists(dataDir.resolve("races.json"))) {
			for (RaceJson race : MAPPER.readValue(dataDir.resolve("races.json").toFile(), RaceJson[].class)) {
				race.setStatus(RaceJson.Status.FINISHED);
				races.put(race.getId(), race);
			}
		}
	}
}
