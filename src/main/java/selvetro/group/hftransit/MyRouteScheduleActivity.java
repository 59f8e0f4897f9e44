package selvetro.group.hftransit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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

import selvetro.group.hftransit.adapters.HoursAdapter;
import selvetro.group.hftransit.adapters.MainRouteAdapter;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.MainBusRouteClass;
import selvetro.group.hftransit.classes.ScheduleClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.AnimeManager;
import selvetro.group.hftransit.managers.MenuManager;
import selvetro.group.hftransit.managers.PopUpManager;
import selvetro.group.hftransit.managers.TimeManager;

public class MyRouteScheduleActivity extends Activity {
	private static final String TAG = "MyRouteScheduleActivity";

	private TextView txtTitle, txtTitleSchedule, txtScheduleDay, txtRouteOrigin, txtWarningSchedule, txtWarningBus;
	private EditText edSearchWord;
	private ImageButton ibtBefore, ibtAfter, ibtSearchRoute;
	private ImageView imgWarningSchedule, imgWarningBus;
	private LinearLayout llContainer;
	private ListView ltHours;
	private ExpandableListView expListRoutes;
	private AnimeManager mAnimeManager;
	private HFDatabaseHandler mDB;
	private AppDatabaseHandler mLocalDB;
	private BusRouteClass mSelectedBusRoute;
	private ScheduleClass mSelectedSchedule;
	private ArrayList<String> mHoursSelected;
	private ArrayList<MainBusRouteClass> mMainBusRouteList;
	private HoursAdapter mHoursAdapter;
	private MainRouteAdapter mMainRouteAdapter;
	private PopUpManager mPopUpManager;
	private PopupWindow mPopupWindow;
	private TimeManager mTimeManager;
	private Calendar mCalendar;
	private MenuManager menuManager;
	private ToggleButton tgSubMenu;
	private boolean goBack = false;
	private ProgressDialog mProgressDialog;
	private Thread mThread;

	/**
	 * Runnable to update the list of hours. 
	 */
	private Runnable viewBusSchedule = new Runnable() {
		public void run() {
			// Select the schedule for day selected
			selectSchedulePhase();
			mHoursSelected.clear();
			// This replaces the list reference instead of filling the old list. The hours reach
			// the adapter only when updateScheduleList adds them one by one on the UI thread.
			// Before any schedule has loaded, a day without a phase keeps the emptied list.
			if (mSelectedSchedule != null)
				mHoursSelected = mSelectedSchedule.getHours();
			// This runnable runs on a worker thread. Every view change goes through runOnUiThread.
			runOnUiThread(updateSchedule);
		}
	};

