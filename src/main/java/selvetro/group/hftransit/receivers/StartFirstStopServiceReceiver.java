/*
 * Starts the first-stop service on any broadcast, ignoring the intent's contents. Each delivery
 * triggers a fresh onStartCommand pass, which schedules new position checks.
 */
package selvetro.group.hftransit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import selvetro.group.hftransit.services.FirstStopService;

public class StartFirstStopServiceReceiver extends BroadcastReceiver {

	// Private Class Strings
	private static final String TAG = "StartFirstStopServiceReceiver";


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Begin " + TAG);

			Intent i = new Intent(context, FirstStopService.class);
			context.startService(i);

	}
}
