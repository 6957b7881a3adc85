/*
 * Part of the stand-in for the Code Rally game server, which can't be had: a race run with the
 * library's own classes (Track, CarFactory, DefaultCarAI, ObstacleFactory in a jbox2d World) and
 * a simple motion step of its own. It is not the real engine.
 */
package stubs.gameserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.BlimpObstacle;
import com.ibm.coderally.entity.obstacle.HardObstacle;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.entity.obstacle.ObstacleFactory;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.geo.Vector;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.util.json.PlayerJson;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.ResultJson;
import com.ibm.coderally.util.json.VehicleJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;

/**
 * A race of the stand-in: pending until {@link #start()}, then stepped every
 * {@value #FRAME_MSECS} ms until every car has run {@value #LAPS} laps or the time limit is
 * reached, then finished with its results and replay. The road is the band around the polyline
 * of the checkpoints' middles, as wide as a checkpoint is long.
 */
class Race {

	static final int CARS = 6;
	static final int LAPS = 2;
	static final long FRAME_MSECS = 20;
	static final int EVERY_NTH_FRAME = 3;
	private static final int OBSTACLE_GROUPS = 3;
	private static final double OPPONENT_RANGE = 80;
	private static final double OBSTACLE_RANGE = 90;
	private static final double CAR_RADIUS = 12;
	/** The steps after which a car still off the road is told so again. */
	private static final int OFF_TRACK_REMINDER = 50;
	private static final Logger log = Logger.getLogger("coderally");

	/**
	 * A car of the race and what the race keeps of it.
	 */
	private static class Runner {
		final PlayerJson player;
		final VehicleJson vehicle;
		RaceCar car;
		Point last;
		double speed;
		int passed;
		int time;
		int place = -1;
		boolean offTrack;
		int offTrackSteps;

		Runner(PlayerJson player, VehicleJson vehicle) {
			this.player = player;
			this.vehicle = vehicle;
		}
	}

	private final GameServer server;
	private final RaceJson json;
	private final Track track;
	private final Random rand;
	private final List<Runner> runners = new ArrayList<>();
	private final List<Obstacle> obstacles = new ArrayList<>();
	private final List<Point> middles = new ArrayList<>();
	private final Set<Long> near = new HashSet<>();
	private final Set<Long> touching = new HashSet<>();
	private final List<WebSocket> viewers = new ArrayList<>();
	private final ArrayNode frames = GameServer.MAPPER.createArrayNode();
	private double roadHalfWidth;
	private World world;
	private RaceCar[] cars;
	private ObjectNode header;
	private int steps;
	private int finishers;
	private boolean over;
	private ScheduledFuture<?> task;

	Race(GameServer server, RaceJson json, Track track, PlayerJson player, VehicleJson vehicle) {
		this.server = server;
		this.json = json;
		this.track = track;
		this.rand = new Random(json.getId());
		runners.add(new Runner(player, vehicle));
		server.update(json, players(), results(), RaceJson.Status.PENDING);
	}

	/**
	 * Fills the race with "ai" cars, puts the cars and obstacles on the track and starts it.
	 */
	void start() {
		try {
			while (runners.size() < CARS) {
				runners.add(new Runner(new PlayerJson(0, "ai"), aiVehicle()));
			}
			world = new World(new Vec2(0, 0), true);
			cars = new RaceCar[runners.size()];
			for (int i = 0; i < runners.size(); i++) {
				Runner runner = runners.get(i);
				runner.car = CarFactory.createCar(track, i, runner.player.getName(), settings(runner.vehicle),
						new DefaultCarAI());
				cars[i] = runner.car;
			}
			double length = 0;
			for (CheckPoint checkpoint : track.getCheckpoints()) {
				middles.add(new Point((checkpoint.getStart().getX() + checkpoint.getEnd().getX()) / 2,
						(checkpoint.getStart().getY() + checkpoint.getEnd().getY()) / 2));
				length += checkpoint.getStart().getDistance(checkpoint.getEnd());
			}
			roadHalfWidth = length / middles.size() / 2;
			placeObstacles();
			synchronized (this) {
				header = header();
				broadcast(message("header", header));
				server.update(json, players(), results(), RaceJson.Status.IN_PROGRESS);
			}
			log.info("Race " + json.getId() + " started");
			for (Runner runner : runners) {
				runner.car.getListener().onRaceStart();
			}
			record();
			task = server.scheduler.scheduleAtFixedRate(this::step, FRAME_MSECS, FRAME_MSECS, TimeUnit.MILLISECONDS);
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Race " + json.getId() + " failed to start", e);
			end();
		}
	}

