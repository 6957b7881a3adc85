/*
 * Shows the list of game servers in a table on the left and, on the right, the selected server's
 * online status, version, login state and editable alias, host and port. Selecting a row runs a
 * blocking online check, fills the fields and sets which buttons are enabled, finishing in
 * processLogin. The isNewServer flag picks between the add path and the edit path for test and
 * save, and isLoggedIn decides whether the login button logs in or out. Saving runs a
 * SaveServerProgress inside a ProgressMonitorDialog, which schedules a SaveServerJob that posts
 * the real save to the UI thread and polls a volatile flag until it finishes. The static instance
 * and shell are shared by every caller of getInstance.
 */
package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.view.Races;
import com.ibm.coderallyplugin.view.action.EnterSpectatorMode;
import com.ibm.coderallyplugin.view.action.OpenLeaderboardAction;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;
import com.ibm.coderallyplugin.view.label.ServerLabelProvider;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Acts as the listener handed to ServerUsernameWindow, which reports login results back through
 * update.
 */
public class ServerWindow implements IServerUpdateListener {
	private Group groupStatus;
	private Group groupInfo;
	private Text txtInfoAlias;
	private Text txtInfoHost;
	private Text txtInfoPort;
	private Text txtStatus;
	private Text txtVersion;
	private Button buttonLogin;
	private Button buttonLeaderboard;
	private Button buttonSpectator;
	private Button buttonTestConn;
	private Button buttonSave;
	private Label lblInfoAlias;
	private Label lblInfoHost;
	private Label lblInfoPort;
	private Label lblLogin;

	/**
	 * Viewer over the servers held by the ServerContentProvider singleton; table is its underlying
	 * SWT table.
	 */
	private TableViewer serverViewer;
	private ServerContentProvider serverContent;
	private Table table;

	/**
	 * True from "Add new" until a successful save or a row selection; while true, test and save
	 * build a new Server from the fields instead of editing the selected one.
	 */
	protected boolean isNewServer = false;
	/**
	 * Set only by processLogin; it turns the login button into a logout button and stops the Enter
	 * key filter from starting a login.
	 */
	protected boolean isLoggedIn = false;
	/**
	 * Kept so the Enter key filter can tell whether a username window is already open.
	 */
	protected ServerUsernameWindow userNameWindow;

	/**
	 * Static, so each call to getInstance returns the same window until its shell is disposed; the
	 * dialogs in this class use shell as their parent.
	 */
	protected static ServerWindow instance = null;
	protected static Shell shell = null;

	public static final String copyrightStatement = 
			"[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
					+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
					+ "conditions in the IBM International License Agreement for non warranted IBM\n"
					+ "software (ILA).\n"
					+ "\n"
					+ "Code Rally\n"
					+ "\n"
					+ "\u00a9 Copyright IBM Corporation 2015.\n"
					+ "\n"
					+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
					+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
					+ "From the ILA for non warranted IBM software:\n"
					+ "\n"
					+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n"
					+ "\n"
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
					+ "AND FITNESS FOR A PARTICULAR PURPOSE.\n"
					+ "\n"
					+ "PROHIBITED USES\n"
					+ "\n"
					+ "Licensee may not use or authorize others to use the Program or any part of\n"
					+ "the Program, alone or in combination with other products, in support of any\n"
					+ "of the following High Risk Activities: design, construction, control, or\n"
					+ "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
					+ "systems, weapons systems, or aircraft navigation or communications, or any\n"
					+ "other activity where program failure could give rise to a material threat of\n"
					+ "death or serious personal injury.\n";



	/**
	 * A new window is built when none exists yet or when the previous shell has been closed and
	 * disposed; otherwise the existing one is returned and callers then call open.
	 */
	public static ServerWindow getInstance() {
		if (instance == null || (instance != null && shell != null && shell.isDisposed())) {
			instance = new ServerWindow();
		}
		return instance;
	}

	protected ServerWindow() {
		// The parent is the active workbench window's shell, so this must run on the UI thread
		// while a workbench window is active.
		shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SHELL_TRIM);
		shell.setText("Code Rally Game Servers");
		shell.setSize(900, 500);

