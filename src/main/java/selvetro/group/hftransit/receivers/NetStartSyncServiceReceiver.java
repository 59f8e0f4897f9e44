/*
 * Decides on each broadcast whether the background sync service should run, from the stored
 * auto-update and Wi-Fi-only settings and the active network. A connected network starts the
 * service. When Wi-Fi-only is set and the network is not Wi-Fi, the service is stopped, and the
 * same happens when the network is not connected.
 */
package selvetro.group.hftransit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import selvetro.group.hftransit.classes.SettingOptionsClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.services.SyncService;

public class NetStartSyncServiceReceiver extends BroadcastReceiver {

	// Private Class Strings
	private static final String TAG = "NetStartSyncServiceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Begin " + TAG);

		// The local database handle is only needed to read the settings and is closed at the end
		// of the method.
		AppDatabaseHandler mLocalDB = new AppDatabaseHandler(context, null);

		SettingOptionsClass mSettingOptions = mLocalDB.getSettingOptions();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, or auto updates are off, nothing is started or stopped,
		// so a running sync service is left as it is.
		if (info != null
				&& mSettingOptions.isAutoUpdates()) {
			if (info.isConnected()) {
				if (mSettingOptions.isOnlyWiFi()) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						startService(context);
					} else {
						stopService(context);
					}
				} else {
					startService(context);
				}
			} else {
				stopService(context);
			}
		}

		mLocalDB.close();
	}

	private void startService(Context context) {
		Log.d(TAG, "Iniciei SyncService");
		Intent i = new Intent(context, SyncService.class);
		context.startService(i);
	}

	private void stopService(Context context) {
		Log.d(TAG, "Parei SyncService");
		Intent i = new Intent(context, SyncService.class);
		context.stopService(i);
	}
}
