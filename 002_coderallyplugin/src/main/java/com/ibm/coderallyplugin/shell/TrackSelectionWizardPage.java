package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.track.Track;
import com.ibm.coderallyplugin.model.Server;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Page with the race tabs, plus a login row when a server is given. As an IServerUpdateListener it
 * receives the new username through update.
 */
public class TrackSelectionWizardPage extends WizardPage implements IServerUpdateListener {

	public enum RaceTab {
		SINGLE_RACE_TAB, CLOUD_RACE_TAB
	}
	
	TrackSelectionSingleRaceTab singleRaceTab;
	TrackSelectionCloudRaceTab cloudRaceTab;
	
	Label lblLogin;
	Button buttonLogin;
	
	/**
	 * Starts on the single race tab because that tab item is created first and shown by default.
	 */
	RaceTab selectedTab = RaceTab.SINGLE_RACE_TAB;
	List<Track> tracks = new ArrayList<Track>();
	final boolean showCloudTab;
	protected Server server;
	
	/**
	 * Constructor.
	 * @param server: server the races are entered on; may be null.
	 * @param tracks: list of tracks to be used by this wizard.
	 * @param showCloudTab: true if the cloud tab should be shown.
	 */
	protected TrackSelectionWizardPage(Server server, List<Track> tracks, boolean showCloudTab) {
		super(TrackSelectionWizardPage.class.getName());
        setDefaultDescription();
        
		this.tracks = tracks;
		this.showCloudTab = showCloudTab;
		this.server = server;
		// Both tabs are built here, before createControl, because createTabFolder asks them for
		// their composites. cloudRaceTab stays null when showCloudTab is false, so getCloudRaceTab
		// then returns null.
		singleRaceTab = new TrackSelectionSingleRaceTab(this, tracks);
		if (showCloudTab) {
			cloudRaceTab = new TrackSelectionCloudRaceTab(this, tracks);
		}
	}

	/**
	 * This method is used to define the default title and description and error message for this wizard page.
	 */
	public void setDefaultDescription() {
		setTitle("Enter a race");
		setDescription("Enter a race");
		setErrorMessage(null);
	}
	
	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		
		// Create the main composite which contains everything on this page.
		Composite mainWindow = createMainWindowComposite(parent);
		
