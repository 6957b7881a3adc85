/*
 * Checks the table label providers inside real JFace viewers. RaceLabelProvider is checked on the
 * text it gives a race with no server and no players. The vehicle and server providers are checked
 * to hand back one shared Image per icon, not a new one on each call.
 */
package com.ibm.coderallyplugin.view.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.model.Server;

import java.util.ArrayList;
import java.util.Date;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

/**
 * The rows of the race, vehicle and server tables (needs a display: run under xvfb-run).
 */
class LabelProvidersTest {

	@Test
	void aRaceOfNoServerShowsItsRow() {
		Shell shell = new Shell();
		try {
			TableViewer races = new TableViewer(shell);
			RaceLabelProvider label = new RaceLabelProvider();
			// Seven columns share one provider, so cells 0 to 6 exist for the checks below.
			for (int i = 0; i < 7; i++) {
				new TableViewerColumn(races, SWT.NONE).setLabelProvider(label);
			}
			races.setContentProvider(ArrayContentProvider.getInstance());
			RaceJson race = new RaceJson(3, new Date(), null);
			race.setPlayers(new ArrayList<>());
			races.setInput(new RaceJson[] { race });

			TableItem row = races.getTable().getItem(0);
			// With no server the first column shows N/A and the id shows as text. With an empty
			// player list the third column shows --- and the seventh shows -.
			assertEquals("N/A", row.getText(0));
			assertEquals("3", row.getText(1));
			assertEquals("---", row.getText(2));
			assertEquals("-", row.getText(6));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void eachIconIsMadeOnce() {
		Shell shell = new Shell();
		try {
			VehicleLabelProvider vehicleLabels = new VehicleLabelProvider();
			new TableViewer(shell).setLabelProvider(vehicleLabels);
			// Two different vehicles get the very same image object for column 0.
			assertSame(vehicleLabels.getColumnImage(new EclVehicle("a"), 0), vehicleLabels.getColumnImage(new EclVehicle("b"), 0));

			TableViewer servers = new TableViewer(shell);
			ServerLabelProvider serverLabels = new ServerLabelProvider(servers);
			servers.setLabelProvider(serverLabels);
			Server server = new Server("Local", "127.0.0.1", 1, "");
			// The blocking check settles the server's online state before its icon is requested
			// twice.
			server.isServerOnlineBlocking();
			assertSame(serverLabels.getColumnImage(server, 0), serverLabels.getColumnImage(server, 0));
		} finally {
			shell.dispose();
		}
	}
}
