package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.AbstractCarListener;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Puts the cars of a race on the starting grid of a track. The game's images, cars and obstacles
 * alike, are read through this class.
 */
public class CarFactory {

	/**
	 * The number of car images, /cars/car1.png to /cars/car6.png.
	 */
	public static final int CAR_IMAGES = 6;

	/**
	 * Creates a car on the starting grid, in two columns behind the track's first checkpoint,
	 * facing the second one, and hands it to its AI.
	 * 
	 * @param track the track.
	 * @param gridPosition the place on the grid, from 0.
	 * @param username the player driving the car.
	 * @param ai the settings of the car's AI.
	 * @param listener the AI that drives the car.
	 * @return the car, aiming at the first checkpoint.
	 */
	public static RaceCar createCar(Track track, int gridPosition, String username, Car.AISettings ai,
			AbstractCarListener listener) {
		// Images repeat every six cars: grid position 7 gives 7 % 6 + 1 = 2, car2.png.
		String imageURL = "/cars/car" + (gridPosition % CAR_IMAGES + 1) + ".png";
		float scale = track.getScale();
		BufferedImage image = readImage(imageURL);

		CheckPoint first = track.getCheckpoints().get(0);
		// On a one-checkpoint track, 1 % 1 = 0 and the car faces the first checkpoint. A track
		// with no checkpoints throws at get(0).
		CheckPoint second = track.getCheckpoints().get(1 % track.getCheckpoints().size());
		// Even places start on the quarter lane, odd places on the three-quarter lane.
		Point start = middle(first.getStart(), first.getEnd(), gridPosition % 2 == 0 ? 0.25 : 0.75);
		Point ahead = middle(second.getStart(), second.getEnd(), 0.5);
		double direction = Math.atan2(ahead.getY() - start.getY(), ahead.getX() - start.getX());
		// Rows of two, the first 40 pixels back and each further row 50 more, all scaled. With
		// scale 1, grid position 5 is in row 2, so back = 40 + 100 = 140.
		double back = (40 + 50 * (gridPosition / 2)) * scale;

		RaceCar car = new RaceCar(imageURL, scale,
				new Dimension(image.getWidth() * scale, image.getHeight() * scale),
				start.move(-back * Math.cos(direction), -back * Math.sin(direction)), new Rotation(direction),
				ai, username, listener);
		car.setCheckpoint(first);
		// init comes last, so the AI first sees the car with its checkpoint already set.
		listener.init(car, track);
		return car;
	}

	private static Point middle(Point a, Point b, double share) {
		return new Point(a.getX() + (b.getX() - a.getX()) * share, a.getY() + (b.getY() - a.getY()) * share);
	}

	/**
	 * Reads an image from the game's resources.
	 * 
	 * @param path the path of the image, such as /cars/car1.png.
	 * @return the image.
	 */
	public static BufferedImage readImage(String path) {
		try (InputStream stream = CarFactory.class.getResourceAsStream(path)) {
			if (stream == null) {
				throw new IOException("No image at " + path);
			}
			return ImageIO.read(stream);
		} catch (IOException e) {
			// A missing or unreadable image becomes an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
