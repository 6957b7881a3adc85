/*
 * Waits up to ten seconds for a streaming client to deliver its header and at least one frame,
 * then turns the header's render objects into an image map keyed by render id and opens a display
 * window sized to the track image. The newest buffered frame is wired to those images and shown,
 * and a playback thread is handed the client, window, images and timing. Reads of the client's
 * header and frame list happen under the client's data lock. Closing the window marks the client's
 * race finished and closes the client.
 */
package com.ibm.coderallyplugin.view.race;

import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.view.RaceStreamerClient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Displays a live video stream of a race based on the details of that race provided by the server.
 */

public class VideoCreatorStream {
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" + 
			"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" + 
			"conditions in the IBM International License Agreement for non warranted IBM\n" + 
			"software (ILA).\n" +
			"\nCode Rally\n" +
			"\nCopyright IBM Corporation 2012, 2014.\n" + 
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

	protected static final boolean DEBUG = false;

	/**
	 * Map the correct image for rendering a car for a frame.
	 * @param images The map of the images of the cars in the frame.
	 * @param rol The list containing the cars from the original stream.
	 * @param frame The frame whose renderables receive their images.
	 */
	protected static void setupFrameRenderables(Map<Integer, ImageEntity> images, List<VideoCreator.RenderObj> rol, Frame frame) {
		// Each render object's id is both the key into the image map and the index into the
		// frame's renderables array, so one object maps to one slot in every frame.
		for (VideoCreator.RenderObj obj : rol) {
			final ImageEntity image = images.get(obj.getID());

			// Ids outside the frame's array are skipped rather than failing, e.g. id 5 with only 3
			// renderables leaves that object undrawn in this frame.
			if (obj.getID() < frame.getRenderables().length && obj.getID() >= 0) {
				RenderEntity ourView = frame.getRenderables()[obj.getID()];
				// The blimp match ignores case, so a URL containing "Blimp" or "BLIMP" also gets
				// the limited lerp behaviour.
				if (obj.getImageURL().toLowerCase().contains("blimp")) {
					ourView.setLerpBehaviour(RenderEntity.LerpBehaviour.LIMITED_LERP);
				}
				ourView.setImage(image);
			}
		}
	}

	/**
	 * This method decodes all the race data in the stream and sets up for rendering the frames
	 * in a display window.
	 * 
	 * @param race The race to render 
	 * @param client The client with all the race data
	 * @param monitor An informative progress bar to show the user.
	 * @return True if playback of the streamed race was started.
	 */
	public boolean displayVideo(RaceJson race, RaceStreamerClient client, IProgressMonitor monitor) {
		// Filled once from the stream header and reused for every frame, so each object's image is
		// loaded a single time.
		Map<Integer, ImageEntity> images = new HashMap<Integer, ImageEntity>();
		try {

			ImageEntity track = null;

			long stime = System.nanoTime();
			// Ten seconds is 10,000,000,000 ns, compared against a nanoTime difference, so the
			// wait is immune to wall-clock changes.
			long TIMEOUT_IN_NSECS = TimeUnit.NANOSECONDS.convert(10, TimeUnit.SECONDS);
			boolean haveData = false;
			// The loop ends on the first of three events: header and a frame both present, the
			// client reporting an error, or the timeout.
			while ((!haveData) && (client.getStatus() != RaceStreamerClient.RaceStreamClientStatus.RACE_ERROR)
					&& (System.nanoTime() - stime < TIMEOUT_IN_NSECS)) {

				// Header and frame list are checked together under the data lock, so a frame is
				// never seen without the header that describes it.
				synchronized (client.getDataLock()) {
					if ((client.getStreamHeader() != null) && (client.getFrameList().size() > 0)) {
						haveData = true;
					}
				}
				if (!haveData) {
					// Each idle pass sleeps 100 ms and reports 100 units of work, so a full
					// timeout reports about 10,000 units.
					Thread.sleep(100);
					monitor.worked(100);
				}
			}
			monitor.done();

			// A race that finished while waiting is not streamed; the user is pointed to the race
			// table instead, and the dialog is shown on the SWT display thread.
			if (client.getStatus() == RaceStreamerClient.RaceStreamClientStatus.RACE_FINISHED) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Race complete",
								"The race has completed. To review the race, double click on the race in the race table.");
					}
				});

				client.close();
				return false;
			}

			// Reached on a client error or on the ten-second timeout; either way no window opens
			// and the caller gets false.
			if (!haveData) {
				client.close();
				return false;
			}

			final List<VideoCreator.CheckPoint> cpl = client.getStreamHeader().getCheckpointList();
			final List<VideoCreator.RenderObj> rol = client.getStreamHeader().getRenderObjsList();

			for (VideoCreator.RenderObj obj : rol) {
				float scale = client.getStreamHeader().getScale() * obj.getScale();
				final ImageEntity image = new ImageEntity(obj.getOpacity(), scale, obj.getImageURL());
				if (obj.getImageURL().endsWith("track.jpg")) {
					scale = 1f;
					track = image;
				}
				images.put(obj.getID(), image);
			}

			// Without an object whose URL ends in "track.jpg" the window size cannot be derived,
			// so streaming stops here.
			if (track == null) {
				log.log(Level.SEVERE, "Unable to find track image");
				client.close();
				return false;
			}

			// The last two arguments turn spectator mode off and use the same lerp count as
			// recorded videos.
			final DisplayFrame frame = new DisplayFrame(race, cpl.toArray(new VideoCreator.CheckPoint[cpl.size()]),
					track.getBufferedImage().getWidth(), track.getBufferedImage().getHeight(), false, VideoCreator.LERP_AMOUNT);
			frame.setDisplayDamage(true);
			frame.setVisible(true);
			frame.toFront();

			// Closing the window is the way the user ends a live stream; setting the finished
			// status before closing lets other code that reads the status see why it stopped.
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(final WindowEvent evt) {
					client.setStatus(RaceStreamerClient.RaceStreamClientStatus.RACE_FINISHED);
					client.close();
				}
			});

			synchronized (client.getDataLock()) {
				// Starts from the newest frame so the view opens at the live position rather than
				// at the start of the buffer.
				Frame curFrame = client.getFrameList().get(client.getFrameList().size() - 1);
				setupFrameRenderables(images, rol, curFrame);
				frame.setCurrentFrame(curFrame);
			}

			long engineFrameTimeInMsecs = client.getStreamHeader().getEngineFrameTimeInMsecs();
			long videoStreamEveryNthFrame = client.getStreamHeader().getVideoStreamEveryNthFrame();

			// Fall back to default timing values when the stream header has none.
			if (engineFrameTimeInMsecs <= 0) {
				engineFrameTimeInMsecs = 16;
			}
			// Both values fall back to the same defaults, 16 ms and every 4th frame, that recorded
			// videos use.
			if (videoStreamEveryNthFrame <= 0) {
				videoStreamEveryNthFrame = 4;
			}

			frame.setVisible(true);

			final PlayThread pt = new PlayThread(client, frame, images, rol, engineFrameTimeInMsecs,
			        videoStreamEveryNthFrame);
			pt.start();

			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
