package selvetro.group.hftransit.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import selvetro.group.hftransit.handlers.SyncHandler;

/**
 * Runs sync jobs on a background HandlerThread so the main thread is not blocked; each start
 * request becomes one message to SyncHandler.
 */
public class SyncService extends Service {
	private static final String TAG = "SyncService";
	private final IBinder mBinder = new MyBinder();
	private Looper mServiceLooper;
	private SyncHandler mSyncHandler;

	public class MyBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Service onCreate");

		// Start a new Thread for the Sync
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper() can return its Looper.
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mSyncHandler = new SyncHandler(mServiceLooper, this);

	}

	/**
	 * Restarts under START_STICKY can call this with a null intent; the intent is not read here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service Started ID:" + startId);
		// For each start request, send a message to start a job and deliver the
		// start ID
		Message msg = mSyncHandler.obtainMessage();
		msg.arg1 = startId;
		mSyncHandler.sendMessage(msg);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service onDestroy");
		mServiceLooper.quit();
	}

}
