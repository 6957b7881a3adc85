/*
 * Enters a pending race on a local GameServer and runs WaitingForRaceToBeginJob synchronously on
 * the test thread. It then checks that the job scheduled exactly one RaceStreamerClientJob, named
 * after the race. A job-change listener records every job scheduled meanwhile. The job manager
 * stays suspended, so recorded jobs never run, and the finally block cancels them before resuming.
 */
package com.ibm.coderallyplugin.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.model.Server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gameserver.GameServer;

/**
 * The waiting job against the game server stand-in: a race pending for 0.5 s is handed on to the
 * live stream once it has begun.
 */
class WaitingForRaceToBeginJobTest {

	@TempDir
	Path data;

	@Test
	void handsTheRaceToTheLiveStreamOnceItHasBegun() throws Exception {
		GameServer gameServer = new GameServer(0, false, data, 500, 3000);
		gameServer.start();
		final List<Job> scheduled = new ArrayList<Job>();
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				// Job-change callbacks can arrive on other threads, so the list is guarded by its
				// own monitor here and when it is read.
				synchronized (scheduled) {
					scheduled.add(event.getJob());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		// Only the hand-over is looked at: the stream itself needs the workbench, so no job runs.
		Job.getJobManager().suspend();
		try {
			Server server = new Server("stand-in", "127.0.0.1", gameServer.getPort(), "waiter");
			// Gets the server's user id for that name, which the race entry below needs.
			int userId = server.fetchUserData("waiter").getId();
			VehicleJson vehicle = new VehicleJson();
			vehicle.setName("waitcar");
			String track = CodeRallyClient.getTracks(server.getServerUrl())[0].getName();
			RaceJson race = CodeRallyClient.enterRace(server.getServerUrl(), userId, track, vehicle);
			// The race must still be pending, or the job would have nothing to wait for.
			assertEquals(RaceJson.Status.PENDING, race.getStatus());

			// run() returns once the race has begun and the hand-over job has been scheduled.
			new WaitingForRaceToBeginJob(race, server).run(new NullProgressMonitor());

			synchronized (scheduled) {
				assertEquals(1, scheduled.size());
				assertEquals(RaceStreamerClientJob.class, scheduled.get(0).getClass());
				assertEquals("Streaming race " + race.getId(), scheduled.get(0).getName());
			}
		} finally {
			// Order matters: the listener is removed first, and recorded jobs are cancelled while
			// the manager is still suspended. Only then does resume() run, so no recorded job
			// starts afterwards.
			Job.getJobManager().removeJobChangeListener(listener);
			for (Job job : scheduled) {
				job.cancel();
			}
			Job.getJobManager().resume();
			gameServer.stop();
		}
	}
}
