package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import selvetro.group.hftransit.adapters.ScheduleMainRouteAdapter;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;

/** The routes screen (first start, routes list, route search, favourites). */
@RunWith(RobolectricTestRunner.class)
public class RoutesScreenTest {

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void firstStartDownloadsStoresSyncDateAndListsRoutes() throws Exception {
		MyRoutesActivity activity = TestSupport.firstStart();

		assertEquals("2026-01-05 10:00:00", new HFDatabaseHandler(activity).getSyncUpdate().getServerDate());
		assertEquals(Arrays.asList("3", "7", "12", "81", "95"), numbers(activity.findViewById(R.id.exp_list_routes)));
	}

	@Test
	public void failedDownloadShowsFirstSyncToastAndCloses() throws Exception {
		// Server unreachable at the first start
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		Device.setUp(true);
		MyRoutesActivity first = Robolectric.buildActivity(MyRoutesActivity.class).setup().get();
		assertTrue(TestSupport.waitUntil(first::isFinishing));
		assertEquals(first.getString(R.string.text_message_first_sync), ShadowToast.getTextOfLatestToast());

		// An update whose database file the server does not have
		clearProxy();
		TestSupport.firstStart();
		ShadowToast.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRoutesActivity.class)
				.putExtra("GO_FOR_UPDATE", true).putExtra("UPDATE_DATE", "20000101000000");
		MyRoutesActivity update = Robolectric.buildActivity(MyRoutesActivity.class, intent).setup().get();
		assertTrue(TestSupport.waitUntil(update::isFinishing));
		assertEquals(first.getString(R.string.text_message_first_sync), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directionsShowNextAndPreviousDepartureTickedWhereATravelExists() throws Exception {
		MyRoutesActivity activity = TestSupport.firstStart();
		ExpandableListView list = activity.findViewById(R.id.exp_list_routes);
		int route = ((ScheduleMainRouteAdapter) list.getExpandableListAdapter()).getChild(0, 0).getID();
		String end = activity.getString(R.string.label_end);
		String next = expected(route, true, end);

		// Main route "3" opens into its two directions, the first one showing its next departure
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		boolean shown = TestSupport.waitUntil(() -> list.getChildCount() > 2 && showing(list, activity.getString(R.string.label_next), next, expected(route, true, end)));
		assertTrue(text(list.getChildAt(1), R.id.txt_next_row_route_cp), shown);

		// The toggle switches to the previous departure (once its own refresh is done: rows
		// computed before the toggle may show briefly under the new label)
		String previous = expected(route, false, end);
		activity.findViewById(R.id.tg_previous_next).performClick();
		shown = TestSupport.waitUntil(() -> showing(list, activity.getString(R.string.label_previous), previous, expected(route, false, end)));
		assertTrue(text(list.getChildAt(1), R.id.txt_next_row_route_cp), shown);

		// Before the first departure of the day back to the next one, which then exists
		if (text(list.getChildAt(1), R.id.txt_next_row_route_cp).equals(end)) {
			activity.findViewById(R.id.tg_previous_next).performClick();
			assertTrue(TestSupport.waitUntil(() -> showing(list, activity.getString(R.string.label_next), expected(route, true, end), expected(route, true, end))));
		}

		// Travels on the direction's departures: "update" ticks its row, not the other direction's
		List<String> hours = todaysDepartures(route);
		AppDatabaseHandler local = new AppDatabaseHandler(activity, null);
		// Departures from 00:00 to 02:59 are tomorrow's until midnight
		Calendar night = Calendar.getInstance();
		if (night.get(Calendar.HOUR_OF_DAY) > 3)
			night.add(Calendar.DAY_OF_MONTH, 1);
		for (int i = 0; i < hours.size(); i++) {
			String hour = hours.get(i);
			Calendar day = hour.compareTo("03:") < 0 ? night : Calendar.getInstance();
			local.addEventID(i + 1, i + 1, route, hour, String.format("%td-%<tm-%<tY", day), "1001", 10);
		}
		local.close();
		CheckBox ticked = list.getChildAt(1).findViewById(R.id.ck_set_alarm_cp);
		assertFalse(ticked.isChecked());
		shadowOf(activity).clickMenuItem(R.id.action_update);
		assertTrue(TestSupport.waitUntil(ticked::isChecked));
		assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.ck_set_alarm_cp)).isChecked());
	}

	@Test
	public void searchBoxFiltersMainRoutes() throws Exception {
		MyRoutesActivity activity = TestSupport.firstStart();
		EditText box = activity.findViewById(R.id.ed_search_route_txt);

		activity.findViewById(R.id.ibt_search_route).performClick();
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText("Quinta");
		assertTrue(TestSupport.waitUntil(() -> numbers(activity.findViewById(R.id.exp_list_routes)).equals(Arrays.asList("12"))));
	}

	@Test
	public void favouriteOnAndOffFromTheOptionsPopup() throws Exception {
		List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		MyRoutesActivity activity = TestSupport.firstStart();
		ExpandableListView list = activity.findViewById(R.id.exp_list_routes);
		ListView favourites = activity.findViewById(R.id.list_my_favorite_routes);

		// Main route "7" opens into its direction; its long-press options set it favourite
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertTrue(TestSupport.waitUntil(() -> list.getChildCount() > 2));
		list.getChildAt(2).performLongClick();
		toggleFavouriteInPopup();
		activity.findViewById(R.id.tg_fav_routes).performClick();
		assertTrue(TestSupport.waitUntil(() -> favourites.getVisibility() == View.VISIBLE && favourites.getChildCount() == 1));
		assertEquals("7", text(favourites.getChildAt(0), R.id.txt_number_row_route_p));
		assertTrue(text(favourites.getChildAt(0), R.id.txt_name_row_route_p).contains("Circular do Centro"));
		// The lone favourite shows its next departure (or the end label), as the directions do
		int route = ((ScheduleMainRouteAdapter) list.getExpandableListAdapter()).getChild(1, 0).getID();
		String end = activity.getString(R.string.label_end);
		String next = expected(route, true, end);
		TextView label = favourites.getChildAt(0).findViewById(R.id.txt_next_previous_label_p);
		TextView departure = favourites.getChildAt(0).findViewById(R.id.txt_next_row_route_p);
		boolean shown = TestSupport.waitUntil(() -> label.getText().toString().equals(activity.getString(R.string.label_next))
				&& (departure.getText().toString().equals(next) || departure.getText().toString().equals(expected(route, true, end))));
		assertTrue(departure.getText().toString(), shown);

		// The same options from the favourites panel take it off
		favourites.getChildAt(0).performLongClick();
		toggleFavouriteInPopup();
		assertTrue(TestSupport.waitUntil(() -> favourites.getVisibility() == View.GONE
				&& activity.findViewById(R.id.txt_no_fav).getVisibility() == View.VISIBLE));
		// The hours refresh 2 s later finds no favourite row, and none of the screen's threads dies
		long refreshed = System.currentTimeMillis() + 3000;
		TestSupport.waitUntil(() -> System.currentTimeMillis() > refreshed);
		assertEquals(new ArrayList<Throwable>(), died);
	}

	private static void toggleFavouriteInPopup() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_favorite).performClick();
	}

	/** Whether the first direction shows the label and one of the departures. */
	private static boolean showing(ExpandableListView list, String label, String departure, String orDeparture) {
		String shown = text(list.getChildAt(1), R.id.txt_next_row_route_cp);
		return text(list.getChildAt(1), R.id.txt_next_previous_label_cp).equals(label) && (shown.equals(departure) || shown.equals(orDeparture));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The main route numbers shown in the list. */
	private static List<String> numbers(ViewGroup list) {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			numbers.add(text(list.getChildAt(i), R.id.txt_number_row_route_g));
		return numbers;
	}

	/** The route's departures in the downloaded database for the service day (it ends at 04:00): weekdays 1, Saturday 2, Sunday 3, 24-26 Dec 2025 4. */
	private static List<String> todaysDepartures(int route) {
		Calendar day = Calendar.getInstance();
		if (day.get(Calendar.HOUR_OF_DAY) < 4)
			day.add(Calendar.DAY_OF_MONTH, -1);
		String date = String.format("%tY%<tm%<td", day);
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		int phase = date.compareTo("20251224") >= 0 && date.compareTo("20251226") <= 0 ? 4
				: weekday == Calendar.SATURDAY ? 2 : weekday == Calendar.SUNDAY ? 3 : 1;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("HorariosDoFunchal").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT hours FROM mScheduleHasHours JOIN mSchedule ON scheduleIdSchedule = _idSchedule"
				+ " WHERE rootIdRoot = ? AND phaseSchedule = ?", new String[] { String.valueOf(route), String.valueOf(phase) });
		List<String> hours = new ArrayList<String>();
		while (cursor.moveToNext())
			hours.add(cursor.getString(0));
		cursor.close();
		db.close();
		return hours;
	}

	/** The first departure at or after now (next), or the last before now (after midnight only among the night's), of the service day; else the end label. */
	private static String expected(int route, boolean next, String end) {
		List<String> hours = todaysDepartures(route);
		Calendar now = Calendar.getInstance();
		int minute = serviceMinute(String.format("%tH:%<tM", now));
		String found = end;
		int best = next ? Integer.MAX_VALUE : -1;
		for (String hour : hours) {
			int m = serviceMinute(hour);
			if (next ? m >= minute && m < best : m < minute && m > best && (minute < 1440 || m >= 1440)) {
				best = m;
				found = hour;
			}
		}
		return found;
	}

	/** Minutes after the service day's midnight: 00:00-03:59 count after 23:59. */
	private static int serviceMinute(String hour) {
		int m = Integer.parseInt(hour.substring(0, 2)) * 60 + Integer.parseInt(hour.substring(3, 5));
		return m < 240 ? m + 1440 : m;
	}
}
