/*
 * Drives two plugin windows under a live SWT display against a local GameServer. One test fills in
 * and submits the add window as a new server; the other checks the intermediate-AI group, whose
 * choice combos are loaded from the chosen server. ServerContentProvider is a shared singleton, so
 * start() and stop() both empty it, and each test sees only the servers it adds. Controls are
 * found with all(), which walks the widget tree in creation order, so the indexes below follow the
 * order in which the windows build their fields.
 */
package com.ibm.coderallyplugin.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.groups.AiImplementation;
import com.ibm.coderallyplugin.view.action.AddAction;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;
import com.ibm.coderallyplugin.view.content.VehicleContentProvider;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gameserver.GameServer;

/**
 * The window of the Main view's "Add new item" button, against the stand-in game server (needs a
 * display: run under xvfb-run).
 */
class AddWindowTest {

	@TempDir
	Path data;

	private GameServer game;
	private final ServerContentProvider servers = ServerContentProvider.getInstance();

	@BeforeEach
	void start() throws Exception {
		// Also emptied before each test, in case an earlier test class left servers in the
		// singleton.
		for (Server s : servers.getServers()) {
			servers.deleteServer(s);
		}
		// Port 0 lets the server bind any free port, which is read back with getPort(). data is a
		// fresh temporary folder for each test.
		game = new GameServer(0, false, data, 200, 2000);
		game.start();
	}

	@AfterEach
	void stop() throws Exception {
		for (Server s : servers.getServers()) {
			servers.deleteServer(s);
		}
		game.stop();
	}

	/** The controls of a type under parent, in the order they were made. */
	private static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order: a control is added before its own descendants, so a Group's children follow
		// the Group in the list.
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(all((Composite) c, type));
			}
		}
		return found;
	}

	@Test
	void aServerIsAdded() {
		Shell parent = new Shell();
		try {
			new AddWindow(parent, AddAction.Type.SERVER, VehicleContentProvider.getInstance(), servers, () -> {});
			// AddWindow opens its own shell under parent, so the first child shell is the window
			// under test.
			Shell window = parent.getShells()[0];
			assertEquals("Server", all(window, Combo.class).get(0).getText());
			// name, then the connection's port, host and username
			List<Text> fields = all(window, Text.class);
			fields.get(0).setText("Stand-in");
			fields.get(1).setText(String.valueOf(game.getPort()));
			fields.get(2).setText("127.0.0.1");
			fields.get(3).setText("newcomer");
			// Firing Selection on the Submit button runs its listeners at once, without an event
			// loop.
			all(window, Button.class).stream().filter(b -> "Submit".equals(b.getText())).findFirst().get()
					.notifyListeners(SWT.Selection, new Event());

			assertTrue(window.isDisposed());
			Server added = servers.getServers()[0];
			assertEquals("Stand-in", added.getAlias());
			assertEquals("newcomer", added.getUsername());
			// -1 would mean no user id was obtained for the username from the GameServer.
			assertNotEquals(-1, added.getUserId());
		} finally {
			parent.dispose();
		}
	}

	@Test
	void theIntermediateChoicesFollowTheChosenGameServer() throws Exception {
		int closedPort;
		// A socket bound to port 0 and closed again leaves a port with nothing listening, which
		// makes the Down server unreachable.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Server up = new Server("Up", "127.0.0.1", game.getPort(), "");
		servers.addElement(up);
		servers.addElement(new Server("Down", "127.0.0.1", closedPort, ""));
		Shell shell = new Shell();
		try {
			AiImplementation ai = new AiImplementation(true, AiImplementation.AIType.INTERMEDIATE, shell);
			Group group = ai.createGroup(shell);
			shell.setLayout(new FormLayout());
			shell.setSize(800, 400);
			// Layout gives the controls real bounds, which the y comparison below needs.
			shell.layout(true, true);
			Combo api = all(group, Combo.class).get(0);
			assertEquals(5, all(group, Combo.class).size());

			// Picking a server again replaces its four choices below it, and a choice reads back
			// its id.
			api.select(0);
			// The count is still five after reselecting, so the choice combos are replaced rather
			// than appended.
			api.notifyListeners(SWT.Selection, new Event());
			assertEquals(5, all(group, Combo.class).size());
			assertTrue(all(group, Combo.class).get(1).getBounds().y > api.getBounds().y);
			all(group, Combo.class).get(1).select(1);
			assertEquals(up.getAiAttributes().get("racestart")[1].id, ai.getRaceStartAi());

			// An offline server leaves no choices, and its error box is closed as it shows.
			final Display display = shell.getDisplay();
			// The runnable runs only when the display's event loop turns, as it does while the
			// error box is open. It looks for a shell with the box's title, closes it, and
			// otherwise tries again in 100 ms.
			display.asyncExec(new Runnable() {
				public void run() {
					for (Shell s : display.getShells()) {
						if ("No online servers found".equals(s.getText())) {
							s.close();
							return;
						}
					}
					display.timerExec(100, this);
				}
			});
			api.select(1);
			api.notifyListeners(SWT.Selection, new Event());
			// Only the server combo is left, and the race-start choice then reads -1.
			assertEquals(1, all(group, Combo.class).size());
			assertEquals(-1, ai.getRaceStartAi());
		} finally {
			shell.dispose();
		}
	}
}
