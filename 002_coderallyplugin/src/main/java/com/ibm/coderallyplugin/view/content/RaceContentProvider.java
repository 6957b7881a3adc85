package com.ibm.coderallyplugin.view.content;

import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.Server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * The races of the stored servers' users, fetched from the servers and shown through a
 * {@link Filter}, which is the viewer's input.
 */
public class RaceContentProvider implements IStructuredContentProvider {

	/**
	 * Which races the viewer shows. A null status or date range lets every race through.
	 */
	public static class Filter {

		public enum Status {
			/** Races not finished yet: pending or in progress. */
			PENDING,
			FINISHED,
			ALL
		}

		public enum DateRange {
			HOUR, TODAY, WEEK, MONTH, ALL
		}

		public Status status;
		public DateRange dateRange;

		public Filter(Status status, DateRange dateRange) {
			this.status = status;
			this.dateRange = dateRange;
		}

		/**
		 * @return whether the race passes the filter at the given time.
		 */
		public boolean accept(RaceJson race, Calendar now) {
			// && binds tighter than ||. PENDING keeps every race not finished, FINISHED keeps only
			// finished ones, and ALL or null skips this test.
			if (status == Status.PENDING && race.getStatus() == RaceJson.Status.FINISHED
					|| status == Status.FINISHED && race.getStatus() != RaceJson.Status.FINISHED) {
				return false;
			}
			// A copy, so the caller's now stays the same for every race of one getElements call.
			Calendar from = (Calendar) now.clone();
			if (dateRange == DateRange.HOUR) {
				from.add(Calendar.HOUR_OF_DAY, -1);
			} else if (dateRange == DateRange.TODAY) {
				// TODAY starts at local midnight.
				from.set(Calendar.HOUR_OF_DAY, 0);
				from.set(Calendar.MINUTE, 0);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);
			} else if (dateRange == DateRange.WEEK) {
				// Seven days back from now, not a calendar week.
				from.add(Calendar.DAY_OF_MONTH, -7);
			} else if (dateRange == DateRange.MONTH) {
				// One calendar month back, clamped to month length: 31 March gives 28 or 29
				// February at the same time of day.
				from.add(Calendar.MONTH, -1);
			} else {
				// ALL or a null range accepts the race without reading its creation date.
				return true;
			}
			// A race created exactly at the boundary passes.
			return !race.getCreated().before(from.getTime());
		}
	}

	private final List<RaceJson> races = new ArrayList<RaceJson>();
	private int fetchNumber;
	private TableViewer parent;

	/**
	 * @param fetchNumber how many races to fetch from each server, 0 for all.
	 */
	public RaceContentProvider(int fetchNumber) {
		this.fetchNumber = fetchNumber;
	}

	public void setParent(TableViewer parent) {
		this.parent = parent;
	}

	public void setFetchNumber(int fetchNumber) {
		this.fetchNumber = fetchNumber;
	}

	public synchronized void clearExistingRaces() {
		races.clear();
	}

	/**
	 * Adds the races, replacing those of the same server and id.
	 */
	public synchronized void addOrUpdateRaces(List<RaceJson> newRaces) {
		for (RaceJson race : newRaces) {
			int i = 0;
			// Servers are compared by identity, so only races from the same Server object replace
			// each other.
			while (i < races.size() && !(races.get(i).getId() == race.getId() && races.get(i).getServer() == race.getServer())) {
				i++;
			}
			if (i < races.size()) {
				races.set(i, race);
			} else {
				races.add(race);
			}
		}
	}

	/**
	 * Fetches the races of each stored server's user on a new thread, then refreshes the viewer.
	 */
	public void refreshRacesOnNewThread() {
		new Thread("Code Rally races") {
			@Override
			public void run() {
				for (Server server : ServerContentProvider.getInstance().getServers()) {
					// A negative user id means no user has been acquired on that server.
					if (server.getUserId() < 0) {
						continue;
					}
					List<RaceJson> fetched = CodeRallyClient.getUserRaces(server.getServerUrl(), server.getUserId(), fetchNumber);
					if (fetched != null) {
						for (RaceJson race : fetched) {
							race.setServer(server);
						}
						// A failed fetch returns null and keeps the races already held for that
						// server.
						addOrUpdateRaces(fetched);
					}
				}
				final TableViewer viewer = parent;
				if (viewer != null) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// The view may have been closed before this runs.
							if (!viewer.getControl().isDisposed()) {
								viewer.refresh();
							}
						}
					});
				}
			}
		}.start();
	}

	@Override
	public synchronized Object[] getElements(Object input) {
		Filter filter = (Filter) input;
		Calendar now = Calendar.getInstance();
		List<RaceJson> shown = new ArrayList<RaceJson>();
		for (RaceJson race : races) {
			if (filter.accept(race, now)) {
				shown.add(race);
			}
		}
		return shown.toArray();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
