/*
 * Checks the shared menu bar and the contacts and options screens under Robolectric. The menu
 * toggle opens a popup whose buttons start other screens; the tests read the started intents from
 * the activity's shadow. A screen's own button shows an "already there" toast instead of starting
 * anything. The options screen reads settings through AppDatabaseHandler and writes them back on
 * each click. Toast counts add up within a test, so the click order in menuStartsEachScreen
 * matters.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import selvetro.group.hftransit.classes.SettingOptionsClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;

/** The menu bar, contacts, options. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** Each button of the menu popup starts its screen and closes the popup; alarm and options buttons; "already there" on the screen itself. */
	@Test
	public void menuStartsEachScreen() {
		// The contacts screen is the starting point, so its contacts button is the one that must
		// start nothing.
		MyContactsActivity activity = Robolectric.buildActivity(MyContactsActivity.class).setup().get();
		ToggleButton menu = activity.findViewById(R.id.tg_menu);
		int[] buttons = {R.id.bt_menu_routes, R.id.bt_menu_schedule, R.id.bt_menu_map, R.id.bt_menu_selling_points};
		Class<?>[] screens = {MyRoutesActivity.class, MyRouteScheduleActivity.class, MyMapActivity.class, MySellingPointsActivity.class};
		// buttons and screens are parallel arrays; each pass reopens the popup because every click
		// closes it and unchecks the toggle.
		for (int i = 0; i < buttons.length; i++) {
			menu.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(buttons[i]).performClick();
			assertStarted(activity, screens[i]);
			assertFalse(popup.isShowing());
			assertFalse(menu.isChecked());
		}
		menu.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.bt_menu_contacts).performClick();
		// No intent was started and exactly one toast has been shown so far.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.text_already_there), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.ibt_alarm).performClick();
		assertStarted(activity, MyAlarmActivity.class);
		activity.findViewById(R.id.ibt_options).performClick();
		assertStarted(activity, MyOptionsActivity.class);
		// A new options activity is built, since the click above only recorded an intent and
		// created no screen.
		MyOptionsActivity options = Robolectric.buildActivity(MyOptionsActivity.class).setup().get();
		options.findViewById(R.id.ibt_options).performClick();
		assertNull(shadowOf(options).getNextStartedActivity());
		// The count reaching 2 ties the first toast to the contacts button and the second to the
		// options button.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.text_already_there), ShadowToast.getTextOfLatestToast());
	}

	/** The operator's contacts are shown and the map button opens the search map marking the operator (SOURCE 6). */
	@Test
	public void contactsShowOperatorAndOpenItsMap() {
		MyContactsActivity activity = Robolectric.buildActivity(MyContactsActivity.class).setup().get();
		View root = activity.findViewById(android.R.id.content);
		assertTrue(shows(root, activity.getString(R.string.label_company)));
		assertTrue(shows(root, activity.getString(R.string.label_phone_company)));
		assertTrue(shows(root, activity.getString(R.string.label_email_company)));
		activity.findViewById(R.id.bt_contacts_map).performClick();
		Intent intent = assertStarted(activity, SearchMapActivity.class);
		// The SOURCE extra is read with 0 as default, so a missing extra fails the check.
		assertEquals(6, intent.getIntExtra("SOURCE", 0));
	}

	/** The screen shows the two stored settings and stores a change. */
	@Test
	public void optionsShowAndStoreSettings() {
		// The settings are stored directly first, so the screen's first checkbox state can be
		// compared with known values.
		AppDatabaseHandler local = new AppDatabaseHandler(RuntimeEnvironment.getApplication(), null);
		SettingOptionsClass stored = local.getSettingOptions();
		stored.setAutoUpdates(true);
		stored.setOnlyWiFi(false);
		local.updateSettingOptions(stored);
		local.close();
		MyOptionsActivity activity = Robolectric.buildActivity(MyOptionsActivity.class).setup().get();
		CheckBox autoUpdates = activity.findViewById(R.id.ck_auto_updates);
		CheckBox onlyWiFi = activity.findViewById(R.id.ck_only_wifi);
		assertTrue(autoUpdates.isChecked());
		assertFalse(onlyWiFi.isChecked());
		autoUpdates.performClick();
		// A new handler reads back what the click stored: each click flips only its own setting.
		local = new AppDatabaseHandler(RuntimeEnvironment.getApplication(), null);
		assertFalse(local.getSettingOptions().isAutoUpdates());
		assertFalse(local.getSettingOptions().isOnlyWiFi());
		onlyWiFi.performClick();
		assertFalse(local.getSettingOptions().isAutoUpdates());
		assertTrue(local.getSettingOptions().isOnlyWiFi());
		local.close();
	}

	/**
	 * Takes the next started intent and checks its target class; with no intent started, the call
	 * on it throws and the test fails.
	 */
	private static Intent assertStarted(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Depth-first search for a visible TextView with exactly this text; a hidden parent hides its
	 * whole subtree.
	 */
	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
