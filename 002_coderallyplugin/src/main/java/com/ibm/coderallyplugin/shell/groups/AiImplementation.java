package com.ibm.coderallyplugin.shell.groups;

import com.ibm.coderally.util.json.AttributeJson;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.composites.ConfirmCancel;
import com.ibm.coderallyplugin.view.action.WebUtils;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;

/**
 * The shell group for the AI implementation selection part of the new vehicle
 * wizard. This group is used for selecting the AI type, and the group of
 * selections for the selected AI type is displayed below it.
 */

public class AiImplementation implements ReusableGroup
{
	/**
	 * Copyright header text.
	 */
	public static final String copyrightStatement = 
			  "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" 
			+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
			+ "conditions in the IBM International License Agreement for non warranted IBM\n"
			+ "software (ILA).\n\n"
			+ "Code Rally\n\n"
			+ "\u00a9 Copyright IBM Corporation 2012.\n\n"
			+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure" 
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
			+ "From the ILA for non warranted IBM software:\n\n"
			+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"
			+ "The Program may include some components in source code form (\"Source\n" 
			+ "Components\") and other materials identified as Sample Materials. Licensee\n" 
			+ "may copy and modify Source Components and Sample Materials for internal use\n" 
			+ "only provided such use is within the limits of the license rights under this\n" 
			+ "Agreement, provided however that Licensee may not alter or delete any\n" 
			+ "copyright information or notices contained in the Source Components or Sample\n" 
			+ "Materials. IBM provides the Source Components and Sample Materials without\n" 
			+ "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n" 
			+ "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n" 
			+ "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n" 
			+ "AND FITNESS FOR A PARTICULAR PURPOSE.\n\n" 
			+ "PROHIBITED USES\n\n" 
			+ "Licensee may not use or authorize others to use the Program or any part of\n" 
			+ "the Program, alone or in combination with other products, in support of any\n" 
			+ "of the following High Risk Activities: design, construction, control, or\n" 
			+ "maintenance of nuclear facilities, mass transit systems, air traffic control\n" 
			+ "systems, weapons systems, or aircraft navigation or communications, or any\n" 
			+ "other activity where program failure could give rise to a material threat of\n" 
			+ "death or serious personal injury.\n";

	private Group group;
	private Composite compAdvanced;
	private Composite compIntermediate;
	private Composite compAgent;
	private FormData formData;
	private Text textLocation;
	private Button btnBrowse;
	
	/**
	 * Button for selecting the advanced AI implementation
	 */
	private Button btnAdvanced;
	
	/**
	 * Button for selecting the intermediate AI implementation
	 */
	private Button btnIntermediate;
	
	/**
	 * Button for selecting the Agent AI implementation
	 */
	private Button btnAgent;
	
	private Combo comboRaceStart;
	private Combo comboServer;
	private Combo comboOffTrack;
	private Combo comboOpponent;
	private Combo comboCheckpoint;
	private Label lblSeparator;

	/**
	 * The selected intermediate AI implementation attribute
	 */
	private int raceStartAi = -1; 
	
	/**
	 * The selected intermediate AI implementation attribute
	 */
	private int offTrackAi = -1; 
	
	/**
	 * The selected intermediate AI implementation attribute
	 */
	private int opponentAi = -1;
	
	/**
	 * The selected intermediate AI implementation attribute
	 */
	private int checkpointAi = -1;
	
	private File location;
	
	/**
	 * Flag for whether or not this is a new AI that needs a new class
	 * generated, or if the class already exists.
	 */
	private boolean isNew;
	
	/**
	 * The AI implementation type that has been selected.
	 */
	private AIType aiType;
	
	private Shell shell;
	
	private Server[] servers;
	
	private ArrayList<IServer> libertyServerList;
	
	private IServer existingServer;
	
	/**
	 * A reference to the confirm and cancel composite. Its confirm
	 * button is disabled while the Agent AI option is selected and
	 * there are no Liberty servers in the dropdown.
	 */
	ConfirmCancel confirmCancel;
	
	
	/**
	 * Sets the confirmCancel reference.
	 */
	public void setConfirmCancel(ConfirmCancel confirmCancel){
		this.confirmCancel = confirmCancel;
	}
	
	/**
	 * isNew only changes the text of the Advanced description. aiType picks which panel is shown
	 * first.
	 */
	public AiImplementation(boolean isNew, AIType aiType, Shell shell) {
		this.isNew = isNew;
		this.aiType = aiType;
		this.shell = shell;
		// The game server list is taken once at construction. Servers added later are not shown
		// until a new instance is created.
		servers = ServerContentProvider.getInstance().getServers();
	}
	
