package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.geo.CheckPoint;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A race track, as described in /tracks/tracks.json: its image, the scale of the entities on it,
 * the obstacle types that may be put on it and the checkpoints the cars pass in order, the first
 * one being the start and finish line.
 */
public class Track {

	@JsonProperty("name")
	private String name;
	@JsonProperty("image")
	private String imageURL;
	@JsonProperty("scale")
	private float scale;
	@JsonProperty("obstacles")
	private List<String> obstacleTypes;
	/**
	 * Order matters: index 0 is the start and finish line, and tests take index 1 as the next
	 * checkpoint.
	 */
	@JsonProperty("checkpoints")
	private List<CheckPoint> checkpoints;

	/**
	 * The image is not part of the JSON; it is read from imageURL on demand.
	 */
	@JsonIgnore
	private BufferedImage image;

	public String getName() {
		return name;
	}

	/**
	 * @return the path of the track's image among the game's resources.
	 */
	public String getImageURL() {
		return imageURL;
	}

	/**
	 * @return the track's image, read on first use.
	 */
	@JsonIgnore
	public synchronized BufferedImage getImage() {
		// Synchronized so that concurrent first calls read the image only once.
		if (image == null) {
			image = CarFactory.readImage(imageURL);
		}
		return image;
	}

	public float getScale() {
		return scale;
	}

	public List<String> getObstacleTypes() {
		return obstacleTypes;
	}

	public List<CheckPoint> getCheckpoints() {
		return checkpoints;
	}
}
