/*
 * On each start request, when online, this loads today's saved travels from the local database.
 * For every travel that has a stop and whose hour lies within 90 minutes either side of now, it
 * launches a background task that fetches live arrival times for that stop. When the travel's
 * route is due within its minute threshold, the task posts or replaces a single notification that
 * opens the routes screen. The database handlers are opened in onCreate and closed in onDestroy.
 * The static preTravelID decides whether a notification comes with sound and vibration.
 */
package selvetro.group.hftransit.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import selvetro.group.hftransit.MyRoutesActivity;
import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.BusStopClass;
import selvetro.group.hftransit.classes.StopScheduleClass;
import selvetro.group.hftransit.classes.Travel;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.ConnectionManager;
import selvetro.group.hftransit.managers.TimeManager;

public class BusStopNotifyService extends Service {
	private static final String TAG = "BusStopNotifyService";
	private final IBinder mBinder = new MyBinder();
	private AppDatabaseHandler mLocalDB;
	/**
	 * A fixed notification id means each new notification replaces the previous one from this
	 * service instead of stacking.
	 */
	private static final int WARNING_ID = 3536;
	private HFDatabaseHandler mDB;
	private TimeManager mTimeManager;
	/**
	 * Being static, it is shared by every task and keeps its value across service instances within
	 * the same process. It starts at 0.
	 */
	private static int preTravelID = 0;

	public class MyBinder extends Binder {
		BusStopNotifyService getService() {
			return BusStopNotifyService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Service onCreate");
		// mDB is created first because both the local database handler and the time manager are
		// built on it.
		mDB = new HFDatabaseHandler(this);
		mLocalDB = new AppDatabaseHandler(this, mDB);
		mTimeManager = new TimeManager(this, mDB);

	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service Started ID:" + startId);

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			// Without a connected network no task is scheduled, but the service still returns
			// sticky.
			if (info != null && info.isConnected()) {
				Calendar mCalendar = Calendar.getInstance();
				// The key is day-month-year, with day and month padded by convertTimeToString. The
				// month is shifted by one because Calendar months start at 0, so month index 2 is
				// written from 3.
				ArrayList<Travel> mTravelList = mLocalDB.getAllTravelsForDate(
						mTimeManager.convertTimeToString(mCalendar
								.get(Calendar.DAY_OF_MONTH))
								+ "-"
								+ mTimeManager.convertTimeToString(mCalendar
										.get(Calendar.MONTH) + 1)
								+ "-" + mCalendar.get(Calendar.YEAR));
				// Now and each travel hour are parsed with the same hour:minute pattern, so
				// comparisons only involve time of day.
				SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
				// Bounds are worked out from the current time of day, so that a window crossing
				// midnight stays in order: at 10:00 the window is 08:30 to 11:30.
				Date hourNow = sdf.parse(mTimeManager.convertTimeToString(mCalendar
						.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ mTimeManager.convertTimeToString(mCalendar
								.get(Calendar.MINUTE)));
				// 90 * 60 * 1000 is 5,400,000 ms, that is ninety minutes.
				Date hourMore = new Date(hourNow.getTime() + 90 * 60 * 1000);
				Date hourLess = new Date(hourNow.getTime() - 90 * 60 * 1000);
				for (Travel item : mTravelList) {
					// Both bounds are inclusive, so with now at 10:00 a travel at exactly 11:30 is
					// taken. A travel hour that fails to parse throws ParseException, which ends
					// the loop and skips the remaining travels. Travels without a stop are skipped
					// because the task needs the stop code.
					if (sdf.parse(item.getHour()).compareTo(hourLess) >= 0
							&& sdf.parse(item.getHour()).compareTo(hourMore) <= 0
							&& item.getBusStop() != null) {
						// One task per matching travel. Each task has its own ConnectionManager
						// and lastMinutes and shares only preTravelID with the others.
						AsyncTask<Void, Void, Boolean> mTask = new BusStopTimeRTask(
								item.getBusStop(), item.getBusRoute(),
								item.getTimeInMinutes(), this, item.getId());
						mTask.execute();
					}
				}
			}

		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service onDestroy");
		mLocalDB.close();
		mDB.close();
	}

	/**
	 * Posts under WARNING_ID, then plays the default notification sound and vibrates for 300 ms.
	 * Tapping the notification opens MyRoutesActivity.
	 */
	public void showNotification(String title, String text) {
		// Get a reference to the NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = "Horários do Funchal N";
		long when = System.currentTimeMillis();

		// Set up an Intent to bring the user back to the app if they click on
		// the notification
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, MyRoutesActivity.class);
		// Request code 0 and an identical intent on every call, so repeated calls map onto the
		// same pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		Notification notification = builder.setContentIntent(contentIntent)
				.setSmallIcon(R.mipmap.ic_launcher).setTicker(tickerText)
				.setWhen(when).setAutoCancel(true).setContentTitle(title)
				.setContentText(text).build();

		mNotificationManager.notify(WARNING_ID, notification);

		Uri notificationS = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
				notificationS);
		r.play();
		Vibrator vibrator = (Vibrator) getApplicationContext()
				.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(300);

	}

