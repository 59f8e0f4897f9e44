/*
 * Loads the stored settings through AppDatabaseHandler into two checkboxes and writes them back on
 * every change. A single listener serves both boxes. The database handle opened in onCreate stays
 * open until onDestroy closes it.
 */
package selvetro.group.hftransit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import selvetro.group.hftransit.classes.SettingOptionsClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.managers.MenuManager;

/**
 * The automatic-update and Wi-Fi-only settings, saved as soon as they change.
 */
public class MyOptionsActivity extends Activity {

	private MenuManager mMenuManager;
	private AppDatabaseHandler mLocalDB;
	private SettingOptionsClass mSettingOptions;
	private CheckBox ckAutoUpdates, ckOnlyWiFi;

	/**
	 * Ignores which box fired and reads both, so any change saves the whole pair. It updates the
	 * object loaded in onCreate in place rather than building a new one.
	 */
	private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mSettingOptions.setAutoUpdates(ckAutoUpdates.isChecked());
			mSettingOptions.setOnlyWiFi(ckOnlyWiFi.isChecked());
			mLocalDB.updateSettingOptions(mSettingOptions);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);

		// The settings need no schedule database, as in NetStartSyncServiceReceiver.
		mLocalDB = new AppDatabaseHandler(this, null);

		// Must be set before onStop runs, because onStop reads mMenuManager with no null check.
		mMenuManager = new MenuManager(this);

		ckAutoUpdates = (CheckBox) findViewById(R.id.ck_auto_updates);
		ckOnlyWiFi = (CheckBox) findViewById(R.id.ck_only_wifi);

		// Kept for the listener, which needs it loaded before either box can change.
		mSettingOptions = mLocalDB.getSettingOptions();
		ckAutoUpdates.setChecked(mSettingOptions.isAutoUpdates());
		ckOnlyWiFi.setChecked(mSettingOptions.isOnlyWiFi());

		// Set after the boxes are filled, so filling them saves nothing.
		ckAutoUpdates.setOnCheckedChangeListener(mOnCheckedChangeListener);
		ckOnlyWiFi.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Close menu
		if (mMenuManager.mPopupMenu != null) {
			mMenuManager.tgMenu.setChecked(false);
		}
	}

	@Override
	protected void onDestroy() {
		// The listener writes through mLocalDB, so saving works only until this close.
		mLocalDB.close();
		super.onDestroy();
	}
}
