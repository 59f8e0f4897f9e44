/*
 * Runs a network request chosen by a numeric request code and hands the result to the context,
 * which must implement NetRequestsResults. Code 0 runs a place text search around a fixed centre
 * point, with the first string parameter as the query. The parsed list reaches populatePlaces
 * after the task ends, and a cancelled task reports null instead.
 */
package selvetro.group.hftransit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import selvetro.group.hftransit.Constants;
import selvetro.group.hftransit.classes.GooglePlacesList;
import selvetro.group.hftransit.interfaces.NetRequestsResults;
import selvetro.group.hftransit.managers.ConnectionManager;
import selvetro.group.hftransit.managers.HTTPClientManager;

/**
 * AsyncTask used to request and get a response from a url 
 * 
 *
 */

public class NetCommunicationTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "NetCommunicationTask";
	private NetRequestsResults mNetRequestsResults;
	private GooglePlacesList placesList;
	private ArrayList<Object> mList;
	private ConnectionManager mConnectionManager;
	private int requestCode;
	

	public NetCommunicationTask(Context context, int code) {
		// This cast throws at construction if the context does not implement the callback
		// interface.
		mNetRequestsResults = (NetRequestsResults) context;
		mConnectionManager = new ConnectionManager(context);
		requestCode = code;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute()");
		
		if (!mConnectionManager.VerifyInternetConnection()) {
			// Cancelling here makes onCancelled run instead of onPostExecute, so the caller
			// receives null for this request code.
			cancel(true);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Log.d(TAG, "doInBackground()");
		try {
			if (!isCancelled()) {
				// Only code 0 is handled; any other code returns false and leaves placesList null.
				switch (requestCode) {
				
				case 0:
					placesList = HTTPClientManager
							.executeHttpGetPlaces(
									"https://maps.googleapis.com/maps/api/place/textsearch/json?",
									Constants.CENTER_MADEIRA_COORDINATES,
									30000,params[0]);
					return true;
					
				default:
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		}
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean loggedIn) {
		try {
			if (!isCancelled()){
				// The callback gets placesList whatever the result flag was, so a request that
				// threw before assignment arrives as null too.
				if (mNetRequestsResults != null)
					mNetRequestsResults.populatePlaces(placesList, requestCode);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	protected void onCancelled() {
		if (mNetRequestsResults != null)
			mNetRequestsResults.populatePlaces(null, requestCode);

	}
}
