/*
 * Loads from the server the routes and times due at one stop, given its code. A non-empty result
 * is passed to MyMapActivity's stop schedule list. The activity's internet warning is switched on
 * when there is no connection or the load fails or comes back empty, and switched off when a list
 * arrives. The context is cast to Activity and is only called when it is MyMapActivity.
 */
package selvetro.group.hftransit.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import selvetro.group.hftransit.MyMapActivity;
import selvetro.group.hftransit.classes.StopScheduleClass;
import selvetro.group.hftransit.managers.ConnectionManager;

/**
 * AsyncTask used to get all schedule times for virtual stop
 * 
 *
 */

public class StopScheduleRTTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "StopScheduleRTTask";
	private String stopCode;
	private Context mContext;
	private ArrayList<StopScheduleClass> mStopScheduleList;
	private ConnectionManager mConnectionManager;

	public StopScheduleRTTask(String code, Context context) {
		mContext = context;
		stopCode = code;
		mConnectionManager = new ConnectionManager(mContext);
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute()");
		
		// The warning is shown here because cancelling skips onPostExecute, and onCancelled does
		// nothing.
		if (!mConnectionManager.VerifyInternetConnection()) {
			if("MyMapActivity".equals(((Activity) mContext).getLocalClassName()))
				((MyMapActivity) mContext).showInternetWarningOnStop(true);
			cancel(true);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d(TAG, "doInBackground()");
		try {
			mStopScheduleList = new ArrayList<StopScheduleClass>();
			ConnectionManager mConnectionManager = new ConnectionManager(mContext);

			mStopScheduleList = mConnectionManager.getRoutesScheduleForStop(stopCode);
			// A null or empty list counts as a failure, the same as an exception.
			if(mStopScheduleList!=null && mStopScheduleList.size()!=0)
				return true;
			else return false;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean loggedIn) {
		Log.d(TAG, "onPostExecute(): " + loggedIn);
		
		if("MyMapActivity".equals(((Activity) mContext).getLocalClassName()))
			((MyMapActivity) mContext).showInternetWarningOnStop(!loggedIn);
		
		if (loggedIn){
			if("MyMapActivity".equals(((Activity) mContext).getLocalClassName()))
				((MyMapActivity) mContext).updateStopScheduleList(mStopScheduleList);
		}
	}

	@Override
	protected void onCancelled() {
		
	}

}
