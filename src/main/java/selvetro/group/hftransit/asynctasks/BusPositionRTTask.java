/*
 * Fetches the current bus positions for one route from the server in the background. Each returned
 * position is then mapped to the bus record stored locally for that route and position. The
 * resulting list goes to MyMapActivity for drawing, and that activity's loading message is
 * dismissed on success, failure or cancellation. Every callback casts the context to Activity, and
 * the map calls happen only when that activity is MyMapActivity.
 */
package selvetro.group.hftransit.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import selvetro.group.hftransit.MyMapActivity;
import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusClass;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.ConnectionManager;

/**
 * AsyncTask used to get the most recent real time bus position from server
 * 
 *
 */

public class BusPositionRTTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG_E = "BusPositionRTTask Error";
	private static final String TAG = "BusPositionRTTask";

	private Context mContext;
	private ArrayList<BusClass> mBusList;
	private BusRouteClass mBusRouteClass;
	private HFDatabaseHandler mDB;
	private ConnectionManager mConnectionManager;

	public BusPositionRTTask(BusRouteClass busRouteClass, Context context, HFDatabaseHandler DB) {
		mContext = context;
		mBusRouteClass = busRouteClass;
		mDB = DB;
		mConnectionManager = new ConnectionManager(mContext);
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute()");
		
		// Without a connection the task shows a toast and cancels itself, so onCancelled runs in
		// place of onPostExecute.
		if (!mConnectionManager.VerifyInternetConnection()) {
			Toast.makeText(
					((Activity) mContext).getApplicationContext(),
					((Activity) mContext)
							.getString(R.string.text_verify_internet_connection),
					Toast.LENGTH_LONG).show();
			cancel(true);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d(TAG, "doInBackground()");
		try {
			ArrayList<BusClass> mTmpBusList = new ArrayList<BusClass>();
			mTmpBusList = mConnectionManager.getAllBusPositionsForRoute(mBusRouteClass);
			
			//update positions
			if(mTmpBusList!=null && mTmpBusList.size()>0){
				// mBusList is only replaced for a non-empty server list; a null or empty one
				// returns false, which leads to the text_message_no_active toast.
				mBusList = new ArrayList<BusClass>();
				for(BusClass item : mTmpBusList){
					// Each server entry supplies only its position; the stored record for this
					// route id and that position is what goes into the list.
					mBusList.add(mDB.getBusPosForRoute(mBusRouteClass.getID(), item.getPosition()));
				}
			}else return false;
		} catch (Exception e) {
			Log.e(TAG_E, e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean loggedIn) {
		Log.d(TAG, "onPostExecute(): " + loggedIn);

		// A false result, whether from an empty list or an exception, shows the
		// text_message_no_active toast and leaves the map unchanged.
		if (loggedIn) {
			if("MyMapActivity".equals(((Activity) mContext).getLocalClassName()))
				((MyMapActivity) mContext).updateBusLocationOnMap(mBusList,mBusRouteClass);
			
		} else {
			Toast.makeText(((Activity) mContext).getApplicationContext(),
					((Activity) mContext).getString(R.string.text_message_no_active),
					Toast.LENGTH_LONG).show();
		}

		// Runs after both branches, so the loading message closes on success and on failure alike.
		if("MyMapActivity".equals(((Activity) mContext).getLocalClassName()))
			((MyMapActivity) mContext).dismissLoadingMessage();
	}

	@Override
	protected void onCancelled() {
		if("MyMapActivity".equals(((Activity) mContext).getLocalClassName()))
			((MyMapActivity) mContext).dismissLoadingMessage();
		
		Log.i(TAG_E, "onCancelled");
	}
}
