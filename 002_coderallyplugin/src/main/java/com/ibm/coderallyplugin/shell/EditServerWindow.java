/*
 * Dialog that edits an existing Server in place, starting with its alias, host, port and username
 * already filled in. Save checks the fields through a temporary Server, confirms the host responds
 * and asks the server for user data. Only after every check passes does it write the values back
 * into the given object and run the refresh callback. The window closes only when save succeeds,
 * so the user can correct the input and press Save again.
 */
package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.util.json.UserResponseJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.composites.ConfirmCancel;
import com.ibm.coderallyplugin.shell.groups.Connection;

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

public class EditServerWindow {
	public static final String copyrightStatement = 
			"[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Examplesoft Corporation 2012, 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft Corp.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private Shell shell;

	/**
	 * The object being edited. It changes only at the end of a successful save, so a failed save
	 * leaves it untouched.
	 */
	private Server server;

	private Text textAlias;
	private Connection connection;

	private Runnable refresh;

	/**
	 * The shell is not packed afterwards, so it stays at 800 by 420. Example: a 1920 by 1080
	 * display at the origin gives x = 560 and y = (1080 - 420) / 2 = 330.
	 */
	public EditServerWindow(Shell parent, Server server, Runnable refresh) {
		shell = new Shell(parent);
		this.server = server;
		this.refresh = refresh;

		shell.setSize(800, 420);

		Rectangle dispBounds = shell.getDisplay().getBounds(); 
		Rectangle shellBounds = shell.getBounds(); 
		int x = dispBounds.x + (dispBounds.width - shellBounds.width) / 2; 
		int y = dispBounds.y + (dispBounds.height - shellBounds.height) / 2; 
		shell.setLocation(x, y);

		//	main layout setup
		setupLayout(shell);
	}

	public void open() {
		shell.open();
	}

	private void setupLayout(Composite parent) {
		FormLayout layout = new FormLayout();
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		parent.setLayout(layout);

		// alias field
		// build the label
		Label lblAlias = new Label(parent, SWT.NONE);
		FormData fd_lblAlias = new FormData();
		fd_lblAlias.left = new FormAttachment(0, 10);
		lblAlias.setLayoutData(fd_lblAlias);
		lblAlias.setAlignment(SWT.LEFT);
		lblAlias.setText("Name: ");

		// build the text field
		textAlias = new Text(parent, SWT.BORDER);
		FormData fd_textAlias = new FormData();
		fd_textAlias.left = new FormAttachment(lblAlias, 10);
		fd_textAlias.right = new FormAttachment(lblAlias, 200, SWT.RIGHT);
		// Centres the text field vertically on the label.
		fd_textAlias.top = new FormAttachment(lblAlias, 0, SWT.CENTER);
		textAlias.setLayoutData(fd_textAlias);
		textAlias.setText(server.getAlias());


		// setup connection group
		connection = new Connection(server.getHost(), server.getPort(), server.getUsername());
		Group grpConn = connection.createGroup(parent);
		connection.getFormData().top = new FormAttachment(textAlias, 20);


		// setup the cancel/confirm
		ConfirmCancel confCancel = new ConfirmCancel("Save", "Cancel");
		confCancel.createComposite(parent);
		// The buttons sit 10 pixels below the connection group, which in turn sits 20 pixels below
		// the name field.
		confCancel.getFormData().top = new FormAttachment(grpConn, 10);
		confCancel.getConfirmButton().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Close only on success, so after a warning the dialog keeps what the user typed.
				if(save()) {
					shell.close();
				}
			}			
		});
		confCancel.getCancelButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				shell.close();
			}
		});
	}

	/**
	 * Checks the name, then the username, then the host, stopping at the first empty one, and then
	 * requires the host to respond. When user data comes back, the username and id come from the
	 * response; otherwise the typed username is kept and the id becomes -1. Returns false on every
	 * failed check or when the user denies an existing account, and true after the server is
	 * updated.
	 */
	private boolean save() {
		// This code is slightly forked from AddWindow.
		Server tempServ = new Server(textAlias.getText(), connection.getHost(), connection.getPort(), connection.getUsername());

		// Verify the server input
		if(textAlias.getText().equals("")) {						
			MessageDialog.openWarning(shell, "Invalid server name", "You must give your server a name before saving it.");						
			return false;
		}
		else if(tempServ.getUsername().equals("")) {
			MessageDialog.openWarning(shell, "Invalid username", "You must provide a username.");
			return false;
		}
		else if(tempServ.getHost().equals("")) {
			MessageDialog.openWarning(shell, "Invalid host", "You must provide a host (either an IP address or a valid URL) to a Code Rally server.");
			return false;
		}

		String username = "";
		int userId = -1;
		if(!tempServ.isServerOnlineBlocking()) {
			MessageDialog.openError(shell, "Server not responding", "The server is not responding - make sure that you have the host and port information set correctly and try again. If you continue to get this message please check if the server is online.");
			return false;
		}
		else {
			UserResponseJson ur = tempServ.fetchUserData(tempServ.getUsername());
			if(ur != null) {
				username = ur.getUsername();
				userId = ur.getId();
				if(!ur.isNew()) {
					boolean isMe = MessageDialog.openQuestion(shell, 
							"Username already exists!", 
							"The username \"" + tempServ.getUsername() + "\" already exists on the server. Is this you?");
					if(isMe == false) {
						return false;
					}
				}
			}
			else {
				username = connection.getUsername();
			}
		}

		// The alias, host and port come from the fields, but the username and id come from the
		// resolution above.
		server.setAlias(textAlias.getText());
		server.setHost(connection.getHost());
		server.setPort(connection.getPort());
		server.setUsername(username);
		server.setUserId(userId);
		
		// Runs after the server object has been changed, so the refreshed display shows the new
		// values.
		refresh.run();

		return true;
	}
}
