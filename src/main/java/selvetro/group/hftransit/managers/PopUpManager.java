/*
 * Builds and shows three full-screen popup windows over the host activity: an options menu for a
 * route, a form that adds a calendar reminder for a bus departure, and a confirmation for deleting
 * such a reminder. Each show method sizes the popup to the display, inflates its layout, shows it
 * at the top-left corner, wires its listeners and returns the window. Route stops come from the HF
 * database handler, while favorites and saved event records go to the app database handler.
 * Calendar events and reminders go through a calendar handler. After a change, the listeners check
 * the host activity's class name and call that screen's own refresh method.
 */
package selvetro.group.hftransit.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import java.util.Date;
import java.util.TimeZone;

import selvetro.group.hftransit.MyAlarmActivity;
import selvetro.group.hftransit.MyMapActivity;
import selvetro.group.hftransit.MyRouteScheduleActivity;
import selvetro.group.hftransit.MyRoutesActivity;
import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.BusStopClass;
import selvetro.group.hftransit.classes.CalendarClass;
import selvetro.group.hftransit.classes.EventClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.CalendarHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;

/**
 * Must be constructed with an activity context, because the constructor casts it to Activity and
 * every popup reads that activity's window manager and views.
 */
public class PopUpManager {

	// create log tag
	protected static final String TAG = "PopUpManager";

	private Context mContext;
	/**
	 * Same object as mContext, held as an Activity for display metrics and view lookups.
	 */
	private Activity mActivity;
	/**
	 * Read only to get the stops of a route when the alarm form is built.
	 */
	private HFDatabaseHandler mDB;
	/**
	 * Stores route favorites, plus the records that tie a calendar event to a route departure;
	 * used both to add those records and to look them up and delete them.
	 */
	private AppDatabaseHandler mLocalDB;
	/**
	 * Created per manager from the same context; used to list calendars, add events and reminders,
	 * and remove events.
	 */
	private CalendarHandler mCal;

	public PopUpManager(Context mContext, HFDatabaseHandler mDB,
			AppDatabaseHandler mDBLocal) {
		super();

		this.mContext = mContext;
		this.mDB = mDB;
		this.mLocalDB = mDBLocal;
		this.mActivity = (Activity) mContext;
		this.mCal = new CalendarHandler(mContext);
	}

	/**
	 * Shows the options menu for one route; the favorite toggle starts from the route's current
	 * flag, and its label switches between the remove and set strings to match.
	 */
	public PopupWindow showPopUpOptions(final BusRouteClass mBusRouteClass) {

		final PopupWindow popup;
		DisplayMetrics metrics = new DisplayMetrics();

		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width and height are the whole display in pixels, so the popup covers the screen and the
		// layout's background area receives taps outside the menu rows.
		int popupWidth = metrics.widthPixels;
		int popupHeight = metrics.heightPixels;

		LinearLayout viewGroup = (LinearLayout) this.mActivity
				.findViewById(R.id.options);
		LayoutInflater layoutInflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.popup_options, viewGroup);

