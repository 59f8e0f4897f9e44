/*
 * Shows the bus schedule screen: an expandable list of main routes with their sub-routes, and a
 * slide-in panel of favorite routes, each row showing the next or previous departure hour and
 * whether a travel alarm is set. Loading runs as a chain: a worker runnable queries the databases,
 * then posts a UI runnable that rebuilds the adapters and starts a delayed pass. That pass
 * measures the visible rows and spawns one thread per list to fill in hours through
 * getPreviousNextHourForRouteAndCheckTravel. The lists, the visible windows kept by onScroll and
 * the next/previous flag are plain fields shared by the UI and worker threads. Tapping a row opens
 * a popup to set or delete a travel alarm.
 */
package selvetro.group.hftransit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import selvetro.group.hftransit.adapters.RoutesAdapter;
import selvetro.group.hftransit.adapters.ScheduleMainRouteAdapter;
import selvetro.group.hftransit.asynctasks.DownloadFile;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.MainBusRouteClass;
import selvetro.group.hftransit.classes.ScheduleClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.handlers.SyncHandler;
import selvetro.group.hftransit.managers.AnimeManager;
import selvetro.group.hftransit.managers.MenuManager;
import selvetro.group.hftransit.managers.PopUpManager;
import selvetro.group.hftransit.managers.TimeManager;
import selvetro.group.hftransit.receivers.StartBusStopNotifyServiceReceiver;
import selvetro.group.hftransit.receivers.StartFirstStopServiceReceiver;

/**
 * The activity is its own listener for both lists. Expand, collapse and the end of a scroll
 * refresh the hours, clicks open the alarm popups, and long clicks open route options.
 */
