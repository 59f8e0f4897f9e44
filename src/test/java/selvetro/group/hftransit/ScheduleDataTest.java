/*
 * Checks HFDatabaseHandler queries on the schedule database that TestSupport.firstStart downloads
 * before each test: merged and ordered departure hours, the check for all tables, main-route
 * search, and bus positions by stop index. Each test gets a new handler from the download step.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selvetro.group.hftransit.classes.MainBusRouteClass;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;

/** The downloaded schedule database as the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDataTest {

	private HFDatabaseHandler db;

	@Before
	public void download() throws Exception {
		TestSupport.firstStart();
		db = new HFDatabaseHandler(RuntimeEnvironment.getApplication());
	}

	@Test
	public void childRouteHoursMergeAndAfterMidnightHoursComeLast() throws Exception {
		// Route 5 runs as a variant of route 4 (07:15 to 23:15 hourly), route 4 every 30 minutes from 07:00 to 01:00
		List<String> merged = db.getSchedulePhaseForRoute(4, 1).getHours();
		// 37 half-hourly departures of route 4 (07:00 to 01:00) plus 17 hourly ones of route 5
		// (07:15 to 23:15) make 54, sorted together.
		assertEquals(37 + 17, merged.size());
		assertEquals(Arrays.asList("07:00", "07:15", "07:30"), merged.subList(0, 3));
		assertTrue(merged.contains("23:15"));
		// Hours after midnight sort after 23:30, so the last four entries start at index 50.
		assertEquals(Arrays.asList("23:30", "00:00", "00:30", "01:00"), merged.subList(50, 54));

		List<String> single = db.getSchedulePhaseForRoute(1, 1).getHours();
		assertEquals("06:00", single.get(0));
		assertEquals(Arrays.asList("23:30", "00:00", "00:30"), single.subList(single.size() - 3, single.size()));

		// Route 3 runs around the clock: its service day runs from 04:00 to 03:50
		List<String> allDay = db.getSchedulePhaseForRoute(3, 1).getHours();
		// For a route that runs all day, the list starts at 04:00, and 03:50 comes last.
		assertEquals("04:00", allDay.get(0));
		assertEquals("03:50", allDay.get(allDay.size() - 1));
	}

	@Test
	public void allTablesOrNone() {
		assertTrue(db.existsAllTables());
		// Dropping just the mPVN table is enough to make the check false.
		db.getWritableDatabase().execSQL("DROP TABLE mPVN");
		assertFalse(db.existsAllTables());
	}

	@Test
	public void searchFindsEachMainRouteOnceByItsOrByADirectionName() {
		// Route 7 is not among the matches, and each main route is listed once even when several
		// of its directions match.
		assertEquals(Arrays.asList("3", "12", "81", "95"), numbers(db.searchForMainRoutes("mar")));
		List<MainBusRouteClass> found = db.searchForMainRoutes("Hospital");
		assertEquals(Arrays.asList("12"), numbers(found));
		// The matched main route keeps both of its directions, not only the one whose name
		// matched.
		assertEquals(2, found.get(0).getBusRouteList().size());
	}

	@Test
	public void busPositionIsTheIndexOfTheStopInRouteOrder() {
		// The index counts from 0 in route 3's stop order; its nine stops take indexes 0 to 8, so
		// 9 gives null.
		assertEquals("1001", db.getBusPosForRoute(3, 0).getBusStopClass().getCode());
		assertEquals("1007", db.getBusPosForRoute(3, 3).getBusStopClass().getCode());
		assertEquals("1006", db.getBusPosForRoute(3, 8).getBusStopClass().getCode());
		assertNull(db.getBusPosForRoute(3, 9));
	}

	private static List<String> numbers(List<MainBusRouteClass> routes) {
		List<String> numbers = new ArrayList<>();
		for (MainBusRouteClass route : routes)
			numbers.add(route.getNumber());
		return numbers;
	}
}
