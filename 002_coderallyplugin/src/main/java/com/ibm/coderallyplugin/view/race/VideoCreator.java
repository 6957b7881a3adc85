package com.ibm.coderallyplugin.view.race;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.view.Races;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Displays a video of a race based on the details of that race provided by the server.
 */
public class VideoCreator {
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" + 
	"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" + 
	"conditions in the IBM International License Agreement for non warranted IBM\n" + 
	"software (ILA).\n" +
	"\nCode Rally\n" +
	"\n© Copyright IBM Corporation 2012, 2014.\n" + 
	"\nU.S. Government Users Restricted Rights:  Use, duplication or disclosure" + 
	"restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
	"From the ILA for non warranted IBM software:\n" +
	"\n" +
	"SOURCE COMPONENTS AND SAMPLE MATERIALS\n" + 
	"\n" + 
	"The Program may include some components in source code form (\"Source\n" + 
	"Components\") and other materials identified as Sample Materials. Licensee\n" + 
	"may copy and modify Source Components and Sample Materials for internal use\n" + 
	"only provided such use is within the limits of the license rights under this\n" + 
	"Agreement, provided however that Licensee may not alter or delete any\n" + 
	"copyright information or notices contained in the Source Components or Sample\n" + 
	"Materials. IBM provides the Source Components and Sample Materials without\n" + 
	"obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n" + 
	"EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n" + 
	"NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n" + 
	"AND FITNESS FOR A PARTICULAR PURPOSE.\n" + 
	"\n" + 
	"PROHIBITED USES\n" + 
	"\n" + 
	"Licensee may not use or authorize others to use the Program or any part of\n" + 
	"the Program, alone or in combination with other products, in support of any\n" + 
	"of the following High Risk Activities: design, construction, control, or\n" + 
	"maintenance of nuclear facilities, mass transit systems, air traffic control\n" + 
	"systems, weapons systems, or aircraft navigation or communications, or any\n" + 
	"other activity where program failure could give rise to a material threat of\n" + 
	"death or serious personal injury.\n";

	
	private static final Logger log = Logger.getLogger("coderally");

	protected static ImageEntity track = null;

	private boolean enterSpectatorMode = false;

	public static final long LERP_AMOUNT = 4;

	// Used in the series of commands controlling the VideoCreator
	protected static VideoCreator _instance = null;

	// For managing the displaying of videos
	private final Object videoLock = new Object(); // Lock used to appropriately handle the nature of displaying videos.
	private boolean isVideoOfInstanceCurrentlyRunning = false; // Used for controlling multiple video playbacks
	private volatile boolean isTerminateVideo = false; // Used for stopping the currently running video
	private boolean playOnWindowOpen = false;

	/*
	 * Creates a video creator and configures the video depending on the properties provided.
	 * 
	 * @param isEnterSpectatorMode - If true, it treats the video as part of spectator mode, otherwise it is a manually
	 * provided file
	 * 
	 * @param playOnWindowOpen - If true, the video displays as soon as the window opens
	 */
	public VideoCreator(boolean isEnterSpectatorMode, boolean playOnWindowOpen) {
		this.enterSpectatorMode = isEnterSpectatorMode;
		this.playOnWindowOpen = playOnWindowOpen;
	}

	public static VideoCreator getInstance(boolean isEnterSpectatorMode, boolean playOnWindowOpen) {
		_instance = new VideoCreator(isEnterSpectatorMode, playOnWindowOpen);
		return _instance;
	}

	public boolean isEnterSpectatorMode() {
		return enterSpectatorMode;
	}

	public void setEnterSpectatorMode(boolean enterSpectatorMode) {
		this.enterSpectatorMode = enterSpectatorMode;
	}

