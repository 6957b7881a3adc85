package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.util.json.UserResponseJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.view.Races;
import com.ibm.coderallyplugin.view.action.LoginAction;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The window that allows the user to change their username on a certain server and authenticate
 */
public class ServerUsernameWindow implements IServerUpdateListener {
	
	public static final String copyrightStatement = "[Restricted Materials of Example] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Example International License Agreement for non warranted Example\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Example Corporation 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Example Corp.\nFrom the ILA for non warranted Example software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Example provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	
	private Shell shell;
	protected Server server = null;
	protected Text txtUserName;
	
	protected ServerContentProvider serverContent = ServerContentProvider.getInstance();
	protected ArrayList<IServerUpdateListener> listeners = new ArrayList<IServerUpdateListener>();
	
	/**
	 * Construct a new server username window
	 * 
	 * @param parent
	 * 			The parent window
	 * @param server
	 * 			The server whose username is edited
	 */
	public ServerUsernameWindow(Shell parent, Server server){
		shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setText("Server Username");
		shell.setSize(600, 180);
		
		Rectangle dispBounds = shell.getDisplay().getBounds();
		Rectangle shellBounds = shell.getBounds();
		
		// Centres on the display, e.g. 1920x1080 gives x = (1920-600)/2 = 660 and y = (1080-180)/2
		// = 450.
		int x = dispBounds.x + (dispBounds.width - shellBounds.width) / 2;
		int y = dispBounds.y + (dispBounds.height - shellBounds.height) / 2;
		
		shell.setLocation(x, y);
		this.server = server;
		setupLayout(shell);
	}

	
	/**
	 * Sets up and opens the window
	 */
	public void open() 
	{
		shell.open();
	}

	// Sets up the layout including functionality
	private void setupLayout(Composite parent)
	{
		// With no server the shell gets no widgets and txtUserName stays null, which update()
		// checks for.
		if(server == null)
			return;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		parent.setLayout(gridLayout);
		
		// Each text field gets a GridData of its own, since a layout keeps per-control sizes in it.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 1;
		
		Label lblServerName = new Label(parent, SWT.NONE);
		lblServerName.setText("Server name:");
		Text txtServerName = new Text(parent, SWT.READ_ONLY);
		txtServerName.setText(server.getAlias());
		txtServerName.setLayoutData(data);
		// Read-only fields take the parent background so they read as plain values rather than
		// inputs.
		txtServerName.setBackground(parent.getBackground());
		Label lblServerHost = new Label(parent, SWT.NONE);
		lblServerHost.setText("Server host:");
		Text txtServerHost = new Text(parent, SWT.READ_ONLY);
		txtServerHost.setText(server.getHost());
		txtServerHost.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtServerHost.setBackground(parent.getBackground());
		Label lblUserName = new Label(parent, SWT.NONE);
		lblUserName.setText("Username:");
		txtUserName = new Text(parent,SWT.NONE);
		txtUserName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		System.out.println("Username " + server.getUsername());
		
		txtUserName.setText(server.getUsername());
		
		// These are final copies so the anonymous listeners below can capture them.
		final ServerUsernameWindow owner = this;
		final Composite parentComp = parent;
	    // login button
		final Button btnLoginButton = new Button(parent, SWT.NONE);
		btnLoginButton.setText("Login");
		btnLoginButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false, 2, 1));
		
		btnLoginButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				handleLoginEvent(owner, parentComp);
			}
			
		});
		
		txtUserName.addKeyListener(new KeyListener() {
			@Override public void keyReleased(KeyEvent e) { }
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR || e.keyCode == SWT.LF) //checks for carriage return or line feed
					handleLoginEvent(owner, parentComp);
			}
		});
		shell.layout();
		txtUserName.setFocus();
	}
	
	
	
	@Override
	public void update(String newValue) {
		
		// Disk save and view refresh happen before listeners are told. The shell is closed even
		// when there is no text field.
		if(txtUserName != null)
		{
			txtUserName.setText(newValue);
			serverContent.marshal();
			if(Races.getInstance() != null)
				Races.getInstance().refreshViewWithServerRaceList();
			
			//propagate
			int len = listeners.size();
			// The size is read once, so listeners added during propagation are not called in this
			// pass.
			for(int i = 0; i < len; i++)
			{
				listeners.get(i).update(newValue);
			}
		}
		shell.close();
	}
	
	/**
	 * Adds a listener to this window to listen for server updates
	 * 
	 * @param listener
	 * 			The function to run when the server updates
	 */
	public void addListener(IServerUpdateListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Gets whether this window is disposed
	 * 
	 * @return
	 * 			True if this window is disposed, false if not
	 */
	public boolean isDisposed()
	{
		if(shell != null)
			return shell.isDisposed();
		
		return true;
	}

	// Handles what happens once the user presses "Login"
	protected void handleLoginEvent(ServerUsernameWindow owner,
			Composite parentComp) {
		String userName = txtUserName.getText();
		//check empty, check allowed characters
		if( "".equals(userName) ) {
			MessageDialog.openInformation(shell,"Choose another user name", "Please enter a non-empty user name");
			return;
		}
		else if( userName != null && !userName.matches("^[a-zA-Z0-9_]*$")) {
			MessageDialog.openInformation(shell,"Choose another user name", "Please enter a user name containing alphabetical letters or numbers only");
			return;
		}
		
		// The name is stored on the server object before any lookup, so it stays set even when a
		// later step returns without logging in.
		server.setUsername(userName);
		
		if(server.getAuthEnabled()){
			
			UserResponseJson ur = server.fetchUserData(server.getUsername());
			// When the lookup returns null, this branch leaves the server's existing user id
			// untouched.
			int userId = -1;
			if( ur != null )
			{
				userId =  ur.getId();
				server.setUserId(userId);
			}
			serverContent.marshal(); //save the username of the server before going to the login action
			LoginAction loginAction = new LoginAction(parentComp.getShell(), server);
			loginAction.addListener(owner);
			// This path does not call update() itself; the window is handed to the login action as
			// a listener instead.
			loginAction.run();
		}
		else{
			//check if user name exists
			UserResponseJson ur = server.fetchUserData(server.getUsername());
			int userId = -1;
			if( ur != null )
			{
				String username = ur.getUsername();
				userId =  ur.getId();
				// An existing name is only accepted once the user confirms it is theirs.
				if( !ur.isNew() ) { // first see if this is the same user if name exists
					boolean isMe = MessageDialog.openQuestion(shell, "Username already exists!",
							"The username \"" + server.getUsername() + "\" already exists on the server. Is this you?");
					if( isMe ) {
						MessageDialog.openInformation(shell, "Successfully logged in", "You have successfully logged in");
						server.setUserId(userId);
						// This passes the name as returned by the server, not the typed text.
						owner.update(username);
						return;
					}
					else { 	//other case popup error saying cant use
						MessageDialog.openInformation(shell,"Choose another user name", "Please enter another user name");
						return;
					}
				}
			}
			// A null lookup means the server did not answer, so nobody is logged in.
			if( ur == null ) {
				MessageDialog.openError(shell, "Unable to login", "The server did not answer. Please try again.");
				return;
			}
			// This is reached for a new name.
			MessageDialog.openInformation(shell, "Successfully logged in", "You have successfully logged in");
			server.setUserId(userId);
			owner.update(server.getUsername());
		}
		
	}
}
