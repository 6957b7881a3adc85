package com.ibm.coderallyplugin.view;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.NotificationPopup;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Spectator mode: a server's recent finished races, played one after another in the order the
 * server lists them (newest first), each once. The replay window of a race asks for the next one
 * through {@link Races#continueSpectatorMode()} when it has shown its results, and so does
 * VideoCreator when it skips a race that is too long; closing a window ends the sequence.
 */
public class SpectatorModeHandler2 {

	/** How many of the server's races are asked for, as many as the Races view fetches at first. */
	private static final int RACE_COUNT = 25;

	/**
	 * Guarded by its own monitor, together with server.
	 */
	private final LinkedList<RaceJson> races = new LinkedList<RaceJson>();
	private Server server;

	/**
	 * Starts the sequence over with the races of the given server.
	 */
	public void startSpectatorMode(final Server server) {
		Job job = new Job("Spectator mode: " + server) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The request runs on the job rather than on the UI thread. A failed request gives
				// null and so an empty sequence.
				List<RaceJson> recent = CodeRallyClient.getRecentRaces(server.getServerUrl(), RACE_COUNT);
				synchronized (races) {
					// The server is set under the same lock as the list, so a polled race is
					// always paired with the server it came from.
					SpectatorModeHandler2.this.server = server;
					// Starting again drops whatever was left of the previous sequence.
					races.clear();
					if (recent != null) {
						for (RaceJson race : recent) {
							// Only a replay hands back to spectator mode when it is over.
							if (race.getStatus() == RaceJson.Status.FINISHED) {
								races.add(race);
							}
						}
					}
				}
				// Called even when nothing was kept, so the user still gets the end notification.
				displayCorrectRaces();
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Plays the next race of the sequence, on a job of its own because the replay window calls this
	 * from the AWT event thread. When none is left, tells the user that spectator mode has ended.
	 */
	public void displayCorrectRaces() {
		final RaceJson race;
		final Server raceServer;
		synchronized (races) {
			// poll() removes the head, so each race plays once. It gives null when the list is
			// empty.
			race = races.poll();
			raceServer = server;
		}
		if (race == null) {
			// The popup is an SWT widget and must be created on the UI thread.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					new NotificationPopup("Spectator mode", "There are no more races to watch.");
				}
			});
			return;
		}
		Job job = new Job("Spectator mode: race " + race.getId()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				Races.getVideoToDisplay(race, raceServer, true);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}
