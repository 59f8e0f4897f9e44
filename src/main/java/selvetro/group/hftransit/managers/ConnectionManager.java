package selvetro.group.hftransit.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import selvetro.group.hftransit.Constants;
import selvetro.group.hftransit.classes.BusClass;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.StopScheduleClass;
import selvetro.group.hftransit.classes.SyncDateClass;

/**
 * Talks to the operator's server. Each request returns null when its answer cannot be had.
 */
public class ConnectionManager {
	private static final String TAG = "ConnectionManager";
	private Context mContext;

	public ConnectionManager(Context context) {
		this.mContext = context;
	}

	/**
	 * @return true when there is an active, connected network
	 */
	public boolean VerifyInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return the server's date ("yyyy-MM-dd HH:mm:ss") as its server date, or null
	 */
	public SyncDateClass getSyncDate() {
		try {
			JSONObject json = new JSONObject(getResponse(Constants.SERVER_URL
					+ "syncDate"));
			SyncDateClass syncDate = new SyncDateClass();
			syncDate.setServerDate(json.getString("date"));
			return syncDate;
		} catch (IOException | JSONException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * @return a bus per bus on the route, with only its position set (a 0-based index into the
	 *         route's stops ordered by order), or null
	 */
	public ArrayList<BusClass> getAllBusPositionsForRoute(BusRouteClass route) {
		try {
			JSONArray json = new JSONArray(getResponse(Constants.SERVER_URL
					+ "busPositions?route=" + route.getID()));
			ArrayList<BusClass> busList = new ArrayList<BusClass>();
			for (int i = 0; i < json.length(); i++) {
				BusClass bus = new BusClass();
				bus.setPosition(json.getInt(i));
				busList.add(bus);
			}
			return busList;
		} catch (IOException | JSONException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * @return the next arrivals at the stop, or null
	 */
	public ArrayList<StopScheduleClass> getRoutesScheduleForStop(String code) {
		try {
			JSONArray json = new JSONArray(getResponse(Constants.SERVER_URL
					+ "stopSchedule?stop=" + URLEncoder.encode(code, "UTF-8")));
			ArrayList<StopScheduleClass> scheduleList = new ArrayList<StopScheduleClass>();
			for (int i = 0; i < json.length(); i++) {
				JSONObject item = json.getJSONObject(i);
				scheduleList.add(new StopScheduleClass(item.getInt("minutes"),
						item.getString("route")));
			}
			return scheduleList;
		} catch (IOException | JSONException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * GETs the URL and returns the body; any answer but 200 is an IOException.
	 */
	private String getResponse(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode()
						+ " for " + url);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}
}
