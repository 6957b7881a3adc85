/*
 * Dialog that creates either a new vehicle or a new server entry and hands it to the matching
 * marshaller. At most one window is kept in a static field and reused until its shell is disposed.
 * The Type combo decides which groups fill the middle area, and every change of selection disposes
 * and rebuilds them. Vehicle aliases are read once when the top fields are built; the set feeds
 * both the default name and the duplicate check. Confirm validates the input, adds the model, runs
 * the refresh callback and closes the shell, while any failed check returns early and leaves the
 * window open.
 */
package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.util.json.UserResponseJson;
import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.composites.ConfirmCancel;
import com.ibm.coderallyplugin.shell.groups.AiImplementation;
import com.ibm.coderallyplugin.shell.groups.Attributes;
import com.ibm.coderallyplugin.shell.groups.Connection;
import com.ibm.coderallyplugin.shell.groups.ReusableGroup;
import com.ibm.coderallyplugin.view.action.AddAction;
import com.ibm.coderallyplugin.view.content.JsonMarshaller;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;
import com.ibm.coderallyplugin.view.content.VehicleContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddWindow  {
	public static final String copyrightStatement = 
			"[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Examplesoft Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft Corp.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	/**
	 * Created first in the constructor because aiImpl needs it as a parent. Its disposal is what
	 * lets getInstance build a fresh window.
	 */
	private Shell shell;
	
	/**
	 * Picks the combo entry selected at start: VEHICLE selects index 0, and every other value
	 * selects index 1.
	 */
	private AddAction.Type defaultType;

	/**
	 * The vehicle marshaller receives the new vehicle on confirm, and the server marshaller below
	 * receives the new server.
	 */
	private JsonMarshaller vehicleMarshaller;
	private JsonMarshaller serverMarshaller;

	/**
	 * Run after each successful add, before the shell closes.
	 */
	private Runnable refresh;

	private Combo comboType;
	private Text textAlias;
	/**
	 * Built once with fixed arguments and reused on each rebuild of the vehicle fields, so values
	 * typed in it survive a switch to Server and back.
	 */
	private Attributes attSet = new Attributes(0, 1, 1, 0, 1, 1);
	private AiImplementation aiImpl;
	private Connection servConn;

	/**
	 * Created at field initialisation so it can be handed to aiImpl in the constructor, before
	 * setupButtons creates its composite.
	 */
	private ConfirmCancel confCancel = new ConfirmCancel();

	private Composite compTop;
	private Composite compMiddle;
	private	Composite compBottom;

	/**
	 * Groups shown in the middle area right now; setupMiddleFields disposes them all and clears
	 * the list before adding new ones.
	 */
	private List<ReusableGroup> groups = new ArrayList<ReusableGroup>();

	//singleton
	protected static AddWindow instance = null;
	/**
	 * Aliases of all vehicles the vehicle content provider reported when the top fields were
	 * built. It is not updated while the window stays open.
	 */
	protected HashSet<String> vehicleNames;
	
	/**
	 * When an open window already exists, it is returned as is and all the arguments are ignored.
	 * A new window with these arguments is built only when none exists or the old one is disposed.
	 */
	public static AddWindow getInstance(
			Shell parent,
			AddAction.Type defaultType,
			JsonMarshaller vehicleMarshaller,
			JsonMarshaller serverMarshaller,
			Runnable refresh) {
		if(instance == null || instance.isDisposed()) {
			instance = new AddWindow(parent, defaultType, vehicleMarshaller, serverMarshaller, refresh);
		}
		return instance;
	}
	
	/**
	 * A missing shell counts as disposed, so getInstance replaces the window instead of returning
	 * one that has no shell.
	 */
	protected boolean isDisposed() {
		if(shell != null) {
			return shell.isDisposed();
		}
		else {
			return true;
		}
	}
	
	/**
	 * Centring uses the 800 by 500 size set here, before setupLayout packs the shell to its
	 * preferred size. Example: a 1920 by 1080 display at the origin gives x = (1920 - 800) / 2 =
	 * 560 and y = (1080 - 500) / 2 = 290.
	 */
	protected AddWindow(Shell parent, AddAction.Type defaultType, JsonMarshaller vehicleMarshaller, JsonMarshaller serverMarshaller, Runnable refresh) {
		shell = new Shell(parent);
		// The server group starts with a default host, port 80 and an empty username.
		servConn = new Connection("http://www.race-server.example", 80, "");
		this.defaultType = defaultType;
		this.vehicleMarshaller = vehicleMarshaller;
		this.serverMarshaller = serverMarshaller;
		this.refresh = refresh;
		aiImpl = new AiImplementation(true, AiImplementation.AIType.INTERMEDIATE, shell);
		aiImpl.setConfirmCancel(confCancel);
		shell.setSize(800, 500);

		Rectangle dispBounds = shell.getDisplay().getBounds(); 
		Rectangle shellBounds = shell.getBounds(); 
		int x = dispBounds.x + (dispBounds.width - shellBounds.width) / 2; 
		int y = dispBounds.y + (dispBounds.height - shellBounds.height) / 2; 
		shell.setLocation(x, y);

		// main layout setup
		setupLayout(shell);
	}

	public void open() {
		shell.open();
	}

	/**
	 * Builds three stacked composites: top is inset 10 from the edges, middle sits 20 below top
	 * with its right edge fixed 784 from the left, and bottom sits 10 below middle, aligned with
	 * top's edges. The top fields must be set up before the middle fields, because the middle
	 * fields read comboType and attach to textAlias.
	 */
	private void setupLayout(Composite parent) {
		//setup FormLayout
		FormLayout form = new FormLayout();
		parent.setLayout(form);

		/*
		 * Setup Composites
		 */

		// compTop: top composite (type, name)
		compTop = new Composite(parent, SWT.NONE);
		FormLayout layoutTop = new FormLayout();
		compTop.setLayout(layoutTop);
		FormData fd_compTop = new FormData();
		fd_compTop.right = new FormAttachment(100, -10);
		fd_compTop.top = new FormAttachment(0, 10);
		fd_compTop.left = new FormAttachment(0, 10);
		compTop.setLayoutData(fd_compTop);

		// compMiddle: middle composite (text fields)
		compMiddle = new Composite(parent, SWT.NONE);
		FormLayout layoutMiddle = new FormLayout();
		compMiddle.setLayout(layoutMiddle);
		FormData fd_compMiddle = new FormData();
		fd_compMiddle.top = new FormAttachment(compTop, 20);
		fd_compMiddle.right = new FormAttachment(0, 784);
		fd_compMiddle.left = new FormAttachment(0, 10);
		compMiddle.setLayoutData(fd_compMiddle);

		// compButton: buttons
		compBottom = new Composite(parent, SWT.NONE);
		FormLayout layoutButton = new FormLayout();
		compBottom.setLayout(layoutButton);
		FormData fd_compButton = new FormData();
		fd_compButton.top = new FormAttachment(compMiddle, 10);
		fd_compButton.right = new FormAttachment(compTop, 0, SWT.RIGHT);
		fd_compButton.left = new FormAttachment(compTop,0,SWT.LEFT);
		compBottom.setLayoutData(fd_compButton);

		// add content to composites
		setupTopFields(compTop);
		setupMiddleFields(compMiddle);
		setupButtons(compBottom);

		// Resizes the shell to the preferred size of the laid-out content.
		shell.pack();
	}

	/*
	 * Setup the top composite (type of model, alias)
	 */
	private void setupTopFields(Composite parent) {
		// create 'type' label
		Label lblType = new Label(parent, SWT.NONE);
		FormData fd_lblType = new FormData();
		fd_lblType.top = new FormAttachment(0, 3);
		fd_lblType.left = new FormAttachment(0);
		lblType.setLayoutData(fd_lblType);
		lblType.setText("Type:");

		// create type combo
		comboType = new Combo(parent, SWT.READ_ONLY);
		String[] ct_items = {"Vehicle", "Server"};
		comboType.setItems(ct_items);
		FormData fd_comboType = new FormData();
		fd_comboType.right = new FormAttachment(lblType, 210, SWT.RIGHT);
		fd_comboType.left = new FormAttachment(lblType, 10);
		comboType.setLayoutData(fd_comboType);
		comboType.select(defaultType == AddAction.Type.VEHICLE ? 0 : 1);
		// Each new selection rebuilds the middle groups for the chosen type.
		comboType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setupMiddleFields(compMiddle);
			}
		});

		// create alias label
		Label lblAlias = new Label(parent, SWT.NONE);
		lblAlias.setText("Name:");

		FormData fd_lblAlias = new FormData();
		fd_lblAlias.top = new FormAttachment(lblType, 0, SWT.TOP);
		// Places the Name label 273 pixels in from the right edge, and the text field fills the
		// space from the label to that edge.
		fd_lblAlias.right = new FormAttachment(100, -273);
		lblAlias.setLayoutData(fd_lblAlias);

		// create alias text field
		textAlias = new Text(parent, SWT.BORDER);
		FormData fd_textAlias = new FormData();
		fd_textAlias.left = new FormAttachment(lblAlias, 6);
		
		fd_textAlias.top = new FormAttachment(0);
		fd_textAlias.right = new FormAttachment(100);
		textAlias.setLayoutData(fd_textAlias);
		
		vehicleNames = new HashSet<String>();
		
		VehicleContentProvider vehicleContent = VehicleContentProvider.getInstance();
		// Every element is cast to EclVehicle, so the provider must return only vehicles here.
		Object[] elements = vehicleContent.getElements(null);
		for(int j = 0; j < elements.length;j++) {
			vehicleNames.add(((EclVehicle)elements[j]).getAlias());
		}
		// Needs vehicleNames filled first, because the default name is checked against it.
		textAlias.setText(generateDefaultAliasName());
		
	}
	
	/**
	 * Uses the first server whose username is not blank after trimming and adds a number from 2
	 * upward until the result is not an existing vehicle alias. Example: with username "bob" and
	 * vehicles "bob" and "bob2", the result is "bob3". Returns the empty string when textAlias is
	 * null or no server has a username.
	 */
	protected String generateDefaultAliasName() {
		String alias = "";

		if(textAlias != null) {
			// Get the list of existing servers...
			ServerContentProvider serverContent = ServerContentProvider.getInstance();
			Server[] servers = serverContent.getServers();
			String tempName = "";
			int len = servers.length;
			for(int i = 0; i < len;i++) {
				tempName = servers[i].getUsername();
				if(tempName != null && !tempName.trim().equals("")) {
					alias = tempName.trim();

					// Can't have the same alias...
					int num = 2;
					String tempAlias = alias;
					while(vehicleNames.contains(tempAlias)) {
						tempAlias = alias + num;
						num++;
					}
					alias = tempAlias;
					break;
				}
			}
		}

		return alias;
	}
	
	
	/**
	 * Called once from setupLayout and again on every combo selection. The middle area is laid out
	 * again at the end so the new groups get their positions.
	 */
	private void setupMiddleFields(Composite parent) {

		// dispose the old groups
		for (ReusableGroup group : groups) {
			group.dispose();
		}
		groups.clear();

		// select the groups to add
		String type = comboType.getText();

		if (type.equals("Vehicle")) {
			setupVehicleFields(parent);
		} 
		else if(type.equals("Server")) {
			setupServerFields(parent);
		}

		compMiddle.layout();
	}


	/**
	 * The attributes group must be created first, because the AI group is attached 10 pixels below
	 * the group it returns.
	 */
	private void setupVehicleFields(Composite parent) {
		// setup the attributes group
		groups.add(attSet);
		Group grpAttributes = attSet.createGroup(parent);
		attSet.getFormData().top = new FormAttachment(textAlias, 20);

		// setup the AI group
		aiImpl.createGroup(parent);
		groups.add(aiImpl);
		aiImpl.getFormData().top = new FormAttachment(grpAttributes, 10);
	}


	/**
	 * A server needs only the connection group.
	 */
	private void setupServerFields(Composite parent) {
		// Create the authentication group
		groups.add(servConn);
		servConn.createGroup(parent);
	}


	private void setupButtons(Composite parent) {
		// setup the conf cancel
		confCancel.createComposite(parent);

		// add the event handlers
		confCancel.getConfirmButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// add the corresponding model into the marshaller
				if (comboType.getText().equals("Vehicle")) {
					// ensure a vehicle name was set...
					String alias = textAlias.getText();					
					// no spaces alias does not start with digit
					if(alias.equals("") ||
							alias.contains(" ") ||
							Character.isDigit(alias.charAt(0))) {
						MessageDialog.openWarning(shell, "Invalid vehicle name", "You must give your vehicle a name before saving it. Note: no spaces are allowed and you cannot start with a number.");
						return;
					}

					if(vehicleNames.contains(alias.trim())) {						
						MessageDialog.openWarning(shell, "Invalid vehicle name", "The vehicle name already exists, please choose another name.");						
						return;
					}
					
					// The attribute values are copied from the attributes group into the new
					// vehicle.
					EclVehicle v = new EclVehicle(textAlias.getText());
					v.setAccel(attSet.getAccel());
					v.setWeight(attSet.getWeight());
					v.setTraction(attSet.getTraction());
					v.setTurning(attSet.getTurning());

					// The four AI settings are copied only for INTERMEDIATE, and the selected
					// server only for AGENT. Other AI types copy neither.
					if(aiImpl.getAIType() == AiImplementation.AIType.INTERMEDIATE) {
						v.setRacestartAi(aiImpl.getRaceStartAi());
						v.setOfftrackAi(aiImpl.getOffTrackAi());
						v.setOpponentAi(aiImpl.getOpponentAi());
						v.setCheckpointAi(aiImpl.getCheckpointAi());
					}
					
					if(aiImpl.getAIType() == AiImplementation.AIType.AGENT) {
						v.setLibertyServer(aiImpl.getSelectedLibertyServer());
					}
					
					v.setAIType(AiImplementation.convertAIType(aiImpl.getAIType()));
					
					vehicleMarshaller.addElement(v);
					refresh.run();
				}
				else if(comboType.getText().equals("Server")) {
					// The Server is built before the checks, but it is only used once they all
					// pass.
					Server s = new Server(textAlias.getText(), servConn.getHost(), servConn.getPort(), servConn.getUsername());

					// Verify the server input
					if(textAlias.getText().equals("")) {						
						MessageDialog.openWarning(shell, "Invalid server name", "You must give your server a name before saving it.");						
						return;
					}
					else if(servConn.getUsername().equals("")) {
						MessageDialog.openWarning(shell, "Invalid username", "You must provide a username.");
						return;
					}
					else if(servConn.getHost().equals("")) {
						MessageDialog.openWarning(shell, "Invalid host", "You must provide a host (either an IP address or a valid URL) to a Code Rally server.");
						return;
					}
					
					// Stays -1 when the server answers but fetchUserData returns null.
					int userId = -1;
					// The check runs inside the button handler, so the dialog waits for it to
					// finish.
					if(!s.isServerOnlineBlocking()) {
						MessageDialog.openError(shell, "Server not responding", "The server is not responding - make sure that you have the host and port information set correctly and try again. If you continue to get this message please check if the server is online.");
						return;
					}
					else {
						UserResponseJson ur = s.fetchUserData(s.getUsername());
						if(ur != null) {
							userId = ur.getId();
							// An existing username must be confirmed by the user. Answering no
							// returns without adding the server and leaves the window open.
							if(!ur.isNew()) {
								boolean isMe = MessageDialog.openQuestion(shell, 
										"Username already exists!", 
										"The username \"" + s.getUsername() + "\" already exists on the server. Is this you?");
								if(isMe == false) {
									return;
								}
							}
						}
					}

					s.setUserId(userId);						
					serverMarshaller.addElement(s);
					refresh.run();
				}

				// Reached only when no check returned early. It also runs when the combo text
				// matches neither type, and then nothing is added.
				shell.close();
			}
		});
		// Closes the window without adding anything.
		confCancel.getCancelButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				shell.close();
			}
		});
	}
}