	/**
	 * Puts groups of obstacles beside the middle of the road between checkpoints, away from the
	 * start.
	 */
	private void placeObstacles() {
		ObstacleFactory factory = new ObstacleFactory(track);
		List<Integer> segments = new ArrayList<>();
		for (int i = 1; i < middles.size() - 1; i++) {
			segments.add(i);
		}
		Collections.shuffle(segments, rand);
		for (int i : segments.subList(0, Math.min(OBSTACLE_GROUPS, segments.size()))) {
			Point a = middles.get(i);
			Point b = middles.get(i + 1);
			double dx = b.getX() - a.getX();
			double dy = b.getY() - a.getY();
			double side = (rand.nextBoolean() ? 1 : -1) * roadHalfWidth / 3 / Math.hypot(dx, dy);
			Vec2 position = new Vec2((float) ((a.getX() + b.getX()) / 2 - dy * side),
					(float) ((a.getY() + b.getY()) / 2 + dx * side));
			obstacles.addAll(Arrays.asList(factory.getRandomObstacle(world, position, rand)));
		}
	}

	private void step() {
		try {
			steps++;
			double dt = FRAME_MSECS / 1000.0;
			for (Runner runner : runners) {
				runner.car.getListener().onTimeStep();
			}
			for (Runner runner : runners) {
				move(runner, dt);
			}
			for (Entity entity : entities()) {
				entity.timestep(track, cars);
			}
			world.step((float) dt, 8, 3);
			for (Runner runner : runners) {
				checkpointAndRoad(runner);
			}
			meetings();
			if (steps % EVERY_NTH_FRAME == 0) {
				record();
			}
			if (finishers == runners.size() || steps * FRAME_MSECS >= server.timeLimitMsecs) {
				end();
			}
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Race " + json.getId() + " failed", e);
			end();
		}
	}

	/**
	 * Turns the car towards its heading at a limited rate and changes its speed by its
	 * acceleration and brake, its attributes, its damage and the ground under it.
	 */
	private void move(Runner runner, double dt) {
		RaceCar car = runner.car;
		VehicleJson vehicle = runner.vehicle;
		runner.last = car.getPosition();
		double rotation = car.getRotation().getRadians();
		// The heading is reached by turning the way it says, which can be more than half a turn
		// when an AI over-steers on purpose, so the rotation is kept unwrapped.
		double turn = car.getHeading().getRadians() - rotation;
		double maxTurn = (2 + vehicle.getTurning() / 40.0) * dt;
		rotation += Math.max(-maxTurn, Math.min(maxTurn, turn));

		double grip = runner.offTrack ? 0.45 + vehicle.getTraction() / 1000.0 : 1;
		for (Obstacle obstacle : obstacles) {
			Surface surface = obstacle.getSurface();
			if (surface != null && surface.contains(car.getPosition())) {
				grip = Math.min(grip, surface.getTraction());
			}
		}
		double topSpeed = (240 + vehicle.getTopSpeed()) * track.getScale() * grip * (1 - car.getDamage() / 200.0);
		double acceleration = (60 + 1.4 * vehicle.getAcceleration()) / (1 + vehicle.getWeight() / 100.0)
				* car.getAccelerationPercent() / 100;
		runner.speed = Math.max(0, runner.speed + (acceleration - 4.0 * car.getBrakePercent() - 0.1 * runner.speed) * dt);
		if (runner.speed > topSpeed) {
			runner.speed = Math.max(topSpeed, runner.speed - 400 * dt);
		}

		double vx = Math.cos(rotation) * runner.speed;
		double vy = Math.sin(rotation) * runner.speed;
		double x = Math.max(0, Math.min(track.getImage().getWidth(), runner.last.getX() + vx * dt));
		double y = Math.max(0, Math.min(track.getImage().getHeight(), runner.last.getY() + vy * dt));
		car.setPosition(new Point(x, y));
		car.setRotation(new Rotation(rotation));
		car.setVelocity(new Vector(vx, vy, 0));
	}