		popup = new PopupWindow(this.mContext);
		popup.setContentView(layout);
		// Set content width and height
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		// Closes the popup window when touch outside.
		popup.setFocusable(true);
		// Removes default background.
		popup.setBackgroundDrawable(new BitmapDrawable());
		// Displaying the popup at the specified location, + offsets.
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);

		LinearLayout llBackground = (LinearLayout) layout
				.findViewById(R.id.options);
		LinearLayout llViewSchedule = (LinearLayout) layout
				.findViewById(R.id.ll_schedule);
		LinearLayout llSetAlarm = (LinearLayout) layout
				.findViewById(R.id.ll_alarm);
		LinearLayout llViewSchematic = (LinearLayout) layout
				.findViewById(R.id.ll_schematic);
		LinearLayout llViewMap = (LinearLayout) layout
				.findViewById(R.id.ll_map);
		LinearLayout llSetFavorite = (LinearLayout) layout
				.findViewById(R.id.ll_favorite);

		final ToggleButton tgSetFavorite = (ToggleButton) layout
				.findViewById(R.id.tg_favorite);
		final TextView txtFavorite = (TextView) layout
				.findViewById(R.id.txt_favorite);

		// The toggle is set before its change listener is attached further down, so this initial
		// state does not trigger a save, a dismiss or a toast.
		tgSetFavorite.setChecked(mBusRouteClass.isFavorite());

		if (mBusRouteClass.isFavorite())
			txtFavorite.setText(R.string.label_opt_rem_favorites);
		else
			txtFavorite.setText(R.string.label_opt_set_favorites);

		// tapping the background closes the popup
		llBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				popup.dismiss();
			}
		});

		llViewSchedule.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popup.dismiss();

				// getLocalClassName gives the activity's class name relative to the app package,
				// so when the menu is opened from the schedule screen that screen is updated in
				// place rather than stacking a new copy of it.
				if ("MyRouteScheduleActivity".equals(((Activity) mContext)
						.getLocalClassName()))
					((MyRouteScheduleActivity) mContext)
							.updateSchedule(mBusRouteClass);

				else {
					// Otherwise the schedule screen is started with the route ID and the
					// OPTIONS_FONT flag set to true.
					Intent mIntent = new Intent(mContext,
							MyRouteScheduleActivity.class);
					mIntent.putExtra("OPTIONS_FONT", true);
					mIntent.putExtra("ID_BUS_ROUTE", mBusRouteClass.getID());
					mContext.startActivity(mIntent);
				}

			}
		});

		llSetAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Unlike the other rows, this one starts the alarm screen without dismissing the
				// popup.
				Intent mIntent = new Intent(mContext, MyAlarmActivity.class);
				mIntent.putExtra("ID_BUS_ROUTE", mBusRouteClass.getID());
				mContext.startActivity(mIntent);
			}
		});

		llViewSchematic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only shows a short toast with a fixed message; no screen is opened.
				Toast.makeText(mContext, "Brevemente", Toast.LENGTH_SHORT)
						.show();
			}
		});

		llViewMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popup.dismiss();

				// Same in-place check as the schedule row: on the map screen the markers are
				// redrawn for this route, and elsewhere the map screen is started with the route
				// ID.
				if ("MyMapActivity".equals(((Activity) mContext)
						.getLocalClassName()))
					((MyMapActivity) mContext)
							.updateMapMarkersForRoute(mBusRouteClass);

				else {
					Intent mIntent = new Intent(mContext, MyMapActivity.class);
					mIntent.putExtra("OPTIONS_FONT", true);
					mIntent.putExtra("ID_BUS_ROUTE", mBusRouteClass.getID());
					mContext.startActivity(mIntent);
				}

			}
		});

		llSetFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Flipping the toggle fires its change listener below, so tapping the whole row
				// and tapping the toggle itself take the same path.
				tgSetFavorite.setChecked(!tgSetFavorite.isChecked());
			}
		});

		tgSetFavorite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
												 final boolean isChecked) {

						// Dismisses first, then stores the new flag on the route object and in the
						// local database; the label is still updated on the now hidden popup.
						popup.dismiss();
						mBusRouteClass.setFavorite(isChecked);
						mLocalDB.updateRouteFavorite(mBusRouteClass);

						if (isChecked)
							txtFavorite.setText(R.string.label_opt_rem_favorites);
						else
							txtFavorite.setText(R.string.label_opt_set_favorites);

						// Only the routes list screen has its favorites list refreshed; other
						// hosts just get the toast.
						if ("MyRoutesActivity".equals(((Activity) mContext)
								.getLocalClassName()))
							((MyRoutesActivity) mContext).updateRoutesFavList();

						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.text_message_favorite_update),
								Toast.LENGTH_SHORT).show();
					}
				});

		return popup;
	}

	/**
	 * Shows the form for adding a calendar reminder for one departure of a route. hour and date
	 * must together match the pattern kk:mm dd-MM-yy used on confirm. The calendar and stop
	 * spinners are filled in the same order as their lists, so a spinner's selected position
	 * indexes straight into mCalendarList or mBusStopsList; confirm relies on each list having at
	 * least one entry.
	 */
	@SuppressLint("SimpleDateFormat")
	public PopupWindow showPopUpSetAlarm(final String hour, final String date,
			final BusRouteClass mBusRouteClass) {

		final PopupWindow popup;
		DisplayMetrics metrics = new DisplayMetrics();

		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int popupWidth = metrics.widthPixels;
		int popupHeight = metrics.heightPixels;

		LinearLayout viewGroup = (LinearLayout) this.mActivity
				.findViewById(R.id.add_travel_alarm);
		LayoutInflater layoutInflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.popup_add_reminder,
				viewGroup);

		popup = new PopupWindow(this.mContext);
		popup.setContentView(layout);
		// Set content width and height
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		// Closes the popup window when touch outside.
		popup.setFocusable(true);
		// Removes default background.
		popup.setBackgroundDrawable(new BitmapDrawable());
		// Displaying the popup at the specified location, + offsets.
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);

		final RadioGroup rgATime = (RadioGroup) layout
				.findViewById(R.id.rgroup_time_pop_na);
		final Spinner spChCal = (Spinner) layout
				.findViewById(R.id.sp_schedule_pop_na);
		final Spinner mSpinnerStops = (Spinner) layout
				.findViewById(R.id.sp_stops_pop_na);
		final SeekBar sbATime = (SeekBar) layout.findViewById(R.id.seek_time_pop_na);

		Button btConfirme = (Button) layout
				.findViewById(R.id.confirme_new_travel_pop);
		Button btCancel = (Button) layout
				.findViewById(R.id.cancel_new_travel_pop);
		final TextView tvATime = (TextView) layout
				.findViewById(R.id.txt_show_time_pop_na);

		// Progress 12 is the 10 minutes shown (12 * 0.85 = 10.2)
		int progress = 12;
		sbATime.setProgress(progress);
		// Set by hand because setProgress runs before the seek listener is attached, so no
		// listener writes this initial label.
		tvATime.setText("10min");

		final ArrayList<CalendarClass> mCalendarList = this.mCal
				.getCalendars();
		ArrayAdapter<CharSequence> mCalendarAdapter = new ArrayAdapter<>(
				this.mContext, R.layout.spinner_item);
		mCalendarAdapter
				.setDropDownViewResource(R.layout.spinner_item_dropdown);

		final ArrayList<BusStopClass> mBusStopsList = this.mDB
				.getStopsForRoute(mBusRouteClass.getID());
		ArrayAdapter<CharSequence> mBusStopAdapter = new ArrayAdapter<>(
				this.mContext, R.layout.spinner_item);
		mBusStopAdapter
				.setDropDownViewResource(R.layout.spinner_item_dropdown);

		for (CalendarClass cc : mCalendarList)
			mCalendarAdapter.add(cc.getCalName());

		for (BusStopClass bsc : mBusStopsList)
			mBusStopAdapter.add(bsc.getName());

		spChCal.setAdapter(mCalendarAdapter);
		mSpinnerStops.setAdapter(mBusStopAdapter);

		// Both choices in the before/after radio group are hidden, so the user cannot pick one
		// directly; only the stop spinner below checks a button.
		rgATime.getChildAt(1).setVisibility(View.GONE);
		rgATime.getChildAt(0).setVisibility(View.GONE);

		// seek bar progress is scaled to minutes (progress * 0.85)
		SeekBar.OnSeekBarChangeListener mTimeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				// Rounds the shown value down to a multiple of 5 when a drag starts: progress 20
				// gives 17, shown as 15m.
				int tmpTime = (int) (seekBar.getProgress() * 0.85);

				if (tmpTime % 5 != 0)
					tmpTime -= tmpTime % 5;

				tvATime.setText(tmpTime + "m");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The label only changes when the scaled value is an exact multiple of 5: progress
				// 18 gives 15 and shows 15m, while progress 19 gives 16 and leaves the previous
				// text.
				int mMinute = (int) (progress * 0.85);

				if (mMinute % 5 == 0)
					tvATime.setText(mMinute + "m");
			}
		};

		sbATime.setOnSeekBarChangeListener(mTimeSeekBarChangeListener);

		AdapterView.OnItemSelectedListener mStopsOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// Picking any stop except the first checks the first radio button. If no button is
				// checked, getCheckedRadioButtonId returns -1, neither case in the confirm switch
				// matches, the reminder lead time stays 0 and the start time is not shifted.
				if (arg2 != 0) {
					((RadioButton) rgATime.getChildAt(0)).setChecked(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		};

		mSpinnerStops.setOnItemSelectedListener(mStopsOnItemSelectedListener);

		View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				switch (v.getId()) {

				case R.id.cancel_new_travel_pop:
					popup.dismiss();
					break;

				case R.id.confirme_new_travel_pop:

					// The start time comes from parsing hour and date joined by one space, such as
					// a time like 08:30 followed by a dd-MM-yy date; kk reads hours 1 to 24.
					TimeZone tzLisbon = TimeZone.getTimeZone("GMT+0");
					Calendar timeLisbon = Calendar.getInstance(tzLisbon);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"kk:mm dd-MM-yy");

					try {

						Date dateEvent = sdf.parse(hour + " " + date);

						timeLisbon.setTime(dateEvent);
					} catch (ParseException e) {

						Log.e(TAG, e.toString());
						// On a parse failure the error is logged and the popup stays open with
						// nothing saved.
						return;
					}

					BusStopClass tmpStop = new BusStopClass();
					// The stop is taken by spinner position; its name goes into the event title
					// and its code into the local record.
					tmpStop = mBusStopsList.get(mSpinnerStops
							.getSelectedItemPosition());
					long reminderEvent = 0;

					// With the before option the scaled minutes become the reminder lead time;
					// with the after option the event start moves later by those minutes and the
					// lead time stays 0. Example: progress 24 gives 24 * 0.85 = 20.4, so 20
					// minutes either way.
					switch (rgATime.getCheckedRadioButtonId()) {
					case R.id.op_before_pop_na:
						reminderEvent = (int) (sbATime.getProgress() * 0.85);
						break;
					case R.id.op_after_pop_na:
						int minutesToAdd = (int) (sbATime.getProgress() * 0.85);
						timeLisbon.add(Calendar.MINUTE, minutesToAdd);
						break;
					}

					CalendarClass mCalendar = mCalendarList.get(spChCal
							.getSelectedItemPosition());

					EventClass mEvent = new EventClass();
					mEvent.setTitle(mContext.getString(R.string.label_travel)
							+ " " + mBusRouteClass.getNumber() + " "
							+ mBusRouteClass.getName() + " "
							+ mContext.getString(R.string.label_at) + " "
							+ hour + "\n"
							+ mContext.getString(R.string.label_bus_stop) + " "
							+ tmpStop.getName());
					mEvent.setDescription(mContext
							.getString(R.string.text_warning_schedule_rt));
					mEvent.setStDate(timeLisbon.getTimeInMillis());
					// The event always lasts one hour: 3600000 ms after the start.
					mEvent.setEdDate((timeLisbon.getTimeInMillis() + 3600000));

					// The ID returned for the new calendar event is kept on the event object so
					// the reminder and the local record can refer to it.
					mEvent.setID(mCal.setNewEvent(mCalendar.getCalID(),
							mEvent));

					mCal.setNewReminder(mEvent.getID(), reminderEvent);

					// The local record keeps the hour and date strings as given, so
					// showDeleteTravel can later find it with the same route, hour and date; the
					// minutes are saved whether they served as lead time or as a shift.
					mLocalDB.addEventID((int) mEvent.getID(),
							mCalendar.getCalID(), mBusRouteClass.getID(),
							hour, date, tmpStop.getCode(), (int) (sbATime
									.getProgress() * 0.85));

					Toast.makeText(
							mContext.getApplicationContext(),
							mContext.getString(R.string.text_new_alarm_added),
							Toast.LENGTH_LONG).show();

					// Refreshes whichever of the two screens hosts the popup before dismissing it;
					// on any other host nothing is refreshed.
					if ("MyRoutesActivity".equals(((Activity) mContext)
							.getLocalClassName()))
						((MyRoutesActivity) mContext).updateRoutesList();

					else if ("MyRouteScheduleActivity"
							.equals(((Activity) mContext).getLocalClassName()))
						((MyRouteScheduleActivity) mContext).refreshAlarms();

					popup.dismiss();
					break;
				}
			}
		};

		btCancel.setOnClickListener(mButtonOnClickListener);
		btConfirme.setOnClickListener(mButtonOnClickListener);

		return popup;
	}

	/**
	 * Shows a confirmation for removing the reminder saved for a route at a given hour and date,
	 * matched against the strings stored when it was added.
	 */
	public PopupWindow showDeleteTravel(final int routeID,
			final String hour, final String date) {

		final PopupWindow popup;
		DisplayMetrics metrics = new DisplayMetrics();

		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int popupWidth = metrics.widthPixels;
		int popupHeight = metrics.heightPixels;

		LinearLayout viewGroup = (LinearLayout) this.mActivity
				.findViewById(R.id.delete_popup);
		LayoutInflater layoutInflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater
				.inflate(R.layout.popup_delete, viewGroup);

		popup = new PopupWindow(this.mContext);
		popup.setContentView(layout);
		// Set content width and height
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		// Closes the popup window when touch outside.
		popup.setFocusable(true);
		// Removes default background.
		popup.setBackgroundDrawable(new BitmapDrawable());
		// Displaying the popup at the specified location, + offsets.
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);

		Button btConfirme = (Button) layout.findViewById(R.id.confirme_delete);
		Button btCancel = (Button) layout.findViewById(R.id.cancel_delete);

		View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				switch (v.getId()) {

				case R.id.confirme_delete:

					EventClass mEventClass = mLocalDB
							.getEventForTravel(routeID, hour,
									date);

					// The local record is deleted first; because of the short-circuit, the
					// calendar event is only removed when that delete returns 1, and the success
					// toast needs both calls to return 1.
					if (mLocalDB.deleteEvent(mEventClass.getCalID(),
							mEventClass.getID()) == 1
							&& mCal.removeEvent(mEventClass.getCalID(),
									mEventClass.getID()) == 1) {
						Toast.makeText(
								mContext.getApplicationContext(),
								mContext.getString(R.string.text_travel_unschedule),
								Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(
								mContext.getApplicationContext(),
								mContext.getString(R.string.text_default_error),
								Toast.LENGTH_LONG).show();


					// The host screen is refreshed whether or not the delete succeeded.
					if ("MyAlarmActivity".equals(((Activity) mContext)
							.getLocalClassName()))
						((MyAlarmActivity) mContext).updateAlarms();

					else if ("MyRoutesActivity".equals(((Activity) mContext)
							.getLocalClassName()))
						((MyRoutesActivity) mContext).updateRoutesList();

					else if ("MyRouteScheduleActivity"
							.equals(((Activity) mContext).getLocalClassName()))
						((MyRouteScheduleActivity) mContext).refreshAlarms();

					popup.dismiss();
					break;

				case R.id.cancel_delete:
					popup.dismiss();
					break;

				default:
					// Any other view ID is ignored and the popup stays open.
					return;
				}
			}
		};

		btCancel.setOnClickListener(mButtonOnClickListener);
		btConfirme.setOnClickListener(mButtonOnClickListener);

		return popup;
	}

}