	/**
	 * Sets the default selections of the intermediate AI attributes.
	 */
	public void setDefaultAttributes(int raceStartAi, int offTrackAi, int opponentAi, int checkpointAi) {
		this.raceStartAi = raceStartAi;
		this.offTrackAi = offTrackAi;
		this.opponentAi = opponentAi;
		this.checkpointAi = checkpointAi;
	}
	
	/**
	 * Retrieves the vehicle source location specified by the
	 * user using the textbox.
	 * 
	 * @return vehicle source location file
	 */
	public File getLocation() {
		// The text is read once and cached. Later edits to the text box are not reflected, and the
		// result stays null if the text box was never created.
		if (location == null) {
			if (textLocation != null &&
				!textLocation.isDisposed()) {
				location = new File(textLocation.getText());
			}
		}
		return location;
	}

	/**
	 * Retrieves the vehicle's race start behavior from the selected
	 * combo box item.
	 * 
	 * @return vehicle's race start behavior
	 */
	public int getRaceStartAi() {
		// -1 means no selection, or the combo was never built or is already disposed, as in Agent
		// mode.
		int index = (comboRaceStart != null && !comboRaceStart.isDisposed()) ? 
				comboRaceStart.getSelectionIndex() : -1;
		if (index < 0) {
			return -1;
		} else {
			// The combo index maps straight into the server's "racestart" array because the items
			// were filled from that array in order; comboServer must still hold the same selection
			// that built this combo.
			return servers[comboServer.getSelectionIndex()].getAiAttributes().get("racestart")[index].id;
		}
	}

	/**
	 * Retrieves the vehicle's near opponent behavior from the selected
	 * combo box item.
	 * 
	 * @return vehicle's near opponent behavior
	 */
	public int getOpponentAi() {
		// Same index-to-array mapping as getRaceStartAi, using the "opponent" list of the selected
		// server.
		int index = (comboOpponent != null && !comboOpponent.isDisposed()) ? 
				comboOpponent.getSelectionIndex() : -1;
		if (index < 0) {
			return -1;
		} else {
			return servers[comboServer.getSelectionIndex()].getAiAttributes().get("opponent")[index].id;
		}
	}

	/**
	 * Returns the id of the chosen "offtrack" attribute, or -1 when nothing is selected or the
	 * combo does not exist.
	 */
	public int getOffTrackAi() {
		int index = (comboOffTrack != null && !comboOffTrack.isDisposed()) ? 
				comboOffTrack.getSelectionIndex() : -1;
		if (index < 0) {
			return -1;
		} else {
			return servers[comboServer.getSelectionIndex()].getAiAttributes().get("offtrack")[index].id;
		}
	}
	
	/**
	 * Returns the id of the chosen "checkpoint" attribute, which the UI labels "Cornering:", or -1
	 * when nothing is selected.
	 */
	public int getCheckpointAi() {
		int index = (comboCheckpoint != null && !comboCheckpoint.isDisposed()) ? 
				comboCheckpoint.getSelectionIndex() : -1;
		if (index < 0) {
			return -1;
		} else {
			return servers[comboServer.getSelectionIndex()].getAiAttributes().get("checkpoint")[index].id;
		}
	}
	
	public AIType getAIType() {
		return aiType;
	}
	
	/**
	 * Converts the AI type from the vehicle Json API
	 * to the Enum type of AIType for use in this class and the new vehicle wizard.
	 */
	public static AIType convertVehicleAIType(VehicleJson.VehicleAIType type) {
		if (type == VehicleJson.VehicleAIType.ADVANCED) {
			return AIType.ADVANCED;
		} else if (type == VehicleJson.VehicleAIType.AGENT) {
			return AIType.AGENT;
		} else if (type == VehicleJson.VehicleAIType.INTERMEDIATE) {
			return AIType.INTERMEDIATE;
		} else {
			throw new RuntimeException("Unknown AI type");
		}
	}
	
	/**
	 * Converts the AI type from the AIType Enum type used in the new 
	 * vehicle wizard to the Enum type of VehicleAIType in the vehicle
	 * json api.
	 */
	public static VehicleJson.VehicleAIType convertAIType(AIType aiType) {
		switch(aiType) {
		case INTERMEDIATE:
			return VehicleJson.VehicleAIType.INTERMEDIATE;
		case ADVANCED:
			return VehicleJson.VehicleAIType.ADVANCED;
		case AGENT:
			return VehicleJson.VehicleAIType.AGENT;
		default:
			throw new RuntimeException("Unknown AI type");
		}
	}
	