	/**
	 * Builds the same notification as showNotification under the same id, but without sound or
	 * vibration. It silently replaces whatever this service last showed.
	 */
	public void updateNotification(String title, String text) {
		// Get a reference to the NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = "Horários do Funchal N";
		long when = System.currentTimeMillis();

		// Set up an Intent to bring the user back to the app if they click on
		// the notification
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, MyRoutesActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		Notification notification = builder.setContentIntent(contentIntent)
				.setSmallIcon(R.mipmap.ic_launcher).setTicker(tickerText)
				.setWhen(when).setAutoCancel(true).setContentTitle(title)
				.setContentText(text).build();

		mNotificationManager.notify(WARNING_ID, notification);

	}

	/**
	 * Fetches the live schedule for one stop and, on the main thread, checks whether the travel's
	 * route arrives soon enough to notify.
	 */
	private class BusStopTimeRTask extends AsyncTask<Void, Void, Boolean> {

		// Private Class Strings
		private static final String TAG_E = "BusStopTimeRTask Error";
		private static final String TAG = "BusStopTimeRTask";
		private ArrayList<StopScheduleClass> mStopScheduleList;
		private BusStopClass mBusStopClass;
		private BusRouteClass mBusRouteClass;
		private int timeInMinutes;
		private ConnectionManager mConnectionManager;
		/**
		 * Minutes of the last arrival this task notified. It starts at -1 so any real arrival
		 * passes the inequality check.
		 */
		private int lastMinutes = -1;
		private int travelID;

		public BusStopTimeRTask(BusStopClass busStopClass,
				BusRouteClass busRouteClass, int time, Context mContext,
				int travelID) {
			mBusStopClass = busStopClass;
			timeInMinutes = time;
			mBusRouteClass = busRouteClass;
			mConnectionManager = new ConnectionManager(mContext);
			this.travelID = travelID;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute()");
			// Cancelling before the background step means onCancelled runs instead of
			// onPostExecute.
			if (!mConnectionManager.VerifyInternetConnection()) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Log.d(TAG, "doInBackground()");

			try {
				ArrayList<StopScheduleClass> mTmpStopScheduleList = new ArrayList<StopScheduleClass>();
				// Runs on the background thread and looks up schedule entries by the stop code.
				mTmpStopScheduleList = mConnectionManager
						.getRoutesScheduleForStop(mBusStopClass.getCode());
				// Returns true only when at least one entry came back. A null list fails the first
				// test and then throws in the size check, which is caught and ends in false.
				if (mTmpStopScheduleList != null
						&& mTmpStopScheduleList.size() > 0) {
					mStopScheduleList = new ArrayList<StopScheduleClass>();
					mStopScheduleList = mTmpStopScheduleList;
					return true;
				} else if (mTmpStopScheduleList.size() == 0) {
					return false;
				} else {
					return false;
				}

			} catch (Exception e) {
				Log.e(TAG_E, e.toString());
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean loggedIn) {
			Log.d(TAG, "onPostExecute(): " + loggedIn);
			// loggedIn is the doInBackground result; true means mStopScheduleList holds entries.
			if (loggedIn) {
				if (mStopScheduleList != null && mStopScheduleList.size() > 0) {
					Log.i(TAG, "Resultados na Task1");
					for (StopScheduleClass item : mStopScheduleList) {
						// Only entries for this travel's route count, and only when due within
						// timeInMinutes. With a threshold of 10, an entry at 7 minutes triggers
						// and one at 12 does not.
						if (item.getRouteNumber().equals(
								mBusRouteClass.getNumber())) {
							if (item.getMinutes() <= timeInMinutes
									&& item.getMinutes() != lastMinutes) {
								// If the last notification belonged to a different travel, it is
								// replaced silently. If it was for this same travel,
								// showNotification posts with sound and vibration. Because
								// preTravelID starts at 0, the first notification in a process is
								// silent unless the travel id is 0.
								if (preTravelID != travelID) {
									updateNotification(
											getString(R.string.label_remaining)
													+ " "
													+ item.getMinutes()
													+ "m "
													+ getString(R.string.text_in_stop)
													+ " "
													+ mBusStopClass.getCode()
													+ " "
													+ mBusStopClass.getName(),
											getString(R.string.label_remaining)
													+ " "
													+ item.getMinutes()
													+ "m "
													+ getString(R.string.text_to_catch)
													+ " "
													+ item.getRouteNumber());
								} else {
									showNotification(
											getString(R.string.label_remaining)
													+ " "
													+ item.getMinutes()
													+ "m "
													+ getString(R.string.text_in_stop)
													+ " "
													+ mBusStopClass.getCode()
													+ " "
													+ mBusStopClass.getName(),
											getString(R.string.label_remaining)
													+ " "
													+ item.getMinutes()
													+ "m "
													+ getString(R.string.text_to_catch)
													+ " "
													+ item.getRouteNumber());
								}
								// Recording the id here means the next task, for any travel,
								// compares against this travel. The break limits each task to the
								// first matching entry.
								preTravelID = travelID;
								lastMinutes = item.getMinutes();
								break;
							}
						}
					}
				}
			} else {
				Log.e(TAG_E, "FAIL");
			}
		}

		@Override
		protected void onCancelled() {
			Log.i(TAG_E, "onCancelled");
		}
	}

}
