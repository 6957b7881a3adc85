/*
 * Lets the user edit one vehicle in a child shell of the given parent: a name field, an attributes
 * group and an AI implementation group, stacked top to bottom with a FormLayout, followed by Save
 * and Cancel buttons. The constructor sizes and centers the shell and builds every widget; open
 * only shows it. The widgets start from the vehicle's current values, and nothing is written back
 * until Save passes the name check. Then save copies the widget values into the vehicle, runs the
 * refresh callback and the shell closes. Cancel closes without touching the vehicle.
 */
package com.ibm.coderallyplugin.shell;

import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.shell.composites.ConfirmCancel;
import com.ibm.coderallyplugin.shell.groups.AiImplementation;
import com.ibm.coderallyplugin.shell.groups.Attributes;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The vehicle editing window which allows a user to scale up a vehicle by changing its AI implementation
 * and various attributes.
 */
public class EditVehicleWindow
{

	public static final String copyrightStatement = "[Restricted Materials of Example] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Example International License Agreement for non warranted Example\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Example Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Example Corp.\nFrom the ILA for non warranted Example software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Example provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	
	private Shell shell;
	/**
	 * The vehicle being edited; it is read while the widgets are built and written only in save.
	 */
	private EclVehicle vehicle;
	private Text textAlias;
	
	private Attributes attSet;

	private AiImplementation aiImpl;
	/**
	 * Optional callback run at the end of save; a null value skips it.
	 */
	private Runnable refresh;
	
	/**
	 * Handed to the AI group before its composite is built; its two buttons get the Save and
	 * Cancel listeners below.
	 */
	ConfirmCancel confCancel;


	/**
	 * Construct a new edit vehicle window
	 * 
	 * @param parent
	 * 			The parent window to which this belongs
	 * @param vehicle
	 * 			The vehicle that's being edited
	 * @param refresh
	 * 			Reference to function to run before closing to ensure updates get displayed
	 */
	public EditVehicleWindow(Shell parent, EclVehicle vehicle, Runnable refresh)
	{
		shell = new Shell(parent);
		
		this.vehicle = vehicle;
		this.refresh = refresh;
		
		shell.setSize(800, 500);
		
		Rectangle dispBounds = shell.getDisplay().getBounds();
		Rectangle shellBounds = shell.getBounds();
		
		// Centers on the whole display: for a 1920x1080 display at origin 0,0 and the 800x500
		// shell, x = (1920 - 800) / 2 = 560 and y = (1080 - 500) / 2 = 290. The pack at the end of
		// setupLayout resizes the shell afterwards, so the centering is based on 800x500 rather
		// than on the packed size.
		int x = dispBounds.x + (dispBounds.width - shellBounds.width) / 2;
		int y = dispBounds.y + (dispBounds.height - shellBounds.height) / 2;
		
		shell.setLocation(x, y);
		// Must come after this.vehicle is set, since setupLayout reads the vehicle's values into
		// every field.
		setupLayout(shell);
	}

	/**
	 * Sets up and opens the Window
	 */
	public void open() 
	{
		shell.open();
	}