		// calculate the center of display
		Rectangle dispBounds = shell.getDisplay().getBounds ();
		Rectangle shellBounds = shell.getBounds ();
		// Centers the shell on the display, e.g. a 1920x1080 display at 0,0 with the 900x500 shell
		// gives x = (1920-900)/2 = 510 and y = (1080-500)/2 = 290.
		int x = dispBounds.x + (dispBounds.width - shellBounds.width) / 2;
		int y = dispBounds.y + (dispBounds.height - shellBounds.height) / 2;
		shell.setLocation(x, y);

		setupLayout(shell);
	}

	public void open() {
		shell.open();
	}

	/**
	 * Two columns of unequal width, so the left panel's width hint of 300 and the right panel's
	 * hint of 600 set their share of the space.
	 */
	private void setupLayout(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		parent.setLayout(gridLayout);

		setupLeftSide(parent);
		setupRightSide(parent);

		// Laid out once after both sides exist, so the grid data set on every child is applied.
		shell.layout();
	}

	private void setupLeftSide(Composite parent) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 300;

		Composite leftComp = new Composite(parent, SWT.NONE);
		leftComp.setLayout(new GridLayout());
		leftComp.setLayoutData(data);

		Group group = new Group(leftComp, SWT.SHADOW_ETCHED_IN);
		group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		GridLayout oneCol = new GridLayout();
		oneCol.numColumns = 1;
		group.setLayout(oneCol);
		group.setLayoutData(data);
		group.setText("Servers");

		// The viewer's input is the array the provider holds when the window is built; later
		// changes reach it through refresh or direct table edits.
		serverViewer = new TableViewer(group, SWT.H_SCROLL | SWT.V_SCROLL);
		serverContent = ServerContentProvider.getInstance();
		serverViewer.setContentProvider(serverContent);
		serverViewer.setLabelProvider(new ServerLabelProvider(serverViewer));
		serverViewer.refresh();
		Server[] sArr = serverContent.getServers();
		serverViewer.setInput(sArr);

		table = serverViewer.getTable();
		table.setLayoutData(data);
		// Fills the right side from the first selected server and clears isNewServer, so a later
		// save edits that entry rather than adding one; the display step blocks on an online
		// check.
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (serverViewer != null) {
					ISelection sel = serverViewer.getSelection();
					if (sel != null && sel instanceof IStructuredSelection) {
						IStructuredSelection structuredSel = (IStructuredSelection) serverViewer.getSelection();
						if (structuredSel != null) {
							Server s = (Server)structuredSel.getFirstElement();
							if (s != null) {
								displayServerStatusAndInfo(s);
								isNewServer = false;
							}
						}
					}
				}
			}
		});

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = true;
		
		Composite buttonComp = new Composite(group, SWT.NONE);
		buttonComp.setLayout(gridLayout);
		buttonComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button deleteButton = new Button(buttonComp, SWT.NONE);
		deleteButton.setText("Delete");
		deleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		// Deletes the first selected server from the provider, then drops its row from the table
		// by index instead of refreshing the viewer.
		deleteButton.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				if (serverViewer != null) {
					ISelection sel = serverViewer.getSelection();
					if (sel != null && sel instanceof IStructuredSelection) {
						IStructuredSelection structuredSel = (IStructuredSelection) serverViewer.getSelection();
						if (structuredSel != null) {
							Server s = (Server)structuredSel.getFirstElement();
							if (s != null) {
								// The index is read before deletion so it still points at the row
								// that matches the removed server.
								int selIndex = serverViewer.getTable().getSelectionIndex();
								ServerContentProvider.getInstance().deleteServer(s);
								serverViewer.getTable().remove(selIndex);
								// With no row selected after the delete, every field is cleared
								// and disabled.
								resetAllFields(false);
							}
						}
					}
				}
			}
		});
		
		Button addButton = new Button(buttonComp, SWT.NONE);
		addButton.setText("Add new");
		addButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		addButton.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				prepareToAddNewServer();
			}
		});



	}

	/**
	 * Enables empty fields for entry, then turns off login, leaderboard and spectator, since those
	 * act on a saved, selected server.
	 */
	protected void prepareToAddNewServer() {
		isNewServer = true;
		resetAllFields(true);
		if(buttonLogin != null) {
			buttonLogin.setEnabled(false);
		}
		if(buttonLeaderboard != null) {
			buttonLeaderboard.setEnabled(false);
		}
		if(buttonSpectator != null) {
			buttonSpectator.setEnabled(false);
		}
	}


	/**
	 * Clears every field and hides the version; isEnabled applies to all buttons and info fields
	 * alike. The null checks let it run before the right-hand controls have been created.
	 */
	protected void resetAllFields(boolean isEnabled) {
		if(txtVersion != null) {
			txtVersion.setText("Version: Unknown");
			txtVersion.setVisible(false);
		}
		if (buttonLogin != null) {
			buttonLogin.setText("  Login  ");
			buttonLogin.setEnabled(isEnabled);
		}
		if(lblLogin != null) {
			lblLogin.setText("");
		}
		if(buttonLeaderboard != null) {
			buttonLeaderboard.setEnabled(isEnabled);
		}
		if (buttonSpectator != null) {
			buttonSpectator.setEnabled(isEnabled);
		}
		if(txtInfoAlias != null) {
			txtInfoAlias.setText("");
			txtInfoAlias.setEnabled(isEnabled);
		}
		if(txtInfoHost != null) {
			txtInfoHost.setText("");
			txtInfoHost.setEnabled(isEnabled);
		}
		if(txtInfoPort != null) {
			txtInfoPort.setText("");
			txtInfoPort.setEnabled(isEnabled);
		}
		if (buttonTestConn != null) {
			buttonTestConn.setEnabled(isEnabled);
		}
		if(buttonSave != null) {
			buttonSave.setEnabled(isEnabled);
		}
	}

	/**
	 * Builds the Status group (status, version, login, leaderboard, spectator) and the Server
	 * Information group (alias, host, port, test and save), ending with everything disabled until
	 * a row is selected.
	 */
	private void setupRightSide(Composite parent) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 600;

		Composite rightComp = new Composite(parent, SWT.NONE);
		rightComp.setLayout(new GridLayout());
		rightComp.setLayoutData(data);

		// Sub panel 1 for server status
		GridLayout twoCol = new GridLayout();
		// This same layout object is reused for the field grid inside the information group, so
		// both use two columns with 10 pixels of vertical spacing.
		twoCol.numColumns = 2;
		twoCol.verticalSpacing = 10;
		twoCol.makeColumnsEqualWidth = false;
		
		groupStatus = new Group(rightComp, SWT.SHADOW_ETCHED_IN);
		groupStatus.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		groupStatus.setLayout(twoCol);
		GridData dataStatus = new GridData(GridData.FILL_HORIZONTAL);
		dataStatus.widthHint = 600; 
		groupStatus.setLayoutData(dataStatus);
		groupStatus.setText("Status");

		// Read-only and painted with the group's background so it reads as a label while its text
		// can still change.
		txtStatus = new Text(groupStatus, SWT.READ_ONLY);
		txtStatus.setText("");
		txtStatus.setBackground(groupStatus.getBackground());
		txtStatus.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		
		// Hidden by resetAllFields and shown only once a server is displayed.
		txtVersion = new Text(groupStatus, SWT.RIGHT);
		txtVersion.setBackground(groupStatus.getBackground());
		GridData dataStatus2 = new GridData(SWT.RIGHT, SWT.TOP, true, false, 1, 1);
		txtVersion.setLayoutData(dataStatus2);

		buttonLogin = new Button(groupStatus, SWT.NONE);
		// Final copies captured by the anonymous listeners below; both login paths pass them to
		// handleLoginButtonEvent.
		final Composite finalParent = parent;
		final ServerWindow finalServerWindow = this;
		buttonLogin.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				handleLoginButtonEvent(finalParent, finalServerWindow);
			}
		});
		
		// The filter is registered on the Display, so it sees every key; Enter pressed in this
		// window triggers login while the button is enabled and the user is not logged in. It is
		// skipped while a username window is open, so repeated Enter presses do not open a second
		// one. It is removed when the window is disposed.
		final Listener enterFilter = new Listener() {
			public void handleEvent(Event e) {
				// Only Enter or line feed counts, and only when the key went to a control in this
				// window's shell, since the filter sees keys for the whole display.
				if((e.keyCode == SWT.CR || e.keyCode == SWT.LF) && !isLoggedIn && e.widget instanceof Control && ((Control) e.widget).getShell() == finalParent.getShell()) {
					if(buttonLogin != null && !buttonLogin.isDisposed() && buttonLogin.isEnabled()) {
						if((userNameWindow == null) || (userNameWindow != null && userNameWindow.isDisposed())) {
							handleLoginButtonEvent(finalParent, finalServerWindow);
						}
					}	
				}
			}
		};
		parent.getDisplay().addFilter(SWT.KeyDown, enterFilter);
		// Removing the filter when this shell closes stops it from running against disposed
		// widgets, and stops a later window from ending up with two filters.
		finalParent.getShell().addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				e.display.removeFilter(SWT.KeyDown, enterFilter);
			}
		});
		
		lblLogin = new Label(groupStatus, SWT.NONE);
		lblLogin.setBackground(groupStatus.getBackground());
		GridData loginData = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		// Wide enough for the longest status message set by processLogin.
		loginData.widthHint = 400;
		lblLogin.setLayoutData(loginData);
		

		buttonLeaderboard = new Button(groupStatus, SWT.NONE);
		buttonLeaderboard.setText("View leaderboard");
		buttonLeaderboard.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Both action buttons do nothing when no row is selected.
				Server s = getSelectedServer();
				if(s != null) {
					OpenLeaderboardAction action = new OpenLeaderboardAction(s);
					action.run();
				}
			}
		});

		buttonSpectator = new Button(groupStatus, SWT.NONE);
		buttonSpectator.setText("Enter spectator mode");
		buttonSpectator.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Server s = getSelectedServer();
				if(s != null) {
					EnterSpectatorMode action = new EnterSpectatorMode(s);
					action.run();
				}
			}
		});

		// Sub panel 2 for info (Alias, Host and Port)
		GridLayout oneCol = new GridLayout();
		oneCol.numColumns = 1;

		groupInfo = new Group(rightComp, SWT.SHADOW_ETCHED_IN);
		groupInfo.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		groupInfo.setLayout(oneCol);
		GridData dataInfo = new GridData(GridData.FILL_HORIZONTAL);
		dataInfo.widthHint = 600; 
		groupInfo.setLayoutData(dataInfo);
		groupInfo.setText("Server Information");

		// Holds the label and text pairs in the two-column grid shared with the status group.
		Composite twoComp = new Composite(groupInfo, SWT.NONE);
		twoComp.setLayout(twoCol);
		twoComp.setLayoutData(dataInfo);

		lblInfoAlias = new Label(twoComp, SWT.NONE);
		lblInfoAlias.setText("Display name:");
		lblInfoAlias.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		txtInfoAlias = new Text(twoComp, SWT.BORDER);
		txtInfoAlias.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		lblInfoHost = new Label(twoComp, SWT.NONE);
		lblInfoHost.setText("Host:");
		lblInfoHost.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		txtInfoHost = new Text(twoComp, SWT.BORDER);
		txtInfoHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		lblInfoPort = new Label(twoComp, SWT.NONE);
		lblInfoPort.setText("Port:");
		lblInfoPort.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		txtInfoPort = new Text(twoComp, SWT.BORDER);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = true;
		
		Composite buttonComp = new Composite(groupInfo, SWT.NONE);
		buttonComp.setLayout(gridLayout);
		buttonComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		buttonTestConn = new Button(buttonComp, SWT.NONE);
		buttonTestConn.setText("Test connection");
		buttonTestConn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		// For a new server, tests a temporary Server built from the fields that is never stored.
		// For an existing one, writes the typed host and port onto the selected server just for
		// the test and restores them in the finally block, which also runs on the early return.
		// The online check blocks the UI thread.
		buttonTestConn.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				if(isNewServer) {
					if(txtInfoAlias != null && txtInfoHost != null && txtInfoPort != null) {
						if(!validateHostAndPort()) {
							return;
						}
						// parseInt cannot fail here because validateHostAndPort has just parsed
						// the same text.
						Server newServer = new Server(txtInfoAlias.getText(), txtInfoHost.getText(), Integer.parseInt(txtInfoPort.getText()), "");
						if(newServer.isServerOnlineBlocking()) {
							MessageDialog.openInformation(shell, "Test Connection", "Connection is successful.");
						} else {
							MessageDialog.openError(shell, "Test Connection", "Connection failed. Please check your host name and port number.");
						}
					}
				} else {
					Server s = getSelectedServer();
					if(s != null && txtInfoAlias != null && txtInfoHost != null && txtInfoPort != null) {
						//save the current values so they can be restored after the test
						int oldPort = s.getPort();
						String oldHost = s.getHost();
						try {
							if(!validateHostAndPort()) {
								return;
							}	
							s.setPort(Integer.parseInt(txtInfoPort.getText()));
							s.setHost(txtInfoHost.getText());
							if(s.isServerOnlineBlocking()) {
								MessageDialog.openInformation(shell, "Test Connection", "Connection is successful.");
							} else {
								MessageDialog.openError(shell, "Test Connection", "Connection failed. Please check your host name and port number.");
							}
						} finally {
							//restore the saved values
							s.setPort(oldPort);
							s.setHost(oldHost);
						}
					}
				}
			}
		});

		buttonSave = new Button(buttonComp, SWT.NONE);
		buttonSave.setText("Save");
		buttonSave.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		buttonSave.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event e) {
				saveServer(finalParent);
			}
		});

		resetAllFields(false);
	}

	/**
	 * Returns the first element of the viewer selection, or null when nothing is selected; with
	 * several selected rows only the first is used.
	 */
	protected Server getSelectedServer() {
		if (serverViewer != null) {
			ISelection sel = serverViewer.getSelection();
			if (sel != null && sel instanceof IStructuredSelection) {
				IStructuredSelection structuredSel = (IStructuredSelection) serverViewer.getSelection();
				if (structuredSel != null) {
					Server s = (Server)structuredSel.getFirstElement();
					if (s != null) {
						return s;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Logged in: opens the logout page in a browser when OAuth logout is configured, clears the
	 * stored login, saves it and refreshes both views. Not logged in: opens a username window that
	 * reports back through update.
	 */
	protected void handleLoginButtonEvent(Composite finalParent, ServerWindow finalServerWindow) {
		Server s = getSelectedServer();
		if(s != null) {
			if(isLoggedIn) {
				if(s.getAuthEnabled()) {
					String oauthType = s.getOAuthType();
					String logoutURL = s.getLogoutURL();
					System.out.println("OauthType "+oauthType);
					System.out.println("Logout URL "+logoutURL);
					// open the logout URL in a browser when OAuth logout is configured
					if(oauthType != null && logoutURL !=null) {
						// Posted with asyncExec, so the browser window opens later and the login
						// data below is cleared without waiting for it.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							 public void run() {
							  try {
							       Display display = Display.getCurrent();
							       final Shell finalShell = new Shell(shell, SWT.SHELL_TRIM);
							       finalShell.setLayout(new FillLayout());
							       Browser browser = new Browser(finalShell, SWT.NONE);
							       browser.addTitleListener(new TitleListener() {
							         public void changed(TitleEvent event) {
							              finalShell.setText(event.title);
							         }
							       });
							       browser.setBounds(0,0,950,600);
							       browser.setJavascriptEnabled(true);
							       finalShell.pack();
							       finalShell.open();
							       browser.setFocus();
							       browser.setUrl(logoutURL);
							       // Nested event loop that keeps dispatching events until the
							       // user closes the browser window.
							       while (!finalShell.isDisposed()) {
							         if (!display.readAndDispatch()) {
							              display.sleep();
							          }
							       }
							  }
							  catch (SWTError e) {
							       e.printStackTrace();
							  }
					
							 }
							});
					}
				}
				// An empty username is what processLogin reads as logged out, so the call below
				// shows "Not logged in" and a Login button.
				s.setUsername("");
				s.setUniqueUserID(null);
				s.setUserId(-1);
				// Writes the provider's server list out so the cleared login persists.
				serverContent.marshal();
				processLogin(s, true);
				//Just ensure that the Races view Login status gets updated as well
				if(Races.getInstance() != null) {
					Races.getInstance().refreshViewWithServerRaceList();
				}
			} else {
				userNameWindow = new ServerUsernameWindow(finalParent.getShell(), s);		
				userNameWindow.addListener(finalServerWindow);
				userNameWindow.open();
			}
		}		
	}

	/**
	 * Resets and enables the fields, runs a blocking online check, then fills alias, host and
	 * port. Online enables every action and shows the server version; offline disables leaderboard
	 * and spectator but still allows editing, testing and saving.
	 */
	private void displayServerStatusAndInfo(Server server) {
		if (server != null) {
			resetAllFields(true);
			boolean isOnline = server.isServerOnlineBlocking();

			if(txtStatus != null && buttonLeaderboard != null && buttonSpectator != null && 
					txtInfoAlias != null && txtInfoHost != null && txtInfoPort != null && lblInfoAlias != null && lblInfoHost != null && lblInfoPort != null &&
					buttonTestConn != null && buttonSave != null) {
				txtInfoAlias.setText(server.getAlias());
				txtInfoHost.setText(server.getHost());
				int port = server.getPort();
				txtInfoPort.setText(String.valueOf(port));
				txtVersion.setVisible(true);
				if(isOnline) {
					txtStatus.setText("Online");
					buttonLeaderboard.setEnabled(true);
					buttonSpectator.setEnabled(true);
					txtInfoAlias.setEnabled(true);
					txtInfoHost.setEnabled(true);
					txtInfoPort.setEnabled(true);
					lblInfoAlias.setEnabled(true);
					lblInfoHost.setEnabled(true);
					lblInfoPort.setEnabled(true);
					buttonTestConn.setEnabled(true);
					buttonSave.setEnabled(true);

					String serverVersion = CodeRallyClient.getServerVersion(server.getServerUrl());
					// A null version from the client shows a fixed fallback label instead of the
					// version number.
					if(serverVersion == null) {
						txtVersion.setText("Version: <1.3.1.2"); 
					} else {
						txtVersion.setText("Version: "+serverVersion);
					}
				} else {
					txtStatus.setText("Offline");
					buttonLeaderboard.setEnabled(false);
					buttonSpectator.setEnabled(false);
					groupInfo.setEnabled(true);
					txtInfoAlias.setEnabled(true);
					txtInfoHost.setEnabled(true);
					txtInfoPort.setEnabled(true);
					lblInfoAlias.setEnabled(true);
					lblInfoHost.setEnabled(true);
					lblInfoPort.setEnabled(true);
					buttonTestConn.setEnabled(true);
					buttonSave.setEnabled(true);
				}
			}
			// Login state is set last, so the login button and label follow the online result
			// found above.
			processLogin(server, isOnline);
		}
	}

	/**
	 * isLoggedIn is reset first, so it ends true only when the server is online and has a
	 * non-empty username. Offline always disables login whatever username is stored. Expects
	 * getUsername to return non-null, since equals is called on it.
	 */
	protected void processLogin(Server server, boolean isOnline) {
		if(buttonLogin != null && lblLogin != null) {
			isLoggedIn = false;
			if(!isOnline) {
				buttonLogin.setEnabled(false);
				lblLogin.setText("Authentication cannot be detected as server is offline");
			} else {
				buttonLogin.setEnabled(true);
				if(!server.getUsername().equals("") ) {
					lblLogin.setText("Logged in as "+server.getUsername());
					isLoggedIn = true;
					buttonLogin.setText("Logout");
				} else {
					lblLogin.setText("Not logged in");
					buttonLogin.setText("  Login  ");
				}
			}
		}
	}

	/**
	 * The dialog runs the save on a separate thread (fork true) with no cancel button; isNewServer
	 * is copied at this moment. Failures are only printed.
	 */
	protected void saveServer(Composite parent) {
		SaveServerProgress saveServerProgress = new SaveServerProgress(parent.getShell(), isNewServer );
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent.getShell());
		try {
			dialog.run(true, false, saveServerProgress);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns without change if validation fails, after showing its warning. Otherwise writes the
	 * fields to the server, saves the list and renames the selected table row in place, so a row
	 * must be selected.
	 */
	protected void saveExistingServer(Server server) {
		if(!validateSaveInfo()) {
			return;
		}
		server.setAlias(txtInfoAlias.getText());
		server.setHost(txtInfoHost.getText());
		server.setPort(Integer.parseInt(txtInfoPort.getText()));
		serverContent.marshal();
		TableItem [] item= serverViewer.getTable().getSelection();
		item[0].setText(txtInfoAlias.getText());
	}

	/**
	 * Posts the save to the UI thread with asyncExec and returns OK at once; completion is
	 * signalled by isCheckStatusDone, set in finally so the polling loop stops even when the save
	 * fails or throws.
	 */
	class SaveServerJob extends Job {

		/**
		 * Volatile because it is written on the UI thread and read by the progress thread.
		 */
		volatile boolean isCheckStatusDone = false;
		/**
		 * Captures the outer flag's value at save time, so a later change to the outer field does
		 * not affect this job.
		 */
		boolean isNewServer = false;

		public SaveServerJob(String name, boolean isNewServer) {
			super(name);
			this.isNewServer = isNewServer;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			Display.getDefault().asyncExec( new Runnable(){
				public void run(){
					try {
						if(isNewServer) {					
							saveNewServer();
						} else {
							Server s = getSelectedServer();
							if(s != null) {
								saveExistingServer(s);
								// The selection index is read before refresh and used to reselect
								// the same position, after which the row is redisplayed, which
								// includes a blocking online check.
								int selectionIndex = table.getSelectionIndex();
								serverViewer.refresh();
								serverViewer.setSelection(new StructuredSelection(serverViewer.getElementAt(selectionIndex)), true);
								displayServerStatusAndInfo(s);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally { 
						isCheckStatusDone = true;
					}
				}
			});
			return Status.OK_STATUS;
		}

		public boolean getCheckStatusDone() {
			return isCheckStatusDone;
		}
	}

	/**
	 * Runs on the dialog's worker thread, polling the job's done flag every 500 ms, then refreshes
	 * the Races view so it shows the saved server.
	 */
	class SaveServerProgress implements IRunnableWithProgress {
		Shell shell;
		boolean isNewServer;

		public SaveServerProgress(Shell shell, boolean isNewServer) {
			this.shell = shell;
			this.isNewServer = isNewServer;
		}

		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Saving server", IProgressMonitor.UNKNOWN);
			try {
				SaveServerJob job = new SaveServerJob("Saving server", isNewServer);
				job.schedule();
				// Exits either when the job reports done or when the monitor is cancelled.
				while((!job.isCheckStatusDone) && (!monitor.isCanceled())) {
					try { Thread.sleep(500); } catch (Exception e) {}
				}
				monitor.done();
				if(Races.getInstance() != null) {
					Races.getInstance().refreshViewWithServerRaceList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/*
	 * Job task for testing connection
	 */
	class TestConnectionJob extends Job {

		Server server;
		/**
		 * isOnline is written just before the volatile done flag, so a thread that reads the flag
		 * as true also sees the final isOnline value.
		 */
		volatile boolean isCheckStatusDone = false;
		boolean isOnline = false;
		
		public TestConnectionJob(Server server, String name) {
			super(name);
			this.server = server;
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Runs the blocking online check on the job's thread instead of the UI thread.
			isOnline = server.isServerOnlineBlocking();
			isCheckStatusDone = true;
			return Status.OK_STATUS;
		}

		public boolean getCheckStatusDone() {
			return isCheckStatusDone;
		}
		
		public boolean isOnline() {
			return isOnline;
		}
	}
	
	/*
	 * Progress bar for testing connection
	 */
	class TestConnectionProgress implements IRunnableWithProgress {
		Server server;
		Shell shell;
		boolean isOnline;


		public TestConnectionProgress(Shell shell, Server server) {
			this.server = server;
			this.shell = shell;
		}
		
		public boolean isOnline() {
			return isOnline;
		}

		/**
		 * Schedules a TestConnectionJob, polls it every 500 ms, then copies its result; if the
		 * monitor is cancelled first, isOnline is read before the job finishes and is usually
		 * still false.
		 */
		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Testing connection", IProgressMonitor.UNKNOWN);
			try {
				TestConnectionJob job = new TestConnectionJob(server, "Testing connection");
				job.schedule();
				while((!job.isCheckStatusDone) && (!monitor.isCanceled())) {
					try { Thread.sleep(500); } catch (Exception e) {}
				}
				monitor.done();
				isOnline = job.isOnline;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless isNewServer is set, and returns false when validation fails. The user ID
	 * is fetched on the calling thread, which is the UI thread when reached through SaveServerJob.
	 * The refresh runnable then runs inline, not posted.
	 */
	protected boolean saveNewServer() {
		if(isNewServer) {
			if(!validateSaveInfo()) {
				return false;
			}
			final Server newServer = new Server(txtInfoAlias.getText(), txtInfoHost.getText(), Integer.parseInt(txtInfoPort.getText()), "" );
			//Store off the server's USER ID
			newServer.acquireUserIdOnCurrThread();
			Runnable refresh = new Runnable() {
				public void run() {
					serverContent.addElement(newServer);
					int len = serverContent.getServers().length;
					isNewServer = false;
					serverContent.marshal();
					serverViewer.refresh();
					if(len > 0) {
						// Selects the last row; e.g. with three servers saved before, len is 4 and
						// index 3, the new server, is selected.
						serverViewer.setSelection(new StructuredSelection(serverViewer.getElementAt(len-1)), true);
					}
					displayServerStatusAndInfo(newServer);
				}
			};
			refresh.run();
			return true;
		} return false;
	}

	/**
	 * Requires a non-empty display name before the host and port checks; each failure shows one
	 * warning and returns false.
	 */
	private boolean validateSaveInfo() {
		if(txtInfoAlias == null) {
			return false;
		}
		if(txtInfoAlias.getText().equals("")) {
			MessageDialog.openWarning(shell, "Invalid server name", "You must give your server a name before saving it.");
			return false;
		}

		return validateHostAndPort();
	}

	/**
	 * Checks in order: non-empty host, non-empty port, numeric port; the first failure shows its
	 * warning. Any value Integer.parseInt accepts passes, e.g. "8080" passes while "80a" throws
	 * NumberFormatException and shows the numerical-port warning.
	 */
	private boolean validateHostAndPort() {
		if(txtInfoHost != null && txtInfoPort != null) {
			if(txtInfoHost.getText().equals("")) {
				MessageDialog.openWarning(shell, "Invalid host", "You must provide a host (either an IP address or a valid URL) to a Code Rally server.");
				return false;
			}	

			if(txtInfoPort.getText().equals("")) {
				MessageDialog.openWarning(shell, "Invalid port number", "Please specfiy a port number.");
				return false;
			} else {
				try {
					Integer.parseInt(txtInfoPort.getText());
				} catch (NumberFormatException e) {
					MessageDialog.openWarning(shell, "Invalid port number", "Please specfiy a numerical port number.");
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void update(String newValue) {
		lblLogin.setText(newValue);
		Server s = getSelectedServer();
		processLogin(s, true);
	}
}