	/**
	 * Runnable to update route schedule page.
	 */
	private Runnable updateSchedule = new Runnable() {
		public void run() {
			setTextOnScheduleDay(mCalendar);
			updateScheduleList();
			// The dialog may already be gone, cancelled by onStop or the user, before the worker
			// thread finishes.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Runnable to search the routes in the database.
	 */
	private Runnable viewSearchBusRoute = new Runnable() {
		public void run() {
			final String mSearchText = edSearchWord.getText().toString().trim();
			// Get the routes matching the search word from the database
			final ArrayList<MainBusRouteClass> mSearchList = mDB
					.searchForMainRoutes(mSearchText);
			// Add changes to the page: the shown list is swapped on the UI thread, and only for the
			// text still in the box, so an earlier search that ends last can't replace a later one
			runOnUiThread(new Runnable() {
				public void run() {
					if (mSearchText.equals(edSearchWord.getText().toString().trim())) {
						// Clear old list
						mMainBusRouteList.clear();
						mMainBusRouteList = mSearchList;
						updateRoutes.run();
					}
				}
			});
		}
	};

	/**
	 * Runnable to load list of routes from the database.
	 */
	private Runnable viewBusRoute = new Runnable() {
		public void run() {
			// Clear old list
			mMainBusRouteList.clear();
			// Get all the routes from the database
			mMainBusRouteList = mDB.getAllMainRoutes();
			// Add changes to the page
			runOnUiThread(updateRoutes);
		}
	};

	/**
	 * Runnable to update routes list.
	 */
	private Runnable updateRoutes = new Runnable() {
		public void run() {
			updateRoutesList();
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	private OnClickListener mBeforeScheduleOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stepping the day is refused until some schedule has loaded. selectSchedulePhase
			// needs a selected route to look up the next one.
			if (mSelectedSchedule != null) {
				// Calendar is lenient by default, so day 0 becomes the last day of the previous
				// month. For example, 01-03-2013 minus 1 gives 28-02-2013.
				mCalendar.set(Calendar.DAY_OF_MONTH,
						mCalendar.get(Calendar.DAY_OF_MONTH) - 1);
				updateScheduleForDay();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.text_message_no_schedule_selected),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnClickListener mAfterScheduleOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSelectedSchedule != null) {
				// Day 32 of a 31-day month rolls over to the 1st of the next month, because
				// Calendar is lenient by default.
				mCalendar.set(Calendar.DAY_OF_MONTH,
						mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
				updateScheduleForDay();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.text_message_no_schedule_selected),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnCancelListener mDialogCancelListener = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (mThread != null)
				mThread.interrupt();
			dialog.dismiss();
		}
	};

	private CompoundButton.OnCheckedChangeListener mSubMenuOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// The menu slides in from its own width off the left edge and slides back out the
				// same way.
				mAnimeManager.slideViewIn(llContainer,
						-llContainer.getWidth(), 0, 0, 0);
			} else {
				mAnimeManager.slideViewOut(llContainer, 0,
						-llContainer.getWidth(), 0, 0);
			}
		}
	};

	private TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any loading dialog still open is cancelled before searching.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			// Thread for the search
			mThread = new Thread(null,
					viewSearchBusRoute, "MagentoBackground");
			// Every edit to the search text starts a new query thread on the trimmed text. The
			// routes list shows the result for the text in the box.
			mThread.start();
		}
	};

	private OnClickListener mSearchOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The search field replaces the title only while it is hidden. Losing focus swaps the
			// title back.
			if (edSearchWord.getVisibility() == View.GONE) {
				mAnimeManager.replaceView(txtTitle, edSearchWord);
			}
		}
	};

	private OnFocusChangeListener mSearchOnFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				mAnimeManager.replaceView(edSearchWord, txtTitle);
			}
		}
	};

	private OnItemClickListener mSetAlarmOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView txtNext = (TextView) view.findViewById(R.id.txt_hour);
			CheckBox ckSetAlarm;
			ckSetAlarm = (CheckBox) view.findViewById(R.id.ck_set_alarm_hour);
			if (ckSetAlarm.isChecked()) {
				String mDate = getTextOnScheduleDay2Format(mCalendar);
				String mHour = txtNext.getText().toString().trim();
				// 00, 01 & 02 of this morning belong to the end of the schedule of yesterday
				if (mHour.contains("00:") || mHour.contains("01:") || mHour.contains("02:")) {
					Calendar mTmpCalendar = Calendar.getInstance();
					// Only the year, month and day are copied. The time of day left from
					// getInstance() is never read, because only the date is formatted.
					mTmpCalendar.set(mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH),
							mCalendar.get(Calendar.DAY_OF_MONTH));
					// add() rolls over into the next month and year, so 31-12-2013 becomes
					// 01-01-2014. The alarm or trip for an early-morning departure listed under
					// day D is stored with date D+1. For example, "01:15" on the 03-01-2013
					// schedule is saved as 04-01-2013.
					mTmpCalendar.add(Calendar.DAY_OF_MONTH, +1);
					mDate = getTextOnScheduleDay2Format(mTmpCalendar);
				}
				mPopupWindow = mPopUpManager.showDeleteTravel(
						mSelectedBusRoute.getID(),
						mHour, mDate);
			} else {
				String mDate = getTextOnScheduleDay2Format(mCalendar);
				String mHour = txtNext.getText().toString().trim();
				// 00, 01 & 02 of this morning belong to the end of the schedule of yesterday
				if (mHour.contains("00:") || mHour.contains("01:") || mHour.contains("02:")) {
					Calendar mTmpCalendar = Calendar.getInstance();
					mTmpCalendar.set(mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH),
							mCalendar.get(Calendar.DAY_OF_MONTH));
					// Same rollover as in the checked branch. A new alarm for a 00–02 hour gets
					// the following calendar day, so it matches the date used when deleting it.
					mTmpCalendar.add(Calendar.DAY_OF_MONTH, +1);
					mDate = getTextOnScheduleDay2Format(mTmpCalendar);
				}
				mPopupWindow = mPopUpManager.showPopUpSetAlarm(
						mHour, mDate, mSelectedBusRoute);
			}
		}
	};
	
	private OnChildClickListener mSelectedChildClickListener = new OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// setItemChecked needs the flat position, not the group/child pair.
			int index = parent.getFlatListPosition(ExpandableListView
					.getPackedPositionForChild(groupPosition,
							childPosition));
			expListRoutes.setItemChecked(index, true);
			updateSchedule(mMainBusRouteList.get(groupPosition)
					.getBusRouteList().get(childPosition));
			// collapse menu
			if (tgSubMenu != null)
				tgSubMenu.setChecked(false);
			// Returning true marks the child click as handled.
			return true;
		}
	};
	
	private OnItemLongClickListener mOptionsOnItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean consumed = false;
			// The long-click position is a flat list index, so it must be converted to a
			// group/child pair first. Group rows return false, leaving their default long-click
			// behaviour in place.
			long packedPosition = expListRoutes
					.getExpandableListPosition(position);
			int itemType = ExpandableListView
					.getPackedPositionType(packedPosition);
			if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int childPosition = ExpandableListView
						.getPackedPositionChild(packedPosition);
				int groupPosition = ExpandableListView
						.getPackedPositionGroup(packedPosition);
				mPopupWindow = mPopUpManager
						.showPopUpOptions(mMainBusRouteList
								.get(groupPosition).getBusRouteList()
								.get(childPosition));
				consumed = true;
			}
			return consumed;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		mCalendar = Calendar.getInstance();
		// Hours from 00:00 to 02:59 belong to the previous day's schedule, so the starting day
		// moves back. For example, opening the screen at 01:30 on a Tuesday shows Monday's
		// schedule.
		if (mCalendar.get(Calendar.HOUR_OF_DAY) < 3) {
			mCalendar.add(Calendar.DAY_OF_MONTH, -1);
		}

		mDB = new HFDatabaseHandler(this);
		mLocalDB = new AppDatabaseHandler(this, mDB);
		mAnimeManager = new AnimeManager(this);
		mPopUpManager = new PopUpManager(this, mDB, mLocalDB);
		mTimeManager = new TimeManager(this, mDB);
		menuManager = new MenuManager(this);
		mProgressDialog = new ProgressDialog(this);

		//	Load images and texts
		mHoursSelected = new ArrayList<String>();
		mMainBusRouteList = new ArrayList<MainBusRouteClass>();
		mHoursAdapter = new HoursAdapter(this,
				R.layout.list_item_hours, mHoursSelected, mDB, mLocalDB);

		ltHours = (ListView) findViewById(R.id.list_hours);
		expListRoutes = (ExpandableListView) findViewById(R.id.exp_list_routes);
		txtTitle = (TextView) findViewById(R.id.txt_context_all_routes_scl);
		txtTitleSchedule = (TextView) findViewById(R.id.txt_route_schedule_label);
		txtScheduleDay = (TextView) findViewById(R.id.txt_schedule_day);
		txtRouteOrigin = (TextView) findViewById(R.id.txt_msn_route_origin);
		txtWarningSchedule = (TextView) findViewById(R.id.txt_warning_schedule);
		txtWarningBus = (TextView) findViewById(R.id.txt_warning_bus);
		imgWarningSchedule = (ImageView) findViewById(R.id.img_warning_schedule);
		imgWarningBus = (ImageView) findViewById(R.id.img_warning_bus);
		llContainer = (LinearLayout) findViewById(R.id.ll_view_schedule_routes);
		edSearchWord = (EditText) findViewById(R.id.ed_search_route_txt_scl);
		tgSubMenu = (ToggleButton) findViewById(R.id.tg_show_schedule);
		ibtBefore = (ImageButton) findViewById(R.id.ibt_before);
		ibtAfter = (ImageButton) findViewById(R.id.ibt_after);
		ibtSearchRoute = (ImageButton) findViewById(R.id.ibt_search_route_scl);

		ltHours.setAdapter(mHoursAdapter);
		
		//	Submenu On-Off
		if (tgSubMenu != null)
			tgSubMenu.setOnCheckedChangeListener(mSubMenuOnCheckedChangeListener);
		//	Set alarm
		ltHours.setOnItemClickListener(mSetAlarmOnItemClickListener);
		//	Select route schedule
		expListRoutes.setOnChildClickListener(mSelectedChildClickListener);
		//	Options
		expListRoutes.setOnItemLongClickListener(mOptionsOnItemLongClickListener);
		//	Cancel dialog
		mProgressDialog.setOnCancelListener(mDialogCancelListener);
		// 	Update schedule
		ibtBefore.setOnClickListener(mBeforeScheduleOnClickListener);
		ibtAfter.setOnClickListener(mAfterScheduleOnClickListener);
		//	Search click
		ibtSearchRoute.setOnClickListener(mSearchOnClickListener);
		//	Search focus change
		edSearchWord.setOnFocusChangeListener(mSearchOnFocusChangeListener);
		//	Search text change
		edSearchWord.addTextChangedListener(mSearchTextWatcher);

		// check for selected bus route
		Bundle mBundle = getIntent().getExtras();
		// A route passed in the intent loads its schedule at once and keeps the route menu hidden.
		// Without one, the menu opens so a route can be picked.
		if (mBundle != null && mBundle.containsKey("ID_BUS_ROUTE")) {
			// Set from the "OPTIONS_FONT" extra, this makes Back finish the screen directly
			// instead of reopening the route menu.
			goBack = mBundle.getBoolean("OPTIONS_FONT");
			mSelectedBusRoute = mDB.getRoute(mBundle.getInt("ID_BUS_ROUTE"));
			txtTitleSchedule.setText(mSelectedBusRoute.getNumber() + " "
					+ mSelectedBusRoute.getName());
			txtRouteOrigin.setText(getString(R.string.text_message_leaves_from)
					+ " '"
					+ mSelectedBusRoute.getOriginName()
					+ "' "
					+ getString(R.string.label_at));
			txtRouteOrigin.setSelected(true);
			// Thread to load the schedule
			Thread thread = new Thread(null,
					viewBusSchedule, "MagentoBackground");
			thread.start();
			// Hide routes menu
			if (tgSubMenu != null)
				llContainer.setVisibility(View.GONE);
		} else {
			if (tgSubMenu != null)
				tgSubMenu.setChecked(true);
		}
		//	Show warning about schedule
		txtWarningSchedule.setVisibility(View.VISIBLE);
		imgWarningSchedule.setVisibility(View.VISIBLE);
		// Both lists stay hidden behind their warnings until a worker thread has loaded data for
		// them.
		ltHours.setVisibility(View.GONE);
		// Show warning about bus
		txtWarningBus.setVisibility(View.VISIBLE);
		imgWarningBus.setVisibility(View.VISIBLE);
		expListRoutes.setVisibility(View.GONE);
		// Show loading screen
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.label_please_wait),
				getString(R.string.label_updating_route_schedule), true, false,
				mDialogCancelListener);
		// Thread to load the routes list
		mThread = new Thread(null, viewBusRoute,
				"MagentoBackground");
		// mThread keeps only the latest route-loading or search thread, which the cancel listener
		// interrupts. Schedule threads are not stored.
		mThread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A reload only starts when a route is selected and no loading dialog is showing. Right
		// after onCreate the dialog from the initial load is still up, so the schedule is not
		// loaded twice. A route restored from saved state reaches this check too.
		if ((mSelectedBusRoute != null && mProgressDialog == null)
				|| (mSelectedBusRoute != null && !mProgressDialog.isShowing())) {
			updateSchedule(mSelectedBusRoute);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismiss process dialog if still on pause
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismiss process dialog if still on stop
		if (mProgressDialog != null)
			mProgressDialog.cancel();
		// Close menu
		if (menuManager.mPopupMenu != null)
			menuManager.tgMenu.setChecked(false);
		// Close pop-up
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// close local and main database
		mLocalDB.close();
		mDB.close();
		// Both databases are closed before super.onDestroy(). The schedule and alarm helpers were
		// built on these handlers in onCreate.
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save the selected bus route
		if (mSelectedBusRoute != null)
			outState.putInt("ID", mSelectedBusRoute.getID());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onStart and before onResume, so onResume reloads the schedule for the
		// restored route.
		super.onRestoreInstanceState(savedInstanceState);
		//	restore the selected bus route
		if (savedInstanceState.containsKey("ID"))
			mSelectedBusRoute = mDB.getRoute(savedInstanceState
					.getInt("ID"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back return false and are left unconsumed.
		boolean handled = false;
		//	handle back button correctly
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With goBack unset, the first Back press reopens a closed route menu and a second
			// press finishes.
			if (goBack)
				finish();
			else {
				if (tgSubMenu != null && !tgSubMenu.isChecked())
					tgSubMenu.setChecked(true);
				else
					finish();
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Update schedule for selected bus route.
	 * 
	 * @param mBusRoute Selected bus route to update its schedule.
	 */
	public void updateSchedule(BusRouteClass mBusRoute) {
		// Show loading screen
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.label_please_wait),
				getString(R.string.label_updating_route_schedule), true, false,
				mDialogCancelListener);
		mSelectedBusRoute = mBusRoute;
		txtTitleSchedule.setText(mBusRoute.getNumber() + " "
				+ mBusRoute.getName());
		txtRouteOrigin.setText(getString(R.string.text_message_leaves_from)
				+ " '"
				+ mBusRoute.getOriginName()
				+ "' "
				+ getString(R.string.label_at));
		txtRouteOrigin.setSelected(true);
		// Thread to load the schedule
		Thread thread = new Thread(null, viewBusSchedule,
				"MagentoBackground");
		thread.start();
	}

	/**
	 * Refresh view.
	 */
	public void refreshAlarms() {
		mHoursAdapter.notifyDataSetChanged();
	}

	/**
	 * Update the schedule for the day selected.
	 */
	private void updateScheduleForDay() {
		// Show loading screen
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.label_please_wait),
				getString(R.string.label_updating_route_schedule), true, false,
				mDialogCancelListener);
		// Thread to load the schedule
		Thread thread = new Thread(null, viewBusSchedule,
				"MagentoBackground");
		thread.start();
	}

	/**
	 * Get the schedule for day selected.
	 */
	private void selectSchedulePhase() {
		try {
			int opChoose = mTimeManager
					.selectSchedulePhase(getTextOnScheduleDay(mCalendar));
			// -1 means no schedule phase applies to the day. mSelectedSchedule then keeps the
			// previous day's schedule, or stays null when none has loaded yet. A ParseException
			// leaves it unchanged as well.
			if (opChoose != -1) {
				mSelectedSchedule = mDB.getSchedulePhaseForRoute(
						mSelectedBusRoute.getID(), opChoose);
			}
			Log.d(TAG, "Schedule Phase:" + opChoose);
			Log.d(TAG, "Route ID:" + mSelectedBusRoute.getID());
			if (mSelectedSchedule != null)
				Log.d(TAG, "Schedule Phase for Route:" + mSelectedSchedule.getID());
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Display day in the top of screen.
	 * 
	 * @param dayCal Calendar containing date.
	 */
	private void setTextOnScheduleDay(Calendar dayCal) {
		String mDay = "";
		switch (dayCal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			mDay = getString(R.string.label_sunday);
			break;
		case Calendar.MONDAY:
			mDay = getString(R.string.label_monday);
			break;
		case Calendar.TUESDAY:
			mDay = getString(R.string.label_tuesday);
			break;
		case Calendar.WEDNESDAY:
			mDay = getString(R.string.label_wednesday);
			break;
		case Calendar.THURSDAY:
			mDay = getString(R.string.label_thursday);
			break;
		case Calendar.FRIDAY:
			mDay = getString(R.string.label_friday);
			break;
		case Calendar.SATURDAY:
			mDay = getString(R.string.label_saturday);
			break;
		default:
			break;
		}
		final int day = dayCal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so January shows as 1.
		final int month = dayCal.get(Calendar.MONTH) + 1;
		final int year = dayCal.get(Calendar.YEAR);
		final String txtDay = mDay;
		// post() queues the text change on the view's thread.
		txtScheduleDay.post(new Runnable() {
			public void run() {
				txtScheduleDay.setText(txtDay +", "
						+ mTimeManager.convertTimeToString(day) + "-"
						+ mTimeManager.convertTimeToString(month) + "-" + year);
			}
		});
	}

	/**
	 * Return date as a string.
	 * 
	 * @param dayCal Calendar containing date.
	 * @return String containing date, e.g. 20130103
	 */
	private String getTextOnScheduleDay(Calendar dayCal) {
		// The result is yyyyMMdd for the phase lookup, for example 20130103. Calendar.MONTH is
		// zero-based, hence the +1.
		int mDay = dayCal.get(Calendar.DAY_OF_MONTH);
		int mMonth = dayCal.get(Calendar.MONTH) + 1;
		int mYear = dayCal.get(Calendar.YEAR);
		return mYear+mTimeManager.convertTimeToString(mMonth)+mTimeManager.convertTimeToString(mDay);
	}

	/**
	 * Return date as a string.
	 * 
	 * @param dayCal Calendar containing date.
	 * @return String containing date, e.g. 03-01-2013
	 */
	private String getTextOnScheduleDay2Format(Calendar dayCal) {
		// The result is dd-MM-yyyy, the form used for alarm dates and the hours adapter, for
		// example 03-01-2013. Calendar.MONTH is zero-based, hence the +1.
		int mDay = dayCal.get(Calendar.DAY_OF_MONTH);
		int mMonth = dayCal.get(Calendar.MONTH) + 1;
		int mYear = dayCal.get(Calendar.YEAR);
		return mTimeManager.convertTimeToString(mDay)+"-"
				+mTimeManager.convertTimeToString(mMonth)+"-"
				+mYear;
	}

	/**
	 * Update the schedule listed in the adapter.
	 */
	private void updateScheduleList() {
		mHoursAdapter.clear();
		mHoursAdapter.setDate(getTextOnScheduleDay2Format(mCalendar));
		mHoursAdapter.setIdRoute(mSelectedBusRoute.getID());
		// An empty or missing hour list shows the warning instead of the list.
		if (mHoursSelected != null && mHoursSelected.size() > 0) {
			mHoursAdapter.notifyDataSetChanged();
			for (String i : mHoursSelected) {
				mHoursAdapter.add(i);
			}
			txtWarningSchedule.setVisibility(View.GONE);
			imgWarningSchedule.setVisibility(View.GONE);
			ltHours.setVisibility(View.VISIBLE);
		} else {
			txtWarningSchedule.setVisibility(View.VISIBLE);
			imgWarningSchedule.setVisibility(View.VISIBLE);
			ltHours.setVisibility(View.GONE);
		}
		mHoursAdapter.notifyDataSetChanged();
		// Move list to the next hour in the schedule
		try {
			// The list scrolls to the first hour that checkNextHour accepts for the shown date. If
			// none matches, or the list is empty, the position stays unchanged.
			for (int i = 0; i < mHoursSelected.size(); i++) {
				if (mTimeManager.checkNextHour(mHoursSelected.get(i), getTextOnScheduleDay2Format(mCalendar))) {
					ltHours.setSelection(i);
					break;
				}
			}
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Update the list of routes.
	 */
	private void updateRoutesList() {
		// Update list of routes
		mMainRouteAdapter = new MainRouteAdapter(this, mMainBusRouteList);
		// A new adapter is built for every load or search, because mMainBusRouteList is replaced
		// rather than modified.
		mMainRouteAdapter.notifyDataSetChanged();
		expListRoutes.setAdapter(mMainRouteAdapter);
		if (mMainBusRouteList.size() > 0) {
			txtWarningBus.setVisibility(View.GONE);
			imgWarningBus.setVisibility(View.GONE);
			expListRoutes.setVisibility(View.VISIBLE);
		} else {
			txtWarningBus.setVisibility(View.VISIBLE);
			imgWarningBus.setVisibility(View.VISIBLE);
			expListRoutes.setVisibility(View.GONE);
		}
	}
}
