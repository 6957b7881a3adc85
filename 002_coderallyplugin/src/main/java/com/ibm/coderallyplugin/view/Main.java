/*
 * Builds the Code Rally view from three tables stacked in groups: vehicles and game servers from
 * shared content providers, and a fixed list of race links published as the site's selection.
 * Context menus are rebuilt each time they open, with actions for the selected vehicle or server.
 * Edits go through the refresh runnable, which saves both stores and redraws both tables. Entering
 * a race fetches the server's tracks and opens the track wizard. The chosen vehicle then either
 * enters a single race, or an agent starts racing on the chosen tracks through its launcher and
 * the monitoring thread follows it.
 */
package com.ibm.coderallyplugin.view;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.TrackJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.ServerUsernameWindow;
import com.ibm.coderallyplugin.shell.ServerWindow;
import com.ibm.coderallyplugin.shell.TrackSelectionWizard;
import com.ibm.coderallyplugin.view.action.AddAction;
import com.ibm.coderallyplugin.view.action.DeleteServerAction;
import com.ibm.coderallyplugin.view.action.DeleteVehicleAction;
import com.ibm.coderallyplugin.view.action.EditServerAction;
import com.ibm.coderallyplugin.view.action.EditVehicleAction;
import com.ibm.coderallyplugin.view.action.EnterSpectatorMode;
import com.ibm.coderallyplugin.view.action.LogoutAction;
import com.ibm.coderallyplugin.view.action.OpenFileInEditorAction;
import com.ibm.coderallyplugin.view.action.OpenLeaderboardAction;
import com.ibm.coderallyplugin.view.action.RefreshServerStatusAction;
import com.ibm.coderallyplugin.view.action.WebUtils;
import com.ibm.coderallyplugin.view.content.AiFile;
import com.ibm.coderallyplugin.view.content.AutoAgentRaceUpdateTask;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;
import com.ibm.coderallyplugin.view.content.VehicleContentProvider;
import com.ibm.coderallyplugin.view.label.LinkLabelProvider;
import com.ibm.coderallyplugin.view.label.ServerLabelProvider;
import com.ibm.coderallyplugin.view.label.VehicleLabelProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.wst.server.core.IServer;

/**
 * The Code Rally view: the user's vehicles, the game servers and the race links, whose selection
 * the Races view follows.
 */
public class Main extends ViewPart {

	/**
	 * The same provider instance backs the single race tab's vehicle table, so both show the
	 * vehicles this provider reads.
	 */
	private final VehicleContentProvider vehicleContent = VehicleContentProvider.getInstance();
	private final ServerContentProvider serverContent = ServerContentProvider.getInstance();
	private TableViewer vehicleViewer;
	private TableViewer serverViewer;
	private TableViewer linkViewer;

