/*
 * Shows races from the configured servers as a table in an Eclipse view, sorted newest first and
 * narrowed by a status filter and a date-range filter chosen from the view menu or from the
 * selection in the main view. The rows come from a RaceContentProvider, which this class sets up,
 * refreshes from the servers on another thread, or redraws from its local list. Double-clicking a
 * row routes the race by status: pending races start a waiting job, in-progress races start a
 * streaming job, and finished races load a playback stream into a VideoCreator. A static instance
 * and a static spectator-mode handler are shared by all callers. createPartControl must run before
 * any method that touches the viewer or the actions.
 */
package com.ibm.coderallyplugin.view;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.Activator;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.view.content.AutoAgentRaceUpdateTask;
import com.ibm.coderallyplugin.view.content.RaceContentProvider;
import com.ibm.coderallyplugin.view.label.RaceLabelProvider;
import com.ibm.coderallyplugin.view.race.VideoCreator;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class Races extends ViewPart implements ISelectionListener {
	
    public static final String copyrightStatement =
    	  "[Restricted Materials of Example Vendor] - Use restricted, please refer to the \"SOURCE"
    	+ "\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and"
    	+ "\nconditions in the Example Vendor International License Agreement for non warranted Example Vendor"
    	+ "\nsoftware (ILA)."
    	+ "\n\nCode Rally"
    	+ "\n\n\u00a9 Copyright Example Vendor 2012, 2015."
    	+ "\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
    	     "restricted by GSA ADP Schedule Contract with Example Vendor."
    	+ "\nFrom the ILA for non warranted Example Vendor software:"
    	+ "\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS"
    	+ "\n\nThe Program may include some components in source code form (\"Source"
    	+ "\nComponents\") and other materials identified as Sample Materials. Licensee"
    	+ "\nmay copy and modify Source Components and Sample Materials for internal use"
    	+ "\nonly provided such use is within the limits of the license rights under this"
    	+ "\nAgreement, provided however that Licensee may not alter or delete any"
    	+ "\ncopyright information or notices contained in the Source Components or Sample"
    	+ "\nMaterials. Example Vendor provides the Source Components and Sample Materials without"
    	+ "\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER"
    	+ "\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR"
    	+ "\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY"
    	+ "\nAND FITNESS FOR A PARTICULAR PURPOSE."
    	+ "\n\nPROHIBITED USES"
    	+ "\n\nLicensee may not use or authorize others to use the Program or any part of"
    	+ "\nthe Program, alone or in combination with other products, in support of any"
    	+ "\nof the following High Risk Activities: design, construction, control, or"
    	+ "\nmaintenance of nuclear facilities, mass transit systems, air traffic control"
    	+ "\nsystems, weapons systems, or aircraft navigation or communications, or any"
    	+ "\nother activity where program failure could give rise to a material threat of"
    	+ "\ndeath or serious personal injury."	
    	+ "\n";
    		

	/**
	 * Loggers are looked up by name, so every getLogger call with "coderally" returns this same
	 * logger.
	 */
	private static final Logger log = Logger.getLogger("coderally");
	
	/**
	 * The ID of this view.
	 */
	public static final String ID = "com.ibm.coderallyplugin.view.Races";

	/**
	 * Null until createPartControl runs, so refresh, filter and update calls need the part to be
	 * created first.
	 */
	private TableViewer viewer;
	private Table table;

	/**
	 * Holds 25, 50, 100 or 0, and fetch passes 0 to the content provider to mean all races.
	 */
	private int userFetchNumber = 25;
	/**
	 * Built when the field is initialised, before any viewer exists, using the starting fetch
	 * count of 25; createPartControl attaches it to the viewer later.
	 */
	private RaceContentProvider content = new RaceContentProvider(userFetchNumber);

	// An action that continues spectator mode
	protected static final Action enterSpectatorModeAction = new Action() {
		@Override
		public void run() {
			// The static spectatorMode field is declared later in the class, but it is read here
			// only when the action runs, after class initialisation has set it.
			spectatorMode.displayCorrectRaces();
		}
	};

	private Action doubleClickAction;
	private Action refreshAction;
	private Action fetch25;
	private Action fetch50;
	private Action fetch100;
	private Action fetchAll;
	
	private Action pendingAction;
	private Action completedAction;
	private Action allStatusAction;

	private Action hourAction;
	private Action todayAction;
	private Action weekAction;
	private Action monthAction;
	private Action allTimeAction;

	/**
	 * Mutable object shared with the viewer as its input: the filter methods change its fields in
	 * place and then re-set it as input. Status starts null and createPartControl sets it to ALL.
	 */
	private RaceContentProvider.Filter filter = new RaceContentProvider.Filter(null, RaceContentProvider.Filter.DateRange.ALL);

	/**
	 * Static, so every view instance and the static helpers drive one spectator-mode state.
	 */
	private static final SpectatorModeHandler2 spectatorMode = new SpectatorModeHandler2();
	private static Races instance;
	
	/**
	 * Each construction overwrites the static instance, so getInstance returns the most recently
	 * created view. It returns null until one has been created, and again once it is disposed.
	 */
	public Races(){
		instance = this;
	}
	
	/**
	 * Get a reference to the singleton
	 */
	public static Races getInstance(){
		return instance;
		
	}
	
	public static void startSpectatorMode(Server server) {
		// Delegates to the shared handler; no view instance is needed.
		spectatorMode.startSpectatorMode(server);
	}

	public static void continueSpectatorMode() {
		// Does the same work as enterSpectatorModeAction, for callers that hold no Action.
		spectatorMode.displayCorrectRaces();
	}

	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Start monitoring Bluemix servers for race updates if needed
		AutoAgentRaceUpdateTask.launchMonitoringThreadForBluemixServersIfNeeded();

		Composite composite = new Composite(parent, SWT.NONE);
		// Column widths are registered on this layout, which is set on the table's parent
		// composite rather than on the table itself.
		TableColumnLayout tcl_composite = new TableColumnLayout();
		composite.setLayout(tcl_composite);

		viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(content);
		// Gives the provider a reference to the viewer it feeds.
		content.setParent(viewer);
		table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		RaceLabelProvider lblProv = new RaceLabelProvider(); 
		
        // Seven columns are added in a fixed order: Server, Race ID, Car, Status, Track, RaceTime,
        // Result. One label provider serves all of them.
        TableViewerColumn serverColViewer = new TableViewerColumn(viewer, SWT.NONE);
        serverColViewer.setLabelProvider(lblProv);
        TableColumn colServer = serverColViewer.getColumn();
        colServer.setAlignment(SWT.CENTER);
        // The pixel columns keep fixed, resizable widths of 100, 50 and 150. The weighted columns
        // Car, Track, RaceTime and Result share the rest of the width in the ratio 4:2:5:3 (total
        // 14), so Car gets 4/14 of the leftover width but never less than 10 pixels.
        tcl_composite.setColumnData(colServer, new ColumnPixelData(100,true, true));
        colServer.setText("Server");
		
        TableViewerColumn idColViewer = new TableViewerColumn(viewer, SWT.NONE);
        idColViewer.setLabelProvider(lblProv);
        TableColumn colRaceId = idColViewer.getColumn();
        colRaceId.setAlignment(SWT.CENTER);
        tcl_composite.setColumnData(colRaceId, new ColumnPixelData(50,true, true));
        colRaceId.setText("Race ID");

        TableViewerColumn carColViewer = new TableViewerColumn(viewer, SWT.NONE);
        carColViewer.setLabelProvider(lblProv);
		TableColumn colCar = carColViewer.getColumn();
		colCar.setAlignment(SWT.CENTER);
		tcl_composite.setColumnData(colCar, new ColumnWeightData(4, 10, true));
		colCar.setText("Car");

		TableViewerColumn statusColViewer = new TableViewerColumn(viewer, SWT.NONE);
        statusColViewer.setLabelProvider(lblProv);
        TableColumn colStatus = statusColViewer.getColumn();
        colStatus.setAlignment(SWT.CENTER);
        tcl_composite.setColumnData(colStatus, new ColumnPixelData(150,true, true));
        colStatus.setText("Status");
        
		TableViewerColumn trackColViewer = new TableViewerColumn(viewer, SWT.NONE);
        trackColViewer.setLabelProvider(lblProv);
        TableColumn colTrack = trackColViewer.getColumn();
        colTrack.setAlignment(SWT.CENTER);
        tcl_composite.setColumnData(colTrack, new ColumnWeightData(2, 20, true));
        colTrack.setText("Track");
        
		TableViewerColumn raceTimeColViewer = new TableViewerColumn(viewer, SWT.NONE);
        raceTimeColViewer.setLabelProvider(lblProv);
        TableColumn colRaceTime = raceTimeColViewer.getColumn();
        colRaceTime.setAlignment(SWT.CENTER);
        tcl_composite.setColumnData(colRaceTime, new ColumnWeightData(5, 10, true));
        colRaceTime.setText("RaceTime");
        
		TableViewerColumn resultColViewer = new TableViewerColumn(viewer, SWT.NONE);
        resultColViewer.setLabelProvider(lblProv);
        TableColumn colResult = resultColViewer.getColumn();
        colResult.setAlignment(SWT.CENTER);
        tcl_composite.setColumnData(colResult, new ColumnWeightData(3, 20, true));
        colResult.setText("Result");

        // Add this class as a listener to the main view
        getSite().getPage().addSelectionListener("com.ibm.coderallyplugin.view.Main", this);
        
        // Sorts newest first: r1 sorts after r2 whenever r1 was created earlier. Equal creation
        // times compare as equal.
        viewer.setComparator(new ViewerComparator() {
            // Both casts assume every element is a RaceJson with a non-null creation date.
            // Example: a race created at 10:00 against one created at 11:00 returns 1, so the
            // 11:00 race is listed first.
            public int compare(Viewer viewer, Object e1, Object e2) {
            	RaceJson r1 = (RaceJson) e1;
            	RaceJson r2 = (RaceJson) e2;
            	
            	if (r1.getCreated().before(r2.getCreated())){
            		return 1;
            	}
            	
            	return r1.getCreated().after(r2.getCreated()) ? -1 : 0;
            }
		});

		// The actions must exist before the menus are filled and before the filter calls below,
		// because filter calls setEnabled on them.
		makeActions();
		hookDoubleClickAction();
		fillLocalPullDown();
		fillActionBar();
		
		// Each filter call sets one field and redraws from the local list, which marks the
		// matching menu items as disabled. The server fetch comes last, after the input has been
		// set.
		filter(RaceContentProvider.Filter.Status.ALL);
		filter(RaceContentProvider.Filter.DateRange.ALL);
		viewer.setInput(filter);
		refreshViewWithServerRaceList();
	}

	private void makeActions() {
		// Uses the first selected row only. The race's own server, cast to Server, is passed with
		// spectator mode off and autoplay off.
		doubleClickAction = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				RaceJson race = (RaceJson)((IStructuredSelection)selection).getFirstElement();
				getVideoToDisplay(race, (Server)race.getServer(), false);
			}
		};
		
		// status filter menu actions
		pendingAction = new Action() {
			{
				setText("Pending Races");
				setToolTipText("Show only pending races");
				// The images are looked up by key in the workbench's shared image registry.
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_BKMRK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.Status.PENDING);
			}
		};

		completedAction = new Action() {
			{
				setText("Completed Races");
				setToolTipText("Show only completed races");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_BKMRK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.Status.FINISHED);
			}
		};

		allStatusAction = new Action() {
			{
				setText("All Races");
				setToolTipText("Show all races");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_BKMRK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.Status.ALL);
			}
		};

		// date range filter menu actions
		hourAction = new Action() {
			{
				setText("Past Hour");
				setToolTipText("Races entered in past hour");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_TASK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.DateRange.HOUR);
			}
		};

		todayAction = new Action() {
			{
				setText("Today");
				setToolTipText("Races entered today");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_TASK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.DateRange.TODAY);
			}
		};

		weekAction = new Action() {
			{
				setText("Past Week");
				setToolTipText("Races entered in past week");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_TASK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.DateRange.WEEK);
			}
		};

		monthAction = new Action() {
			{
				setText("Past Month");
				setToolTipText("Races entered this month");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_TASK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.DateRange.MONTH);
			}
		};

		allTimeAction = new Action() {
			{
				setText("All Races");
				setToolTipText("All races entered in your history");
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_TASK_TSK"));
			}

			public void run() {
				filter(RaceContentProvider.Filter.DateRange.ALL);
			}
		};

		refreshAction = new Action() {
			{
				setText("Refresh");
				setToolTipText("Refresh all races");
				setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
			}

			public void run() {
				refreshViewWithServerRaceList();
			}
		};
		
		fetch25 = new Action() {
			{
				setText("Fetch 25 races");
				setToolTipText("Fetch 25 races");
				setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
			}

			public void run() {
				fetch(25);
			}
		};
		// Starts disabled because the starting fetch count is already 25; in each menu group, the
		// disabled item marks the current choice.
		fetch25.setEnabled(false);
		
		fetch50 = new Action() {
			{
				setText("Fetch 50 races");
				setToolTipText("Fetch 50 races");
				setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
			}

			public void run() {
				fetch(50);
			}
		};
		
		fetch100 = new Action() {
			{
				setText("Fetch 100 races");
				setToolTipText("Fetch 100 races");
				setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
			}

			public void run() {
				fetch(100);
			}
		};
		
		fetchAll = new Action() {
			{
				setText("Fetch all races");
				setToolTipText("Fetch all races");
				setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
			}

			public void run() {
				// Passes 0, which fetch handles in its default branch as fetch everything.
				fetch(0);
			}
		};
	}
	
	private void fillLocalPullDown() {
		// The menu lists three groups split by separators: status filters, date-range filters,
		// then fetch counts.
		IMenuManager manager = getViewSite().getActionBars().getMenuManager();
		manager.add(pendingAction);
		manager.add(completedAction);
		manager.add(allStatusAction);
		manager.add(new Separator());
		manager.add(hourAction);
		manager.add(todayAction);
		manager.add(weekAction);
		manager.add(monthAction);
		manager.add(allTimeAction);
		manager.add(new Separator());
		manager.add(fetch25);
		manager.add(fetch50);
		manager.add(fetch100);
		manager.add(fetchAll);
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	private void fillActionBar(){
		// Refresh is the only toolbar button, and it always goes back to the servers.
		getViewSite().getActionBars().getToolBarManager().add(refreshAction);
	}
	
	/**
	 * Display the video for a race
	 * @param race The race to display
	 * @param server The server the race took place on
	 * @param spectatorMode True if in spectator mode
	 */
	public static void getVideoToDisplay(RaceJson race, Server server, boolean spectatorMode){
		// Convenience overload with autoplay off; in spectator mode the other overload starts
		// playback anyway.
		getVideoToDisplay(race, server, spectatorMode, false);
	}
	
	/**
	 * Display the video for a race
	 * @param race The race to display
	 * @param server The server the race took place on
	 * @param spectatorMode True if in spectator mode
	 * @param startPlayingOnOpen True if the video should start playing when opened
	 */
	public static void getVideoToDisplay(RaceJson race, Server server, boolean spectatorMode, boolean startPlayingOnOpen){
		// If the race hasn't begun yet, launch a job that waits for it to begin
		if (race.getStatus() == RaceJson.Status.PENDING){
			// setUser(true) marks the job as user-initiated, so the Eclipse job framework shows
			// its progress to the user.
			Job op = new WaitingForRaceToBeginJob(race, server);
            op.setUser(true);
            op.schedule();
		}
		
		// If we are in the middle of the race, stream it from the server's streaming endpoint
		else if (race.getStatus() == RaceJson.Status.IN_PROGRESS) {
			String endpointUrl = (!server.getHost().startsWith("http://")) ? "http://" + server.getHost() : server.getHost();
		    endpointUrl += ":" + server.getPort() + "/" + "CodeRallyWeb/WSRaceStreamingEndpoint";
			
			Job op = new RaceStreamerClientJob(endpointUrl,
											   race,
											   server);
			op.setUser(true);
			op.schedule();
		}		
		
		else {
			//else the race is finished, request the entire video
			InputStream stream = CodeRallyClient.getRacePlaybackStream(race.getId(), server.getServerUrl());
			if (stream != null){
				if (spectatorMode){
					// In spectator mode, always start playing on open
					VideoCreator videoCreator = VideoCreator.getInstance(spectatorMode, true);
					videoCreator.displayVideo(race, stream);
				} else {
					
					// Start playing on open only if requested
					VideoCreator videoCreator = VideoCreator.getInstance(spectatorMode, startPlayingOnOpen);
					videoCreator.displayVideo(race, stream);
				}
			} else {
				log.log(Level.WARNING, "No inputstream available");
				// In spectator mode the missing recording is skipped and the handler moves on to
				// the next races instead of showing a dialog.
				if (spectatorMode){
					continueSpectatorMode();
				} else {
					// No race replay data, notify the user
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Race replay data is not available", "The race replay data for this race is not available.\n\nRaces that are over a certain age will have their race replay data scrubbed, while the race record itself will remain stored in the database.");
						}
					});					
				}
			}
		}
	}
	

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		// Requires createPartControl to have run, since table is assigned there.
		table.setFocus();
	}

	@Override
	public void dispose() {
		// After this, getInstance returns null until another view is constructed.
		instance = null;
		super.dispose();
	}
	
	public void fetch(int fetchNumber){
		// Each branch disables only the item for the chosen count. Any value other than 25, 50 or
		// 100, such as 0 or 75, falls to the default branch and is stored as 0. Example: fetch(50)
		// stores 50, disables fetch50 and enables the other three.
		switch(fetchNumber){
		case 25 : 
			fetch25.setEnabled(false);
			fetch50.setEnabled(true);
			fetch100.setEnabled(true);
			fetchAll.setEnabled(true);
			userFetchNumber = 25;
			break;
		case 50 : 
			fetch25.setEnabled(true);
			fetch50.setEnabled(false);
			fetch100.setEnabled(true);
			fetchAll.setEnabled(true);
			userFetchNumber = 50;
			break;
		case 100 : 
			fetch25.setEnabled(true);
			fetch50.setEnabled(true);
			fetch100.setEnabled(false);
			fetchAll.setEnabled(true);
			userFetchNumber = 100;
			break;
		default : 
			fetch25.setEnabled(true);
			fetch50.setEnabled(true);
			fetch100.setEnabled(true);
			fetchAll.setEnabled(false);
			userFetchNumber = 0;
			break;
		}
		// The provider gets the new count before the server refresh, so the refetch uses it.
		content.setFetchNumber(userFetchNumber);
		refreshViewWithServerRaceList();
	}

	public void filter(RaceContentProvider.Filter.Status status){
		// Mutates the shared filter object, then redraws from races already held locally; it makes
		// no server call.
		filter.status = status;

		// The default branch covers ALL and disables the All Races item.
		switch(status){
		case PENDING :
			pendingAction.setEnabled(false);
			completedAction.setEnabled(true);
			allStatusAction.setEnabled(true);
			break;
		case FINISHED :
			pendingAction.setEnabled(true);
			completedAction.setEnabled(false);
			allStatusAction.setEnabled(true);
			break;
		default :
			pendingAction.setEnabled(true);
			completedAction.setEnabled(true);
			allStatusAction.setEnabled(false);
			break;
		}
		refreshViewWithLocalList();
	}

	public void filter(RaceContentProvider.Filter.DateRange dateRange){
		// Works like the status overload: it updates the shared filter, disables the chosen
		// range's item and redraws locally.
		filter.dateRange = dateRange;

		switch(dateRange){
		case HOUR :
			hourAction.setEnabled(false);
			todayAction.setEnabled(true);
			weekAction.setEnabled(true);
			monthAction.setEnabled(true);
			allTimeAction.setEnabled(true);
			break;
		case TODAY :
			hourAction.setEnabled(true);
			todayAction.setEnabled(false);
			weekAction.setEnabled(true);
			monthAction.setEnabled(true);
			allTimeAction.setEnabled(true);
			break;
		case WEEK :
			hourAction.setEnabled(true);
			todayAction.setEnabled(true);
			weekAction.setEnabled(false);
			monthAction.setEnabled(true);
			allTimeAction.setEnabled(true);
			break;
		case MONTH :
			hourAction.setEnabled(true);
			todayAction.setEnabled(true);
			weekAction.setEnabled(true);
			monthAction.setEnabled(false);
			allTimeAction.setEnabled(true);
			break;
		default :
			hourAction.setEnabled(true);
			todayAction.setEnabled(true);
			weekAction.setEnabled(true);
			monthAction.setEnabled(true);
			allTimeAction.setEnabled(false);
			break;
		}
		refreshViewWithLocalList();
	}
	
	public void refreshViewWithLocalList() {
		// Redraws from the provider's current list only.
		refreshInternal(false);
	}
	
	public void refreshViewWithServerRaceList() {
		// Clearing first empties the table until the new thread supplies races; the refresh right
		// after shows whatever the provider holds at that moment.
		content.clearExistingRaces();
		refreshInternal(true);
	}
	
	private void refreshInternal(final boolean retrieveRacesFromServer) {
		// If retrieveRacesFromServer is true, retrieve the races from the server on a new thread. Otherwise, just use the local list
		if (retrieveRacesFromServer){
			content.refreshRacesOnNewThread();
		}
		
		// Refresh the viewer on the display thread
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// Re-setting the same filter object as input makes the viewer notify the provider
				// that the input changed, so the changed filter fields take effect.
				viewer.setInput(filter); // Request content changed
				viewer.refresh();
			}
		});
	}
	
	/**
	 * Merges the given races into the provider's list, adding new ones and updating known ones,
	 * then redraws with the current filter without contacting a server.
	 */
	public void updateRaces(List<RaceJson> races){
		if (viewer.getContentProvider() != null){
			((RaceContentProvider) viewer.getContentProvider()).addOrUpdateRaces(races);
		}
		
		refreshViewWithLocalList();
	}
	
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Empty selections are ignored and leave the current filter as it is.
		if (!selection.isEmpty()){
			if (viewer.getContentProvider() != null){
				// Expects the main view to select String labels. "Pending Races" and "Completed
				// Races" map to their statuses, and any other label selects ALL.
				String selectedName = (String) ((StructuredSelection) selection).getFirstElement();
				if (selectedName.equals("Pending Races")){
					filter(RaceContentProvider.Filter.Status.PENDING);
				} else if (selectedName.equals("Completed Races")){
					filter(RaceContentProvider.Filter.Status.FINISHED);
				} else {
					filter(RaceContentProvider.Filter.Status.ALL);
				}
			} else {
				// This view hasn't been loaded yet, let's load it up
				try {
					// showView opens or activates the view and returns it. Forwarding the same
					// selection to it then applies the matching filter there.
					Races view = (Races) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(Races.ID);
					view.selectionChanged(part, selection);
				} catch (PartInitException e) {
					// A failure is only logged, so the selection is dropped and no filter changes.
					log.log(Level.WARNING, "Unable to open races view", e);
				}
			}
		}
	}
}
