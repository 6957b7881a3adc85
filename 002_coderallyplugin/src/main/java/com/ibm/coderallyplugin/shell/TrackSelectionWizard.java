package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.util.json.TrackJson;
import com.ibm.coderallyplugin.model.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * Single-page wizard. After performFinish the caller reads either the single-race results (track,
 * vehicle) or the cloud results (tracks, max races), depending on isSingleRaceTabSelected.
 */
public class TrackSelectionWizard extends Wizard {
	
	TrackSelectionWizardPage wizardPage;
	TrackJson[] modelTracks;

	String resultSelectedVehicle;
	TrackJson resultSelectedTrack;
	List<Object[]> resultCloudTracks;
	/**
	 * Stays -1 until a cloud-race finish stores the tab's value.
	 */
	int resultMaxRaces = -1;
	final boolean showCloudTab;
	protected Server server;
	
	/**
	 * Create the wizard.
	 * @param server: server the races are entered on; may be null.
	 * @param modelTracks: tracks from server model which are downloaded and ready for use
	 * @param showCloudTab: true to show the cloud tab; false to hide it.
	 */
	public TrackSelectionWizard(Server server, TrackJson[] modelTracks, boolean showCloudTab) {
		
		setWindowTitle("Enter a race");
		
		// Copy downloaded tracks list from model object.
		this.modelTracks = modelTracks;
		
		// The wizard is allowed to only load show cloud tracks if the construction parameter specifies that cloud tracks are to be shown.
		this.showCloudTab = showCloudTab;
		this.server = server;
		
		// Get all the known tracks
		List<Track> tracks = new ArrayList<Track>(Tracks.getTracks());
		
		// Remove track which are not downloaded from the model; this way, a user cannot race a track which is not downloaded and ready for play.
		Iterator<Track> it = tracks.iterator();
		// Keeps a known track only if some model track has the same name, ignoring case. An empty
		// modelTracks leaves the page with no tracks, and a null one throws here.
		while (it.hasNext()) {
			Track track = it.next();
			boolean trackFound = false;
			for (TrackJson modelTrack : modelTracks) {
				if (modelTrack.getName().equalsIgnoreCase(track.getName())) {
					trackFound = true;
					break;
				}
			}
			if (!trackFound) {
				// Removal goes through the iterator, so the loop is not broken, and it only
				// changes this local copy of Tracks.getTracks().
				it.remove();
			}
		}
		
		wizardPage = new TrackSelectionWizardPage(server, tracks, showCloudTab);
	}

	/**
	 * Add wizard pages.
	 */
	@Override
	public void addPages() {
		addPage(wizardPage);
	}

	/**
	 * On finish.
	 */
	@Override
	public boolean performFinish() {
		
		// Simply preset all result properties to null.
		resultSelectedTrack = null;
		resultSelectedVehicle = null;
		
		// Obtain either a single race result, or a cloud race result, based on which tab is selected.
		if (this.isSingleRaceTabSelected()) {
			
			// Dig out the model track object matching the track selected in the list widget.
			Track track = wizardPage.getSingleRaceTab().getSelectedTrack();
			
			// We loop over the full list of tracks as provided by this wizard's constructor, looking for the
			// track which matches the one the user selected.
			for (TrackJson modelTrack : this.modelTracks) {
				// The name match ignores case, as the constructor filter does. If nothing matches,
				// resultSelectedTrack stays null.
				if (modelTrack.getName().equalsIgnoreCase(track.getName())) {
					this.resultSelectedTrack = modelTrack;
					break;
				}
			}
			this.resultSelectedVehicle = wizardPage.getSingleRaceTab().getSelectedVehicle();
			return true;
			
		} else {
			
			this.resultCloudTracks = wizardPage.getCloudRaceTab().getSelectedTracks();
			this.resultMaxRaces = wizardPage.getCloudRaceTab().getMaxRaces();
			
			return true;
		}
	}
	
	/**
	 * Callers use this after finishing to decide which getters hold results.
	 */
	public boolean isSingleRaceTabSelected() {
		if (wizardPage.getSelectedTab() == TrackSelectionWizardPage.RaceTab.SINGLE_RACE_TAB) {
			return true;
		} else {
			return false;
		}
	}
	
	public TrackJson getSelectedTrack() {
		return resultSelectedTrack;
	}
	
	public String getSelectedVehicle() {
		return resultSelectedVehicle;
	}
	
	public List<Object[]> getSelectedTracks() {
		return resultCloudTracks;
	}
	
	public int getMaxRaces() {
		return resultMaxRaces;
	}
}