	/**
	 * The windows that add or edit a vehicle or a server change only the model and then run this:
	 * it saves both stores and redraws both tables.
	 */
	private final Runnable refresh = new Runnable() {
		public void run() {
			vehicleContent.marshal();
			serverContent.marshal();
			vehicleViewer.refresh();
			serverViewer.refresh();
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());

		// Vehicles and servers take the spare height; the Races group stays at its natural height
		// at the top.
		vehicleViewer = new TableViewer(createGroup(parent, "Vehicles", true), SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		vehicleViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		vehicleViewer.setContentProvider(vehicleContent);
		vehicleViewer.setLabelProvider(new VehicleLabelProvider());
		vehicleViewer.setInput(vehicleContent);
		vehicleViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				EclVehicle vehicle = (EclVehicle) ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Only ADVANCED vehicles have an AI file to open; double-clicking any other kind
				// does nothing.
				if (vehicle != null && vehicle.getAIType() == VehicleJson.VehicleAIType.ADVANCED) {
					new OpenFileInEditorAction(new AiFile(vehicle.getAlias())).run();
				}
			}
		});
		hookContextMenu(vehicleViewer, new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// Another reader of the store may have replaced the provider's objects; the refresh
				// puts the current ones in the table, so Edit and Delete act on what is saved.
				vehicleViewer.refresh();
				EclVehicle vehicle = (EclVehicle) ((IStructuredSelection) vehicleViewer.getSelection()).getFirstElement();
				if (vehicle != null) {
					// Edit gets the refresh runnable so its change is saved and redrawn; Delete
					// works through the viewer.
					manager.add(new EditVehicleAction(vehicle, refresh));
					manager.add(new DeleteVehicleAction(vehicle, vehicleViewer));
				}
			}
		});

		serverViewer = new TableViewer(createGroup(parent, "Game Servers", true), SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		serverViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		serverViewer.setContentProvider(serverContent);
		serverViewer.setLabelProvider(new ServerLabelProvider(serverViewer));
		serverViewer.setInput(serverContent);
		hookContextMenu(serverViewer, new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// The actions below capture this server when the menu is built; the menu is built
				// again on each opening.
				final Server server = (Server) ((IStructuredSelection) serverViewer.getSelection()).getFirstElement();
				if (server != null) {
					manager.add(new Action("Enter a race") {
						public void run() {
							enterRace(server);
						}
					});
					manager.add(new EnterSpectatorMode(server));
					manager.add(new OpenLeaderboardAction(server));
					manager.add(new Separator());
					manager.add(new Action("Login") {
						public void run() {
							new ServerUsernameWindow(getSite().getShell(), server).open();
						}
					});
					// After the logout itself, refresh saves the server store and redraws the
					// tables, so the changed login state persists.
					manager.add(new LogoutAction(server) {
						public void run() {
							super.run();
							refresh.run();
						}
					});
					manager.add(new RefreshServerStatusAction(server, refresh));
					manager.add(new Separator());
					manager.add(new EditServerAction(server, refresh));
					manager.add(new DeleteServerAction(server, serverViewer));
				}
			}
		});

		linkViewer = new TableViewer(createGroup(parent, "Races", false), SWT.SINGLE | SWT.FULL_SELECTION);
		linkViewer.getTable().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		linkViewer.setContentProvider(ArrayContentProvider.getInstance());
		linkViewer.setLabelProvider(new LinkLabelProvider());
		// The three entries are fixed labels; the viewer is registered as the site's selection
		// provider so other parts can follow it.
		linkViewer.setInput(new String[] { "Pending Races", "Completed Races", "All Races" });
		getSite().setSelectionProvider(linkViewer);
		// The game servers window adds and deletes servers without telling this view, so the
		// servers are shown again whenever the workbench window becomes active.
		getSite().getShell().addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event event) {
				// The listener sits on the workbench shell and can fire after this view is closed,
				// when the table is already disposed.
				if (!serverViewer.getControl().isDisposed()) {
					serverViewer.refresh();
				}
			}
		});

		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(new AddAction(vehicleContent, serverContent, refresh));
		toolBar.add(new Action("Game Servers") {
			{
				// An instance initializer sets the tooltip when the action is built.
				setToolTipText("Manage the game servers");
			}

			public void run() {
				ServerWindow.getInstance().open();
			}
		});
	}

	private Group createGroup(Composite parent, String text, boolean grab) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout());
		// With grab, the group fills both ways and takes extra height; without it, the group is
		// pinned to the top at its natural height.
		group.setLayoutData(new GridData(SWT.FILL, grab ? SWT.FILL : SWT.TOP, true, grab));
		return group;
	}

	private void hookContextMenu(TableViewer viewer, IMenuListener listener) {
		MenuManager menuManager = new MenuManager();
		// The actions are built for the selected element each time the menu opens.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(listener);
		// The SWT menu is created once and attached to the table; its items come from the listener
		// on each opening.
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
	}

	/**
	 * Opens the race wizard on the server's tracks and enters the race chosen on its single race
	 * tab with the chosen vehicle.
	 */
	private void enterRace(Server server) {
		TrackJson[] tracks = CodeRallyClient.getTracks(server.getServerUrl());
		// A null track list means the server gave no answer, so an error is shown and no wizard
		// opens.
		if (tracks == null) {
			MessageDialog.openError(getSite().getShell(), "Cannot communicate with server", "The client is unable to communicate with the server - "
					+ "it may be offline or unreachable.");
			return;
		}
		// This array keeps the objects read before the wizard; the single-race lookup below still
		// works because it matches by alias.
		Object[] vehicles = vehicleContent.getElements(null);
		EclVehicle agent = bluemixAgent(vehicles);
		// The last argument tells the wizard whether an agent on a Bluemix server exists.
		TrackSelectionWizard wizard = new TrackSelectionWizard(server, tracks, agent != null);
		int result = new WizardDialog(getSite().getShell(), wizard).open();
		// The wizard read the vehicles again, which replaced the provider's objects; the table must
		// hold the current ones for Edit and Delete.
		vehicleViewer.refresh();
		// A cancelled wizard stops here, after the table has been refreshed.
		if (result != Window.OK) {
			return;
		}
		// When the Cloud Racer tab was chosen, the agent is sent racing instead of entering a
		// single race.
		if (!wizard.isSingleRaceTabSelected()) {
			sendAgentRacing(server, agent, wizard);
			return;
		}
		EclVehicle vehicle = null;
		// The wizard gives back only an alias, so the full vehicle settings come from the matching
		// element in the earlier array.
		for (Object element : vehicles) {
			if (((EclVehicle) element).getAlias().equals(wizard.getSelectedVehicle())) {
				vehicle = (EclVehicle) element;
				break;
			}
		}
		// The race is entered under the server's stored user id, which is -1 while the user is
		// unknown.
		RaceJson race = CodeRallyClient.enterRace(server.getServerUrl(), server.getUserId(), wizard.getSelectedTrack().getName(), toVehicleJson(vehicle));
		if (race == null) {
			MessageDialog.openError(getSite().getShell(), "Unable to enter race", "The server did not accept the race entry.");
			return;
		}
		// If the Races view is not open, getInstance gives null and only the race entry happens.
		if (Races.getInstance() != null) {
			Races.getInstance().refreshViewWithServerRaceList();
		}
	}

	/**
	 * Sends the agent racing on the cloud tab's tracks through the agent launcher of its Bluemix
	 * server, as the server's user; the agent-race monitor then finds its races.
	 */
	private void sendAgentRacing(Server server, EclVehicle agent, TrackSelectionWizard wizard) {
		List<String> trackNames = new ArrayList<String>();
		for (Object[] track : wizard.getSelectedTracks()) {
			// Each selected entry is {name, Track}; only the names go to the launcher.
			trackNames.add((String) track[0]);
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LibertyCodeRallyVehicles");
		// The launcher's default URL is computed on the agent's WTP server for the workspace
		// project LibertyCodeRallyVehicles.
		String launcher = WebUtils.computeDefaultURL("/AgentLauncher", agent.getLibertyServer(), project);
		try {
			// A launcher URL that could not be computed and a refused start show the same error;
			// with a null URL, startRacing is never called.
			if (launcher == null || !AutoAgentRaceUpdateTask.startRacing(new URL(launcher), server.getServerUrl(), server.getUserId(),
					toVehicleJson(agent), trackNames, wizard.getMaxRaces())) {
				MessageDialog.openError(getSite().getShell(), "Unable to start the agent", "The agent launcher on "
						+ agent.getLibertyServer().getName() + " did not take the races.");
				return;
			}
		} catch (MalformedURLException e) {
			// A malformed launcher URL ends the method with no message and starts no monitoring.
			return;
		}
		// Monitoring is only launched after the agent launcher has accepted the races.
		AutoAgentRaceUpdateTask.launchMonitoringThreadForBluemixServersIfNeeded();
	}

	/**
	 * The Cloud Racer tab is for an agent vehicle whose server is a Bluemix one.
	 * 
	 * @return the first such vehicle, or null
	 */
	private static EclVehicle bluemixAgent(Object[] vehicles) {
		for (Object element : vehicles) {
			EclVehicle vehicle = (EclVehicle) element;
			IServer server = vehicle.getLibertyServer();
			// Every link in the chain from WTP server to runtime type id is null-checked, so
			// vehicles without a server or runtime are skipped. The first agent in the provider's
			// order whose runtime type is "com.ibm.cftools.runtime" wins.
			if (vehicle.getAIType() == VehicleJson.VehicleAIType.AGENT && server != null && server.getRuntime() != null
					&& server.getRuntime().getRuntimeType() != null
					&& "com.ibm.cftools.runtime".equals(server.getRuntime().getRuntimeType().getId())) {
				return vehicle;
			}
		}
		return null;
	}

	private static VehicleJson toVehicleJson(EclVehicle vehicle) {
		// Copies every stored setting except the WTP server id and the numeric id into the JSON
		// sent to the game server.
		VehicleJson json = new VehicleJson();
		json.setName(vehicle.getAlias());
		json.setTopSpeed(vehicle.getTopSpeed());
		json.setAcceleration(vehicle.getAccel());
		json.setWeight(vehicle.getWeight());
		json.setArmor(vehicle.getArmor());
		json.setTraction(vehicle.getTraction());
		json.setTurning(vehicle.getTurning());
		json.setAiType(vehicle.getAIType());
		json.setRacestartAi(vehicle.getRacestartAi());
		json.setOfftrackAi(vehicle.getOfftrackAi());
		json.setOpponentAi(vehicle.getOpponentAi());
		json.setCheckpointAi(vehicle.getCheckpointAi());
		return json;
	}

	@Override
	public void setFocus() {
		// Focus goes to the vehicles table.
		vehicleViewer.getControl().setFocus();
	}
}