public class MyRoutesActivity extends Activity implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private static final String TAG = "MyRoutesActivity";
	
	/**
	 * This dialog is replaced by ProgressDialog.show in several places. Each refresh path
	 * dismisses it when its UI half runs, and cancelling it interrupts the worker threads through
	 * mDialogCancelListener.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * tgPreviousNext and tgPreviousNextFav are kept in the same checked state. tgPreviousNextFav
	 * and tgFavRoutes may be absent from the layout, so they are null-checked before use.
	 */
	private ToggleButton tgPreviousNext, tgPreviousNextFav, tgFavRoutes;
	private ExpandableListView expListRoutes;
	private ListView listFavoriteRoutes;
	/**
	 * Holds the latest loader or search thread; each new start overwrites it, so cancelling
	 * interrupts only the newest one.
	 */
	private Thread mThread;
	private HFDatabaseHandler mDB;
	private AppDatabaseHandler mLocalDB;
	/**
	 * Worker threads replace this list object rather than refilling it. Group and child indexes
	 * from the expandable list are looked up here, so it must match the adapter currently set on
	 * expListRoutes.
	 */
	private ArrayList<MainBusRouteClass> mMainBusRouteList;
	/**
	 * Read by list position in clicks and at favRouteFVI + i in the hour pass, so its order must
	 * match the rows in mFavoriteRoutesAdapter.
	 */
	private ArrayList<BusRouteClass> mFavoriteRoutesList;
	private RoutesAdapter mFavoriteRoutesAdapter;
	/**
	 * The all-routes hour thread; a new pass interrupts the running one before replacing it.
	 */
	private Thread mHoursUpdateThread;
	private ScheduleMainRouteAdapter mScheduleMainRouteAdapter;
	private PopUpManager mPopUpManager;
	private PopupWindow mPopupWindow;
	private TimeManager mTimeManager;
	private AnimeManager mAnimeManager;
	// Views
	private ImageButton ibtSearch;
	private EditText edSearchText;
	private TextView txtTitle, txtWarningFav, txtWarningBus;
	private ImageView imgWarningFav, imgWarningBus;
	private LinearLayout llContainer;
	
	/**
	 * Visible item count (VIC) and first visible index (FVI) for each list. onScroll and
	 * updateHoursAndAlarms write them, and the hour threads read them to know which rows to fill.
	 */
	private int allRouteVIC = 0;
	private int favRouteVIC = 0;
	private int allRouteFVI = 0;
	private int favRouteFVI = 0;
	/**
	 * True shows each route's next departure in the next color and label; false shows the previous
	 * departure in the past color and label.
	 */
	private boolean mNextPreviousHourState = true;
	private Thread mHoursUpdateThreadFav;
	private MenuManager mMenuManager;
	/**
	 * The latest delayed refresh thread running viewHoursAndAlarms.
	 */
	private Thread mUpdate;
	
	/**
	 * Waits two seconds off the UI thread so the lists can lay out rows after an adapter change or
	 * an expand. It then hands the measuring step to the UI thread.
	 */
	private Runnable viewHoursAndAlarms =  new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				Log.e(TAG, "Error on Sleeping Thread", e);
				// Interrupted: cancelled, or a newer refresh has taken its place
				return;
			}
			runOnUiThread(updateHoursAndAlarms);
		}
	};

	/**
	 * Runs on the UI thread because visible positions must be read from the live views. The hour
	 * threads then work from these snapshots.
	 */
	private Runnable updateHoursAndAlarms =  new Runnable() {
		@Override
		public void run() {
			// Update all routes next hour
			allRouteFVI = expListRoutes.getFirstVisiblePosition();
			// The count includes both ends: first visible 4 and last visible 9 give 9 - 4 + 1 = 6
			// rows.
			allRouteVIC = expListRoutes.getLastVisiblePosition() - expListRoutes.getFirstVisiblePosition() + 1;
			updateAllRoutesNextHours(expListRoutes);
			// Update fav routes next hour
			favRouteFVI = listFavoriteRoutes.getFirstVisiblePosition();
			favRouteVIC = listFavoriteRoutes.getLastVisiblePosition() - listFavoriteRoutes.getFirstVisiblePosition() + 1;
			updateFavRoutesNextHours(listFavoriteRoutes);
			
			// The dialog closes as soon as both hour threads are started, not when they finish.
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	};
	
	/**
	 * UI half of viewBusRoute. A fresh adapter is built over mMainBusRouteList because the worker
	 * replaced the list object, so the old adapter no longer sees it.
	 */
	private Runnable updateRoutes =  new Runnable() {
		@Override
		public void run() {
			mScheduleMainRouteAdapter = new ScheduleMainRouteAdapter(MyRoutesActivity.this, mMainBusRouteList);
			mScheduleMainRouteAdapter.notifyDataSetChanged();
			expListRoutes.setAdapter(mScheduleMainRouteAdapter);
			
			// A null or empty result hides the list and shows the no-routes warning in its place.
			if(mMainBusRouteList != null && mMainBusRouteList.size() > 0){
				txtWarningBus.setVisibility(View.GONE);
				imgWarningBus.setVisibility(View.GONE);
				expListRoutes.setVisibility(View.VISIBLE);
			}else{
				txtWarningBus.setVisibility(View.VISIBLE);
				imgWarningBus.setVisibility(View.VISIBLE);
				expListRoutes.setVisibility(View.GONE);
			}
			
			// Update My Favorite Routes
			updateFavRoutes();

			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			
			// Hour cells and alarm boxes are filled only by this delayed pass, once the new rows
			// exist.
			mUpdate = new Thread(viewHoursAndAlarms);
			mUpdate.start();
		}
	};
	
	/**
	 * Favorites-only counterpart of updateRoutes, reached through updateRoutesFavList. The
	 * all-routes list and its adapter are left as they were.
	 */
	private Runnable updateRoutesFav =  new Runnable() {
		@Override
		public void run() {
			// Update My Favorite Routes
			updateFavRoutes();
			
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			
			mUpdate = new Thread(viewHoursAndAlarms);
			mUpdate.start();
		}
	};
	
	private Runnable viewBusRouteFav = new Runnable() {
		@Override
		public void run() {
			mFavoriteRoutesList.clear();
			// The query result becomes the new list object; updateFavRoutes later copies it into
			// the adapter on the UI thread.
			mFavoriteRoutesList = mLocalDB.getAllFavoriteRoutes(true);
			runOnUiThread(updateRoutesFav);
		}
	};
	
	private Runnable viewBusRoute = new Runnable() {
		@Override
		public void run() {
			// Both lists are reloaded on this worker thread before the single UI update runs.
			mMainBusRouteList.clear();
			mMainBusRouteList = mDB.getAllMainRoutes();
			// Update My Favorite Routes
			mFavoriteRoutesList.clear();
			mFavoriteRoutesList = mLocalDB.getAllFavoriteRoutes(true);
			runOnUiThread(updateRoutes);
		}
	};
	
	/**
	 * Reads the box and runs the query on a worker thread. One such thread starts for every edit,
	 * so several can overlap.
	 */
	private Runnable viewSearchBusRoute = new Runnable() {
		@Override
		public void run() {
			final String mSearchText = edSearchText.getText().toString().trim();
			final ArrayList<MainBusRouteClass> mSearchList = mDB.searchForMainRoutes(mSearchText);
			// The shown list is swapped on the UI thread, and only for the text still in the box, so an
			// earlier search that ends last can't replace a later one
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSearchText.equals(edSearchText.getText().toString().trim())) {
						mMainBusRouteList.clear();
						mMainBusRouteList = mSearchList;
						updateSearchRoutes.run();
					}
				}
			});
		}
	};
	
	/**
	 * Unlike updateRoutes, this leaves the warning views and favorites alone. An empty search
	 * result therefore shows an empty list, not the no-routes warning.
	 */
	private Runnable updateSearchRoutes =  new Runnable() {
		@Override
		public void run() {
			mScheduleMainRouteAdapter = new ScheduleMainRouteAdapter(MyRoutesActivity.this, mMainBusRouteList);
			mScheduleMainRouteAdapter.notifyDataSetChanged();
			expListRoutes.setAdapter(mScheduleMainRouteAdapter);

			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	};
	
	/**
	 * Back on the dialog interrupts all four thread fields. An interrupt only takes effect where a
	 * thread blocks or checks for it, such as the sleep in viewHoursAndAlarms.
	 */
	private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if(mThread != null && mThread.isAlive())
				mThread.interrupt();
			if(mUpdate != null && mUpdate.isAlive())
				mUpdate.interrupt();
			if(mHoursUpdateThread != null && mHoursUpdateThread.isAlive())
				mHoursUpdateThread.interrupt();
			if(mHoursUpdateThreadFav != null && mHoursUpdateThreadFav.isAlive())
				mHoursUpdateThreadFav.interrupt();
			dialog.dismiss();
		}
	};
	
	/**
	 * The first tap swaps the title for the search box; while the box is showing, taps do nothing.
	 */
	private View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(edSearchText.getVisibility() == View.GONE)
				mAnimeManager.replaceView(txtTitle, edSearchText);
		}
	};
	
	/**
	 * Losing focus swaps the box back for the title; the typed text is not cleared here.
	 */
	private View.OnFocusChangeListener mSearchOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus)
				mAnimeManager.replaceView(edSearchText, txtTitle);
		}
	};
	
	/**
	 * One listener serves all three toggles. The favorites id slides the panel; any other id is
	 * taken as a next/previous toggle.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			switch (buttonView.getId()) {
			case R.id.tg_fav_routes:
				if (isChecked) {
					// The panel slides in from its own width past the left edge. The hour pass
					// restarts so favorite rows get filled once they are on screen.
					mAnimeManager.slideViewIn(llContainer, -llContainer.getWidth(), 0, 0, 0);
					if(mUpdate != null && mUpdate.isAlive())
						mUpdate.interrupt();
					
					mUpdate = new Thread(viewHoursAndAlarms);
					mUpdate.start();
				} else {
					mAnimeManager.slideViewOut(llContainer, 0, -llContainer.getWidth(), 0, 0);
				}
				break;
	
			default:
				// Mirroring the other button fires this listener again from inside setChecked.
				// That nested call sees the changed state first and starts the one refresh; the
				// outer call then finds mNextPreviousHourState already equal and does nothing
				// more.
				tgPreviousNext.setChecked(isChecked);
				tgPreviousNext.refreshDrawableState();
				if (tgPreviousNextFav != null) {
					tgPreviousNextFav.setChecked(isChecked);
					tgPreviousNextFav.refreshDrawableState();
				}
				if (mNextPreviousHourState != isChecked) {
					Log.i(TAG, "Entrei");
					mNextPreviousHourState = isChecked;
					if (mProgressDialog == null || !mProgressDialog.isShowing())
						mProgressDialog = ProgressDialog.show(MyRoutesActivity.this,
								getResources().getString(R.string.label_please_wait),
								getResources().getString(R.string.label_updating_route_hours), true);
					// Only the hour pass is rerun; the route lists themselves are not reloaded.
					mUpdate = new Thread (null, viewHoursAndAlarms, "MagentoBackground");
					mUpdate.start();
				}
				break;
			}
		}
	};
	
	private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit starts a search and overwrites mThread. The text check in
			// viewSearchBusRoute discards results for text that has since changed.
			mThread = new Thread (null, viewSearchBusRoute, "MagentoBackground");
			mThread.start();
		}
	};
	
	/**
	 * Builds the handlers and wires every listener, and starts both lists hidden behind their
	 * warnings. It then either fetches the schedule database or loads the routes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routes);
		
		mFavoriteRoutesList = new ArrayList<BusRouteClass>();
		mMainBusRouteList = new ArrayList<MainBusRouteClass>();
		
		mDB = new HFDatabaseHandler(this);
		mLocalDB = new AppDatabaseHandler(this,mDB);
		mPopUpManager = new PopUpManager(MyRoutesActivity.this, mDB, mLocalDB);
		mTimeManager = new TimeManager(this,mDB);
		mProgressDialog = new ProgressDialog(this);
		mAnimeManager = new AnimeManager(this);
		// The adapter is created over the initial favorites list. Later loads refill it through
		// clear and add in updateFavRoutes.
		mFavoriteRoutesAdapter = new RoutesAdapter(MyRoutesActivity.this,R.layout.list_item_routes, mFavoriteRoutesList);
		
		// Pop Menu Main Window
		mMenuManager = new MenuManager(MyRoutesActivity.this);
		
		// Create and initialize elements
		ibtSearch = (ImageButton) findViewById(R.id.ibt_search_route);
		tgPreviousNext = (ToggleButton) findViewById(R.id.tg_previous_next);
		tgPreviousNextFav = (ToggleButton) findViewById(R.id.tg_previous_next_fav);
		expListRoutes = (ExpandableListView) findViewById(R.id.exp_list_routes);
		listFavoriteRoutes = (ListView) findViewById(R.id.list_my_favorite_routes);
		edSearchText = (EditText) findViewById(R.id.ed_search_route_txt);
		txtTitle = (TextView) findViewById(R.id.txt_context_all_routes);
		llContainer = (LinearLayout) findViewById(R.id.ll_view_fav_routes);
		tgFavRoutes = (ToggleButton) findViewById(R.id.tg_fav_routes);
		txtWarningFav = (TextView) findViewById(R.id.txt_no_fav);
		txtWarningBus = (TextView) findViewById(R.id.txt_warning_bus);
		imgWarningFav = (ImageView) findViewById(R.id.img_no_fav);
		imgWarningBus = (ImageView) findViewById(R.id.img_warning_bus);

		// Set Adapter for My Favorite Routes List
		listFavoriteRoutes.setAdapter(mFavoriteRoutesAdapter);
		
		// Add Listeners to Elements
		mProgressDialog.setOnCancelListener(mDialogCancelListener);
		ibtSearch.setOnClickListener(mSearchOnClickListener);
		edSearchText.addTextChangedListener(mSearchTextWatcher);
		edSearchText.setOnFocusChangeListener(mSearchOnFocusChangeListener);
		expListRoutes.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
		expListRoutes.setOnChildClickListener(this);
		expListRoutes.setOnGroupExpandListener(this);
		expListRoutes.setOnGroupCollapseListener(this);
		expListRoutes.setOnItemLongClickListener(this);
		expListRoutes.setGroupIndicator(null);
		expListRoutes.setOnScrollListener(this);
		listFavoriteRoutes.setOnScrollListener(this);
		listFavoriteRoutes.setOnItemClickListener(this);
		listFavoriteRoutes.setOnItemLongClickListener(this);
		// Both next/previous toggles are checked to match mNextPreviousHourState before their
		// listener is attached, so no refresh fires here.
		tgPreviousNext.setChecked(true);		
		if (tgPreviousNextFav != null) {
			tgPreviousNextFav.setChecked(true);
			tgPreviousNextFav.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
		tgPreviousNext.setOnCheckedChangeListener(mOnCheckedChangeListener);
		if (tgFavRoutes != null) {
			tgFavRoutes.setOnCheckedChangeListener(mOnCheckedChangeListener);
			// The favorites panel starts hidden; checking tgFavRoutes slides it in.
			llContainer.setVisibility(View.GONE);
		}

		// Warnings show until a load finds routes or favorites.
		txtWarningBus.setVisibility(View.VISIBLE);
		imgWarningBus.setVisibility(View.VISIBLE);
		expListRoutes.setVisibility(View.GONE);
		txtWarningFav.setVisibility(View.VISIBLE);
		imgWarningFav.setVisibility(View.VISIBLE);
		listFavoriteRoutes.setVisibility(View.GONE);
		
		// Travel warnings: both receivers every 5 minutes
		AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Both alarms use request code 0 but name different receiver classes, so they stay
		// separate PendingIntents. Each fires at once and then every 5 * 60 * 1000 = 300000 ms.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000,
				PendingIntent.getBroadcast(this, 0, new Intent(this, StartFirstStopServiceReceiver.class), 0));
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000,
				PendingIntent.getBroadcast(this, 0, new Intent(this, StartBusStopNotifyServiceReceiver.class), 0));
		
		// The branches are checked in order. With no database file, one is downloaded. A
		// GO_FOR_UPDATE extra clears the warning notification, deletes the file and fetches the
		// one for UPDATE_DATE. Missing tables show a sync problem and trigger a new download.
		// Otherwise the routes load.
		Bundle mBundle = getIntent().getExtras();
		
		if(!mDB.existsDataBase()){
			DownloadFile downloadFile = new DownloadFile(this, mDB);
			downloadFile.execute("");
		}else if(mBundle != null && mBundle.containsKey("GO_FOR_UPDATE")){
			cancelNotification();
			// Delete Old Database
			mDB.deleteDataBase();
			// Download new one
			DownloadFile downloadFile = new DownloadFile(this, mDB);
			// UPDATE_DATE is URI-encoded so characters in it can't change the request path.
			downloadFile.execute("https://www.schedules.example/mobileAPP/db_fxbus_" + Uri.encode(mBundle.getString("UPDATE_DATE")) + ".sqlite");
		}else if(!mDB.existsAllTables()){
			// Something went wrong
			Toast.makeText(getApplicationContext(), getString(R.string.text_message_problems_sync), Toast.LENGTH_LONG).show();
			mDB.deleteDataBase();
			DownloadFile downloadFile = new DownloadFile(this, mDB);
			downloadFile.execute("");
		}else{		
			// Update Routes List
			updateRoutesList();
		}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Refreshes hours only when routes are already loaded and no dialog is up. On the first resume
	 * after onCreate the list is normally still empty, because loading runs in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if(!mProgressDialog.isShowing() && mMainBusRouteList.size() > 0 && mDB.existsDataBase()){
			mProgressDialog = ProgressDialog.show(MyRoutesActivity.this, getResources().getString(R.string.label_please_wait), getResources().getString(R.string.label_updating_routes), true);
			mUpdate = new Thread(viewHoursAndAlarms);
			mUpdate.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	@Override
	protected void onStop() {
		// Uses cancel rather than dismiss so the cancel listener also interrupts the worker
		// threads. The popups owned by this screen and the favorites adapter are closed too.
		super.onStop();
		if(mProgressDialog != null)
			mProgressDialog.cancel();
		if(mMenuManager.mPopupMenu != null)
			mMenuManager.tgMenu.setChecked(false);
		if(mFavoriteRoutesAdapter.mPopupWindow != null)
			mFavoriteRoutesAdapter.mPopupWindow.dismiss();
		if(mHoursUpdateThread != null && mHoursUpdateThread.isAlive())
			mHoursUpdateThread.interrupt();
		if(mHoursUpdateThreadFav != null && mHoursUpdateThreadFav.isAlive())
			mHoursUpdateThreadFav.interrupt();
		if(mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Both handlers are closed only when the activity is destroyed, so worker threads can use
		// them until then.
		mLocalDB.close();
		mDB.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.routes, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		// Refresh reruns only the hour pass, reusing the loaded route lists.
		case R.id.action_update:
			if(mProgressDialog == null || !mProgressDialog.isShowing())
				mProgressDialog = ProgressDialog.show(MyRoutesActivity.this, getResources().getString(R.string.label_please_wait), getResources().getString(R.string.label_updating_route_hours), true);
			mUpdate = new Thread (null, viewHoursAndAlarms, "MagentoBackground");
			mUpdate.start();
			return true;
		case R.id.action_show_favorites:
			// Opening the panel goes through the toggle so its slide and refresh logic runs; if
			// the panel is already open, a toast says so.
			if (tgFavRoutes != null && !tgFavRoutes.isChecked()) {
				tgFavRoutes.setChecked(true);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the favorites panel first and finishes the activity only when the panel is
		// closed or absent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tgFavRoutes != null && tgFavRoutes.isChecked()) {
				tgFavRoutes.setChecked(false);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Full reload of both lists, leading through viewBusRoute and updateRoutes to a delayed hour
	 * pass.
	 */
	public void updateRoutesList() {
		//start the lengthy operation in a background thread
		if(mProgressDialog == null || !mProgressDialog.isShowing())
			mProgressDialog = ProgressDialog.show(MyRoutesActivity.this, getResources().getString(R.string.label_please_wait), getResources().getString(R.string.label_updating_routes), true);
		mThread = new Thread (null, viewBusRoute, "MagentoBackground");
		mThread.start();
	}
	
	/**
	 * Reloads favorites only, through viewBusRouteFav and updateRoutesFav.
	 */
	public void updateRoutesFavList() {
		//start the lengthy operation in a background thread
		if(mProgressDialog == null || !mProgressDialog.isShowing())
			mProgressDialog = ProgressDialog.show(MyRoutesActivity.this, getResources().getString(R.string.label_please_wait), getResources().getString(R.string.label_updating_routes), true);
		mThread = new Thread (null, viewBusRouteFav, "MagentoBackground");
		mThread.start();
	}
	
	/**
	 * Removes the notification posted under SyncHandler.WARNING_ID; onCreate calls it before
	 * replacing the database on an update.
	 */
	public void cancelNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(SyncHandler.WARNING_ID);
	}
	
	/**
	 * Called from the hour worker threads. It picks the schedule phase, chooses the next or
	 * previous hour, and checks for a saved travel on that hour's date. All view changes are
	 * posted to the views because they may only change on the UI thread.
	 */
	private void getPreviousNextHourForRouteAndCheckTravel(final TextView mView, final TextView mViewLabel, final CheckBox ckView, int ID){
		final int routeID = ID;
		ScheduleClass mSchedule = null;
		String npHour = null;
		
		try {
			// Before 04:00 the day still counts as yesterday's service: at 02:30 yesterday's phase
			// is used, at 04:00 today's.
			if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 3) {
				int schedulePhase = mTimeManager.selectSchedulePhaseForToday();
				mSchedule = mDB.getSchedulePhaseForRoute(routeID, schedulePhase);
			} else {
				int schedulePhase = mTimeManager.selectSchedulePhaseForYesterday();
				mSchedule = mDB.getSchedulePhaseForRoute(routeID, schedulePhase);
			}
		} catch (ParseException e1) {
			Log.e(TAG, e1.toString());
		}
		if (mSchedule != null) {
			try {
				if (mSchedule.getHours().size() > 0)
					if (mNextPreviousHourState)
						npHour = mTimeManager.selectNextHour(mSchedule.getHours());
					else
						npHour = mTimeManager.selectPreviousHour(mSchedule.getHours());
			} catch (ParseException e1) {
				Log.e(TAG, e1.toString());
			}
		}
		// Whenever no hour was found, the end label is shown.
		if (npHour == null)
			npHour = getString(R.string.label_end);
		final String finalNextHour = npHour;
		// Check Travel		
		boolean hasTmpTravel = false;
		// Only a real hour is looked up. The error and end labels skip the check, so the box ends
		// up unchecked.
		if (!npHour.equals(getString(R.string.label_error)) && !npHour.equals(getString(R.string.label_end))) {
			Calendar mTmpCal = Calendar.getInstance();			 
			// Hours starting 00:, 01: or 02: belong to the next calendar day once it is 04:00 or
			// later. At 22:10, a 00:35 departure is checked against tomorrow's date; at 01:00 it
			// stays on today's date.
			if ((npHour.contains("00:") || npHour.contains("01:") || npHour.contains("02:")) && mTmpCal.get(Calendar.HOUR_OF_DAY) > 3)
				mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
			
			// The date key is day, month and year joined by dashes. The +1 is needed because
			// Calendar months start at 0.
			hasTmpTravel = mLocalDB.checkEventForTravel(routeID, npHour,
					mTimeManager.convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH)) + "-"
							+ mTimeManager.convertTimeToString((mTmpCal.get(Calendar.MONTH) + 1)) + "-"
							+ mTmpCal.get(Calendar.YEAR));
		}
		final boolean hasTravel = hasTmpTravel;
		
		// Each view gets its own posted runnable; a failure in one, such as a recycled row, is
		// logged without stopping the others.
		ckView.post(new Runnable() {
			@Override
			public void run() {
				try {
					ckView.setChecked(hasTravel);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		mView.post(new Runnable() {
			@Override
			public void run() {
				try {
					mView.setText(finalNextHour);
					if (mNextPreviousHourState)
						mView.setTextColor(getResources().getColor(R.color.TEXT_HOUR_NEXT));
					else
						mView.setTextColor(getResources().getColor(R.color.TEXT_HOUR_PAST));
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		mViewLabel.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (mNextPreviousHourState)
						mViewLabel.setText(getResources().getString(R.string.label_next));
					else
						mViewLabel.setText(getResources().getString(R.string.label_previous));
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
	}
	
	/**
	 * Walks the visible rows by flat position and converts each into a packed group/child
	 * position. Group headers are skipped; child rows get their route's hour and alarm state.
	 */
	private void updateAllRoutesNextHours(final AbsListView view) {
		if (mHoursUpdateThread != null && mHoursUpdateThread.isAlive())
			mHoursUpdateThread.interrupt();
		mHoursUpdateThread = new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < allRouteVIC; i++) {
						long packedPosition = expListRoutes.getExpandableListPosition(allRouteFVI + i);
						final int itemType = ExpandableListView.getPackedPositionType(packedPosition);
						if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
							int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
							int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
							// getChildAt(i) counts visible rows, so it matches flat position
							// allRouteFVI + i. Rows lacking any of the three child views are
							// skipped.
							final TextView txtHour = (TextView) view.getChildAt(i).findViewById(R.id.txt_next_row_route_cp);
							final TextView txtHourLabel = (TextView) view.getChildAt(i).findViewById(R.id.txt_next_previous_label_cp);
							final CheckBox ckSetAlarm = (CheckBox) view.getChildAt(i).findViewById(R.id.ck_set_alarm_cp);
							if (txtHour != null && ckSetAlarm != null && txtHourLabel != null)
								getPreviousNextHourForRouteAndCheckTravel(txtHour, txtHourLabel, ckSetAlarm,
										mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition).getID());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		mHoursUpdateThread.start();
	}
	
	/**
	 * Favorites version of the pass: row i on screen maps to mFavoriteRoutesList index favRouteFVI
	 * + i.
	 */
	private void updateFavRoutesNextHours(final AbsListView view){
		if(mHoursUpdateThreadFav != null && mHoursUpdateThreadFav.isAlive())
			mHoursUpdateThreadFav.interrupt();
		mHoursUpdateThreadFav = new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < favRouteVIC; i++) {
						final TextView txtHour = (TextView) view.getChildAt(i).findViewById(R.id.txt_next_row_route_p);
						final TextView txtHourLabel = (TextView) view.getChildAt(i).findViewById(R.id.txt_next_previous_label_p);
						final CheckBox ckSetAlarm = (CheckBox) view.getChildAt(i).findViewById(R.id.ck_set_alarm_p);
						
						getPreviousNextHourForRouteAndCheckTravel(txtHour, txtHourLabel, ckSetAlarm,
								mFavoriteRoutesList.get(favRouteFVI + i).getID());
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		mHoursUpdateThreadFav.start();
	}
	
	/**
	 * Copies mFavoriteRoutesList into the adapter on the UI thread and switches between the list
	 * and the warning. It also starts its own delayed hour pass.
	 */
	private void updateFavRoutes(){
		mFavoriteRoutesAdapter.clear();
		if(mFavoriteRoutesList != null && mFavoriteRoutesList.size() > 0){
			mFavoriteRoutesAdapter.notifyDataSetChanged();
			for(BusRouteClass item : mFavoriteRoutesList)
				mFavoriteRoutesAdapter.add(item);
			txtWarningFav.setVisibility(View.GONE);
			imgWarningFav.setVisibility(View.GONE);
			listFavoriteRoutes.setVisibility(View.VISIBLE);
		}else{
			txtWarningFav.setVisibility(View.VISIBLE);
			imgWarningFav.setVisibility(View.VISIBLE);
			listFavoriteRoutes.setVisibility(View.GONE);
		}
		mFavoriteRoutesAdapter.notifyDataSetChanged();
		
		Thread update = new Thread(viewHoursAndAlarms);
		update.start();
	}

	/**
	 * Expanding shifts rows, so hours are refilled after the delay.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		Thread update = new Thread(viewHoursAndAlarms);
		update.start();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Collapsing shifts rows too, so the same delayed refill runs.
		Thread update = new Thread(viewHoursAndAlarms);
		update.start();
	}

	/**
	 * In the favorites list any row opens the route options. In the all-routes list only child
	 * rows do; group headers return false so the default long-click handling runs.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.list_my_favorite_routes:
			mPopupWindow = mPopUpManager.showPopUpOptions(mFavoriteRoutesList.get(position));
			return true;
		case R.id.exp_list_routes:
			long packedPosition = expListRoutes.getExpandableListPosition(position);
			final int itemType = ExpandableListView.getPackedPositionType(packedPosition);
			if(itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				mPopupWindow = mPopUpManager.showPopUpOptions(mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition));
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * With the box unchecked, it offers to set an alarm for the shown hour, unless the cell holds
	 * the placeholder or end label. With the box checked, it offers to delete that travel. The
	 * date is chosen by the same after-midnight rule used when checking travels.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		mTimeManager.updateActHours();
		CheckBox ckb = (CheckBox) v.findViewById(R.id.ck_set_alarm_cp);
		TextView txtNext = (TextView) v.findViewById(R.id.txt_next_row_route_cp);
		
		if (!ckb.isChecked()) {
			if (!txtNext.getText().toString().equals(getString(R.string.label_3points))&& !txtNext.getText().toString().equals(getString(R.string.label_end))) {	
				String tmpHour = txtNext.getText().toString();
				Calendar mTmpCal = Calendar.getInstance();
				
				// Hours outside 00–02 use TimeManager's current date, refreshed by updateActHours
				// at the top of this method.
				if (!tmpHour.contains("00:") && !tmpHour.contains("01:") && !tmpHour.contains("02:")) {				
					mPopupWindow = mPopUpManager.showPopUpSetAlarm(txtNext.getText().toString(),
							mTimeManager.convertTimeToString(mTimeManager.getActDay()) + "-"+ mTimeManager.convertTimeToString(mTimeManager.getActMonth())
							+ "-"+ mTimeManager.getActYear(),mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition));
				}else{
					// At 23:00 a shown 00:15 is dated tomorrow; at 01:00 it keeps today's date.
					if (mTmpCal.get(Calendar.HOUR_OF_DAY) > 3)
						mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
					
					mPopupWindow = mPopUpManager.showPopUpSetAlarm(txtNext.getText().toString(),
							mTimeManager.convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH)) + "-"
							+ mTimeManager.convertTimeToString(mTmpCal.get(Calendar.MONTH) + 1) + "-"
							+ mTmpCal.get(Calendar.YEAR),mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition));
				}
			}else{
				Toast.makeText(MyRoutesActivity.this, getString(R.string.text_cant_add_travel), Toast.LENGTH_LONG).show();
			}
		}else{
			String tmpHour = txtNext.getText().toString().trim();
			Calendar mTmpCal = Calendar.getInstance();
			
			if (!tmpHour.contains("00:") && !tmpHour.contains("01:") && !tmpHour.contains("02:"))
				mPopupWindow = mPopUpManager.showDeleteTravel(mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition).getID(),
						txtNext.getText().toString().trim(),
						mTimeManager.convertTimeToString(mTimeManager.getActDay()) + "-"
						+ mTimeManager.convertTimeToString(mTimeManager.getActMonth()) + "-"
						+ mTimeManager.getActYear());
			else {
				if (mTmpCal.get(Calendar.HOUR_OF_DAY) > 3)
					mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
				
				mPopupWindow = mPopUpManager.showDeleteTravel(mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition).getID(),
						txtNext.getText().toString().trim(),
						mTimeManager.convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH)) + "-"
						+ mTimeManager.convertTimeToString(mTmpCal.get(Calendar.MONTH) + 1) + "-"
						+ mTmpCal.get(Calendar.YEAR));
			}
		}
		return true;
	}

	/**
	 * Hours refresh only once scrolling stops, not while rows move.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (view.getId()) {
		case R.id.list_my_favorite_routes:
			switch(scrollState){
			case SCROLL_STATE_IDLE:
					updateFavRoutesNextHours(view);
				break;
			}
			break;
		case R.id.exp_list_routes:
			switch(scrollState){
			case SCROLL_STATE_IDLE:
					updateAllRoutesNextHours(view);
				break;
			}
			break;
		}
	}

	/**
	 * Keeps each list's visible window current for the hour pass; during a fling this runs often,
	 * while only the idle state starts work.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		switch (view.getId()) {
			case R.id.list_my_favorite_routes:
				favRouteVIC = visibleItemCount;
				favRouteFVI = firstVisibleItem;
				break;
			case R.id.exp_list_routes:
				allRouteVIC = visibleItemCount;
				allRouteFVI = firstVisibleItem;
				break;
		}
	}

	/**
	 * Favorites counterpart of onChildClick. The row's route is mFavoriteRoutesList.get(position),
	 * and the same date rules apply.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mTimeManager.updateActHours();
		CheckBox ckb = (CheckBox) view.findViewById(R.id.ck_set_alarm_p);
		TextView txtNext = (TextView) view.findViewById(R.id.txt_next_row_route_p);

		if (!ckb.isChecked()) {
			if (!txtNext.getText().toString().equals(getString(R.string.label_3points))&& !txtNext.getText().toString().equals(getString(R.string.label_end))) {	
				String tmpHour = txtNext.getText().toString();
				Calendar mTmpCal = Calendar.getInstance();
				
				if (!tmpHour.contains("00:") && !tmpHour.contains("01:") && !tmpHour.contains("02:")) {				
					mPopupWindow = mPopUpManager.showPopUpSetAlarm(txtNext.getText().toString(),
							mTimeManager.convertTimeToString(mTimeManager.getActDay()) + "-"+ mTimeManager.convertTimeToString(mTimeManager.getActMonth())
							+ "-"+ mTimeManager.getActYear(),mFavoriteRoutesList.get(position));
				}else{
					if (mTmpCal.get(Calendar.HOUR_OF_DAY) > 3)
						mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
					
					mPopupWindow = mPopUpManager.showPopUpSetAlarm(txtNext.getText().toString(),
							mTimeManager.convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH)) + "-"
							+ mTimeManager.convertTimeToString(mTmpCal.get(Calendar.MONTH) + 1) + "-"
							+ mTmpCal.get(Calendar.YEAR),mFavoriteRoutesList.get(position));
				}
			}else{
				Toast.makeText(MyRoutesActivity.this, getString(R.string.text_cant_add_travel), Toast.LENGTH_LONG).show();
			}
		}else{
			String tmpHour = txtNext.getText().toString().trim();
			Calendar mTmpCal = Calendar.getInstance();
			
			if (!tmpHour.contains("00:") && !tmpHour.contains("01:") && !tmpHour.contains("02:"))
				mPopupWindow = mPopUpManager.showDeleteTravel(mFavoriteRoutesList.get(position).getID(),
						txtNext.getText().toString().trim(),
						mTimeManager.convertTimeToString(mTimeManager.getActDay()) + "-"
						+ mTimeManager.convertTimeToString(mTimeManager.getActMonth()) + "-"
						+ mTimeManager.getActYear());
			else {
				if (mTmpCal.get(Calendar.HOUR_OF_DAY) > 3)
					mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
				
				mPopupWindow = mPopUpManager.showDeleteTravel(mFavoriteRoutesList.get(position).getID(),
						txtNext.getText().toString().trim(),
						mTimeManager.convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH)) + "-"
						+ mTimeManager.convertTimeToString(mTmpCal.get(Calendar.MONTH) + 1) + "-"
						+ mTmpCal.get(Calendar.YEAR));
			}
		}
	}
}