	/**
	 * Moves the car on to its next checkpoint when it has crossed its checkpoint's line, and
	 * tells it when it leaves the road, and again every second while it stays off.
	 */
	private void checkpointAndRoad(Runner runner) {
		RaceCar car = runner.car;
		List<CheckPoint> checkpoints = track.getCheckpoints();
		int index = checkpoints.indexOf(car.getCheckpoint());
		if (crossed(runner.last, car.getPosition(), index)) {
			CheckPoint old = car.getCheckpoint();
			car.setCheckpoint(checkpoints.get((index + 1) % checkpoints.size()));
			runner.passed++;
			// The first crossing of checkpoint 0 is the start, each later one ends a lap.
			if (runner.passed == LAPS * checkpoints.size() + 1 && runner.place < 0) {
				runner.place = ++finishers;
				runner.time = (int) (steps * FRAME_MSECS);
			}
			car.getListener().onCheckpointUpdated(old);
		}
		// The starting grid may reach beyond the road, so a car is off it only after the start line.
		runner.offTrack = runner.passed > 0 && distanceToRoad(car.getPosition()) > roadHalfWidth;
		if (!runner.offTrack) {
			runner.offTrackSteps = 0;
		} else if (runner.offTrackSteps++ % OFF_TRACK_REMINDER == 0) {
			car.getListener().onOffTrack();
		}
	}

	/**
	 * @return whether the move crossed the checkpoint's line, lengthened by a quarter at each end,
	 *         towards the next checkpoint.
	 */
	private boolean crossed(Point from, Point to, int index) {
		CheckPoint checkpoint = track.getCheckpoints().get(index);
		Point a = checkpoint.getStart();
		double ex = checkpoint.getEnd().getX() - a.getX();
		double ey = checkpoint.getEnd().getY() - a.getY();
		double ahead = Math.signum(side(a, ex, ey, middles.get((index + 1) % middles.size())));
		double before = side(a, ex, ey, from);
		double after = side(a, ex, ey, to);
		if (Math.signum(after) != ahead || Math.signum(before) == ahead) {
			return false;
		}
		double t = before / (before - after);
		double x = from.getX() + t * (to.getX() - from.getX());
		double y = from.getY() + t * (to.getY() - from.getY());
		double along = ((x - a.getX()) * ex + (y - a.getY()) * ey) / (ex * ex + ey * ey);
		return along > -0.25 && along < 1.25;
	}

	private static double side(Point a, double ex, double ey, Point p) {
		return ex * (p.getY() - a.getY()) - ey * (p.getX() - a.getX());
	}

	private double distanceToRoad(Point p) {
		double distance = Double.MAX_VALUE;
		for (int i = 0; i < middles.size(); i++) {
			Point a = middles.get(i);
			Point b = middles.get((i + 1) % middles.size());
			double dx = b.getX() - a.getX();
			double dy = b.getY() - a.getY();
			double t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / (dx * dx + dy * dy);
			t = Math.max(0, Math.min(1, t));
			distance = Math.min(distance, p.getDistance(a.move(t * dx, t * dy)));
		}
		return distance;
	}

	/**
	 * Tells the cars of opponents and obstacles coming near, and of collisions, each once as it
	 * happens; colliding cars are pushed apart and slowed; a car hitting a hard obstacle is
	 * slowed and slides round it, and pushes it when it can move.
	 */
	private void meetings() {
		for (int i = 0; i < runners.size(); i++) {
			Runner a = runners.get(i);
			for (int j = i + 1; j < runners.size(); j++) {
				Runner b = runners.get(j);
				double distance = a.car.getPosition().getDistance(b.car.getPosition());
				if (once(near, key(i, j), distance < OPPONENT_RANGE)) {
					a.car.getListener().onOpponentInProximity(b.car);
					b.car.getListener().onOpponentInProximity(a.car);
				}
				if (once(touching, key(i, j), distance < 2 * CAR_RADIUS)) {
					Vector va = a.car.getVelocity();
					Vector vb = b.car.getVelocity();
					double impact = Math.hypot(va.getX() - vb.getX(), va.getY() - vb.getY());
					damage(a, impact);
					damage(b, impact);
					pushOut(a, b.car.getPosition(), 2 * CAR_RADIUS);
					pushOut(b, a.car.getPosition(), 2 * CAR_RADIUS);
					a.speed *= 0.7;
					b.speed *= 0.7;
					a.car.getListener().onCarCollision(b.car);
					b.car.getListener().onCarCollision(a.car);
				}
			}
			for (int j = 0; j < obstacles.size(); j++) {
				Obstacle obstacle = obstacles.get(j);
				if (obstacle instanceof BlimpObstacle) {
					continue;
				}
				double distance = a.car.getPosition().getDistance(obstacle.getPosition());
				if (once(near, key(i, 100 + j), distance < OBSTACLE_RANGE)) {
					a.car.getListener().onObstacleInProximity(obstacle);
				}
				if (obstacle instanceof HardObstacle hard) {
					double reach = Math.max(obstacle.getSize().getWidth(), obstacle.getSize().getHeight()) / 2 + CAR_RADIUS;
					if (once(touching, key(i, 100 + j), distance < reach)) {
						damage(a, a.speed);
						a.speed *= 0.5;
						if (hard.getBody().getType() == BodyType.DYNAMIC) {
							float push = (float) (a.speed / 15 / Math.max(distance, 1) * 0.5);
							hard.getBody().applyLinearImpulse(new Vec2(
									(float) (obstacle.getPosition().getX() - a.car.getPosition().getX()) * push,
									(float) (obstacle.getPosition().getY() - a.car.getPosition().getY()) * push),
									hard.getBody().getWorldCenter());
						}
					}
					if (distance < reach) {
						pushOut(a, obstacle.getPosition(), reach);
					}
				}
			}
		}
	}

