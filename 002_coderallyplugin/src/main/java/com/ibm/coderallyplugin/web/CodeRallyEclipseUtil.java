package com.ibm.coderallyplugin.web;

import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.NotificationPopup;
import com.ibm.coderallyplugin.view.Races;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Workbench helpers that may be called from any thread.
 */
public class CodeRallyEclipseUtil {

	/**
	 * Shows an information dialog on the UI thread and waits until it is closed.
	 */
	public static void showMessage(final String message) {
		// syncExec makes the calling thread wait until the dialog is closed. On the UI thread it
		// runs directly.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Code Rally", message);
			}
		});
	}

	/**
	 * Tells the user with a notification, then fetches the race and opens it as the Races view
	 * does (waiting, live or replay), on a job so that no request runs on the UI thread.
	 */
	public static void watchRace(final Server server, final int raceId, final boolean spectatorMode) {
		// asyncExec, so the request below does not wait for the popup.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				new NotificationPopup("Race " + raceId, "Opening race " + raceId + " on " + server.getAlias() + ".");
			}
		});
		Job job = new Job("Opening race " + raceId) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// A race that cannot be fetched gives null, and then nothing opens after the
				// popup.
				RaceJson race = RaceCodeRallyClient.getSpecificRace(server.getServerUrl(), raceId);
				if (race != null) {
					Races.getVideoToDisplay(race, server, spectatorMode);
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}