	/*
	 * Decodes the stream for the video, and if all is valid, plays it.
	 */
	public void displayVideo(RaceJson race, InputStream gzipInputStream) {
		// Check the status of the video. If one is running, then
		// stop it.
		boolean playing = false;
		synchronized (videoLock) {
			// A second call while a video plays flags the running playback to stop and waits until
			// it has stopped, so the terminate flag is clear again before this video claims the
			// running flag.
			if (isVideoOfInstanceCurrentlyRunning) {
				isTerminateVideo = true;
			}
			while (isVideoOfInstanceCurrentlyRunning) {
				try {
					videoLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			isVideoOfInstanceCurrentlyRunning = true;
		}
		try {
			gzipInputStream = new BufferedInputStream(new GZIPInputStream(gzipInputStream));


			ObjectMapper map = new ObjectMapper();
			final RaceFile rf = map.readValue(gzipInputStream, RaceFile.class);

			boolean containsDamage = false;
			damageSearch: for (Frame f : rf.getFrames()) {
				for (RenderEntity re : f.getRenderables()) {
					int currentDamage = re.getDamage();
					if (currentDamage > 0) {
						containsDamage = true;
						break damageSearch;
					}
				}
			}

			if (rf.getVideoStreamEveryNthFrame() <= 0) {
				// A missing or non-positive value falls back to 4, which keeps the sleep time
				// positive.
				rf.videoStreamEveryNthFrame = 4;
			}
			if (rf.getEngineFrameTimeInMsecs() <= 0) {
				rf.engineFrameTimeInMsecs = 16;
			}

			final long ENGINE_FRAME_TIME_IN_MSECS = rf.getEngineFrameTimeInMsecs();
			final long VIDEO_STREAM_EVERY_NTH_FRAME = rf.getVideoStreamEveryNthFrame();
			System.out.println("VideoCreator using: " + ENGINE_FRAME_TIME_IN_MSECS + " " + VIDEO_STREAM_EVERY_NTH_FRAME);

			track = null;

			// Each recorded frame is shown over LERP_AMOUNT interpolated steps, so the sleep per
			// step is the recorded frame interval divided by LERP_AMOUNT. With the defaults, 16 ms
			// times 4 frames is 64 ms per recorded frame, or 16 ms per step.
			final long sleepTimePerFrame = (ENGINE_FRAME_TIME_IN_MSECS * VIDEO_STREAM_EVERY_NTH_FRAME) / LERP_AMOUNT;

			// Check if the video is too long, and if it is, skip it.
			final long totalRaceTime = sleepTimePerFrame * LERP_AMOUNT * rf.getFrames().length * 2;
			// The length check only skips races in spectator mode; a manually opened file plays at
			// any length.
			if (totalRaceTime > TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES) && isEnterSpectatorMode()) {
				System.err.println("* Skipping race #" + race.getId() + " because it's too long.");

				// Short pause before continuing with the next race
				try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();


				}
				// Make it so that video can be played later
				synchronized (videoLock) {
					isVideoOfInstanceCurrentlyRunning = false;
					isTerminateVideo = false;
				}
				// Continue the spectator mode, since we're not playing a video this time around
				Races.continueSpectatorMode();
				return;
			}

			for (RenderObj obj : rf.getRenderables()) {
				float scale = rf.getScale() * obj.getScale();
				// The track image keeps its native size because its width and height set the size
				// of the display window.
				if (obj.getImageURL().endsWith("track.jpg")) {
					scale = 1f;
				}
				final ImageEntity image = new ImageEntity(obj.getOpacity(), scale, obj.getImageURL());
				if (obj.getImageURL().endsWith("track.jpg")) {
					track = image;
				}


				for (Frame f : rf.getFrames()) {
					// Render IDs index straight into each frame's renderables array, so IDs out of
					// range are skipped rather than indexing past the array.
					if (obj.getID() < f.getRenderables().length && obj.getID() >= 0) {
						RenderEntity ourView = f.getRenderables()[obj.getID()];
						if (obj.getImageURL().toLowerCase().contains("blimp")) {
							// Blimps use limited interpolation between frames instead of the
							// default behaviour.
							ourView.setLerpBehaviour(RenderEntity.LerpBehaviour.LIMITED_LERP);
						}
						ourView.setImage(image);
					}
				}
			}

			// Without a track image the window size cannot be derived, so nothing is shown. The
			// running flag is cleared below, and spectator mode goes on with the next race.
			if (track == null) {
				log.log(Level.SEVERE, "Unable to find track image");
				if (isEnterSpectatorMode()) {
					Races.continueSpectatorMode();
				}
				return;
			}

			final DisplayFrame frame = new DisplayFrame(race, rf.getCheckpoints(), track.getBufferedImage().getWidth(),
					track.getBufferedImage().getHeight(), isEnterSpectatorMode(), LERP_AMOUNT);
			frame.setDisplayDamage(containsDamage);

			frame.setVisible(true);
			frame.toFront();

			frame.setPaused(!playOnWindowOpen);

			// The first frame is set before playback starts, so a window that opens paused still
			// shows the starting positions.
			frame.setCurrentFrame(rf.getFrames()[0]);

			frame.setVisible(true);

			// Play the video on a separate thread
			final Runnable play = new Runnable() {

				@Override
				public void run() {
					outer: for (int i = 0; i < rf.getFrames().length; i++) {
						if (frame.isPaused() == false) {
							// Frame changes happen under the display's frame lock so that painting
							// never sees a frame and lerp step that do not belong together.
							synchronized (frame.getFrameLock()) {
								frame.setCurrentFrame(rf.getFrames()[i]);
							}

							for (int j = 0; j < LERP_AMOUNT; j++) {
								synchronized (frame.getFrameLock()) {
									frame.setLerpFrame(j);
								}
								frame.repaint();
								// Closing the window ends playback early.
								if (frame.isVisible() == false) {
									break outer;
								}
								if (isTerminateVideo == true) {
									frame.dispose();
									break outer;
								}
	
								try {
									Thread.sleep(sleepTimePerFrame);
								} catch (InterruptedException e) {
								}
							}
	
						} else {
							// While paused the index is stepped back so the loop stays on the same
							// frame until playback resumes.
							i--;
	
							// Stop if another video was requested while this one is paused
							if (isTerminateVideo == true) {
								frame.dispose();
								break outer;
							}
	
							try {
								Thread.sleep(sleepTimePerFrame);
							} catch (InterruptedException e) {
							}
						}
					}

					// This runs after the loop ends, whether the video finished, was closed or was
					// stopped.
					frame.setRaceOver(true);
					frame.repaint();

					boolean threadRun = true;

					// Allows playing the video again without reopening it
					synchronized (videoLock) {
						isVideoOfInstanceCurrentlyRunning = false;
						isTerminateVideo = false;
						videoLock.notifyAll();
					}
					// Allows ability to close video
					while (threadRun) {
						if (!frame.isVisible()) {
							frame.dispose();
							threadRun = false;
							break;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};

			final Thread playbackThread = new Thread(play, "Video playback");
			playbackThread.start();
			playing = true;
		} catch (JsonParseException ex) {
			// Parse and I/O failures are rethrown unchecked, so callers must handle
			// RuntimeException.
			throw new RuntimeException(ex);
		} catch (JsonMappingException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			// Unless a playback thread now owns the running flag, it is cleared here, so a later
			// video on this instance plays.
			if (!playing) {
				synchronized (videoLock) {
					isVideoOfInstanceCurrentlyRunning = false;
					isTerminateVideo = false;
					videoLock.notifyAll();
				}
			}
			// This closes the decompressing wrapper, which also closes the stream passed in by the
			// caller.
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*
	 * The contents of a recorded race file.
	 */
	protected static class RaceFile {
		/**
		 * Deserialized by Jackson from the decompressed race file; fields absent from the JSON
		 * keep their zero defaults.
		 */
		@JsonProperty("objs")
		RenderObj[] renderables;

		@JsonProperty("frames")
		Frame[] frames;
		@JsonProperty("scale")
		float scale;
		@JsonProperty("checkpoints")
		CheckPoint[] checkpoints;

		@JsonProperty("engineFrameTimeInMsecs")
		long engineFrameTimeInMsecs;
		@JsonProperty("videoStreamEveryNthFrame")
		int videoStreamEveryNthFrame;

		public RenderObj[] getRenderables() {
			return renderables;
		}

		public Frame[] getFrames() {
			return frames;
		}

		public float getScale() {
			return scale;
		}

		public CheckPoint[] getCheckpoints() {
			return checkpoints;
		}

		public int getVideoStreamEveryNthFrame() {
			return videoStreamEveryNthFrame;
		}

		public long getEngineFrameTimeInMsecs() {
			return engineFrameTimeInMsecs;
		}
	}

	// Represents the coordinates on the race track.
	public static class CheckPoint {

		@JsonProperty("start")
		private final Point start;

		@JsonProperty("end")
		private final Point end;

		public @JsonCreator
		CheckPoint(@JsonProperty("start") Point start, @JsonProperty("end") Point end) {
			this.start = start;
			this.end = end;
		}

		public Point getStart() {
			return start;
		}

		public Point getEnd() {
			return end;
		}
	}

	public static class Point {
		@JsonProperty("x")
		private final double x;

		@JsonProperty("y")
		private final double y;

		public @JsonCreator
		Point(@JsonProperty("x") double x, @JsonProperty("y") double y) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		/**
		 * Euclidean distance; getDistanceSquared avoids the square root when only comparing
		 * distances.
		 */
		public double getDistance(Point o) {
			return Math.sqrt(getDistanceSquared(o));
		}

		public double getDistanceSquared(Point o) {
			return ((x - o.x) * (x - o.x)) + ((y - o.y) * (y - o.y));
		}
	}

	/*
	 * This is the representation on the race track view of a car or blimp.
	 */
	public static class RenderObj {
		// These annotations map the JSON properties to the fields.
		@JsonProperty("rID")
		int rID;
		@JsonProperty("URL")
		String imageURL;
		@JsonProperty("opac")
		float opacity;
		@JsonProperty("scale")
		float scale = 1.0f;

		@JsonIgnore
		public int getID() {
			return rID;
		}

		@JsonIgnore
		public String getImageURL() {
			return imageURL;
		}

		@JsonIgnore
		public float getOpacity() {
			return opacity;
		}

		@JsonIgnore
		public float getScale() {
			return scale;
		}
	}

}
