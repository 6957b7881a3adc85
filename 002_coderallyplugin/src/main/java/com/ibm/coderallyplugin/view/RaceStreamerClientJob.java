package com.ibm.coderallyplugin.view;

import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.view.RaceStreamerClient.RaceStreamClientStatus;
import com.ibm.coderallyplugin.view.race.VideoCreatorStream;
import com.ibm.coderallyplugin.web.CodeRallyEclipseUtil;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Plays a race that is in progress live from the server's race stream. When the server answers
 * that the race has already finished, the race is fetched again and its replay is shown instead.
 */
public class RaceStreamerClientJob extends Job {

	private static final long FIRST_MESSAGE_TIMEOUT_IN_MSECS = TimeUnit.SECONDS.toMillis(10);

	private final String endpointUrl;
	private final RaceJson race;
	private final Server server;

	/**
	 * @param endpointUrl the address of the server's WSRaceStreamingEndpoint
	 */
	public RaceStreamerClientJob(String endpointUrl, RaceJson race, Server server) {
		super("Streaming race " + race.getId());
		this.endpointUrl = endpointUrl;
		this.race = race;
		this.server = server;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Connecting to race " + race.getId(), IProgressMonitor.UNKNOWN);
		RaceStreamerClient client = new RaceStreamerClient(endpointUrl, race.getId());
		// connect() returns before the handshake is done, hence the polling below.
		client.connect();

		// The first message is the header of a running race, or the answer that it is over.
		long deadline = System.currentTimeMillis() + FIRST_MESSAGE_TIMEOUT_IN_MSECS;
		// Ends on a header, a status change (finished or error) or the deadline, at most about 100
		// polls of 100 ms.
		while (client.getStatus() == RaceStreamClientStatus.RACE_STREAMING && client.getStreamHeader() == null
				&& System.currentTimeMillis() < deadline) {
			if (monitor.isCanceled()) {
				client.close();
				return Status.CANCEL_STATUS;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				client.close();
				return Status.CANCEL_STATUS;
			}
		}

		if (client.getStatus() == RaceStreamClientStatus.RACE_FINISHED) {
			// Closing keeps RACE_FINISHED, so the status stays usable.
			client.close();
			monitor.done();
			// The race object passed in still shows the race as running, so it is fetched again. A
			// failed request gives null, and nothing is shown.
			RaceJson finished = RaceCodeRallyClient.getSpecificRace(server.getServerUrl(), race.getId());
			if (finished != null) {
				Races.getVideoToDisplay(finished, server, false);
			}
			return Status.OK_STATUS;
		}

		// On false, the message appears only when the server has not reported the race as
		// finished.
		if (!new VideoCreatorStream().displayVideo(race, client, monitor)) {
			// Closing does not change a finished status, which VideoCreatorStream has already told.
			client.close();
			if (client.getStatus() != RaceStreamClientStatus.RACE_FINISHED) {
				CodeRallyEclipseUtil.showMessage("Unable to stream race " + race.getId() + " from the server.");
			}
		}
		return Status.OK_STATUS;
	}
}
