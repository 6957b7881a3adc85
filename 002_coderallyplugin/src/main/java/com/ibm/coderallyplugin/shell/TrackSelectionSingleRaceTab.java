/*
 * Builds a two-column panel with a single-selection table of the given tracks, each shown with a
 * thumbnail, beside a table of the user's stored vehicles. Selecting in either table runs
 * updateTabState, which marks the owning wizard page complete only when a track and a vehicle are
 * both selected. The thumbnails this tab makes are kept in a list and disposed of with the panel.
 * createSingleRaceComposite must run first, since the getters read its widgets.
 */
package com.ibm.coderallyplugin.shell;

import com.ibm.coderally.track.Track;
import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.view.content.VehicleContentProvider;
import com.ibm.coderallyplugin.view.label.VehicleLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Single Race tab: a track, shown with its image, and one of the user's vehicles. The page is
 * complete once both are selected.
 */
public class TrackSelectionSingleRaceTab {

	/** Width of the track images in the list. */
	private static final int IMAGE_WIDTH = 160;

	private final TrackSelectionWizardPage page;
	private final List<Track> tracks;
	/**
	 * The resized thumbnails, owned by this tab and freed by the dispose listener.
	 */
	private final List<Image> images = new ArrayList<Image>();
	private Table trackTable;
	private TableViewer vehicleViewer;

	public TrackSelectionSingleRaceTab(TrackSelectionWizardPage page, List<Track> tracks) {
		this.page = page;
		this.tracks = tracks;
	}

	public Composite createSingleRaceComposite(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		// Equal-width columns: the two labels fill the first row, so "Track:" sits above the track
		// table and "Vehicle:" above the vehicle table.
		c.setLayout(new GridLayout(2, true));

		Label lblTrack = new Label(c, SWT.NONE);
		lblTrack.setText("Track:");
		Label lblVehicle = new Label(c, SWT.NONE);
		lblVehicle.setText("Vehicle:");

		// A single listener is shared by both tables, so a change in either one rechecks whether
		// the page is complete.
		SelectionAdapter selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateTabState();
			}
		};

		trackTable = new Table(c, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A preferred height of 300 pixels leaves room for several thumbnail rows.
		gd.heightHint = 300;
		trackTable.setLayoutData(gd);
		for (Track track : tracks) {
			// The library holds the track images; resizeImage disposes the full-size one.
			Image image = TrackSelectionWizardPage.resizeImage(ImageDescriptor.createFromURL(Track.class.getResource(track.getImageURL())).createImage(), IMAGE_WIDTH);
			// SWT images are not freed by the items that show them, so each one is kept for
			// disposal.
			images.add(image);
			TableItem item = new TableItem(trackTable, SWT.NONE);
			item.setText(track.getName());
			item.setImage(image);
			item.setData(track);
		}
		trackTable.addSelectionListener(selectionListener);

		vehicleViewer = new TableViewer(c, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		vehicleViewer.setContentProvider(VehicleContentProvider.getInstance());
		vehicleViewer.setLabelProvider(new VehicleLabelProvider());
		// The shared content provider is also the viewer's input; it lists the stored vehicles.
		vehicleViewer.setInput(VehicleContentProvider.getInstance());
		vehicleViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		vehicleViewer.getTable().addSelectionListener(selectionListener);

		// Disposing the panel frees every thumbnail, since the table items only reference them.
		c.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				for (Image image : images) {
					image.dispose();
				}
			}
		});

		// Nothing is selected yet, so the page starts incomplete.
		updateTabState();
		return c;
	}

	public void updateTabState() {
		page.setPageComplete(getSelectedTrack() != null && getSelectedVehicle() != null);
	}

	/**
	 * @return the selected track, or null.
	 */
	public Track getSelectedTrack() {
		TableItem[] selection = trackTable.getSelection();
		// A SINGLE table has at most one selected row, so the first one is the selection.
		return selection.length == 0 ? null : (Track) selection[0].getData();
	}

	/**
	 * @return the name of the selected vehicle, or null.
	 */
	public String getSelectedVehicle() {
		EclVehicle vehicle = (EclVehicle) ((IStructuredSelection) vehicleViewer.getSelection()).getFirstElement();
		// Only the alias is returned; the caller looks the full vehicle up by this name.
		return vehicle == null ? null : vehicle.getAlias();
	}
}
