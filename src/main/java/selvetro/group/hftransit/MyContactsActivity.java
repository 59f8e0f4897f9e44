/*
 * Shows the contacts layout and, when its map button is clicked, starts SearchMapActivity with the
 * integer extra SOURCE set to 6. The MenuManager built in onCreate is read again in onStop, where
 * its toggle is unchecked whenever a popup menu exists.
 */
package selvetro.group.hftransit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import selvetro.group.hftransit.managers.MenuManager;

/**
 * The operator's contacts; the map button shows its office in SearchMapActivity.
 */
public class MyContactsActivity extends Activity {

	private MenuManager mMenuManager;
	private Button btMap;

	/**
	 * Built with the activity itself, so the intent it creates always comes from this screen.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// SOURCE 6 makes SearchMapActivity mark the operator's office.
			Intent mIntent = new Intent(MyContactsActivity.this,
					SearchMapActivity.class);
			mIntent.putExtra("SOURCE", 6);
			startActivity(mIntent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);

		// Must be set before onStop runs, because onStop reads mMenuManager with no null check.
		mMenuManager = new MenuManager(this);

		btMap = (Button) findViewById(R.id.bt_contacts_map);
		btMap.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Close menu
		if (mMenuManager.mPopupMenu != null) {
			mMenuManager.tgMenu.setChecked(false);
		}
	}
}
