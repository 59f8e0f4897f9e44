/*
 * Checks the two travel warnings: one service warns that a bus is near the travel's first stop,
 * the other how many minutes remain until a bus reaches the travel's stop. Each test runs the
 * first start and confirms a travel alarm for the next minute through the real popup. runWarning
 * then fires the repeating alarm that MyRoutesActivity registered for the matching receiver and
 * runs the service that the receiver started. Notifications are read from the shadow
 * NotificationManager once the service's threads have posted them, and the network test checks
 * that none appear without a connection.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.PopUpManager;
import selvetro.group.hftransit.receivers.StartBusStopNotifyServiceReceiver;
import selvetro.group.hftransit.receivers.StartFirstStopServiceReceiver;
import selvetro.group.hftransit.services.BusStopNotifyService;
import selvetro.group.hftransit.services.FirstStopService;

/** The travel warnings: a bus near the travel's first stop, a bus due at the travel's stop. */
@RunWith(RobolectricTestRunner.class)
public class WarningServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void firstStopWarningOpensTheMapOnTheRoute() throws Exception {
		MyRoutesActivity activity = TestSupport.firstStart();
		// Stop 1001 is used for the first-stop warning, and stop 1010 for the bus-at-stop warning.
		addTravelInAMinute(activity, "1001");
		FirstStopService service = runWarning(FirstStopService.class, StartFirstStopServiceReceiver.class);

		// The service works off the main thread, so waitUntil idles the looper until a
		// notification is posted.
		assertTrue(TestSupport.waitUntil(() -> shadowOf(notifications).size() > 0));
		ShadowNotification shown = shadowOf(shadowOf(notifications).getAllNotifications().get(0));
		assertTrue(shown.getContentText().toString().startsWith(app.getString(R.string.text_bus_number)
				+ " 7 Circular do Centro (Sé) " + app.getString(R.string.text_is_in_stop)));
		// The title names a stop number from 0 to 3.
		assertTrue(shown.getContentTitle().toString().matches(app.getString(R.string.text_stop_number) + " [0-3]"));
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), opened.getComponent().getClassName());
		// The notification opens the map with ID_BUS_ROUTE 3, the travel's route.
		assertEquals(3, opened.getIntExtra("ID_BUS_ROUTE", -1));

		// The next warning, for another route, opens the map on that route
		service.showNotification(shown.getContentTitle().toString(), shown.getContentText().toString(), 1);
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("ID_BUS_ROUTE", -1));
	}

	@Test
	public void busAtStopWarningTellsTheMinutesLeft() throws Exception {
		MyRoutesActivity activity = TestSupport.firstStart();
		addTravelInAMinute(activity, "1010");
		runWarning(BusStopNotifyService.class, StartBusStopNotifyServiceReceiver.class);

		assertTrue(TestSupport.waitUntil(() -> shadowOf(notifications).size() > 0));
		ShadowNotification shown = shadowOf(shadowOf(notifications).getAllNotifications().get(0));
		String remaining = app.getString(R.string.label_remaining);
		// Route "7" is due at stop 1010 within the travel's 10 minutes
		assertTrue(shown.getContentTitle().toString().matches(remaining + " ([0-9]|10)m "
				+ app.getString(R.string.text_in_stop) + " 1010 Jardim Municipal"));
		assertTrue(shown.getContentText().toString().matches(remaining + " ([0-9]|10)m "
				+ app.getString(R.string.text_to_catch) + " 7"));
	}

	@Test
	public void noNetworkNoWarning() throws Exception {
		MyRoutesActivity activity = TestSupport.firstStart();
		addTravelInAMinute(activity, "1010");
		// With no active network, both services find no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runWarning(FirstStopService.class, StartFirstStopServiceReceiver.class);
		runWarning(BusStopNotifyService.class, StartBusStopNotifyServiceReceiver.class);

		// There is no condition to wait on, so the looper is idled for about 3 s (60 × 50 ms)
		// before the check that nothing was posted.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(0, shadowOf(notifications).size());
	}

	/** Confirms the alarm popup for route 3 (number "7") at the next minute today, at the given stop, with the default 10 minutes. */
	private void addTravelInAMinute(MyRoutesActivity activity, String stopCode) throws Exception {
		Calendar time = Calendar.getInstance();
		// The travel's date key is today: keep the next minute on today
		while (time.get(Calendar.HOUR_OF_DAY) == 23 && time.get(Calendar.MINUTE) == 59) {
			Thread.sleep(1000);
			time = Calendar.getInstance();
		}
		time.add(Calendar.MINUTE, 1);
		HFDatabaseHandler db = new HFDatabaseHandler(activity);
		// The popup is built directly by PopUpManager for route 3, with the hour as HH:mm and the
		// date as dd-MM-yyyy.
		View popup = new PopUpManager(activity, db, new AppDatabaseHandler(activity, db)).showPopUpSetAlarm(
				String.format("%1$tH:%1$tM", time), String.format("%1$td-%1$tm-%1$tY", time), db.getRoute(3)).getContentView();
		Spinner stops = (Spinner) popup.findViewById(R.id.sp_stops_pop_na);
		// The spinner lists stop names, so the position of the name for the stop code is selected;
		// if several positions match, the last one is kept.
		for (int i = 0; i < stops.getCount(); i++)
			if (stops.getItemAtPosition(i).equals(db.getStop(stopCode).getName()))
				stops.setSelection(i);
		popup.findViewById(R.id.confirme_new_travel_pop).performClick();
	}

	/** Fires the repeating alarm MyRoutesActivity set for the receiver, then runs the service the receiver started. */
	private <T extends Service> T runWarning(Class<T> service, Class<?> receiver) {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = null;
		// The alarm is picked by the receiver class in its saved intent; if more than one alarm
		// matches, the last one is used.
		for (ScheduledAlarm item : shadowOf(alarms).getScheduledAlarms())
			if (shadowOf(item.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				alarm = item;
		// Both warnings repeat every 5 minutes (300000 ms) as RTC_WAKEUP alarms.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(5 * 60 * 1000, alarm.interval);
		// Clearing the services started earlier ensures that the one found next came from this
		// alarm.
		shadowOf(app).clearStartedServices();
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(service.getName(), started.get(0).getComponent().getClassName());
		// Runs the service with the receiver's intent and start id 1, and returns the service
		// instance for further calls.
		return Robolectric.buildService(service, started.get(0)).create().startCommand(0, 1).get();
	}
}
