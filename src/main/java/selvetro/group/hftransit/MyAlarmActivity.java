/*
 * Screen that lists the user's bus-trip calendar events and offers a form to add one, edit one
 * (tap) or open a delete popup for one (long press). On create it loads the device calendars and
 * the routes, then fills the route, stop, departure-hour and calendar spinners; changing the date
 * or the route reloads the hours from the schedule phase for that date. Confirming builds an
 * EventClass from the spinners, writes it through CalendarHandler and records it in the local
 * database. Every reload starts a thread that posts updateEvents to the UI thread, which
 * refetches, sorts and shows the events and dismisses the progress dialog. The date fields,
 * mSelectedBusRoute and mMinute are shared state for all of these steps.
 */
package selvetro.group.hftransit;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import selvetro.group.hftransit.adapters.EventsAdapter;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.BusStopClass;
import selvetro.group.hftransit.classes.CalendarClass;
import selvetro.group.hftransit.classes.EventClass;
import selvetro.group.hftransit.classes.ScheduleClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.CalendarHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.AnimeManager;
import selvetro.group.hftransit.managers.MenuManager;
import selvetro.group.hftransit.managers.PopUpManager;
import selvetro.group.hftransit.managers.TimeManager;

public class MyAlarmActivity extends Activity {
	private static final String TAG = "MyAlarmActivity";

	private CalendarHandler mCal;
	private HFDatabaseHandler mDB;
	private AppDatabaseHandler mLocalDB;
	private ArrayList<CalendarClass> mCalendarList;
	private ArrayList<BusRouteClass> mBusRouteList;
	private ArrayList<BusStopClass> mBusStopsList;
	private ArrayList<EventClass> mEventList;
	private ArrayList<String> mHoursList;
	private TimeManager mTimeManager;
	private MenuManager mMenuManager;
	private PopUpManager mPopUpManager;
	private AnimeManager mAnimeManager;
	/**
	 * Route whose hours and stops are loaded in the form; setRoutes sets it first, and
	 * updateStopsForRoute, updateDate and updateHours all read it.
	 */
	private BusRouteClass mSelectedBusRoute;
	
	private EventsAdapter mEventsAdapter;
	private ArrayAdapter<CharSequence> mCalendarAdapter;
	private ArrayAdapter<CharSequence> mRoutesAdapter;
	private ArrayAdapter<CharSequence> mStopsAdapter;
	private ArrayAdapter<CharSequence> mHoursAdapter;
	private ProgressDialog mProgressDialog;
	private PopupWindow mPopupWindow;
	private ToggleButton tgNewAlarm;
	private ImageView imgWarningAlarm;
	private TextView txtWarningAlarm;
	private TextView txtTime;
	private TextView txtTitleNewEdit;
	private TextView txtDate;
	private ImageButton ibtDate;
	private SeekBar mBarATime;
	private RadioGroup mGroupATime;
	private ListView eventsList;
	private Spinner mSpinnerRoutes;
	private Spinner mSpinnerCalendar;
	private Spinner mSpinnerBusSchedule;
	private Spinner mSpinnerStops;
	private LinearLayout llContainer;
	private Button mConfirmation;
	private Button btCancel;
	/**
	 * Kept so the dialog cancel listener can interrupt the reload thread.
	 */
	private Thread mThread;

	/**
	 * Event being edited, set by a tap on the list; the confirm handler reads its IDs only in edit
	 * mode.
	 */
	private EventClass selectedEvent;
	private int mYear = 0;
	/**
	 * Month is held 1-based (January is 1): the date listener and the edit listener both add 1 to
	 * the 0-based values they receive.
	 */
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * Reminder offset in minutes; updateReminderLabel sets it to 10 on create and on cancel, and
	 * the seek bar listener changes it.
	 */
	private int mMinute = 10;

