/*
 * Checks TimeManager's rules: the next and previous departure from a list of hours, whether an
 * hour is still ahead on a service day, which schedule phase a date gets, and how the server date
 * becomes a compact timestamp. The hour tests build times one minute either side of the live
 * clock, after awayFromServiceDayEdges waits until the clock is clear of the minutes where the day
 * or service day turns. The phase test needs the database that TestSupport.firstStart downloads.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.ConnectionManager;
import selvetro.group.hftransit.managers.TimeManager;

/** The time rules of the next departures, the schedule days, the alarms and the server's date. */
@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void nextAndPreviousHourAroundMidnightAndAtTheEndOfTheDay() throws Exception {
		Calendar now = awayFromServiceDayEdges();
		TimeManager time = new TimeManager(app, null);
		// behind and ahead are one minute either side of now; end is the label both selectors
		// return when no hour fits.
		String behind = hour(now, -1), ahead = hour(now, 1), end = app.getString(R.string.label_end);

		assertEquals(ahead, time.selectNextHour(list(behind, ahead)));
		assertEquals(behind, time.selectPreviousHour(list(behind, ahead)));
		// A departure after midnight, listed last, is still to come
		assertEquals("03:59", time.selectNextHour(list(behind, "03:59")));
		assertEquals(behind, time.selectPreviousHour(list(behind, "03:59")));
		// With no later departure the next hour is the end label, and with no earlier one so is
		// the previous hour.
		assertEquals(end, time.selectNextHour(list(behind)));
		assertEquals(end, time.selectPreviousHour(list(ahead)));
	}

	@Test
	public void checkNextHourTakesEarlyHoursAsTheNextDay() throws Exception {
		Calendar now = awayFromServiceDayEdges();
		TimeManager time = new TimeManager(app, null);
		// Before 04:00 the service day is yesterday's
		Calendar serviceDay = (Calendar) now.clone();
		// For example, at 03:30 the date passed is yesterday's, and hour(now, 1) is still ahead on
		// it.
		if (now.get(Calendar.HOUR_OF_DAY) < 4)
			serviceDay.add(Calendar.DAY_OF_MONTH, -1);

		assertTrue(time.checkNextHour(hour(now, 1), date(serviceDay)));
		assertFalse(time.checkNextHour(hour(now, -1), date(serviceDay)));
		// Moved to the last day of its month, the service date is never before today, and 03:59 on
		// it counts as ahead even when the early hours fall in the next month.
		serviceDay.set(Calendar.DAY_OF_MONTH, serviceDay.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertTrue(time.checkNextHour("03:59", date(serviceDay)));
	}

	@Test
	public void schedulePhaseExceptionFirstThenWeekdayElseNone() throws Exception {
		TestSupport.firstStart();
		TimeManager time = new TimeManager(app, new HFDatabaseHandler(app));

		// Dates are yyyyMMdd. An exception date gets the exception's phase before the weekday rule
		// is tried, plain days map by weekday, and a date that no season covers gives -1.
		assertEquals(4, time.selectSchedulePhase("20251225"));
		assertEquals(1, time.selectSchedulePhase("20260105"));
		assertEquals(2, time.selectSchedulePhase("20260110"));
		assertEquals(3, time.selectSchedulePhase("20260111"));
		assertEquals(-1, time.selectSchedulePhase("18991231"));
	}

	@Test
	public void serverDateBecomesTheFileDate() {
		// The sync date read from the server holds the date in "yyyy-MM-dd HH:mm:ss" form.
		String serverDate = new ConnectionManager(app).getSyncDate().getServerDate();

		assertEquals("2026-01-05 10:00:00", serverDate);
		// The full form loses its separators, giving yyyyMMddHHmmss; a date-only value comes back
		// unchanged, dashes included.
		assertEquals("20260105100000", TimeManager.convertDateToFormatYYYYMMDDHHMMSS(serverDate));
		assertEquals("2026-01-05", TimeManager.convertDateToFormatYYYYMMDDHHMMSS("2026-01-05"));
	}

	/** The clock, once it is clear of 00:00, 03:59 and 04:00 and of the next minute's turn. */
	private static Calendar awayFromServiceDayEdges() throws InterruptedException {
		while (true) {
			Calendar now = Calendar.getInstance();
			// Minutes from midnight: 0 is 00:00, 239 is 03:59 and 240 is 04:00. Fewer than 55
			// seconds leaves the asserts time to run before the minute turns.
			int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			if (minute != 0 && minute != 239 && minute != 240 && now.get(Calendar.SECOND) < 55)
				return now;
			Thread.sleep(1000);
		}
	}

	/**
	 * At 00:00 an offset of −1 would give 23:59, which is why the tests steer clear of midnight.
	 */
	private static String hour(Calendar now, int minutes) {
		Calendar time = (Calendar) now.clone();
		time.add(Calendar.MINUTE, minutes);
		return String.format("%1$tH:%1$tM", time);
	}

	private static String date(Calendar day) {
		return String.format("%1$td-%1$tm-%1$tY", day);
	}

	private static ArrayList<String> list(String... hours) {
		return new ArrayList<>(Arrays.asList(hours));
	}
}
