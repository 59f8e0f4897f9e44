/*
 * Checks the automatic update check end to end. A connectivity broadcast makes the receiver start
 * or stop SyncService according to the auto-update and Wi-Fi-only settings. The service compares
 * the server date with the stored one and posts a notification when they differ, and that
 * notification opens MyRoutesActivity, which downloads the update and cancels the notification.
 * publish writes the server date into the file named by a system property and unpublish deletes it
 * after each test; setOptions writes both settings into the local database before each broadcast.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import device.Device;
import selvetro.group.hftransit.classes.SettingOptionsClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.handlers.SyncHandler;
import selvetro.group.hftransit.services.SyncService;

/** The update check (connectivity receiver, sync service, notification, update download). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	/**
	 * The path comes from the stub.server.dateFile system property, which must be set for the
	 * tests to run.
	 */
	private final File dateFile = new File(System.getProperty("stub.server.dateFile"));
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void unpublish() {
		// Deleting the file after each test keeps one test's published date from reaching the
		// next.
		dateFile.delete();
	}

	@Test
	public void connectivityChangeFindsUpdateWhoseNotificationDownloadsIt() throws Exception {
		// The first start downloads the data the service compares against; the launcher is then
		// finished.
		TestSupport.firstStart().finish();
		setOptions(true, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast reaches the receiver through the main looper, so the looper is idled
		// before looking for the started service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), start.getComponent().getClassName());

		// A newer date is published before the service runs, so its check finds an update.
		publish("2026-02-01 08:00:00");
		runSyncService(start);
		Notification notification = shadowOf(notifications).getNotification(SyncHandler.WARNING_ID);
		assertEquals(app.getString(R.string.label_updates_available), shadowOf(notification).getContentTitle());

		// Sending the notification's PendingIntent starts MyRoutesActivity, as a tap on the
		// notification would.
		notification.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MyRoutesActivity.class.getName(), open.getComponent().getClassName());
		MyRoutesActivity activity = Robolectric.buildActivity(MyRoutesActivity.class, open).setup().get();
		// Opening the activity downloads the newer data, after which the stored server date equals
		// the published one and the notification is gone.
		assertTrue(TestSupport.waitUntil(() -> activity.findViewById(R.id.exp_list_routes).getVisibility() == View.VISIBLE));
		assertEquals("2026-02-01 08:00:00", new HFDatabaseHandler(app).getSyncUpdate().getServerDate());
		assertNull(shadowOf(notifications).getNotification(SyncHandler.WARNING_ID));
	}

	@Test
	public void connectivityChangeFollowsTheTwoOptions() throws Exception {
		// Device.setUp(false) gives a mobile network rather than Wi-Fi, which the first case below
		// needs.
		Device.setUp(false);
		// Wi-Fi only on a mobile network: stopped, not started
		setOptions(true, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		// With Wi-Fi only set, the receiver stops the service instead of starting it.
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Any network: started
		setOptions(true, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Automatic updates off: nothing
		setOptions(false, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With automatic updates off, neither a start nor a stop is recorded.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void sameServerDateGivesNoNotification() throws Exception {
		TestSupport.firstStart().finish();
		// The threads alive before the service starts are recorded, so that its new worker can be
		// told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<SyncService> service = runSyncService(new Intent(app, SyncService.class));
		// With no newer date published, the check ends without a notification.
		assertNull(shadowOf(notifications).getNotification(SyncHandler.WARNING_ID));

		// Destroyed, the service ends its background thread
		Thread worker = null;
		// The worker is the thread named ServiceStartArguments that was not there before.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("ServiceStartArguments") && !before.contains(thread))
				worker = thread;
		service.destroy();
		// join waits at most 5 s; a worker still alive after destroy fails the test.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	private void setOptions(boolean autoUpdates, boolean onlyWiFi) {
		SettingOptionsClass options = new SettingOptionsClass();
		options.setAutoUpdates(autoUpdates);
		options.setOnlyWiFi(onlyWiFi);
		AppDatabaseHandler settings = new AppDatabaseHandler(app, null);
		settings.updateSettingOptions(options);
		settings.close();
	}

	private void publish(String date) throws Exception {
		FileWriter writer = new FileWriter(dateFile);
		writer.write(date);
		writer.close();
	}

	/** Starts the service as Android does and waits until its check has stopped it. */
	private ServiceController<SyncService> runSyncService(Intent start) throws Exception {
		// startCommand(0, 1) passes start id 1, and the wait ends once the service has called
		// stopSelfResult with that id, meaning its check has finished.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
		assertTrue(TestSupport.waitUntil(() -> shadowOf(service.get()).getStopSelfResultId() == 1));
		return service;
	}
}