		// Setup the main composite control.
		setControl(mainWindow);
	}
	
	/** 
	 * Creates the main window's control.
	 * @param parent The parent composite.
	 * @return control The top composite control.
	 */
	private Composite createMainWindowComposite(final Composite parent) {
		
		// Create and setup the main composite.
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		c.setLayout(gridLayout);
	    GridData gd = new GridData();
	    gd = new GridData();
	    gd.horizontalSpan = 2;
	    gd.horizontalAlignment = GridData.FILL;
	    gd.verticalAlignment = GridData.FILL;
	    gd.grabExcessHorizontalSpace = true;
	    gd.grabExcessVerticalSpace = true;
	
	    Composite tabFolder = createTabFolder(c);
	    tabFolder.setLayoutData(gd);
	    
	    // The login row exists only with a server. Otherwise lblLogin and buttonLogin stay null,
	    // which update checks for.
	    if (server != null) {
	    	lblLogin = new Label(c, SWT.PUSH );
			String userName = server.getUsername();
		    gd = new GridData();
		    gd.horizontalSpan = 1;
		    gd.verticalSpan = 1;
		    gd.horizontalAlignment = SWT.LEFT;
		    gd.grabExcessHorizontalSpace = true;
		    gd.widthHint = 500;
		    lblLogin.setLayoutData(gd);
		    // Final copies let the anonymous listener below reach the parent and this page.
		    final Composite finalParent = parent;
	        final TrackSelectionWizardPage finalPage = this;
	        buttonLogin = new Button(c, SWT.PUSH );
	        buttonLogin.setText( "Change User" );
	
	        gd = new GridData();
	        gd.horizontalSpan = 1;
	        gd.verticalSpan = 1;
	        gd.horizontalAlignment = SWT.RIGHT;
	        gd.widthHint = 100;
	        buttonLogin.setLayoutData(gd);
	        buttonLogin.addListener(SWT.Selection, new Listener() {
	        	@Override
	        	public void handleEvent(final Event e)
	        	{
	        		ServerUsernameWindow userNameWindow = new ServerUsernameWindow(finalParent.getShell(), server);
	            	// Registering the page lets the username window call update, which refreshes
	            	// the label and the button text.
	            	userNameWindow.addListener(finalPage);
	            	userNameWindow.open();
	        	}
	        }
	                            );
	        
	        
	        // A null or empty username counts as not logged in, and the button offers Login
	        // instead of Change User.
	        if (userName==null || userName.equals("")) {
				lblLogin.setText("Not logged in");
				buttonLogin.setText("Login");
			} else {
				lblLogin.setText("Logged in as "+userName);
			}
	    }
		return c;
	}
	
	/**
	 * Create the TabFolder consisting of Single Race and Cloud Racer tabs.
	 * @param parent the composite holding the tab folder
	 * @return the created tab folder
	 */
	public Composite createTabFolder(Composite parent) {
		
		// Create the tab folder.
		final TabFolder tabFolder = new TabFolder(parent, SWT.DEFAULT);
		tabFolder.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each tab item carries its tab class as data, compared by identity. The
				// showCloudTab guard matters because cloudRaceTab is null without it.
				if (e.item.getData() == TrackSelectionCloudRaceTab.class) {
					if (showCloudTab) {
						selectedTab = RaceTab.CLOUD_RACE_TAB;
						cloudRaceTab.updateTabState();
					}
				} else if (e.item.getData() == TrackSelectionSingleRaceTab.class) {
					selectedTab = RaceTab.SINGLE_RACE_TAB;
					singleRaceTab.updateTabState();
				}
			}
		});
		
		// Setup and create the Single Race tab.
		TabItem singleTab = new TabItem(tabFolder, SWT.NULL);
		singleTab.setText("Single Race");
		singleTab.setData(TrackSelectionSingleRaceTab.class);
		Composite singleRaceComposite = this.singleRaceTab.createSingleRaceComposite(tabFolder);
		singleTab.setControl(singleRaceComposite);
		
		// Setup and create the Cloud Race Tab.
		if (showCloudTab) {
			TabItem cloudTab = new TabItem(tabFolder, SWT.NULL);
			cloudTab.setText("Cloud Racer");
			cloudTab.setData(TrackSelectionCloudRaceTab.class);
			Composite aiTabComposite = this.cloudRaceTab.createComposite(tabFolder);
			cloudTab.setControl(aiTabComposite);
		}

		// Return the Tab Folder composite which was created.
		return tabFolder;
	}
	
	public RaceTab getSelectedTab() {
		return this.selectedTab;
	}
	
	/**
	 * Scales to targetWidth while keeping the aspect ratio. For example, a 400x300 image at width
	 * 200 gives ratio 2.0 and height 150. The height is truncated, and targetWidth must be
	 * positive or the new Image gets a zero or negative size. The input image is disposed, so
	 * callers must not use it afterwards, and they own the returned image.
	 */
	public static Image resizeImage(Image image, int targetWidth) {
		double ratio = (double) image.getImageData().width / (double) targetWidth;
		int targetHeight =  (int) ((double) image.getImageData().height / ratio);
		Image result = new Image(Display.getDefault(), targetWidth, targetHeight );
		GC gc = new GC(result);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		// Draws the whole source rectangle scaled into the full target size.
		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, targetWidth, targetHeight);
		gc.dispose();
		image.dispose();
		return result;
	}
	
	public TrackSelectionSingleRaceTab getSingleRaceTab() {
		return singleRaceTab;
	}
	
	public TrackSelectionCloudRaceTab getCloudRaceTab() {
		return cloudRaceTab;
	}
	
	@Override
	public void update(String newValue) {
		// Either widget may be null when the page was built without a server or before
		// createControl ran.
		if ( lblLogin != null ) {
			lblLogin.setText("Logged in as "+newValue);
		}
		if ( buttonLogin != null ) {
			buttonLogin.setText("Change User");
		}
	}
}
