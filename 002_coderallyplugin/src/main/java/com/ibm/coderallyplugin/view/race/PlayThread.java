/*
 * Playback thread that pulls race frames from the streaming client's shared list and hands them to
 * the display window. It paces the output to keep up with the stream, then shows the final
 * results. Each received frame is shown as several interpolated sub-frames. The number of
 * sub-frames and the sleep between them adapt to frame rate and backlog. The client's data lock
 * guards the frame list, and the window's frame lock guards the current-frame fields it reads
 * while painting. Once the race ends or errors, the thread keeps repainting until the window is
 * hidden, then disposes it and closes the client.
 */
package com.ibm.coderallyplugin.view.race;

import com.ibm.coderallyplugin.view.RaceStreamerClient;

import java.util.List;
import java.util.Map;

class PlayThread extends Thread
{

	public static final long LERP_AMOUNT = 4;
	RaceStreamerClient client;
	DisplayFrame frame;
	Map<Integer, ImageEntity> imageEntityMap;
	List<VideoCreator.RenderObj> renderObjList;
	final long videoStreamEveryNthFrame, engineFrameTimeInMsecs;

	public PlayThread(RaceStreamerClient client, DisplayFrame frame, Map<Integer, ImageEntity> imageEntityMap, List<VideoCreator.RenderObj> rol, long engineFrameTimeInMsecs, long videoStreamEveryNthFrame)
	{
		this.client = client;
		this.frame = frame;
		this.imageEntityMap = imageEntityMap;
		this.renderObjList = rol;
		this.engineFrameTimeInMsecs = engineFrameTimeInMsecs;
		this.videoStreamEveryNthFrame = videoStreamEveryNthFrame;
		// Unpauses the window so playback starts as soon as the thread runs.
		frame.setPaused(false);
	}