	/**
	 * Runs on the UI thread, since viewScheduledEvents only posts it, so the calendar query also
	 * runs there. It clears the adapter and the old list before replacing the list with the events
	 * of every calendar ID stored locally.
	 */
	private Runnable updateEvents = new Runnable() {
		public void run() {
			mEventsAdapter.clear();
			mEventList.clear();
			mEventList = mCal.getAllEventsFromHF(mLocalDB
					.getAllCalendarsIDs());
			// Sorts by start time in milliseconds, earliest first; the edit and delete listeners
			// rely on list positions following this same order.
			Collections.sort(mEventList, new Comparator<EventClass>() {
				@Override
				public int compare(EventClass lhs, EventClass rhs) {
					return Long.valueOf(lhs.getStDate()).compareTo(
							rhs.getStDate());
				}
			});
			// Each sorted event is added to the adapter in list order, so list position arg2 in
			// the click listeners indexes mEventList.
			if (mEventList != null && mEventList.size() > 0) {
				mEventsAdapter.notifyDataSetChanged();
				for (EventClass item : mEventList) {
					mEventsAdapter.add(item);
				}
				txtWarningAlarm.setVisibility(View.GONE);
				imgWarningAlarm.setVisibility(View.GONE);
				eventsList.setVisibility(View.VISIBLE);
			} else {
				txtWarningAlarm.setVisibility(View.VISIBLE);
				imgWarningAlarm.setVisibility(View.VISIBLE);
				eventsList.setVisibility(View.GONE);
			}
			mEventsAdapter.notifyDataSetChanged();
			// Ends the reload by closing whichever progress dialog mProgressDialog currently
			// refers to.
			mProgressDialog.dismiss();
		}
	};
	/**
	 * Started on a new thread by every reload path; its only work is to hand updateEvents to the
	 * UI thread.
	 */
	private Runnable viewScheduledEvents = new Runnable() {
		public void run() {
			MyAlarmActivity.this.runOnUiThread(updateEvents);
		}
	};
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			// DatePicker gives a 0-based month, so 1 is added to keep mMonth 1-based.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			updateDate();
		}
	};
	private View.OnClickListener mDateOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            // Converts mMonth back to the 0-based month that DatePickerDialog expects.
            Dialog mDateDialog = new DatePickerDialog(MyAlarmActivity.this,
					mDateSetListener, mYear, (mMonth - 1), mDay);
			mDateDialog.show();
		}
	};
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Cancel leaves the form in new-alarm mode and starts no reload.
			case R.id.bt_cancel_edit_na:
				cancelEdition();
				break;
			case R.id.bt_confirme_na:
                // Copies are used so the day rollover below changes only the event date, not the
                // date shown in the form.
                int tmpDay = mDay;
                int tmpMonth = mMonth;
                int tmpYear = mYear;
                Calendar timeLisbon = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("kk:mm dd-MM-yy");
                String hourTxtEvent = mSpinnerBusSchedule.getSelectedItem().toString().trim();
                String dateTxtEvent;

                // Departures after midnight belong to the following day
                if (hourTxtEvent.contains("00:") || hourTxtEvent.contains("01:")
                        || hourTxtEvent.contains("02:") || hourTxtEvent.contains("03:")){
                    // Calendar.add handles month and year ends: day 31 of month 1 becomes day 1 of
                    // month 2.
                    Calendar mTmpCal = Calendar.getInstance();
                    mTmpCal.set(tmpYear, tmpMonth-1, tmpDay);
                    mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
                    tmpDay = mTmpCal.get(Calendar.DAY_OF_MONTH);
                    tmpMonth = mTmpCal.get(Calendar.MONTH)+1;
                    tmpYear = mTmpCal.get(Calendar.YEAR);
                }

                // Builds dd-MM-yyyy with two-digit day and month, matching the dd-MM-yy part of
                // the pattern; with the yy pattern a four-digit year is taken literally when
                // parsed.
                dateTxtEvent = mTimeManager.convertTimeToString(tmpDay)+"-"
                        +mTimeManager.convertTimeToString(tmpMonth)+"-"+tmpYear;
				try {
					// The spinner hour and the date are joined as "kk:mm dd-MM-yy" text and parsed
					// into the start time.
					Date dateEvent = sdf.parse(hourTxtEvent+" "+dateTxtEvent);
					timeLisbon.setTime(dateEvent);
				} catch (ParseException e) {
					Log.e(TAG, e.toString());
					// On a parse failure the break leaves the switch, so nothing is saved and no
					// reload starts.
					break;
				}
				long reminderEvent = 0;
				// With the "before" option the reminder fires mMinute minutes ahead of the start;
				// with the "after" option the start itself moves mMinute minutes later and the
				// reminder offset stays 0.
				switch (mGroupATime.getCheckedRadioButtonId()) {
				case R.id.op_before_na:
					reminderEvent = (long) mMinute;
					break;
				case R.id.op_after_na:
					timeLisbon.add(Calendar.MINUTE, mMinute);
					break;
				}
				BusStopClass tmpStop = new BusStopClass();
				// Spinner positions index the lists directly because each adapter was filled in
				// the same order as its list.
				tmpStop = mBusStopsList.get(mSpinnerStops
						.getSelectedItemPosition());
				BusRouteClass tmpRoute = mBusRouteList
						.get(mSpinnerRoutes.getSelectedItemPosition());
				CalendarClass mCalendar = mCalendarList
						.get(mSpinnerCalendar.getSelectedItemPosition());
				EventClass mEvent = new EventClass();
				// The title is later parsed by the edit and delete listeners: travel label, route
				// number and name, at label, hour, a newline, then the stop. Changing this layout
				// breaks those substring calls.
				mEvent.setTitle(getString(R.string.label_travel)+" "
						+ tmpRoute.getNumber() + " "
						+ tmpRoute.getName() + " "
						+ getString(R.string.label_at) + " "
						+ hourTxtEvent+"\n"
                        + getString(R.string.label_bus_stop)+" "+
                        tmpStop.getName());
				mEvent.setDescription(getString(R.string.text_warning_schedule_rt));
				mEvent.setStDate(timeLisbon.getTimeInMillis());
				mEvent.setEdDate(timeLisbon.getTimeInMillis() + 3600000L); // Duration of 1 hour.
				
				// The mode comes from the heading text, which the edit listener and cancelEdition
				// switch between the new and edit labels.
				if (txtTitleNewEdit.getText()
						.toString()
						.equals(getString(R.string.label_new_alarm_a))) {
					// setNewEvent returns the new calendar event ID; the reminder and the local
					// record are then keyed by it.
					mEvent.setID(mCal.setNewEvent(mCalendar.getCalID(),
							mEvent));
					mCal.setNewReminder(mEvent.getID(), reminderEvent);
					mLocalDB.addEventID((int) mEvent.getID(),
                            mCalendar.getCalID(),
							tmpRoute.getID(),
                            hourTxtEvent,
							mTimeManager.convertTimeToString(tmpDay)+"-"
                                    +mTimeManager.convertTimeToString(tmpMonth)+"-"+tmpYear,
							tmpStop.getCode(), mMinute);
					Toast.makeText(getApplicationContext(),
							getString(R.string.text_new_alarm_added),
							Toast.LENGTH_LONG).show();
				} else if (txtTitleNewEdit.getText()
						.toString()
						.equals(getString(R.string.label_edit_alarm_a))) {
					// On API 10 and below an edit deletes the local record and the calendar event,
					// then recreates both; each step must return 1 before the next runs, and a
					// failure shows the error toast.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
						if (mLocalDB.deleteEvent(selectedEvent.getCalID(),
								selectedEvent.getID()) == 1) {
							if (mCal.removeEvent(selectedEvent.getCalID(),
									selectedEvent.getID()) == 1) {
								mEvent.setID(mCal.setNewEvent(mCalendar
										.getCalID(), mEvent));
								mCal.setNewReminder(mEvent.getID(),
										reminderEvent);
								mLocalDB.addEventID((int) mEvent.getID(),
										mCalendar.getCalID(),
										tmpRoute.getID(),
										hourTxtEvent,
                                        mTimeManager.convertTimeToString(tmpDay)+"-"
                                                +mTimeManager.convertTimeToString(tmpMonth)+"-"+tmpYear,
										tmpStop.getCode(), mMinute);
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.text_travel_alarm_updated),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.text_travel_alarm_updated_error),
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.text_travel_alarm_updated_error),
									Toast.LENGTH_LONG).show();
						}
					} else {
						// On newer APIs the event keeps its ID and is updated in place; the
						// success toast needs all three updates to return 1.
						mEvent.setID(selectedEvent.getID());
						int valCal = mCal.updateEvent(mCalendar.getCalID(),
								mEvent);
						int valReminder = mCal.updateReminder(mEvent.getID(),
								reminderEvent);
						int valDB = mLocalDB.updateEventID(
								(int) mEvent.getID(), mCalendar.getCalID(),
								tmpRoute.getID(),
                                hourTxtEvent,
                                mTimeManager.convertTimeToString(tmpDay)+"-"
                                        +mTimeManager.convertTimeToString(tmpMonth)+"-"+tmpYear,
								tmpStop.getCode(), mMinute);
						if (valCal == 1 && valReminder == 1 && valDB == 1) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.text_travel_alarm_updated),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.text_travel_alarm_updated_error),
									Toast.LENGTH_LONG).show();
						}
					}
					// After an edit the heading returns to new mode so the next confirm creates an
					// event.
					txtTitleNewEdit.setText(R.string.label_new_alarm_a);
					if (tgNewAlarm == null) {
						mAnimeManager.appearView(llContainer);
					}
				}
				// Unchecking the toggle slides the form out through
				// mSubMenuOnCheckedChangeListener.
				if (tgNewAlarm != null) {
					tgNewAlarm.setChecked(false);
				}
				// Reloads the list so the new or changed event shows, sorted, once the thread
				// posts updateEvents.
				mProgressDialog = ProgressDialog.show(
						MyAlarmActivity.this,
						getResources().getString(R.string.label_please_wait),
						getResources().getString(
								R.string.label_updating_events), true);
				mThread = new Thread(null, viewScheduledEvents,
						"ManageEventsBackground");
				mThread.start();
				break;
			}
		}
	};
	private AdapterView.OnItemSelectedListener mRoutesOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 indexes mBusRouteList because the route adapter was filled in the same order.
			// A route the form already loaded, as an edit does, keeps its chosen hour and stop.
			if (mSelectedBusRoute == mBusRouteList.get(arg2))
				return;
			mSelectedBusRoute = mBusRouteList.get(arg2);
			updateHours(mSelectedBusRoute);
			updateStopsForRoute(mSelectedBusRoute);
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	private AdapterView.OnItemSelectedListener mStopsOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Any stop other than the first checks the first radio button of the timing group.
			if (arg2 != 0){
				((RadioButton) mGroupATime.getChildAt(0)).setChecked(true);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	private CompoundButton.OnCheckedChangeListener mSubMenuOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The form slides in from its own width to the left when the toggle is checked, and
			// back out when it is unchecked.
			if (isChecked) {
				mAnimeManager.slideViewIn(llContainer,
						-llContainer.getWidth(), 0, 0, 0);
			} else {
				mAnimeManager.slideViewOut(llContainer, 0,
						-llContainer.getWidth(), 0, 0);
			}
		}
	};
	private SeekBar.OnSeekBarChangeListener mTimeOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Where the drag stops, the minutes are rounded down to the multiple of 5 the label
			// shows, 34 to 30.
			mMinute -= mMinute % 5;
			txtTime.setText(mMinute + "m");
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Same 0.85 scale as onProgressChanged; a value that is not a multiple of 5 is rounded
			// down, 37 to 35.
			int tmpTime =  (int)(seekBar.getProgress()*0.85);
			if (tmpTime%5 != 0) {
				mMinute = tmpTime -(tmpTime%5);
			} 
			txtTime.setText(mMinute + "m");
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// mMinute keeps the unrounded value while dragging; progress 40 gives 34. The label
			// changes only on multiples of 5, and onStopTrackingTouch rounds mMinute to it.
			mMinute = (int)(progress*0.85);
			if (mMinute%5 == 0){
				txtTime.setText(mMinute + "m");
			}
		}
	};
	/**
	 * Attached only to the dialog built in onCreate; later ProgressDialog.show calls put new
	 * dialogs in mProgressDialog without this listener.
	 */
	private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (mThread != null) {
				mThread.interrupt();
			}
			dialog.dismiss();
		}
	};
	private AdapterView.OnItemClickListener mEditOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The form date is taken from the event start time, with the month made 1-based.
			Calendar mDate = Calendar.getInstance();
			mDate.setTimeInMillis(mEventList.get(arg2).getStDate());
			mMonth = mDate.get(Calendar.MONTH) + 1;
			mDay = mDate.get(Calendar.DAY_OF_MONTH);
			mYear = mDate.get(Calendar.YEAR);
			String tmpTitle = mEventList.get(arg2).getTitle();
			updateDate();
			// Reads the reminder minutes and sets both the seek bar and mMinute from them.
			updateReminderLabel(mEventList.get(arg2).getReminder()
					.getMinutes());
			// Hour is the title text between the at label and the newline; for a title of travel
			// label, "12 Name", at label, "08:30", it yields "08:30".
			String Hour = tmpTitle.substring(
					tmpTitle.indexOf(getString(R.string.label_at))
							+ getString(R.string.label_at).length(),
					tmpTitle.indexOf("\n")).trim();
			// Route is the text between the travel label and the at label, "12 Name" in that
			// example, which matches the "number name" entries of the route spinner.
			String Route = tmpTitle.substring(
					getString(R.string.label_travel).length(),
					tmpTitle.indexOf(getString(R.string.label_at))).trim();
			// The calendar is found by its name; if no spinner entry matches, position 0 is used.
			mSpinnerCalendar.setSelection(getPosForCalendarString(mCal
					.getCalendar(mEventList.get(arg2).getCalID())
					.getCalName()));
			mSpinnerRoutes.setSelection(getPosForRouteString(Route));
			// mSelectedBusRoute, its hours and stops are set here directly, without waiting for the
			// route spinner's selection listener, so the hour is looked up in the event's route.
			mSelectedBusRoute = mBusRouteList
					.get(mSpinnerRoutes.getSelectedItemPosition());
			updateHours(mSelectedBusRoute);
			updateStopsForRoute(mSelectedBusRoute);
			mSpinnerBusSchedule.setSelection(getPosForHourString(Hour));
			btCancel.setVisibility(View.VISIBLE);
			txtTitleNewEdit.setText(R.string.label_edit_alarm_a);
			// Stored so the confirm handler can update or remove this event in edit mode.
			selectedEvent = mEventList.get(arg2);
			// Opens the form through the toggle when the layout has one; otherwise the container
			// is shown directly.
			if(tgNewAlarm != null) {
				tgNewAlarm.setChecked(true);
			}else{
				mAnimeManager.appearView(llContainer);
			}
		}
	};
	private AdapterView.OnItemLongClickListener mDeleteOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			Calendar mDate = Calendar.getInstance();
			mDate.setTimeInMillis(mEventList.get(arg2).getStDate());
			int month = mDate.get(Calendar.MONTH) + 1;
			int day = mDate.get(Calendar.DAY_OF_MONTH);
			int year = mDate.get(Calendar.YEAR);
			String tmpTitle = mEventList.get(arg2).getTitle();
			// dd-MM-yyyy from the event start, the same format the confirm handler stores locally.
			String Date = mTimeManager.convertTimeToString(day)+"-"
                    +mTimeManager.convertTimeToString(month)+"-"+year;
			String Hour = tmpTitle.substring(
					tmpTitle.indexOf(getString(R.string.label_at))
							+ getString(R.string.label_at).length(),
					tmpTitle.indexOf("\n")).trim();
			String Route = tmpTitle.substring(
					getString(R.string.label_travel).length(),
					tmpTitle.indexOf(getString(R.string.label_at))).trim();
			// Route is split at its first space into number and name, so "12 Name" gives Number
			// "12" and Route "Name".
			String Number = Route.substring(0, Route.indexOf(" ")).trim();
			Route = Route
					.substring(Route.indexOf(" "), Route.length())
					.trim();
			int routeID = mDB.getRouteID(Number, Route);
			// The popup is kept in mPopupWindow so onStop can dismiss it.
			mPopupWindow = mPopUpManager.showDeleteTravel(routeID, Hour, Date);
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		mDB = new HFDatabaseHandler(this);
		mLocalDB = new AppDatabaseHandler(this, mDB);
		mCal = new CalendarHandler(this);
		mTimeManager = new TimeManager(this, mDB);
		mMenuManager = new MenuManager(this);
		mPopUpManager = new PopUpManager(this, mDB, mLocalDB);
		mAnimeManager = new AnimeManager(this);
		mProgressDialog = new ProgressDialog(this);
		mCalendarList = new ArrayList<CalendarClass>();
		mBusRouteList = new ArrayList<BusRouteClass>();
		mBusStopsList = new ArrayList<BusStopClass>();
		mEventList = new ArrayList<EventClass>();
		mHoursList = new ArrayList<String>();
		mEventsAdapter = new EventsAdapter(this, R.layout.list_item_event,
				mEventList);
		mCalendarAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		mRoutesAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		mStopsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		mHoursAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		tgNewAlarm = (ToggleButton) findViewById(R.id.tg_new_alarm_a);
		eventsList = (ListView) findViewById(R.id.list_events_a);
		mSpinnerRoutes = (Spinner) findViewById(R.id.sp_route_na);
		mSpinnerCalendar = (Spinner) findViewById(R.id.sp_schedule_na);
		mSpinnerBusSchedule = (Spinner) findViewById(R.id.sp_hour_na);
		mSpinnerStops = (Spinner) findViewById(R.id.sp_stops_na);
		imgWarningAlarm = (ImageView) findViewById(R.id.img_warning_alarm);
		ibtDate = (ImageButton) findViewById(R.id.ibt_date_na);
		txtWarningAlarm = (TextView) findViewById(R.id.txt_warning_alarm);
		txtDate = (TextView) findViewById(R.id.txt_date_na);
		txtTime = (TextView) findViewById(R.id.txt_show_time_na);
		txtTitleNewEdit = (TextView) findViewById(R.id.txt_context_new_alarm);
		mGroupATime = (RadioGroup) findViewById(R.id.rgroup_time_na);
		mBarATime = (SeekBar) findViewById(R.id.seek_time_na);
		mGroupATime.check(R.id.op_before_na);
		llContainer = (LinearLayout) findViewById(R.id.ll_view_new_alarm);
		mConfirmation = (Button) findViewById(R.id.bt_confirme_na);
		btCancel = (Button) findViewById(R.id.bt_cancel_edit_na);

		mSpinnerRoutes.setAdapter(mRoutesAdapter);
		mSpinnerCalendar.setAdapter(mCalendarAdapter);
		mSpinnerStops.setAdapter(mStopsAdapter);
		mSpinnerBusSchedule.setAdapter(mHoursAdapter);
		eventsList.setAdapter(mEventsAdapter);

		// The form starts on today's date as reported by TimeManager.
		mDay = mTimeManager.getActDay();
		mMonth = mTimeManager.getActMonth();
		mYear = mTimeManager.getActYear();
		setCalendars();
		setRoutes();
		updateStopsForRoute(mSelectedBusRoute);
		updateDate();
		// Puts the default 10-minute reminder on the seek bar and in mMinute.
		updateReminderLabel(10);

		mRoutesAdapter
				.setDropDownViewResource(R.layout.spinner_item_dropdown);
		mCalendarAdapter
				.setDropDownViewResource(R.layout.spinner_item_dropdown);
		mStopsAdapter
				.setDropDownViewResource(R.layout.spinner_item_dropdown);
		mHoursAdapter
				.setDropDownViewResource(R.layout.spinner_item_dropdown);

		ibtDate.setOnClickListener(mDateOnClickListener);
		mConfirmation.setOnClickListener(mOnClickListener);
		btCancel.setOnClickListener(mOnClickListener);
		mSpinnerRoutes.setOnItemSelectedListener(mRoutesOnItemSelectedListener);
		mSpinnerStops.setOnItemSelectedListener(mStopsOnItemSelectedListener);
		mBarATime.setOnSeekBarChangeListener(mTimeOnSeekBarChangeListener);
		mProgressDialog.setOnCancelListener(mDialogCancelListener);
		eventsList.setOnItemClickListener(mEditOnItemClickListener);
		eventsList
				.setOnItemLongClickListener(mDeleteOnItemLongClickListener);
		// With a toggle in the layout the form starts hidden and slides in on demand; without one
		// the form is always visible.
		if(tgNewAlarm != null && llContainer != null){
			llContainer.setVisibility(View.GONE);
			tgNewAlarm
					.setOnCheckedChangeListener(mSubMenuOnCheckedChangeListener);
		}else if(tgNewAlarm == null){
            llContainer.setVisibility(View.VISIBLE);
        }

		// Preselect the bus route passed in the intent, if any
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null && mBundle.containsKey("ID_BUS_ROUTE")) {
            // The route is read from the database by ID, then matched by ID against the loaded
            // list to select its spinner position.
            mSelectedBusRoute = mDB.getRoute(mBundle.getInt("ID_BUS_ROUTE"));
            for (int i = 0; i < mBusRouteList.size(); i++) {
				if (mSelectedBusRoute.getID() == mBusRouteList.get(i).getID()) {
					mSpinnerRoutes.setSelection(i);
					break;
				}
			}
			// Loads the hours of the passed route for the current date.
			updateHours(mSelectedBusRoute);
			if(tgNewAlarm != null) {
				tgNewAlarm.setChecked(true);
				tgNewAlarm.refreshDrawableState();
			}
		}else{
			if(tgNewAlarm != null) {
				tgNewAlarm.setChecked(false);
				tgNewAlarm.refreshDrawableState();
			}
		}

		// First load of the event list; the warning stays visible until updateEvents finds events.
		mProgressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.label_please_wait),
				getResources().getString(R.string.label_updating_events), true);
		mThread = new Thread(null, viewScheduledEvents, "ManageEventsBackground");
		mThread.start();
		txtWarningAlarm.setVisibility(View.VISIBLE);
		imgWarningAlarm.setVisibility(View.VISIBLE);
		eventsList.setVisibility(View.GONE);

		// Hide the reminder timing radio buttons
		mGroupATime.getChildAt(1).setVisibility(View.GONE);
		mGroupATime.getChildAt(0).setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling the dialog runs the cancel listener when this is the dialog from onCreate.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		// Unchecks the menu toggle whenever MenuManager holds a popup menu.
		if (mMenuManager.mPopupMenu != null) {
			mMenuManager.tgMenu.setChecked(false);
		}
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// The local database handler is closed first, then the route database it was built on.
		mLocalDB.close();
		mDB.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alarms, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Holds true for the two items handled here and the superclass result for any other.
		boolean mPassItems = true;
		switch (item.getItemId()) {
		case R.id.action_update_alarms:
			mProgressDialog = ProgressDialog.show(
					MyAlarmActivity.this,
					getResources().getString(R.string.label_please_wait),
					getResources().getString(
							R.string.label_updating_events), true);
			mThread = new Thread(null, viewScheduledEvents,
					"ManageEventsBackground");
			mThread.start();
			break;
		case R.id.action_show_new:
			// If the form is already open, or the layout has no toggle, only a toast is shown.
			if (tgNewAlarm != null && !tgNewAlarm.isChecked()) {
				tgNewAlarm.setChecked(true);
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.text_already_there),
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			mPassItems = super.onOptionsItemSelected(item);
			break;
		}
		return mPassItems;
	}

	/**
	 * Back is always consumed: it cancels an edit, closes the form, or finishes the activity, in
	 * that order of checks.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mKeyResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A visible cancel button means an edit is in progress, so back restores new mode
			// instead of only closing the form.
			if (tgNewAlarm != null && tgNewAlarm.isChecked()) {
				if(btCancel.getVisibility() != View.GONE) {
					cancelEdition();
				}else{
					tgNewAlarm.setChecked(false);
				}
			} else {
				finish();
			}
			mKeyResult = true;
		}
		return mKeyResult;
	}

	/**
	 * Loads the device calendars into the spinner, selects the first, then stores in the local
	 * database every calendar it does not yet hold.
	 */
	private void setCalendars() {
		mCalendarList.clear();
		mCalendarList = mCal.getCalendars();
		mCalendarAdapter.clear();
		for (CalendarClass item : mCalendarList) {
			mCalendarAdapter.add(item.getCalName());
		}
		mCalendarAdapter.notifyDataSetChanged();
		if (mCalendarList.size() > 0) {
			mSpinnerCalendar.setSelection(0);
		}

		// Section to register new calendars in the local database
		ArrayList<CalendarClass> mCalendarListIDs = mLocalDB
				.getAllCalendarsIDs();
		// With no stored calendars, each device calendar is added.
		if (mCalendarListIDs.size() == 0) {
			for (CalendarClass itemCal : mCalendarList) {
				mLocalDB.addCalendar(itemCal);
			}
		} else {
			for (CalendarClass itemCal : mCalendarList) {
				for (int i = 0; i < mCalendarListIDs.size(); i++) {
					if (itemCal.getCalID() == mCalendarListIDs.get(i)
							.getCalID()) {
						break;
					}
					// A calendar is added only after the inner loop reaches the last stored ID
					// without a match: stored {1, 2} and device calendar 3 give two misses, and at
					// i = 1 it is added.
					if (i == mCalendarListIDs.size() - 1) {
						mLocalDB.addCalendar(itemCal);
					}
				}
			}
		}
	}

	/**
	 * Fills the route spinner as "number name" in list order and selects the first route, also
	 * making it mSelectedBusRoute.
	 */
	private void setRoutes() {
		mBusRouteList.clear();
		mBusRouteList = mDB.getAllRoutes();
		mRoutesAdapter.clear();
		for (BusRouteClass item : mBusRouteList) {
			mRoutesAdapter.add(item.getNumber() + " " + item.getName());
		}
		mRoutesAdapter.notifyDataSetChanged();
		if (mBusRouteList.size() > 0) {
			mSpinnerRoutes.setSelection(0);
		}
		mSelectedBusRoute = mBusRouteList.get(0);
	}

	/**
	 * Replaces the stop list for the route and selects position 0, which the stop listener
	 * ignores.
	 */
	private void updateStopsForRoute(BusRouteClass selectedItem) {
		mBusStopsList.clear();
		mBusStopsList = mDB.getStopsForRoute(selectedItem.getID());
		mStopsAdapter.clear();
		for (BusStopClass item : mBusStopsList) {
			mStopsAdapter.add(item.getName());
		}
		mSpinnerStops.setSelection(0);
	}

	/**
	 * Shows the date as dd-MM-yyyy, padding day and month below 10, then reloads the hours because
	 * the schedule phase depends on the date.
	 */
	private void updateDate() {
		if (mDay < 10 && mMonth < 10) {
			txtDate.setText("0" + mDay + "-" + "0" + mMonth + "-"
					+ mYear);
		} else if (mDay < 10) {
			txtDate.setText("0" + mDay + "-" + mMonth + "-"
					+ mYear);
		} else if (mMonth < 10) {
			txtDate.setText(mDay + "-" + "0" + mMonth + "-"
					+ mYear);
		} else {
			txtDate.setText(mDay + "-" + mMonth + "-" + mYear);
		}
		updateHours(mSelectedBusRoute);
	}

	/**
	 * Gives the date as yyyyMMdd: day 5 of month 3 gives the year followed by "0305", and day 15
	 * of month 11 gives the year followed by "1115".
	 */
	private String getServerDateFormate() {
		String mServerDateFormate;
		if (mDay < 10 && mMonth < 10) {
			mServerDateFormate = mYear + "0" + mMonth
					+ "0" + mDay;
		} else if (mDay < 10) {
			mServerDateFormate = "" + mYear + mMonth
					+ "0" + mDay;
		} else if (mMonth < 10) {
			mServerDateFormate = mYear + "0" + mMonth
					+ mDay;
		} else {
			mServerDateFormate = "" + mYear + mMonth+ mDay;
		}
		return mServerDateFormate;
	}

	/**
	 * Loads the departure hours of the route for the schedule phase TimeManager picks from the
	 * form date, then selects one.
	 */
	private void updateHours(BusRouteClass selectedItem) {
		mHoursList.clear();
		ScheduleClass mSelectedSchedule = new ScheduleClass();

		try {
			// If the date cannot be parsed, the empty ScheduleClass made above stays in use.
			mSelectedSchedule = mDB.getSchedulePhaseForRoute(
					selectedItem.getID(),
					mTimeManager.selectSchedulePhase(getServerDateFormate()));
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}

		// The adapter is refilled from the new list in the same order, so spinner positions index
		// mHoursList.
		mHoursList = mSelectedSchedule.getHours();
		mHoursAdapter.clear();
		for (String item : mHoursList) {
			mHoursAdapter.add(item);
		}
		mHoursAdapter.notifyDataSetChanged();

		try {
			// For today's date, the first hour that checkNextHour accepts for the date is
			// selected; if none is accepted, the selection is left as it was.
			if (mTimeManager.checkTodayDate(getServerDateFormate())
					|| mHoursList.size() <= 0) {
				if (mHoursList.size() > 0) {
					for (int i = 0; i < mHoursList.size(); i++) {
						if (mTimeManager.checkNextHour(mHoursList.get(i),
								mTimeManager.convertTimeToString(mDay)+"-"
                                        +mTimeManager.convertTimeToString(mMonth)+"-"+mYear)) {
							mSpinnerBusSchedule.setSelection(i);
							break;
						}
					}
				}
			} else {
				// For any other date, the first hour is selected.
				if (mHoursList.size() > 0) {
					mSpinnerBusSchedule.setSelection(0);
				}
			}
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Sets the bar, the label and mMinute from a minute value.
	 */
	private void updateReminderLabel(int time) {
		// Inverse of the 0.85 scale: 10 minutes gives progress 11 (11.76 truncated); mMinute is
		// set to the exact value, so the bar alone would map back to 9.
		int progress = (int) (time / 0.85);
		mBarATime.setProgress(progress);
		txtTime.setText(time + "min");
		mMinute = time;
	}

	/**
	 * Linear search over spinner entries; the three lookups return position 0 when nothing
	 * matches, so an unmatched value silently selects the first entry.
	 */
	private int getPosForRouteString(String route) {
		int mIndex = 0;
		for (int i = 0; i < mSpinnerRoutes.getCount(); i++) {
			String s = mSpinnerRoutes.getItemAtPosition(i)
					.toString().trim();
			if (route.equals(s)) {
				mIndex = i;
				break;
			}
		}
		return mIndex;
	}

	private int getPosForHourString(String hour) {
		int mIndex = 0;
		for (int i = 0; i < mSpinnerBusSchedule.getCount(); i++) {
			String s = mSpinnerBusSchedule.getItemAtPosition(i)
					.toString().trim();
			if (hour.equals(s)) {
				mIndex = i;
				break;
			}
		}
		return mIndex;
	}

	private int getPosForCalendarString(String calendar) {
		int mIndex = 0;
		for (int i = 0; i < mSpinnerCalendar.getCount(); i++) {
			String s = mSpinnerCalendar.getItemAtPosition(i)
					.toString().trim();
			if (calendar.equals(s)) {
				mIndex = i;
				break;
			}
		}
		return mIndex;
	}

	/**
	 * Returns the form to new-alarm defaults: first route, its stops and hours, a 10-minute
	 * reminder and the new heading. The date keeps the value it last had.
	 */
	private void cancelEdition() {
		setRoutes();
		updateStopsForRoute(mSelectedBusRoute);
		updateDate();
		updateReminderLabel(10);
		btCancel.setVisibility(View.GONE);
		txtTitleNewEdit.setText(R.string.label_new_alarm_a);
		if (tgNewAlarm != null) {
			tgNewAlarm.setChecked(false);
		} else {
			mAnimeManager.appearView(llContainer);
		}
	}

	/**
	 * Same reload as the confirm and menu paths: a progress dialog, then a thread that posts
	 * updateEvents.
	 */
	public void updateAlarms(){
		mProgressDialog = ProgressDialog.show(
				MyAlarmActivity.this,
				getResources().getString(R.string.label_please_wait),
				getResources().getString(
						R.string.label_updating_events), true);
		mThread = new Thread(null, viewScheduledEvents,
				"ManageEventsBackground");
		mThread.start();
	}

}
