/*
 * Builds a two-column SWT panel holding a checkbox table of the given tracks and a spinner for the
 * race count, and reports its state to the owning wizard page. Checking a row runs updateTabState,
 * which marks the page complete only while at least one track is checked. The wizard reads
 * getSelectedTracks and getMaxRaces afterwards. createComposite must run before the other methods,
 * which use the widgets it makes.
 */
package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.track.Track;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Cloud Racer tab: the tracks an agent races on and how many races it enters. The page is
 * complete once a track is checked.
 */
public class TrackSelectionCloudRaceTab {

	private final TrackSelectionWizardPage page;
	private final List<Track> tracks;
	private Table trackTable;
	private Spinner spinnerMaxRaces;

	public TrackSelectionCloudRaceTab(TrackSelectionWizardPage page, List<Track> tracks) {
		this.page = page;
		this.tracks = tracks;
	}

	public Composite createComposite(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));

		Label lblTracks = new Label(c, SWT.NONE);
		lblTracks.setText("Tracks:");
		lblTracks.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		// In a CHECK table, toggling a box also fires the selection listener, so the page state
		// follows checks as well as row clicks.
		trackTable = new Table(c, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL);
		trackTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		for (Track track : tracks) {
			TableItem item = new TableItem(trackTable, SWT.NONE);
			item.setText(track.getName());
			// Each row carries its Track, which getSelectedTracks reads back from the checked
			// rows.
			item.setData(track);
		}
		trackTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateTabState();
			}
		});

		Label lblMaxRaces = new Label(c, SWT.NONE);
		lblMaxRaces.setText("Number of races:");
		spinnerMaxRaces = new Spinner(c, SWT.BORDER);
		// The spinner starts at 1, with a range of 1 to 100, no decimal digits, a step of 1 and a
		// page step of 10.
		spinnerMaxRaces.setValues(1, 1, 100, 0, 1, 10);
		return c;
	}

	public void updateTabState() {
		page.setPageComplete(!getSelectedTracks().isEmpty());
	}

	/**
	 * @return one entry for each checked track: its name and the {@link Track}.
	 */
	public List<Object[]> getSelectedTracks() {
		List<Object[]> selected = new ArrayList<Object[]>();
		for (TableItem item : trackTable.getItems()) {
			if (item.getChecked()) {
				Track track = (Track) item.getData();
				// The name comes first: callers read index 0 as the track's name.
				selected.add(new Object[] { track.getName(), track });
			}
		}
		return selected;
	}

	public int getMaxRaces() {
		return spinnerMaxRaces.getSelection();
	}
}