	@Override
	public Group createGroup(Composite parent) {
		// The widgets are built only once. Later calls reuse the existing group and only recheck
		// the confirm button, which may have become available since.
		if (group == null) {
			setupGroup(parent);
		}
		// verify the state of the confirm button now that the UI has
		// been created
		updateButtonState();
		return group;
	}
	
	/**
	 * The index is only valid while the Agent combo is showing. In Intermediate mode comboServer
	 * holds the game server list instead, so the same index does not refer to this list.
	 */
	public IServer getSelectedLibertyServer() {
		return libertyServerList.get(comboServer.getSelectionIndex());
	}

	public FormData getFormData() {
		return formData;
	}

	@Override
	public void dispose() {
		if (group != null) {
			group.dispose();
		}
		// Clearing the reference lets a later createGroup build a fresh group instead of returning
		// a disposed one.
		group = null;
	}
	
	public void setExistingServer(IServer existingServer) {
		this.existingServer = existingServer;
	}
	
	public IServer getExistingServer() {
		return existingServer;
	}
	
	/**
	 * Sets up the composite and group components with the previously
	 * selected AI implementation type.
	 * 
	 * @param parent dialog window
	 */
	private void setupGroup(Composite parent) {
		group = new Group(parent, SWT.NONE);
		group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		group.setText("AI Implementation");
		FormLayout fl_grpAiImpl = new FormLayout();
		fl_grpAiImpl.marginBottom = 10;
		group.setLayout(fl_grpAiImpl);
		
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		group.setLayoutData(formData);

		btnIntermediate = new Button(group, SWT.RADIO);
		FormData fd_btnIntermediate = new FormData();
		fd_btnIntermediate.top = new FormAttachment(0, 10);
		fd_btnIntermediate.left = new FormAttachment(0, 10);
		btnIntermediate.setLayoutData(fd_btnIntermediate);
		btnIntermediate.setText("Intermediate");

		btnAgent = new Button(group, SWT.RADIO);
		FormData fd_btnAgent = new FormData();
		fd_btnAgent.top = new FormAttachment(btnIntermediate, 0, SWT.TOP);
		fd_btnAgent.left = new FormAttachment(btnIntermediate, 6);
		btnAgent.setLayoutData(fd_btnAgent);
		btnAgent.setText("Agent");

		lblSeparator = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_IN);
		FormData fd_lblSeparator = new FormData();
		fd_lblSeparator.top = new FormAttachment(btnIntermediate,10);
		fd_lblSeparator.right = new FormAttachment(100,-10);
		fd_lblSeparator.left = new FormAttachment(0, 10);
		lblSeparator.setLayoutData(fd_lblSeparator);
		