	/**
	 * @return true when the pair has just come into the state.
	 */
	private static boolean once(Set<Long> pairs, long key, boolean in) {
		if (in) {
			return pairs.add(key);
		}
		pairs.remove(key);
		return false;
	}

	private static long key(int a, int b) {
		return a * 1000L + b;
	}

	private static void damage(Runner runner, double impact) {
		double share = 1 - runner.vehicle.getArmor() / 200.0;
		runner.car.setDamage(Math.min(100, runner.car.getDamage() + (int) Math.ceil(impact / 100 * share)));
	}

	private static void pushOut(Runner runner, Point from, double distance) {
		Point p = runner.car.getPosition();
		double dx = p.getX() - from.getX();
		double dy = p.getY() - from.getY();
		double length = Math.max(Math.hypot(dx, dy), 0.01);
		runner.car.setPosition(from.move(dx / length * distance, dy / length * distance));
	}

	/**
	 * Ends the race: keeps its replay, then its results, and sends the results to its viewers.
	 */
	private void end() {
		if (task != null) {
			task.cancel(false);
		}
		if (header != null) {
			ObjectNode replay = header.deepCopy();
			replay.set("frames", frames);
			try {
				server.saveReplay(json.getId(), replay);
			} catch (IOException e) {
				log.log(Level.WARNING, "Replay of race " + json.getId() + " not saved", e);
			}
		}
		ObjectNode results = GameServer.MAPPER.createObjectNode();
		ArrayNode entries = results.putArray("finalResultPlayerEntry");
		// In place order, those without a place last: the live player lists them as they come.
		List<Runner> byPlace = new ArrayList<>(runners);
		byPlace.sort(Comparator.comparingInt(r -> r.place > 0 ? r.place : Integer.MAX_VALUE));
		for (Runner runner : byPlace) {
			entries.addObject().put("name", runner.player.getName()).put("place", runner.place).put("time", runner.time);
		}
		synchronized (this) {
			over = true;
			server.update(json, players(), results(), RaceJson.Status.FINISHED);
			broadcast(message("results", results));
			for (WebSocket viewer : viewers) {
				viewer.close();
			}
		}
		log.info("Race " + json.getId() + " finished after " + steps * FRAME_MSECS + " ms");
	}

	/**
	 * Sends the race to a viewer from now on.
	 */
	synchronized void addViewer(WebSocket viewer) {
		if (over) {
			viewer.send("{\"finished\":true}");
			viewer.close();
			return;
		}
		viewers.add(viewer);
		if (header != null) {
			viewer.send(message("header", header));
		}
	}

	private void broadcast(String message) {
		for (WebSocket viewer : viewers) {
			try {
				viewer.send(message);
			} catch (WebsocketNotConnectedException e) {
				// gone; it stays in the list until the race ends
			}
		}
	}

	private static String message(String key, JsonNode value) {
		ObjectNode message = GameServer.MAPPER.createObjectNode();
		message.set(key, value);
		return message.toString();
	}

