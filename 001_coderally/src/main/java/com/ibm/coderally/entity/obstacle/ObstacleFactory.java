package com.ibm.coderally.entity.obstacle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.track.Track;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * This class acts as a factory for the various types of obstacles in the game.
 */
public class ObstacleFactory {

	/**
	 * Parent directory of the obstacles resources.
	 */
	private final static String OBSTACLES_PATH = "/obstacles/";

	/**
	 * The filename of the JSON descriptors.
	 */
	private final static String DESC_FILE = "/obstacle.json";

	/**
	 * Used for parsing the obstacle description files.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	private final float scale;

	private final List<String> types;

	private final Dimension trackSize;

	/**
	 * Creates a new instance of {@link ObstacleFactory}.
	 * 
	 * @param track the track providing the scale, obstacle types and size.
	 */
	public ObstacleFactory(Track track) {
		this.scale = track.getScale();
		this.types = track.getObstacleTypes();
		this.trackSize = new Dimension(track.getImage().getWidth(), track
				.getImage().getHeight());
	}

	/**
	 * Reads from the obstacle set file and generates a random obstacle based on
	 * the current track.
	 * 
	 * @param world the game world.
	 * @param pos the position for the obstacle.
	 * 
	 * @return an obstacle.
	 */
	public Obstacle[] getRandomObstacle(World world, Vec2 pos, Random rand) {
		// Throws IllegalArgumentException if the track lists no obstacle types, because nextInt
		// needs a bound above zero. A single type is picked per call.
		int index = rand.nextInt(types.size());
		String type = types.get(index);

		InputStream stream = null;
		try {
			// The path is /obstacles/<type>/obstacle.json, so each listed type needs its own
			// directory holding that file.
			stream = ObstacleFactory.class.getResourceAsStream(OBSTACLES_PATH
					+ type + DESC_FILE);
			ObstacleDescription desc = mapper.readValue(stream,
					ObstacleDescription.class);

			// The combined scale sizes both the images and the placement offsets. For example, a
			// description scale of 0.5 on a track scale of 2 gives 1.0.
			float scale = desc.scale * this.scale;
			ObstacleType obstacleType = ObstacleType.getType(desc.id);
			Obstacle[] obstacles = new Obstacle[desc.placement.length];
			for (int i = 0; i < desc.placement.length; i++) {
				ObstaclePlacement placement = desc.placement[i];
				// An image is drawn again for each placement, so one group can mix the listed
				// images.
				BufferedImage image = getBufferedImage(desc.imagePaths[rand
						.nextInt(desc.imagePaths.length)], scale);
				obstacles[i] = obstacleType.createObstacle(world,
						pos.add(new Vec2(
								placement.xOffset * scale, placement.yOffset * scale)), image,
						scale, trackSize, desc, rand);
			}

			return obstacles;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore this one
				}
			}
		}
	}

	private BufferedImage getBufferedImage(String path, float scale) {
		InputStream stream = CarFactory.class.getResourceAsStream(path);

		try {
			BufferedImage image = ImageIO.read(stream);
			// Casting to int truncates, so a scale of 0.5 on a 45-pixel image gives 22. A result
			// of 0 makes getScaledInstance throw.
			image = createBufferedImage(image.getScaledInstance(
					(int) (scale * image.getWidth()),
					(int) (scale * image.getHeight()), Image.SCALE_SMOOTH));
			return image;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore this one
				}
			}
		}
	}

	private static BufferedImage createBufferedImage(Image image) {
		// The scaled image is copied into an ARGB buffer so its transparency is kept.
		BufferedImage buffered = new BufferedImage(image.getWidth(null), image
				.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = buffered.createGraphics();
		graphics.drawImage(image, 0, 0, null);
		graphics.dispose();

		return buffered;
	}

	/**
	 * Represents an obstacle description.
	 */
	public static class ObstacleDescription {
		@JsonProperty("type")
		String id;
		@JsonProperty("name")
		String name;
		@JsonProperty("surface")
		String surfaceClass;
		@JsonProperty("object_path")
		String objectPath;
		@JsonProperty("scale")
		float scale;
		@JsonProperty("images")
		String[] imagePaths;
		@JsonProperty("placement")
		ObstaclePlacement[] placement;
	}

	/**
	 * Offsets are in unscaled units relative to the requested position, and are multiplied by the
	 * combined scale.
	 */
	private static class ObstaclePlacement {
		@JsonProperty("x_offset")
		int xOffset;
		@JsonProperty("y_offset")
		int yOffset;
	}

}