		/*
		 * Select whichever AI type has been selected previously.
		 */
		if (aiType == AIType.INTERMEDIATE) {
			btnIntermediate.setSelection(true);
			setupIntermediate(group);
		} else if (aiType == AIType.AGENT) {
			btnAgent.setSelection(true);
			setupAgent(group);
		} 
		// The listeners get the dialog parent, not the group, so they can re-pack the parent and
		// shell after the content changes.
		setupListeners(parent);
		updateButtonState();
	}

	private void setupAdvanced(Composite parent) {
		compAdvanced = new Composite(parent, SWT.NONE);
		compAdvanced.setLayout(new FormLayout());
		FormData fd_compAdvanced = new FormData();
		fd_compAdvanced.top = new FormAttachment(lblSeparator, 10);
		fd_compAdvanced.left = new FormAttachment(0, 0);
		fd_compAdvanced.right = new FormAttachment(100, 0);
		compAdvanced.setLayoutData(fd_compAdvanced);

		Label lblDescription = new Label(compAdvanced, SWT.NONE);
		lblDescription.setAlignment(SWT.CENTER);
		FormData fd_lblDescription = new FormData();
		fd_lblDescription.right = new FormAttachment(100, 100, -10);
		fd_lblDescription.left = new FormAttachment(0, 10);
		lblDescription.setLayoutData(fd_lblDescription);
		if (isNew) {
			lblDescription.setText("A class for your AI implementation will be auto-generated for you.");
		} else {
			lblDescription.setText("Double-click on the vehicle name in the left panel to edit this vehicle's source code.");
		}
	}
	
	/**
	 * Sets up the composite area that is the details to select the intermediate
	 * AI implementation details.
	 * 
	 * @param parent the group area
	 */
	private void setupIntermediate(Composite parent) {
		compIntermediate = new Composite(parent, SWT.NONE);
		compIntermediate.setLayout(new FormLayout());
		FormData fd_compIntermediate = new FormData();
		fd_compIntermediate.top = new FormAttachment(lblSeparator, 10);
		fd_compIntermediate.left = new FormAttachment(0, 0);
		fd_compIntermediate.right = new FormAttachment(100, 0);
		compIntermediate.setLayoutData(fd_compIntermediate);
	
		Label lblServer = new Label(compIntermediate, SWT.NONE);
		FormData fd_lblServer = new FormData();
		fd_lblServer.top = new FormAttachment(0, 10);
		fd_lblServer.left = new FormAttachment(0, 10);
		lblServer.setLayoutData(fd_lblServer);
		lblServer.setText("API:");
		
		comboServer = new Combo(compIntermediate, SWT.READ_ONLY);
		FormData fd_comboServer = new FormData();
		fd_comboServer.top = new FormAttachment(lblServer, 0, SWT.CENTER);
		fd_comboServer.left = new FormAttachment(lblServer, 6);
		comboServer.setLayoutData(fd_comboServer);
		
		String[] serverStrings = new String[servers.length];
		for (int i=0; i<servers.length; i++) {
			serverStrings[i] = servers[i].getAlias();
		}
		comboServer.setItems(serverStrings);
		comboServer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs whenever the user picks another game server, so the attribute lists come
				// from that server's map. The rows of the previous server, every child after the
				// API label and comboServer, are disposed first, so none is left behind when the
				// new server is offline.
				Control[] rows = compIntermediate.getChildren();
				for (int i = 2; i < rows.length; i++) {
					rows[i].dispose();
				}
				setupIntermediateAttributes(compIntermediate);
				// All descendants are laid out, so the new rows take their places.
				group.layout(true, true);
			}
		});
		
		// Selecting the first entry before building the attributes gives
		// setupIntermediateAttributes a valid index. The code assumes at least one game server
		// exists.
		comboServer.select(0);
		
		setupIntermediateAttributes(compIntermediate);
	}

	/**
	 * Sets up the composite area that is the details to select the agent
	 * AI implementation details.
	 * 
	 * @param parent the group area
	 */
	private void setupAgent(Composite parent) {
		
		compAgent = new Composite(parent, SWT.NONE);
		compAgent.setLayout(new FormLayout());
		FormData fd_compAgent = new FormData();
		fd_compAgent.top = new FormAttachment(lblSeparator, 10);
		fd_compAgent.left = new FormAttachment(0, 0);
		fd_compAgent.right = new FormAttachment(100, 0);
		compAgent.setLayoutData(fd_compAgent);
		
		// Grab list of servers
		libertyServerList = new ArrayList<IServer>();
		// Only Liberty or Bluemix server types are listed. Their order in libertyServerList
		// matches the combo items, which getSelectedLibertyServer relies on.
		IServer[] servers = ServerCore.getServers();
		
			int currPos = 0;
			int posOfExisting = 0;
			if(servers.length > 0) {
				for (IServer s : servers) {
					if (WebUtils.isLibertyOrBluemixServer(s.getServerType().getId())) {
						libertyServerList.add(s);
						// This is an identity comparison. If the existing server is not found,
						// posOfExisting stays 0 and the first Liberty server is preselected.
						if ((existingServer != null) && (s == existingServer)) {
							posOfExisting = currPos;
						}
						currPos++;
					}
				}
			}
		
			Label lblServer = new Label(compAgent, SWT.NONE);
			FormData fd_lblServer = new FormData();
			fd_lblServer.top = new FormAttachment(0, 10);
			fd_lblServer.left = new FormAttachment(0, 10);
			lblServer.setLayoutData(fd_lblServer);
			lblServer.setText("Liberty Servers:");
			
			comboServer = new Combo(compAgent, SWT.READ_ONLY);
			FormData fd_comboServer = new FormData();
			fd_comboServer.top = new FormAttachment(lblServer, 0, SWT.CENTER);
			fd_comboServer.left = new FormAttachment(lblServer, 6);
			comboServer.setLayoutData(fd_comboServer);
			
			String[] serversStr = new String[libertyServerList.size()];
			int x = 0;
			for (IServer s : libertyServerList) {
				serversStr[x] = s.getName();
				x++;
			}

			comboServer.setItems(serversStr);
			// When no Liberty server exists the combo is empty and nothing is selected;
			// updateButtonState then disables confirm.
			comboServer.select(posOfExisting);
	}
	
	/**
	 * Builds the four attribute rows from the selected server's attribute map. Each row anchors on
	 * the one above it, so the rows must be created in this order.
	 */
	private void setupIntermediateAttributes(Composite parent) {
		int serverDropdownPosition = comboServer.getSelectionIndex();
		// The server combo items are in the same order as servers, so the dropdown index selects
		// the matching Server.
		Server server = servers[serverDropdownPosition];
		Map<String, AttributeJson[]> attributes = server.getAiAttributes();
		if (attributes != null) {
			Label lblRaceStart = new Label(parent, SWT.NONE);
			FormData fd_lblRaceStart = new FormData();
			fd_lblRaceStart.top = new FormAttachment(comboServer, 10);
			fd_lblRaceStart.left = new FormAttachment(0, 10);
			lblRaceStart.setLayoutData(fd_lblRaceStart);
			lblRaceStart.setText("Race Start:");
			
			comboRaceStart = new Combo(parent, SWT.READ_ONLY);
			FormData fd_comboRaceStart = new FormData();
			fd_comboRaceStart.top = new FormAttachment(lblRaceStart, 0, SWT.CENTER);
			fd_comboRaceStart.left = new FormAttachment(0, 210);
			fd_comboRaceStart.right = new FormAttachment(0, 410);
			comboRaceStart.setLayoutData(fd_comboRaceStart);
			AttributeJson[] atts = attributes.get("racestart");
			String[] attStrings = new String[atts.length];
			for (int i=0; i<atts.length; i++) {
				attStrings[i] = atts[i].name;
			}
			comboRaceStart.setItems(attStrings);
			// The stored value is used as a combo index. With the default of -1, or any value past
			// the last item, SWT leaves the combo with no selection.
			comboRaceStart.select(raceStartAi);
			
			Label lblOffTrack = new Label(parent, SWT.NONE);
			FormData fd_lblOffTrack = new FormData();
			fd_lblOffTrack.top = new FormAttachment(lblRaceStart, 10);
			fd_lblOffTrack.left = new FormAttachment(0, 10);
			lblOffTrack.setLayoutData(fd_lblOffTrack);
			lblOffTrack.setText("Off track:");
			
			comboOffTrack = new Combo(parent, SWT.READ_ONLY);
			FormData fd_comboOffTrack = new FormData();
			fd_comboOffTrack.top = new FormAttachment(lblOffTrack, 0, SWT.CENTER);
			fd_comboOffTrack.left = new FormAttachment(0, 210);
			fd_comboOffTrack.right = new FormAttachment(0, 410);
			comboOffTrack.setLayoutData(fd_comboOffTrack);
			atts = attributes.get("offtrack");
			attStrings = new String[atts.length];
			for (int i=0; i<atts.length; i++) {
				attStrings[i] = atts[i].name;
			}
			comboOffTrack.setItems(attStrings);
			comboOffTrack.select(offTrackAi);
			
			Label lblOpponent = new Label(parent, SWT.NONE);
			FormData fd_lblOpponent = new FormData();
			fd_lblOpponent.top = new FormAttachment(lblOffTrack, 10);
			fd_lblOpponent.left = new FormAttachment(0, 10);
			lblOpponent.setLayoutData(fd_lblOpponent);
			lblOpponent.setText("Near opponent:");
			
			comboOpponent = new Combo(parent, SWT.READ_ONLY);
			FormData fd_comboOpponent = new FormData();
			fd_comboOpponent.top = new FormAttachment(lblOpponent, 0, SWT.CENTER);
			fd_comboOpponent.left = new FormAttachment(0, 210);
			fd_comboOpponent.right = new FormAttachment(0, 410);
			comboOpponent.setLayoutData(fd_comboOpponent);
			atts = attributes.get("opponent");
			attStrings = new String[atts.length];
			for (int i=0; i<atts.length; i++) {
				attStrings[i] = atts[i].name;
			}
			comboOpponent.setItems(attStrings);
			comboOpponent.select(opponentAi);
			
			Label lblCheckpoint = new Label(parent, SWT.NONE);
			FormData fd_lblCheckpoint = new FormData();
			fd_lblCheckpoint.top = new FormAttachment(lblOpponent, 10);
			fd_lblCheckpoint.left = new FormAttachment(0, 10);
			lblCheckpoint.setLayoutData(fd_lblCheckpoint);
			lblCheckpoint.setText("Cornering:");
			
			comboCheckpoint = new Combo(parent, SWT.READ_ONLY);
			FormData fd_comboCheckpoint = new FormData();
			fd_comboCheckpoint.top = new FormAttachment(lblCheckpoint, 0, SWT.CENTER);
			fd_comboCheckpoint.left = new FormAttachment(0, 210);
			fd_comboCheckpoint.right = new FormAttachment(0, 410);
			comboCheckpoint.setLayoutData(fd_comboCheckpoint);
			atts = attributes.get("checkpoint");
			attStrings = new String[atts.length];
			for (int i=0; i<atts.length; i++) {
				attStrings[i] = atts[i].name;
			}
			comboCheckpoint.setItems(attStrings);
			comboCheckpoint.select(checkpointAi);

		} else {
			// Server is down, so its attributes are null: mark it offline and try the next server
			comboServer.setItem(serverDropdownPosition, servers[serverDropdownPosition] + " [offline]");
			int positionOffset = 1;
			// Each later server is tried in order. Recursing on the first one not marked offline
			// rebuilds the attribute combos from that server and stops the search.
			while (servers.length > serverDropdownPosition + positionOffset) {
				comboServer.select(serverDropdownPosition + positionOffset);
				if (!comboServer.getText().contains("[offline]")) {
					setupIntermediateAttributes(parent);
					return;
				}
				positionOffset++;
			}
			// Reached when the failed server was last in the list or every later one was already
			// marked offline. No attribute combos are created, so the getters return -1.
			MessageDialog.openError(shell, "No online servers found", "Couldn't find an online server from the list in the Game Servers tab. Without an online server there are no API selections available for your intermediate AI.");
		}
	}
	
	private void setupListeners(final Composite parent) {
		btnIntermediate.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The composites for the other AI types are disposed and nulled first. The null
				// check below then tells whether the Intermediate panel still needs building.
				if (compAdvanced != null) {
					compAdvanced.dispose();
					compAdvanced = null;
				}
				if (compAgent != null) {
					compAgent.dispose();
					compAgent = null;
				}
				// Clicking an already-selected type keeps the existing panel and its combo
				// selections. aiType changes only when the panel is rebuilt.
				if (compIntermediate == null) {
					setupIntermediate(group);
					group.layout(true);
					parent.pack(true);
					parent.getShell().pack(true);
					aiType = AIType.INTERMEDIATE;
				}
				updateButtonState();
			}
		});

		btnAgent.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same switch logic as the Intermediate listener, but it builds the Agent panel.
				if (compAdvanced != null) {
					compAdvanced.dispose();
					compAdvanced = null;
				}
				if (compIntermediate != null) {
					compIntermediate.dispose();
					compIntermediate = null;
				}
				if (compAgent == null) {
					// This rebuilds libertyServerList, so the confirm state computed just after
					// reflects the current server set.
					setupAgent(group);
					group.layout(true);
					parent.pack(true);
					parent.getShell().pack(true);
					aiType = AIType.AGENT;
				}
				updateButtonState();
			}
		});

	}
	
	/**
	 * The confirm button is disabled if (1) the agent AI option is
	 * selected and (2) there are no servers listed in the combo box
	 * below.
	 * 
	 * Otherwise, if the agent AI option is not selected, or, there 
	 * are servers listed in the combo box, the confirm button is 
	 * enabled.
	 */
	private void updateButtonState(){
		try{
			// Confirm is blocked only for Agent with an empty Liberty list. Intermediate and
			// Advanced always enable it.
			if(aiType == AIType.AGENT){
				if(libertyServerList == null || libertyServerList.size() == 0){
					confirmCancel.getConfirmButton().setEnabled(false);
				}
			
				else{
					confirmCancel.getConfirmButton().setEnabled(true);
				}
			}
			else{
				confirmCancel.getConfirmButton().setEnabled(true);
			}
		}
		catch(Throwable t){
			/*
			 * Do nothing. The confirm button may not be available yet.
			 */
		}
	}

	public enum AIType {
		INTERMEDIATE, ADVANCED, AGENT
	};
}
