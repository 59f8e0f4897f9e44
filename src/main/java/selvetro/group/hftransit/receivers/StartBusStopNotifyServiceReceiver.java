/*
 * Starts the bus-stop notification service on any broadcast it receives. The intent's action and
 * extras are ignored, so each delivery causes another onStartCommand pass in that service.
 */
package selvetro.group.hftransit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import selvetro.group.hftransit.services.BusStopNotifyService;

public class StartBusStopNotifyServiceReceiver extends BroadcastReceiver {

	// Private Class Strings
	private static final String TAG = "StartFirstStopServiceReceiver";


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Begin StartBusStopNotifyServiceReceiver");

			Intent i = new Intent(context, BusStopNotifyService.class);
			context.startService(i);

	}
}
