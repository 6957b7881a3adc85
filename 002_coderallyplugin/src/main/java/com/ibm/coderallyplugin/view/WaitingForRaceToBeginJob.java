package com.ibm.coderallyplugin.view;

import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.Server;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Asks the server about a pending race every few seconds until it has begun, then shows it: live
 * while it is in progress, as a replay once it has finished.
 */
public class WaitingForRaceToBeginJob extends Job {

	/**
	 * The waited total counts only these sleeps, not the time requests take.
	 */
	private static final long POLL_INTERVAL_IN_MSECS = 2000;

	private final RaceJson race;
	private final Server server;

	public WaitingForRaceToBeginJob(RaceJson race, Server server) {
		super("Waiting for race " + race.getId() + " to begin");
		this.race = race;
		this.server = server;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Waiting for race " + race.getId() + " to begin", IProgressMonitor.UNKNOWN);
		RaceJson current = race;
		long waited = 0;
		// There is no upper limit: only the race leaving PENDING, cancelling or an interrupt ends
		// the loop.
		while (current.getStatus() == RaceJson.Status.PENDING) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			try {
				Thread.sleep(POLL_INTERVAL_IN_MSECS);
			} catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			}
			waited += POLL_INTERVAL_IN_MSECS;
			// Integer division: three polls give 6000 / 1000 = 6 seconds.
			monitor.subTask("Waited " + waited / 1000 + " seconds");
			// The server may not answer for a while; the race is then asked about again.
			RaceJson latest = RaceCodeRallyClient.getSpecificRace(server.getServerUrl(), race.getId());
			if (latest != null) {
				current = latest;
			}
		}
		monitor.done();
		// current is either in progress or finished, and Races.getVideoToDisplay picks live or
		// replay.
		Races.getVideoToDisplay(current, server, false);
		return Status.OK_STATUS;
	}
}
