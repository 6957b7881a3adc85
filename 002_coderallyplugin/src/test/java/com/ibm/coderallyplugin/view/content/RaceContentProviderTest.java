/*
 * Checks RaceContentProvider's filtering by status and by date range, the midnight cut-off of the
 * TODAY range, and how a race added again replaces its earlier entry. race() builds a RaceJson
 * created the given number of minutes ago. shown() runs getElements with a Filter and maps the
 * result to race ids, so whole results compare as arrays.
 */
package com.ibm.coderallyplugin.view.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.view.content.RaceContentProvider.Filter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RaceContentProviderTest {

	private static RaceJson race(int id, RaceJson.Status status, long ageMinutes) {
		RaceJson race = new RaceJson(id, new Date(System.currentTimeMillis() - ageMinutes * 60000), null);
		race.setStatus(status);
		return race;
	}

	private static Object[] shown(RaceContentProvider content, Filter.Status status, Filter.DateRange range) {
		Object[] races = content.getElements(new Filter(status, range));
		return Arrays.stream(races).map(r -> ((RaceJson) r).getId()).toArray();
	}

	@Test
	void filtersByStatusAndAge() {
		RaceContentProvider content = new RaceContentProvider(25);
		content.addOrUpdateRaces(Arrays.asList(race(1, RaceJson.Status.PENDING, 0), race(2, RaceJson.Status.IN_PROGRESS, 30),
				race(3, RaceJson.Status.FINISHED, 90), race(4, RaceJson.Status.FINISHED, 60 * 24 * 3),
				race(5, RaceJson.Status.FINISHED, 60 * 24 * 20), race(6, RaceJson.Status.FINISHED, 60 * 24 * 60)));

		// A null status keeps all six races, in the order they were added.
		assertArrayEquals(new Object[] { 1, 2, 3, 4, 5, 6 }, shown(content, null, Filter.DateRange.ALL));
		// The PENDING filter also keeps race 2, which is in progress, so it covers every race that
		// is not finished.
		assertArrayEquals(new Object[] { 1, 2 }, shown(content, Filter.Status.PENDING, Filter.DateRange.ALL));
		assertArrayEquals(new Object[] { 3, 4, 5, 6 }, shown(content, Filter.Status.FINISHED, Filter.DateRange.ALL));
		// HOUR keeps the races aged 0 and 30 minutes; race 3, at 90 minutes, is left out.
		assertArrayEquals(new Object[] { 1, 2 }, shown(content, Filter.Status.ALL, Filter.DateRange.HOUR));
		// WEEK keeps the finished races aged 90 minutes and 3 days; 20 days is too old.
		assertArrayEquals(new Object[] { 3, 4 }, shown(content, Filter.Status.FINISHED, Filter.DateRange.WEEK));
		// MONTH adds the race aged 20 days but not the one aged 60 days.
		assertArrayEquals(new Object[] { 3, 4, 5 }, shown(content, Filter.Status.FINISHED, Filter.DateRange.MONTH));
	}

	@Test
	void todayStartsAtMidnight() {
		Calendar now = Calendar.getInstance();
		// now is 00:30, so 20 minutes earlier falls on the same day and 40 minutes earlier on the
		// day before, although both are within the hour.
		now.set(2026, Calendar.MARCH, 2, 0, 30);
		Filter today = new Filter(Filter.Status.ALL, Filter.DateRange.TODAY);
		RaceJson race = new RaceJson(1, new Date(now.getTimeInMillis() - 20 * 60000), null);
		// accept takes the current time as an argument, which lets the test fix the clock.
		assertEquals(true, today.accept(race, now));
		race = new RaceJson(2, new Date(now.getTimeInMillis() - 40 * 60000), null);
		assertEquals(false, today.accept(race, now));
	}

	@Test
	void aRaceSeenAgainReplacesTheOldOne() {
		RaceContentProvider content = new RaceContentProvider(25);
		Object server = new Object();
		RaceJson pending = race(1, RaceJson.Status.PENDING, 0);
		pending.setServer(server);
		RaceJson otherServer = race(1, RaceJson.Status.PENDING, 0);
		// Both races have id 1 but different servers, one of them null, so both are kept as
		// separate entries.
		content.addOrUpdateRaces(Arrays.asList(pending, otherServer));
		RaceJson finished = race(1, RaceJson.Status.FINISHED, 0);
		finished.setServer(server);
		content.addOrUpdateRaces(Arrays.asList(finished));

		Object[] races = content.getElements(new Filter(null, Filter.DateRange.ALL));
		// The finished race matches pending on id and server, so it replaces pending in place.
		// That keeps it first, ahead of the other server's race.
		assertEquals(2, races.length);
		assertEquals(RaceJson.Status.FINISHED, ((RaceJson) races[0]).getStatus());
		assertEquals(RaceJson.Status.PENDING, ((RaceJson) races[1]).getStatus());
	}
}
