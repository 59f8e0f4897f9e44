/*
 * On each start request, when online, this loads today's saved travels and launches a background
 * task for each travel whose hour falls between now and 14 minutes later. The task fetches live
 * bus positions for the travel's route. The first bus reported below position 4 raises a
 * notification with sound and vibration, and tapping it opens the map for that route. preTravelID
 * belongs to this service instance and is shared by its tasks, so a travel notifies at most once
 * until another travel notifies or the service is recreated.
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

import selvetro.group.hftransit.MyMapActivity;
import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusClass;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.Travel;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.ConnectionManager;
import selvetro.group.hftransit.managers.TimeManager;

@SuppressLint("SimpleDateFormat")
public class FirstStopService extends Service {
	private static final String TAG = "FirstStopService";
	private final IBinder mBinder = new MyBinder();
	private AppDatabaseHandler mLocalDB;
	/**
	 * This id differs from the bus-stop notifier's, so the two services' notifications do not
	 * replace each other.
	 */
	private static final int WARNING_ID = 3131;
	private HFDatabaseHandler mDB;
	private TimeManager mTimeManager;
	/**
	 * Starting at -1 lets the first travel that reaches the position check notify, as long as
	 * travel ids are not -1.
	 */
	private int preTravelID = -1;

	public class MyBinder extends Binder {
		FirstStopService getService() {
			return FirstStopService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Service onCreate");
		mDB = new HFDatabaseHandler(this);
		mLocalDB = new AppDatabaseHandler(this, mDB);
		mTimeManager = new TimeManager(this, mDB);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service Started ID:" + startId);

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info != null && info.isConnected()) {
				Calendar mCalendar = Calendar.getInstance();

				// Same day-month-year key as the bus-stop notifier, with the month shifted up by
				// one from Calendar's zero-based value.
				ArrayList<Travel> mTravelList = mLocalDB.getAllTravelsForDate(
						mTimeManager.convertTimeToString(mCalendar
								.get(Calendar.DAY_OF_MONTH))
								+ "-"
								+ mTimeManager.convertTimeToString(mCalendar
										.get(Calendar.MONTH) + 1)
								+ "-" + mCalendar.get(Calendar.YEAR));
				SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
				// Bounds are worked out from the current time of day, so that a window crossing
				// midnight stays in order: at 10:00 the window is 10:00 to 10:14.
				Date hourLess = sdf.parse(mTimeManager.convertTimeToString(mCalendar
						.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ mTimeManager.convertTimeToString(mCalendar
								.get(Calendar.MINUTE)));
				// 14 * 60 * 1000 is 840,000 ms. The window only looks forward, so with now at
				// 10:00 a travel at 09:59 is not picked.
				Date hourMore = new Date(hourLess.getTime() + 14 * 60 * 1000);
				for (Travel item : mTravelList) {
					// No stop is required here because the task only needs the route. A hour that
					// fails to parse aborts the loop through the ParseException catch.
					if (sdf.parse(item.getHour()).compareTo(hourLess) >= 0
							&& sdf.parse(item.getHour()).compareTo(hourMore) <= 0) {
						AsyncTask<Void, Void, Boolean> mTask = new BusPositionRTask(
								item.getBusRoute(), this, item.getId());
						// A new task runs on every start request, so the same travel can be
						// checked repeatedly. preTravelID keeps it from notifying twice in a row.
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
	 * Posts under WARNING_ID with sound and a 300 ms vibration. The route id goes into the intent
	 * that opens MyMapActivity.
	 */
	public void showNotification(String title, String text, int idRoute) {
		// Get a reference to the NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = "Horários do Funchal";
		long when = System.currentTimeMillis();

		// Set up an Intent to bring the user back to the app if they click on
		// the notification
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, MyMapActivity.class);
		notificationIntent.putExtra("ID_BUS_ROUTE", idRoute);
		// FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent, which shares
		// request code 0 on every call. Without it, an older route id could be delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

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
	 * Fetches live bus positions for one route and notifies, once per travel, when a bus is close.
	 */
	private class BusPositionRTask extends AsyncTask<Void, Void, Boolean> {

		// Private Class Strings
		private static final String TAG_E = "BusPositionRTTask Error";
		private static final String TAG = "BusPositionRTTask";
		private ArrayList<BusClass> mBusList;
		private ConnectionManager mConnectionManager;
		private int travelID;
		private BusRouteClass mBusRouteClass;

		public BusPositionRTask(BusRouteClass busRouteClass,
				Context mContext, int travelID) {
			mBusRouteClass = busRouteClass;
			mConnectionManager = new ConnectionManager(mContext);
			this.travelID = travelID;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute()");
			// When offline the task is cancelled, and onCancelled runs instead of onPostExecute.
			if (!mConnectionManager.VerifyInternetConnection()) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Log.d(TAG, "doInBackground()");
			try {
				ArrayList<BusClass> mTmpBusList = new ArrayList<BusClass>();
				// Runs on the background thread. A null or empty list and any exception all end in
				// false.
				mTmpBusList = mConnectionManager
						.getAllBusPositionsForRoute(mBusRouteClass);
				if (mTmpBusList != null
						&& mTmpBusList.size() > 0) {
					mBusList = new ArrayList<BusClass>();
					mBusList = mTmpBusList;
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG_E, e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean loggedIn) {
			Log.d(TAG, "onPostExecute(): " + loggedIn);
			if (loggedIn) {
				if (mBusList != null && mBusList.size() > 0) {
						for (BusClass bus : mBusList) {
							// A position below 4 triggers, so 3 does and 4 does not. The travelID
							// check blocks a repeat for the same travel, even from a task launched
							// by a later start request.
							if (bus.getPosition() < 4
									&& travelID != preTravelID) {
								Log.i(TAG, "Entrei");
								// The id is set before posting, and the break stops after the
								// first qualifying bus, so one task never posts twice.
								preTravelID = travelID;
								showNotification(
										getString(R.string.text_stop_number)
												+ " "
												+ bus.getPosition(),
										getString(R.string.text_bus_number)
												+ " "
												+ mBusRouteClass.getNumber()
												+ " "
												+ mBusRouteClass.getName()
												+ " "
												+ getString(R.string.text_is_in_stop)
												+ " " + bus.getPosition(),
										mBusRouteClass.getID());
								break;
							}
						}
				}
			} else {
				Log.i(TAG_E, "FAIL");
			}
		}

		@Override
		protected void onCancelled() {
			Log.i(TAG_E, "onCancelled");
		}
	}

}