	// Sets up the layout of the window
	private void setupLayout(Composite parent)
	{
		final FormLayout layout = new FormLayout();
		// Only top, left and right margins are set, so the buttons at the end of the chain get no
		// margin below them.
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		parent.setLayout(layout);
		
		//Name layout
		Label lblAlias = new Label(parent, SWT.NONE);
		FormData fd_lblAlias = new FormData();
		// Pinned 10 px in from the form's left edge; the later controls chain their positions from
		// this label and the field beside it.
		fd_lblAlias.left = new FormAttachment(0, 10);
		lblAlias.setLayoutData(fd_lblAlias);
		lblAlias.setAlignment(SWT.LEFT);
		lblAlias.setText("Name: ");
		textAlias = new Text(parent,SWT.BORDER);
		FormData fd_textAlias = new FormData();
		fd_textAlias.left = new FormAttachment(lblAlias, 10);
		// The left edge is 10 px past the label and the right edge 200 px past the label's right
		// edge, so the field is about 190 px wide whatever the label's width.
		fd_textAlias.right = new FormAttachment(lblAlias, 200, SWT.RIGHT);
		// Centered vertically on the label rather than top-aligned, so caption and field line up
		// in one row.
		fd_textAlias.top = new FormAttachment(lblAlias, 0, SWT.CENTER);
		textAlias.setLayoutData(fd_textAlias);
		textAlias.setText(vehicle.getAlias());
		
		
		//Attributes layout
		attSet = new Attributes(vehicle.getTopSpeed(), vehicle.getAccel(), vehicle.getWeight(), vehicle.getArmor(), vehicle.getTraction(), vehicle.getTurning());
		Group grpAttributes = attSet.createGroup(parent);
		// The attributes group sits 20 px below the name field; the AI group and the buttons each
		// hang 10 px below the control above them, so a taller group pushes the rest down.
		attSet.getFormData().top = new FormAttachment(textAlias, 20);
		
		
		//AI Implementation layout
		aiImpl = new AiImplementation(false, AiImplementation.convertVehicleAIType(vehicle.getAIType()), shell);
		if(vehicle.getLibertyServer() != null)
			aiImpl.setExistingServer(vehicle.getLibertyServer());
		aiImpl.setDefaultAttributes(vehicle.getRacestartAi(), vehicle.getOfftrackAi(), vehicle.getOpponentAi(), vehicle.getCheckpointAi());
		Group grpAiImpl = aiImpl.createGroup(parent);
		aiImpl.getFormData().top = new FormAttachment(grpAttributes, 10);
		
		
		//Confirm/cancel buttons
		confCancel = new ConfirmCancel("Save", "Cancel");
		aiImpl.setConfirmCancel(confCancel);
		confCancel.createComposite(parent);  //put in parent
		confCancel.getFormData().top = new FormAttachment(grpAiImpl, 10);
		
		confCancel.getConfirmButton().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				
				String alias = textAlias.getText();
				
				// The empty check comes first so that charAt(0) is never reached on an empty
				// string, where it would throw. Only the space character is rejected: "car3"
				// passes, while "3car" and "my car" fail.
				if(alias.equals("")
						|| alias.contains(" ")
						|| Character.isDigit(alias.charAt(0)))
				{
					MessageDialog.openWarning(shell, "Invalid vehicle name", "You must give your vehicle a name before saving it. Note: no spaces are allowed and you cannot start with a number.");
					// Returning leaves the window open with the user's text intact so it can be
					// corrected.
					return;
				}
				
				// save must run before close, because closing disposes the shell and its Text
				// field, after which textAlias.getText() would throw.
				save();
				shell.close();
			}
		});
		
		confCancel.getCancelButton().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.close();
			}
		});
		
		shell.pack();
	}
	
	//Saves all of the settings
	private void save()
	{
		vehicle.setAlias(textAlias.getText());
		
		// Acceleration, weight, traction and turning are read from the attributes group's current
		// values.
		vehicle.setAttributes(0, //top speed
						attSet.getAccel(),
						attSet.getWeight(),
						0, //armor
						attSet.getTraction(),
						attSet.getTurning());
		
		vehicle.setAIType(AiImplementation.convertAIType(aiImpl.getAIType()));
		// The selected server is stored only for the agent type, and the four situation settings
		// only for the intermediate type; for other types the vehicle keeps whatever it held
		// before.
		if(aiImpl.getAIType() == AiImplementation.AIType.AGENT)
			vehicle.setLibertyServer(aiImpl.getSelectedLibertyServer());
		if(aiImpl.getAIType() == AiImplementation.AIType.INTERMEDIATE)
		{
			vehicle.setRacestartAi(aiImpl.getRaceStartAi());
			vehicle.setOfftrackAi(aiImpl.getOffTrackAi());
			vehicle.setOpponentAi(aiImpl.getOpponentAi());
			vehicle.setCheckpointAi(aiImpl.getCheckpointAi());
		}
		
		// Runs after every field is written, so whatever the callback redraws shows the saved
		// values.
		if(refresh != null)
			refresh.run();
	}
}
