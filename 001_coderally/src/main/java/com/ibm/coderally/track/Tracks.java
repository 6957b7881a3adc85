package com.ibm.coderally.track;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks known to the game, read from /tracks/tracks.json.
 */
public class Tracks {

	private static List<Track> tracks;

	/**
	 * @return the known tracks, in the order of the file.
	 */
	public static synchronized List<Track> getTracks() {
		// The file is parsed on the first call and then cached. A failed read leaves tracks null,
		// so the next call tries again.
		if (tracks == null) {
			try (InputStream stream = Tracks.class.getResourceAsStream("/tracks/tracks.json")) {
				// The list is unmodifiable, so callers cannot add or remove tracks.
				tracks = Collections.unmodifiableList(Arrays.asList(new ObjectMapper().readValue(stream, Track[].class)));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return tracks;
	}
}
