/*
 * Robolectric tests that drive MyAlarmActivity through its views, dialogs and popup, then check
 * each effect in up to three places: the latest toast, the calendar provider's events table and
 * the local AppDatabaseHandler rows. Both tests call TestSupport.firstStart first and add one
 * alarm for tomorrow through addAlarm. The main looper is idled after actions so that posted UI
 * work runs before the assertions.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selvetro.group.hftransit.handlers.AppDatabaseHandler;

/** The alarms screen: its new-alarm form, the list of upcoming alarms, edit by tap, delete by long-press. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {

	/** The form (route, date, hour) creates a calendar event that the list shows; a tap edits it and the event follows. */
	@Test
	public void formCreatesListedAlarmAndTapEditsIt() throws Exception {
		TestSupport.firstStart();
		MyAlarmActivity activity = Robolectric.buildActivity(MyAlarmActivity.class).setup().get();
		Calendar day = Calendar.getInstance();
		// Tomorrow keeps the alarm in the future; Calendar.add rolls over month and year ends.
		day.add(Calendar.DAY_OF_MONTH, 1);
		ListView list = addAlarm(activity, day);
		assertEquals(activity.getString(R.string.text_new_alarm_added), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The trailing newline shows that the hour ends the row's first line, with more text after
		// it.
		assertTrue(text(row, R.id.txt_route_e).startsWith("Viagem 3 Praça do Mar às 12:30\n"));
		// The form shows the date with dashes, the row with slashes.
		assertEquals(date(day).replace('-', '/'), text(row, R.id.txt_date_e));
		assertEquals("10m", text(row, R.id.txt_alarm_e));
		// Taken before the edit so the test can prove the edit changes this event rather than
		// adding one; event() also requires exactly one event.
		long id = event()[0];
		assertEquals(at(day, 12, 30), event()[1]);

		// The form open on another route: the tap loads the alarm's route with its hour
		activity.findViewById(R.id.tg_new_alarm_a).performClick();
		select(activity.findViewById(R.id.sp_route_na), "3 Alto da Serra (via Rua das Flores)");
		list.performItemClick(row, 0, 0);
		// Gives the item-click handling time to refill the route and hour spinners.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("3 Praça do Mar", ((Spinner) activity.findViewById(R.id.sp_route_na)).getSelectedItem().toString());
		assertEquals("12:30", ((Spinner) activity.findViewById(R.id.sp_hour_na)).getSelectedItem().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_cancel_edit_na).getVisibility());
		assertEquals(activity.getString(R.string.label_edit_alarm_a), text(activity.getWindow().getDecorView(), R.id.txt_context_new_alarm));
		select(activity.findViewById(R.id.sp_hour_na), "15:30");
		activity.findViewById(R.id.bt_confirme_na).performClick();
		assertEquals(activity.getString(R.string.text_travel_alarm_updated), ShadowToast.getTextOfLatestToast());
		assertEquals(id, event()[0]);
		assertEquals(at(day, 15, 30), event()[1]);
		AppDatabaseHandler local = new AppDatabaseHandler(activity, null);
		// The local row keyed by route 2, the new hour and the dd-MM-yyyy day must hold the same
		// calendar id.
		assertEquals(id, local.getEventForTravel(2, "15:30", date(day)).getID());
		local.close();
		// The list refreshes after the toast, so the test waits for the new hour before checking
		// where it sits.
		TestSupport.waitUntil(() -> text(list.getAdapter().getView(0, null, list), R.id.txt_route_e).contains("15:30"));
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.txt_route_e).contains("15:30\n"));
	}

	/** A long-pressed alarm, with the delete confirmed, leaves the calendar, the local rows and the list. */
	@Test
	public void longPressDeletesAlarm() throws Exception {
		TestSupport.firstStart();
		MyAlarmActivity activity = Robolectric.buildActivity(MyAlarmActivity.class).setup().get();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		ListView list = addAlarm(activity, day);
		// Calls the long-click listener directly on a freshly built row for position 0, rather
		// than simulating a press.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.confirme_delete).performClick();
		assertEquals(activity.getString(R.string.text_travel_unschedule), ShadowToast.getTextOfLatestToast());
		assertEquals(0, events().getCount());
		AppDatabaseHandler local = new AppDatabaseHandler(activity, null);
		assertEquals(0, local.getAllEventsIDs().size());
		local.close();
		// An empty list is hidden and the warning is shown in its place.
		TestSupport.waitUntil(() -> list.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_warning_alarm).getVisibility());
	}

	/** The form opened, route "3 Praça do Mar" (route 2), the day from the date dialog, 12:30, confirmed; returns the alarms list once it shows the alarm. */
	private static ListView addAlarm(MyAlarmActivity activity, Calendar day) throws Exception {
		activity.findViewById(R.id.tg_new_alarm_a).performClick();
		select(activity.findViewById(R.id.sp_route_na), "3 Praça do Mar");
		activity.findViewById(R.id.ibt_date_na).performClick();
		// The date button opens a DatePickerDialog, which is taken here as the latest dialog
		// shown.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the date-set callback fill txt_date_na before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(date(day), text(activity.getWindow().getDecorView(), R.id.txt_date_na));
		Spinner hours = activity.findViewById(R.id.sp_hour_na);
		// The hour spinner for this route starts at 06:30.
		assertEquals("06:30", hours.getItemAtPosition(0));
		select(hours, "12:30");
		activity.findViewById(R.id.bt_confirme_na).performClick();
		ListView list = activity.findViewById(R.id.list_events_a);
		TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** Picks the spinner's item with this text and lets the screen lay out, as a tap in the drop-down does. */
	private static void select(Spinner spinner, String item) {
		// If several items match, the last one wins; if none does, the assertion below fails and
		// shows the previous selection.
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i).toString()))
				spinner.setSelection(i);
		assertEquals(item, spinner.getSelectedItem().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String date(Calendar day) {
		// Calendar.MONTH is zero-based, hence the +1; day 5 of month index 0 gives "05-01-"
		// followed by the year.
		return String.format(Locale.ROOT, "%02d-%02d-%d", day.get(Calendar.DAY_OF_MONTH),
				day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
	}

	private static long at(Calendar day, int hour, int minute) {
		// Cloned so the caller's day is left unchanged; seconds and milliseconds are zeroed to
		// match a start set to the minute.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static Cursor events() {
		// Selects _id then dtstart, the column order that event() reads by index.
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/events"), new String[] {"_id", "dtstart"}, null, null, null);
	}

	/** The device calendar's only event: its id and start. */
	private static long[] event() {
		Cursor c = events();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return new long[] {c.getLong(0), c.getLong(1)};
	}
}