	private void record() {
		ObjectNode frame = GameServer.MAPPER.createObjectNode();
		ArrayNode pos = frame.putArray("pos");
		entry(pos, 0, track.getImage().getWidth() / 2.0, track.getImage().getHeight() / 2.0, 0, 1f, null, -1);
		List<Entity> entities = entities();
		for (int i = 0; i < entities.size(); i++) {
			Entity entity = entities.get(i);
			RaceCar car = entity instanceof RaceCar ? (RaceCar) entity : null;
			entry(pos, i + 1, entity.getPosition().getX(), entity.getPosition().getY(),
					entity.getRotation().getRadians(), entity.getOpacity(), car == null ? null : car.getUsername(),
					car == null ? -1 : car.getDamage());
		}
		frames.add(frame);
		synchronized (this) {
			broadcast(message("frame", frame));
		}
	}

	private static void entry(ArrayNode pos, int id, double x, double y, double rot, float opacity, String username,
			int damage) {
		pos.addObject().put("id", id).put("x", Math.round(x * 10) / 10.0).put("y", Math.round(y * 10) / 10.0)
				.put("rot", Math.round((rot % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) * 1000) / 1000.0).put("opacity", opacity).put("username", username)
				.put("damage", damage);
	}

	/**
	 * @return the stream header, which is also the replay without its frames: the track as
	 *         object 0, then the cars, then the obstacles.
	 */
	private ObjectNode header() {
		ObjectNode header = GameServer.MAPPER.createObjectNode();
		ArrayNode objs = header.putArray("objs");
		objs.addObject().put("rID", 0).put("URL", track.getImageURL()).put("opac", 1f).put("scale", 1f);
		List<Entity> entities = entities();
		for (int i = 0; i < entities.size(); i++) {
			Entity entity = entities.get(i);
			objs.addObject().put("rID", i + 1).put("URL", entity.getImageURL()).put("opac", entity.getOpacity())
					.put("scale", entity.getScale());
		}
		ArrayNode checkpoints = header.putArray("checkpoints");
		for (CheckPoint checkpoint : track.getCheckpoints()) {
			ObjectNode node = checkpoints.addObject();
			node.putObject("start").put("x", checkpoint.getStart().getX()).put("y", checkpoint.getStart().getY());
			node.putObject("end").put("x", checkpoint.getEnd().getX()).put("y", checkpoint.getEnd().getY());
		}
		// The entities' scales already hold the track's.
		header.put("scale", 1f);
		header.put("engineFrameTimeInMsecs", FRAME_MSECS);
		header.put("videoStreamEveryNthFrame", EVERY_NTH_FRAME);
		return header;
	}

	private List<Entity> entities() {
		List<Entity> entities = new ArrayList<>(Arrays.asList(cars));
		entities.addAll(obstacles);
		return entities;
	}

	private List<PlayerJson> players() {
		List<PlayerJson> players = new ArrayList<>();
		for (Runner runner : runners) {
			players.add(runner.player);
		}
		return players;
	}

	private ResultJson[] results() {
		ResultJson[] results = new ResultJson[runners.size()];
		for (int i = 0; i < results.length; i++) {
			Runner runner = runners.get(i);
			results[i] = new ResultJson(runner.vehicle.getName(), runner.time, runner.place);
		}
		return results;
	}

	private VehicleJson aiVehicle() {
		VehicleJson vehicle = new VehicleJson();
		vehicle.setAcceleration(30 + rand.nextInt(41));
		vehicle.setWeight(30 + rand.nextInt(41));
		vehicle.setTraction(30 + rand.nextInt(41));
		vehicle.setTurning(30 + rand.nextInt(41));
		vehicle.setRacestartAi(rand.nextInt(RaceStartAI.values().length));
		vehicle.setOfftrackAi(rand.nextInt(OffTrackAI.values().length));
		vehicle.setOpponentAi(rand.nextInt(OpponentInProximityAI.values().length));
		vehicle.setCheckpointAi(rand.nextInt(CheckpointAI.values().length));
		return vehicle;
	}

	private static Car.AISettings settings(VehicleJson vehicle) {
		return new Car.AISettings(pick(RaceStartAI.values(), vehicle.getRacestartAi()),
				pick(CheckpointAI.values(), vehicle.getCheckpointAi()), pick(OffTrackAI.values(), vehicle.getOfftrackAi()),
				pick(OpponentInProximityAI.values(), vehicle.getOpponentAi()));
	}

	private static <T> T pick(T[] values, int index) {
		return values[index >= 0 && index < values.length ? index : 0];
	}
}
