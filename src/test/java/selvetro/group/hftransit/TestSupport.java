package selvetro.group.hftransit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import device.Device;

/** What the tests and the start share: the first start as a user makes it, and waiting on the app's threads. */
final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper, where the app's threads post their results, until the condition holds (30 s at most). */
	static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The device set up, the launcher started, the schedule database downloaded and the routes listed. */
	static MyRoutesActivity firstStart() throws Exception {
		Device.setUp(true);
		final MyRoutesActivity activity = Robolectric.buildActivity(MyRoutesActivity.class).setup().get();
		waitUntil(() -> activity.isFinishing() || activity.findViewById(R.id.exp_list_routes).getVisibility() == View.VISIBLE);
		return activity;
	}
}
