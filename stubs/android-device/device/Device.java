// Stand-in for the device's calendar, notification sound and Wi-Fi network under Robolectric:
// call setUp inside a Robolectric test (or the launcher) before the app uses them.
package device;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public class Device {

	public static final String CALENDAR_NAME = "Phone calendar";

	/**
	 * Registers the calendar provider with one calendar, gives the device a notification sound
	 * (and a ring volume, the stream RingtoneManager's ringtones play on) and, when onWifi, makes
	 * a connected Wi-Fi network the active one (otherwise Robolectric's connected mobile network
	 * stays active).
	 */
	public static void setUp(boolean onWifi) {
		Context context = RuntimeEnvironment.getApplication();

		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", CALENDAR_NAME);
		calendar.put("calendar_color", 0xFF3A7BD5);
		context.getContentResolver().insert(
				Uri.parse("content://com.android.calendar/calendars"), calendar);

		Uri sound = Uri.parse("content://media/internal/audio/media/1");
		Settings.System.putString(context.getContentResolver(),
				Settings.System.NOTIFICATION_SOUND, sound.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);

		if (onWifi) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(cm).setActiveNetworkInfo(wifi);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		}
	}
}