	@Override
	public void run()
	{
		// Debug stats are enabled when CODE_RALLY_DEBUG is set to any value.
		boolean enableCodeRallyDebug = (System.getenv("CODE_RALLY_DEBUG") != null);
		
		int lastFrameNumRendered = -1;
		int prevLastFrameNumRendered = -1;
		boolean isRaceComplete = false;
		Frame lastFrame = null;
		List<Frame> frameList = client.getFrameList();
		// Playback starts at the newest frame already buffered rather than frame 0; with an empty
		// list this is -1, so index 0 is read first.
		synchronized (client.getDataLock()) {
			lastFrameNumRendered = frameList.size() - 1;
		}
		int startFrame = lastFrameNumRendered;

		long framesReceived = 0;
		long debugRunStartTime = System.currentTimeMillis();

		// Real time per streamed frame, e.g. 10 ms engine frames sent every 3rd frame gives 30 ms.
		long timeBetweenFrames = engineFrameTimeInMsecs*videoStreamEveryNthFrame;

		float currLerp = LERP_AMOUNT;
		float prevLerp = LERP_AMOUNT;
		renderLoop:
		while (client.getStatus() != RaceStreamerClient.RaceStreamClientStatus.RACE_ERROR) {
			if (isRaceComplete)
				break;
			
			long currFrameSize = 0;
			if(!frame.isPaused()) {
				long frameDrawStart = System.currentTimeMillis();
				
				Frame curFrame = null;
				synchronized (client.getDataLock()) {
					currFrameSize = frameList.size();
					// Advances at most one frame per pass. Completion is only flagged once every
					// buffered frame has been consumed and the client reports the race finished.
					if (frameList.size() > (lastFrameNumRendered + 1)) {
						lastFrameNumRendered = lastFrameNumRendered + 1;
						curFrame = frameList.get(lastFrameNumRendered);
						framesReceived = currFrameSize - startFrame;
					} else if (client.getStatus() == RaceStreamerClient.RaceStreamClientStatus.RACE_FINISHED) {
						isRaceComplete = true;
					}
				}
				//	since we usually won't receive a frame on every callback, only push
				//		the renderable changes to the frame when we do receive a frame
				if(curFrame != null && curFrame != lastFrame)
					VideoCreatorStream.setupFrameRenderables(imageEntityMap, renderObjList, curFrame);
				
				// The frame and both frame numbers are set together under the frame lock so a
				// paint never sees a mix of old and new values.
				if(curFrame != null)
					synchronized (frame.getFrameLock()) {
						frame.setCurrentFrame(curFrame);
						frame.setCurrRenderedFrameNum(lastFrameNumRendered);
						frame.setLastRenderedFrameNum(prevLastFrameNumRendered);
					}

				// At least 1 when no backlog exists, since the size is one more than the last
				// index.
				long howBehindAreWeInFrames = currFrameSize - lastFrameNumRendered;
				//	two possible factors for the wait execution time: fps and how many frames we are behind
				long waitTimeInMsecs = (timeBetweenFrames / LERP_AMOUNT) - ((System.currentTimeMillis() - frameDrawStart) / LERP_AMOUNT);
				//	first: if we are behind let's start to see if we can catch up	
				if (howBehindAreWeInFrames < 5) {
					// With a backlog of 2, lerp grows by 1.008, e.g. 4 becomes 4.032.
					currLerp = prevLerp * (1 + (0.001f*(10 - howBehindAreWeInFrames)));
				}
				//	second: if we are faster than usual (on average) then let's slow things down
				float avgMilliSecsPerFrame = 0;
				if (framesReceived > 0) {
					avgMilliSecsPerFrame = (System.currentTimeMillis() - debugRunStartTime) / framesReceived;
					float avgFramesPerSecond = (float) framesReceived / ((System.currentTimeMillis() - debugRunStartTime) / 1000f);
					// Counts the backlog as if already received. With 60 frames in 2 s and 1
					// behind, 30 fps becomes 30.5.
					avgFramesPerSecond *= (howBehindAreWeInFrames + (float) framesReceived) / framesReceived;
					float lerp = 30f / avgFramesPerSecond;
					// Because lerp times fps is always 30, this is 1000/30, about 33.3 ms per
					// sub-frame. With lerp 0.98 (under 4), it is divided by 4/0.98, giving about
					// 8.2 ms across 4 sub-frames, roughly 33 ms per streamed frame.
					float waitTime = (1000f/lerp) / avgFramesPerSecond;
					if (lerp <= LERP_AMOUNT) {
						waitTime /= ( LERP_AMOUNT / lerp);
						lerp = LERP_AMOUNT;
					}
					currLerp = lerp;
					waitTimeInMsecs = (long) waitTime;
				}
				//	third: if we are really far behind then shorten the wait to catch up
				if (howBehindAreWeInFrames > 15) {
					
					// A backlog of 30 gives scalar 0.5 and cuts the wait to about 2/3. Very large
					// backlogs approach a floor near one third.
					float scalar = 15f / howBehindAreWeInFrames;
					float differenceForTooFarBehind = 1-scalar;
					float timeAdjust = 1-(differenceForTooFarBehind * 0.666f);
					waitTimeInMsecs = (long) (waitTimeInMsecs * timeAdjust);
				}
				// Floor on pacing. With 30 ms between frames and lerp 4, a 5 ms wait (20 < 27) is
				// raised to 7 ms.
				if (waitTimeInMsecs*currLerp < (timeBetweenFrames*0.9)) {
					waitTimeInMsecs = (long)(timeBetweenFrames / currLerp);
				}
				prevLerp = currLerp;
				int currLerpInt = Math.round(currLerp);
				frame.setLerpAmount(currLerpInt);
				
				//	DEBUG only	
				if (enableCodeRallyDebug) {
					String frameStats = "frames received: " + framesReceived + " (avg ms per frame received: " + avgMilliSecsPerFrame + "msecs, race set to run at " + timeBetweenFrames + "msecs ) how-behind:" + howBehindAreWeInFrames + " lerp:" + currLerp + " waitime:" + waitTimeInMsecs;
					frame.setDebugStatsString(frameStats);
				}
				
				// Draws each streamed frame as currLerpInt sub-frames, publishing the sub-frame
				// index under the frame lock before each repaint.
				for (int i = 0; i < currLerpInt; i++)
				{
					long frameStart = System.currentTimeMillis();
					synchronized (frame.getFrameLock()) {
						frame.setLerpFrame(i);
					}
					frame.repaint();
					// A hidden window ends both loops at once and drops to the shutdown wait
					// below.
					if(!frame.isVisible()) {
						break renderLoop;
					}
					// Subtracts the paint time from the sleep; a negative result makes properSleep
					// return without sleeping.
					long frameTimeMinusDrawOverheadTime = waitTimeInMsecs - (System.currentTimeMillis() - frameStart);
					
					properSleep(frameTimeMinusDrawOverheadTime);
				}
				if(curFrame != null) {
					lastFrame = curFrame;
					prevLastFrameNumRendered = lastFrameNumRendered;
				}
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}
		// Any failure while copying the results is printed, and the race is still marked over, so
		// the window shows its end state.
		if (isRaceComplete)
		{
			synchronized (frame.getFrameLock()) {
				try{
				frame.getResults().clear();
				for (RaceStreamerClient.FinalResultPlayerEntry e : client.getFinalResults().finalResultPlayerEntry) {
					DisplayFrame.RaceStatistics rs = new DisplayFrame.RaceStatistics(e.name, e.place, e.time);
					frame.getResults().add(rs);
				}
				}catch(Throwable t){t.printStackTrace();}
				frame.setRaceOver(true);
			}
		}
		frame.repaint();
		
		// Keeps the window refreshed once a second until it is hidden, then disposes it and marks
		// the client finished. An interrupt also leaves the loop, and the client is closed either
		// way.
		boolean allowedToRun = true;
		while(allowedToRun) {
			if(!frame.isVisible()) {
				frame.dispose();
				allowedToRun = false;
				client.setStatus(RaceStreamerClient.RaceStreamClientStatus.RACE_FINISHED);
				break;
			} 
			frame.repaint();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		client.close();
	}
	
	/**
	 * Sleeps in 1 ms slices until more than msecs has elapsed. Interrupts are ignored, so the full
	 * time is always waited.
	 */
	private static void properSleep(long msecs) {
		long startTime = System.currentTimeMillis();
	    while ((System.currentTimeMillis() - startTime) <= msecs) {
	        try {
	            Thread.sleep(1, 0);
	        } catch (InterruptedException e) {
	        }
	    }
	}
}
