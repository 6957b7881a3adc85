/*
 * An action tied to one server, set at construction. When run, it makes sure the Races view exists
 * by checking Races.getInstance() and asking the active workbench page to show it. It then hands
 * the server to Races.startSpectatorMode.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.view.Races;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Starts spectator mode on a server, opening the Races view first when it is not open yet.
 */
public class EnterSpectatorMode extends Action {

	private static final Logger log = Logger.getLogger("coderally");
	private final Server server;

	public EnterSpectatorMode(Server server) {
		this.server = server;
		setText("Enter spectator mode");
		setToolTipText("Watch the server's recent races one after another");
	}

	@Override
	public void run() {
		if (Races.getInstance() == null) {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(Races.ID);
			} catch (PartInitException e) {
				// Failing to open the view is only logged, and spectator mode is still started
				// below, with the view possibly not open.
				log.log(Level.WARNING, "Unable to open races view", e);
			}
		}
		Races.startSpectatorMode(server);
	}
}
