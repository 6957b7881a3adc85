/*
 * Checks the built-in track list: exactly one track, the Oval, with a 1200-pixel-wide image, scale
 * 1 and eight checkpoints. Each of its obstacle type names must be accepted by
 * ObstacleType.getType, since an unknown name throws and fails the test.
 */
package com.ibm.coderally.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.entity.obstacle.ObstacleType;

import java.util.List;

import org.junit.jupiter.api.Test;

class TracksTest {

	@Test
	void knownTracksHaveTheirImageObstaclesAndCheckpoints() {
		List<Track> tracks = Tracks.getTracks();
		assertEquals(1, tracks.size());
		Track oval = tracks.get(0);
		assertEquals("Oval", oval.getName());
		assertTrue(oval.getImageURL().endsWith("track.jpg"));
		assertEquals(1200, oval.getImage().getWidth());
		assertEquals(1.0f, oval.getScale());
		assertEquals(8, oval.getCheckpoints().size());
		for (String type : oval.getObstacleTypes()) {
			ObstacleType.getType(type);
		}
	}
}
