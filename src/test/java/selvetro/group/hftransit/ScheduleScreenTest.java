/*
 * Drives the route schedule screen under Robolectric against the data that TestSupport.firstStart
 * downloads, and checks the local database rules behind travel alarms. Each screen test runs
 * firstStart, then opens MyRouteScheduleActivity through open, which passes the route id as the
 * ID_BUS_ROUTE extra. The screen loads its hours on its own threads and posts them to the main
 * looper, so every check waits through TestSupport.waitUntil before asserting. assertDay rebuilds
 * route 1's expected hours from the weekday, so the day checks hold on whatever date the tests
 * run. The alarm test reads the calendar provider through calendar() and the local table through
 * AppDatabaseHandler to see the event, its reminder and the stored link.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.MainBusRouteClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;

/** The route schedule, its route search, travel alarms from an hour; the local database rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreenTest {

	/** The day's phase of route 1 (06:00 to 00:30 every 30/60/90 minutes), after-midnight hours last; next and previous day. */
	@Test
	public void listsTheDaysPhaseAndStepsDays() throws Exception {
		// firstStart fills the schedule database that the screen reads; without it there would be
		// no hours to list.
		TestSupport.firstStart();
		MyRouteScheduleActivity activity = open(1);
		// Leaves day on tomorrow, so the loop below steps back to today and then yesterday,
		// checking each.
		Calendar day = openedDayThenNext(activity);
		// One step at a time: each step loads in its own thread
		for (int step = 0; step < 2; step++) {
			// The ibt_before button moves the screen back one day, so the expected calendar moves
			// back too before assertDay compares.
			activity.findViewById(R.id.ibt_before).performClick();
			day.add(Calendar.DAY_OF_MONTH, -1);
			assertDay(activity, day);
		}
	}

	/** The search box of the schedule screen filters the main routes; a route picked from the result shows its schedule. */
	@Test
	public void searchFiltersMainRoutes() throws Exception {
		TestSupport.firstStart();
		// Opened with no ID_BUS_ROUTE extra; the test then waits for the expandable list of main
		// routes.
		MyRouteScheduleActivity activity = Robolectric.buildActivity(MyRouteScheduleActivity.class).setup().get();
		ExpandableListView routes = activity.findViewById(R.id.exp_list_routes);
		TestSupport.waitUntil(() -> routes.getVisibility() == View.VISIBLE);
		// Five main routes are listed before any filter.
		assertEquals(5, routes.getExpandableListAdapter().getGroupCount());
		activity.findViewById(R.id.ibt_search_route_scl).performClick();
		((EditText) activity.findViewById(R.id.ed_search_route_txt_scl)).setText("Alto");
		// Filtering finishes after setText returns, so the test waits for the group count to drop
		// to one instead of asserting at once.
		TestSupport.waitUntil(() -> routes.getExpandableListAdapter().getGroupCount() == 1);
		ExpandableListAdapter adapter = routes.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// Groups are MainBusRouteClass objects; the only match for the word is route number 3.
		assertEquals("3", ((MainBusRouteClass) adapter.getGroup(0)).getNumber());
		routes.expandGroup(0);
		// With group 0 expanded, its child 1 sits at flat position 2: the group row is 0 and child
		// 0 is 1.
		routes.performItemClick(adapter.getChildView(0, 1, true, null, routes), 2, adapter.getChildId(0, 1));
		ListView hours = activity.findViewById(R.id.list_hours);
		TestSupport.waitUntil(() -> hours.getVisibility() == View.VISIBLE);
		// The label joins the route number and the chosen variant's name.
		assertEquals("3 Praça do Mar", ((TextView) activity.findViewById(R.id.txt_route_schedule_label)).getText().toString());
		assertEquals("06:30", hours.getAdapter().getItem(0));
	}

	/** A day that no season or exception covers opens with the no-schedule warning. */
	@Test
	public void dayWithoutPhaseShowsTheWarning() throws Exception {
		TestSupport.firstStart();
		// The database is opened by file path to remove rows directly; it is closed before the
		// activity opens it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("HorariosDoFunchal").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// With both season definitions and schedule exceptions emptied, no day has a phase.
		db.execSQL("DELETE FROM mSeasonsDefinitions");
		db.execSQL("DELETE FROM mScheduleExceptions");
		db.close();
		MyRouteScheduleActivity activity = open(1);
		TextView txtDay = activity.findViewById(R.id.txt_schedule_day);
		// Even with nothing to list, the label still ends with ", dd-MM-yyyy" for the day the
		// screen opens on.
		assertTrue(TestSupport.waitUntil(() -> txtDay.getText().toString().endsWith(", " + date(scheduleDay()))));
		assertEquals(View.GONE, activity.findViewById(R.id.list_hours).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_warning_schedule).getVisibility());
	}

	/** An hour of tomorrow tapped and confirmed gives a calendar event with reminder and a ticked hour; tapped again and confirmed, it is gone. */
	@Test
	public void hourTapAddsAndRemovesTravelAlarm() throws Exception {
		TestSupport.firstStart();
		MyRouteScheduleActivity activity = open(1);
		// Leaves the screen on tomorrow, so the alarm below is set for tomorrow's 12:00.
		Calendar day = openedDayThenNext(activity);
		ListView list = activity.findViewById(R.id.list_hours);
		// 12:00 is in route 1's list on every weekday: 720 − 360 = 360 minutes, which is 12 steps
		// of 30, 6 of 60 or 4 of 90.
		int i = shown(list).indexOf("12:00");
		// Tapping an unticked hour opens the new-travel popup; its confirme_new_travel_pop button
		// adds the alarm.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		popupButton(R.id.confirme_new_travel_pop).performClick();
		assertEquals(activity.getString(R.string.text_new_alarm_added), ShadowToast.getTextOfLatestToast());

		// Exactly one calendar event is expected, the one just added.
		Cursor events = calendar("events", new String[] {"_id", "title", "dtstart"}, null, null);
		assertEquals(1, events.getCount());
		events.moveToFirst();
		long id = events.getLong(0);
		// The title holds route number, name, variant and hour, then a newline before more text.
		assertTrue(events.getString(1).startsWith("Viagem 3 Alto da Serra (via Rua das Flores) às 12:00\n"));
		// dtstart must be tomorrow at exactly 12:00:00.000 local time, so the clone clears the
		// seconds and milliseconds that Calendar.getInstance carried.
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 12);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTimeInMillis(), events.getLong(2));
		Cursor reminders = calendar("reminders", new String[] {"minutes"}, "event_id=?", new String[] {String.valueOf(id)});
		assertEquals(1, reminders.getCount());
		reminders.moveToFirst();
		// The event's single reminder fires 10 minutes before the start.
		assertEquals(10, reminders.getInt(0));
		AppDatabaseHandler local = new AppDatabaseHandler(activity, null);
		// The local table links route 1, the hour and the dd-MM-yyyy date to the calendar event
		// id.
		assertEquals(id, local.getEventForTravel(1, "12:00", date(day)).getID());
		assertTrue(ticked(list, i));

		// A second tap on a ticked hour opens the delete popup instead of the new-travel popup.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		popupButton(R.id.confirme_delete).performClick();
		assertEquals(activity.getString(R.string.text_travel_unschedule), ShadowToast.getTextOfLatestToast());
		// Removal clears the calendar event, the local link and the row's tick.
		assertEquals(0, calendar("events", new String[] {"_id"}, null, null).getCount());
		assertFalse(local.checkEventForTravel(1, "12:00", date(day)));
		assertFalse(ticked(list, i));
		local.close();
	}

	/** Rules: a favourite is inserted the first time and updated after; a travel is found only when exactly one row matches route, hour and date. */
	@Test
	public void localDatabaseRules() {
		// This test runs no firstStart; the handler is built on the application with a null second
		// argument.
		AppDatabaseHandler local = new AppDatabaseHandler(RuntimeEnvironment.getApplication(), null);
		BusRouteClass route = new BusRouteClass();
		route.setID(4);
		route.setFavorite(true);
		// The first save for route 4 returns 4, the route's id here; the second save below returns
		// 1.
		assertEquals(4, local.updateRouteFavorite(route));
		assertTrue(local.getRouteFavorite(4).isFavorite());
		route.setFavorite(false);
		assertEquals(1, local.updateRouteFavorite(route));
		assertFalse(local.getRouteFavorite(4).isFavorite());

		local.addEventID(10, 1, 3, "12:00", "05-01-2026", "1001", 9);
		// The lookup matches route, hour and date together, so changing any one of the three finds
		// nothing.
		assertTrue(local.checkEventForTravel(3, "12:00", "05-01-2026"));
		assertFalse(local.checkEventForTravel(3, "12:10", "05-01-2026"));
		assertFalse(local.checkEventForTravel(3, "12:00", "06-01-2026"));
		assertFalse(local.checkEventForTravel(2, "12:00", "05-01-2026"));
		// A second row with the same route, hour and date gives two matches, and the check turns
		// false.
		local.addEventID(11, 1, 3, "12:00", "05-01-2026", "1002", 9);
		assertFalse(local.checkEventForTravel(3, "12:00", "05-01-2026"));
		local.close();
	}

	/**
	 * setup() runs the activity through create, start and resume, so the screen starts loading
	 * before it returns.
	 */
	private static MyRouteScheduleActivity open(int route) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRouteScheduleActivity.class);
		intent.putExtra("ID_BUS_ROUTE", route);
		return Robolectric.buildActivity(MyRouteScheduleActivity.class, intent).setup().get();
	}

	/** Checks the day the screen opens on, steps to the next one and checks it; returns that next day. */
	private static Calendar openedDayThenNext(MyRouteScheduleActivity activity) throws Exception {
		Calendar day = scheduleDay();
		assertDay(activity, day);
		activity.findViewById(R.id.ibt_after).performClick();
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertDay(activity, day);
		return day;
	}

	/** The day the screen opens on: before 03:00 the previous day's service is still running. */
	private static Calendar scheduleDay() {
		// For example, at 02:10 the screen opens on the previous date, and at 03:00 it opens on
		// today's.
		Calendar day = Calendar.getInstance();
		if (day.get(Calendar.HOUR_OF_DAY) < 3)
			day.add(Calendar.DAY_OF_MONTH, -1);
		return day;
	}

	/** Route 1 in schedule.sql: from 06:00 to 00:30, every 30 minutes on weekdays, 60 on Saturdays, 90 on Sundays. */
	private static void assertDay(MyRouteScheduleActivity activity, Calendar day) throws Exception {
		int weekDay = day.get(Calendar.DAY_OF_WEEK);
		// Steps in minutes: 30 on weekdays, 60 on Saturdays, 90 on Sundays.
		int step = weekDay == Calendar.SATURDAY ? 60 : weekDay == Calendar.SUNDAY ? 90 : 30;
		ArrayList<String> expected = new ArrayList<>();
		// 360 is 06:00 and 1470 is 24:30; t / 60 % 24 wraps 24 to 0, so after-midnight hours print
		// as 00:xx and stay last. Weekdays end at 1470 (00:30); with steps of 60 or 90 the last
		// value is 1440, printed 00:00.
		for (int t = 360; t <= 1470; t += step)
			expected.add(String.format(Locale.ROOT, "%02d:%02d", t / 60 % 24, t % 60));
		TextView txtDay = activity.findViewById(R.id.txt_schedule_day);
		ListView list = activity.findViewById(R.id.list_hours);
		// Waits until both the label and the list show the day, since each day change reloads on a
		// thread; the asserts below give a clear failure if the wait timed out.
		TestSupport.waitUntil(() -> txtDay.getText().toString().endsWith(date(day)) && shown(list).equals(expected));
		assertTrue(txtDay.getText().toString().endsWith(", " + date(day)));
		assertEquals(expected, shown(list));
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/**
	 * dd-MM-yyyy, the form the day label and the local travel table use.
	 */
	private static String date(Calendar day) {
		return String.format(Locale.ROOT, "%02d-%02d-%d", day.get(Calendar.DAY_OF_MONTH),
				day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
	}

	private static ArrayList<String> shown(ListView list) {
		ArrayList<String> hours = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			hours.add((String) list.getAdapter().getItem(i));
		return hours;
	}

	/**
	 * Builds a fresh row view from the adapter, so the checkbox shows the adapter's current state.
	 */
	private static boolean ticked(ListView list, int i) {
		return ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.ck_set_alarm_hour)).isChecked();
	}

	/**
	 * Robolectric's latest popup window is the one the last tap opened.
	 */
	private static View popupButton(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/**
	 * Queries a calendar provider table by name; with a null sort order the provider's default
	 * order applies.
	 */
	private static Cursor calendar(String table, String[] columns, String selection, String[] args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/" + table), columns, selection, args, null);
	}
}
