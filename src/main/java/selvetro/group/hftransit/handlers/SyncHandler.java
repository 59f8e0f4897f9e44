/*
 * Runs a background check, on a service's looper, for whether the server holds newer transit data
 * than the local database. handleMessage checks only when the device is online, the local database
 * exists and none of the app's main screens is on top of a task. syncConfirmation compares the
 * server sync date with the stored one and records the formatted server date when they differ.
 * That date goes into a notification that opens MyRoutesActivity ready to update. Each message
 * ends by closing the database and asking the owning service to stop.
 */
package selvetro.group.hftransit.handlers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import selvetro.group.hftransit.MyRoutesActivity;
import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.SyncDateClass;
import selvetro.group.hftransit.managers.ConnectionManager;
import selvetro.group.hftransit.managers.TimeManager;

public class SyncHandler extends Handler {

    private static final String TAG = "SyncHandler";

    /**
     * A fixed notification id, so a new update notice replaces the earlier one instead of
     * stacking.
     */
    public static final int WARNING_ID = 9191;

    private HFDatabaseHandler mDB;
    private Context mContext;
    private ConnectionManager mConnectionManager;

    /**
     * Written only by syncConfirmation when the dates differ and read right after by
     * handleMessage; otherwise it keeps its earlier value.
     */
    private String DateConverted = "";

    public SyncHandler(Looper mLooper, Context mContext) {
        super(mLooper);

        this.mContext = mContext;
        this.mDB = new HFDatabaseHandler(this.mContext);
        this.mConnectionManager = new ConnectionManager(this.mContext);
    }

    @Override
    public void handleMessage(Message msg) {
        try {

            // && stops at the first false condition, so the database and running-task checks are
            // only reached when online.
            if (this.mConnectionManager.VerifyInternetConnection() && this.mDB.existsDataBase() && !this.isActivityRunning()) {
                if (!this.syncConfirmation()) {
                    this.showNotification(this.DateConverted);
                    Log.i(TAG, "Sync not Updated");
                } else {
                    Log.i(TAG, "Sync Updated");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            this.mDB.close();
        }

        // mContext must be the Service that owns this handler or the cast throws
        // ClassCastException; stopSelfResult stops it only if msg.arg1 is its latest start id.
        this.mDB.close();

        ((Service) this.mContext).stopSelfResult(msg.arg1);
    }

    /**
     * Show Notification.
     *
     * @param date
     */
    public void showNotification(String date) {

        NotificationManager mNotificationManager = (NotificationManager) this.mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence tickerText = "Horários do Funchal";
        CharSequence contentTitle = this.mContext.getString(R.string.label_updates_available);
        CharSequence contentText = this.mContext
                .getString(R.string.label_click_to_update);

        Context context = this.mContext.getApplicationContext();

        long when = System.currentTimeMillis();

        Intent syncIntent = new Intent(this.mContext, MyRoutesActivity.class);

        syncIntent.putExtra("GO_FOR_UPDATE", true);
        syncIntent.putExtra("UPDATE_DATE", date);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap always carries the latest update date.
        PendingIntent contentIntent = PendingIntent.getActivity(this.mContext, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Notification notification = builder.setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker(tickerText).setWhen(when)
                .setAutoCancel(true).setContentTitle(contentTitle).setContentText(contentText).build();

        mNotificationManager.notify(WARNING_ID, notification);

        Uri notificationUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Ringtone ringtone = RingtoneManager.getRingtone(this.mContext.getApplicationContext(),
                notificationUri);
        // The default notification sound is played here by hand, separately from the notification
        // itself.
        ringtone.play();
    }

    /**
     * Returns true, meaning no notice, when the server gives no sync date or its date equals the
     * stored one; it returns false only on a mismatch.
     */
    private boolean syncConfirmation() {

        boolean value = true;
        SyncDateClass mLocalSyncDate, mSyncDate = this.mConnectionManager.getSyncDate();

        if (mSyncDate != null) {
            mLocalSyncDate = this.mDB.getSyncUpdate();

            if (!mLocalSyncDate.getServerDate().equals(mSyncDate.getServerDate())) {
                this.DateConverted = TimeManager.convertDateToFormatYYYYMMDDHHMMSS(mSyncDate.getServerDate());
                value = false;
            }
        }

        return value;
    }

    private boolean isActivityRunning() {

        boolean appIsRunning = false;
        String mActivityName = "";

        ActivityManager activityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Short class names are relative to the app package and start with a dot; the scan stops
        // at the first task whose top activity is one of the five screens.
        List<ActivityManager.RunningTaskInfo> mScreen = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < mScreen.size(); i++) {

            mActivityName = mScreen.get(i).topActivity.getShortClassName().toString();

            if (mActivityName.equals(".MyRoutesActivity") || mActivityName.equals(".MyMapActivity") || mActivityName.equals(".MyRouteScheduleActivity") || mActivityName.equals(".MyAlarmActivity") || mActivityName.equals(".MySearchActivity")) {
                appIsRunning = true;
                break;
            }
        }

        return appIsRunning;
    }
}
