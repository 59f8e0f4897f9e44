/*
 * Reads and writes the device calendar through the Android calendar content provider, mapping
 * provider rows to CalendarClass, EventClass and ReminderClass objects. Construction loads the
 * calendar list once, and later calls read that list or replace it. Event queries can filter
 * provider rows against the events each CalendarClass already holds, attaching each match's
 * reminder. Write methods insert, update or delete events and reminders by row id and return the
 * new id or the number of rows affected. Every provider call runs on the calling thread, and each
 * query cursor is closed before its method returns.
 */
package selvetro.group.hftransit.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import selvetro.group.hftransit.classes.CalendarClass;
import selvetro.group.hftransit.classes.EventClass;
import selvetro.group.hftransit.classes.ReminderClass;

public class CalendarHandler {

    /**
     * These raw URIs address the calendars, events and reminders tables, and each provider call in
     * this class parses one of them again when it runs.
     */
    private static final String CALENDAR_PROVIDER = "content://com.android.calendar/calendars";
    private static final String EVENTS_PROVIDER = "content://com.android.calendar/events";
    private static final String REMINDERS_PROVIDER = "content://com.android.calendar/reminders";

    private static final String TAG = "CalendarHandler";

    /**
     * Filled by loadCalendars during construction, replaced by setCalendars, and handed out by
     * getCalendars as the same list object.
     */
    private ArrayList<CalendarClass> calendars;

    private Context mContext;

    /**
     * Constructor
     *
     * @param mContext
     */
    public CalendarHandler(Context mContext) {
        this.mContext = mContext;

        // The query runs during construction, so getCalendars has a non-null list as soon as the
        // object exists.
        loadCalendars();

    }

    private void loadCalendars() {
        Cursor calCursor;
        try {
            this.calendars = new ArrayList<CalendarClass>();

            // Calendar column names differ between Android API levels
            if (Build.VERSION.SDK_INT < 10) {
                calCursor = this.mContext.getContentResolver().query(
                        Uri.parse(CALENDAR_PROVIDER),
                        new String[]{"_id", "displayname", "color"}, null,
                        null, null);
            } else if (Build.VERSION.SDK_INT >= 14) {
                calCursor = this.mContext.getContentResolver().query(
                        Uri.parse(CALENDAR_PROVIDER),
                        new String[]{"_id", "calendar_displayName",
                                "calendar_color"}, null, null, null);
            } else {
                calCursor = this.mContext.getContentResolver().query(
                        Uri.parse(CALENDAR_PROVIDER),
                        new String[]{"_id", "displayname", "color"}, null,
                        null, null);
            }

            if (calCursor.moveToFirst()) {

                // The loop runs getCount times and moves the cursor by hand, so a row with a null
                // display name is skipped but still stepped past.
                for (int i = 0; i < calCursor.getCount(); i++) {

                    if (calCursor.getString(1) != null) {
                        CalendarClass mCalendarClass = new CalendarClass(
                                calCursor.getInt(0), calCursor.getString(1),
                                calCursor.getInt(2));

                        this.calendars.add(mCalendarClass);
                    }

                    calCursor.moveToNext();

                }
            }

            calCursor.close();

        } catch (Exception e) {
            Log.e("ErroCallendar 1", e.toString());
        }
    }

    /**
     * Uses the same version-dependent projection filtered on _id and returns null when no row
     * matches; unlike loadCalendars, provider errors are not caught here.
     */
    public CalendarClass getCalendar(long calID) {
        Cursor calCursor;

        if (Build.VERSION.SDK_INT < 10) {
            calCursor = this.mContext
                    .getContentResolver()
                    .query(Uri.parse(CALENDAR_PROVIDER),
                            new String[]{"_id", "displayname", "color"},
                            "_id=?", new String[]{String.valueOf(calID)}, null);
        } else if (Build.VERSION.SDK_INT >= 14) {
            calCursor = this.mContext
                    .getContentResolver()
                    .query(Uri.parse(CALENDAR_PROVIDER),
                            new String[]{"_id", "calendar_displayName",
                                    "calendar_color"}, "_id=?",
                            new String[]{String.valueOf(calID)}, null);
        } else {
            calCursor = this.mContext
                    .getContentResolver()
                    .query(Uri.parse(CALENDAR_PROVIDER),
                            new String[]{"_id", "displayname", "color"},
                            "_id=?", new String[]{String.valueOf(calID)}, null);
        }

        CalendarClass mCalendar = null;

        if (calCursor.moveToFirst()) {
            mCalendar = new CalendarClass(calCursor.getInt(0),
                    calCursor.getString(1), calCursor.getInt(2));

        }

        calCursor.close();

        return mCalendar;
    }

    /**
     * Returns every event row of one calendar with the latest start first; only id, title,
     * description, start, end and location are filled, not the reminder or calendar id.
     */
    public ArrayList<EventClass> getAllEventsFromCalendar(long idCalendar) {

        ArrayList<EventClass> mObjectsList = new ArrayList<EventClass>();

        Cursor eventCursor = this.mContext
                .getContentResolver()
                .query(Uri.parse(EVENTS_PROVIDER),
                        new String[]{"_id", "title", "description",
                                "dtstart", "dtend", "eventLocation",
                                "eventTimezone"}, "calendar_id=?",
                        new String[]{String.valueOf(idCalendar)},
                        "dtstart DESC");

        if (eventCursor.moveToFirst()) {
            do {

                EventClass mEvent = new EventClass();

                mEvent.setID(eventCursor.getInt(0));
                mEvent.setTitle(eventCursor.getString(1));
                mEvent.setDescription(eventCursor.getString(2));
                mEvent.setStDate(eventCursor.getLong(3));
                mEvent.setEdDate(eventCursor.getLong(4));
                mEvent.setLocation(eventCursor.getString(5));

                mObjectsList.add(mEvent);

            } while (eventCursor.moveToNext());
        }

        eventCursor.close();

        return mObjectsList;
    }

    /**
     * Only events already listed in each calendar's own event list come back, refreshed from the
     * provider with their reminder and calendar id. Results are grouped by calendar in input
     * order, and within each group sorted by start time, latest first.
     */
    public ArrayList<EventClass> getAllEventsFromHF(ArrayList<CalendarClass> mCalendars) {

        Log.d("CalendarHandler", "Check getAllEventsHF");

        ArrayList<EventClass> mObjectsList = new ArrayList<EventClass>();

        TimeZone tzLisbon = TimeZone.getTimeZone("GMT+0");


        // getTimeInMillis is the current instant whatever zone is passed, so the dtstart>=? filter
        // keeps events starting now or later, while deleted !=1 drops rows flagged as deleted.
        Calendar timeToday = Calendar.getInstance(tzLisbon);

        for (CalendarClass item : mCalendars) {

            Cursor eventCursor = this.mContext
                    .getContentResolver()
                    .query(Uri.parse(EVENTS_PROVIDER),
                            new String[]{"_id", "title", "description",
                                    "dtstart", "dtend", "eventLocation",
                                    "eventTimezone"}, "calendar_id=? AND deleted !=? AND dtstart>=?",
                            new String[]{String.valueOf(item.getCalID()), "1", String.valueOf(timeToday.getTimeInMillis())},
                            "dtstart DESC");

            if (eventCursor.moveToFirst()) {
                do {

                    Log.d("CalendarHandler", "Check in calendar");

                    EventClass mEvent = new EventClass();

                    // Example: if the calendar's list holds ids 5 and 7 and the provider returns
                    // rows 9, 7, 5, row 9 finds no match and is dropped, so 7 and then 5 are
                    // added.
                    for (EventClass itemE : item.getEventsList()) {

                        if (itemE.getID() != eventCursor.getInt(0)) {
                            continue;
                        }

                        Log.d("CalendarHandler", "Check in event");

                        mEvent.setID(eventCursor.getInt(0));
                        mEvent.setTitle(eventCursor.getString(1));
                        mEvent.setDescription(eventCursor.getString(2));
                        mEvent.setStDate(eventCursor.getLong(3));
                        mEvent.setEdDate(eventCursor.getLong(4));
                        mEvent.setLocation(eventCursor.getString(5));

                        // Each matched event costs one extra reminders query.
                        mEvent.setReminder(getReminderForEvent(eventCursor.getInt(0)));

                        mEvent.setCalID(item.getCalID());

                        mObjectsList.add(mEvent);

                        break;
                    }

                } while (eventCursor.moveToNext());
            }

            eventCursor.close();

        }

        return mObjectsList;
    }

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    public ArrayList<CalendarClass> getCalendars() {
        return calendars;
    }

    /**
     * Stores the given reference as is; a null argument makes getCalendars return null.
     */
    public void setCalendars(ArrayList<CalendarClass> calendars) {
        this.calendars = calendars;
    }

    /**
     * The event time zone is always written as GMT+0. The new row id comes from the last segment
     * of the returned URI, so a URI ending in /events/42 returns 42; a null insert result throws
     * NullPointerException.
     */
    public long setNewEvent(long idCal, EventClass mEvent) {
        ContentValues contentEvent = new ContentValues();

        contentEvent.put("calendar_id", idCal);
        contentEvent.put("title", mEvent.getTitle());
        contentEvent.put("description", mEvent.getDescription());
        contentEvent.put("dtstart", mEvent.getStDate());
        contentEvent.put("dtend", mEvent.getEdDate());
        contentEvent.put("eventLocation", mEvent.getLocation());
        contentEvent.put("eventTimezone", TimeZone.getTimeZone("GMT+0").getID());
        contentEvent.put("hasAlarm", mEvent.hasAlarm());

        Uri eventsUri = Uri.parse(EVENTS_PROVIDER);
        Uri insertUri = this.mContext.getContentResolver().insert(eventsUri,
                contentEvent);

        return Long.parseLong(insertUri.getLastPathSegment());
    }

    /**
     * The row is chosen by mEvent.getID() alone, and idCal is written into calendar_id instead of
     * filtering, so this can move the event to that calendar. It returns the number of rows
     * changed, 0 when the id does not exist.
     */
    public int updateEvent(long idCal, EventClass mEvent) {
        ContentValues contentEvent = new ContentValues();

        contentEvent.put("calendar_id", idCal);
        contentEvent.put("title", mEvent.getTitle());
        contentEvent.put("description", mEvent.getDescription());
        contentEvent.put("dtstart", mEvent.getStDate());
        contentEvent.put("dtend", mEvent.getEdDate());
        contentEvent.put("eventLocation", mEvent.getLocation());
        contentEvent.put("eventTimezone", TimeZone.getTimeZone("GMT+0").getID());
        contentEvent.put("hasAlarm", mEvent.hasAlarm());

        Uri eventsUri = Uri.parse(EVENTS_PROVIDER);

        int updatedRows = this.mContext.getContentResolver().update(eventsUri, contentEvent, "_id=?",
                new String[]{String.valueOf(mEvent.getID())});

        return updatedRows;
    }

    /**
     * Both the calendar id and the event id must match, so an event that belongs to another
     * calendar is left alone and 0 is returned.
     */
    public int removeEvent(long idCal, long idEvent) {
        Uri eventsUri = Uri.parse(EVENTS_PROVIDER);

        int deletedRows = this.mContext.getContentResolver().delete(eventsUri, "calendar_id=? AND _id=?",
                new String[]{String.valueOf(idCal), String.valueOf(idEvent)});

        return deletedRows;
    }

    /**
     * The insert result is discarded, so callers get no reminder id, and each call adds one more
     * reminder row to the event.
     */
    public void setNewReminder(long eventID, long minutes) {
        ContentValues contentReminders = new ContentValues();

        contentReminders.put("event_id", eventID);
        contentReminders.put("method", 1);
        contentReminders.put("minutes", minutes);

        Uri remindersUri = Uri.parse(REMINDERS_PROVIDER);

        this.mContext.getContentResolver().insert(remindersUri, contentReminders);

    }

    /**
     * Rewrites the minutes of every reminder row of the event and returns how many rows changed;
     * an event with no reminders gets 0 and no new row.
     */
    public int updateReminder(long eventID, long minutes) {
        ContentValues contentReminders = new ContentValues();

        contentReminders.put("event_id", eventID);
        contentReminders.put("method", 1);
        contentReminders.put("minutes", minutes);

        Uri remindersUri = Uri.parse(REMINDERS_PROVIDER);

        int update = this.mContext.getContentResolver().update(remindersUri, contentReminders, "event_id=?",
                new String[]{String.valueOf(eventID)});

        return update;
    }

    /**
     * Every reminder row overwrites the minutes, so the last row the cursor returns wins; with no
     * rows the ReminderClass comes back as constructed. The long value is narrowed to int.
     */
    private ReminderClass getReminderForEvent(int idEvent) {

        ReminderClass mReminderClass = new ReminderClass();

        Cursor reminderCursor = this.mContext
                .getContentResolver()
                .query(Uri.parse(REMINDERS_PROVIDER),
                        new String[]{"minutes"},
                        "event_id=?",
                        new String[]{String.valueOf(idEvent)},
                        null);

        if (reminderCursor.moveToFirst()) {
            do {

                Log.d(TAG, "id:" + idEvent);
                Log.d(TAG, "Minutes R:" + reminderCursor.getLong(0));

                mReminderClass.setMinutes((int) reminderCursor.getLong(0));

            } while (reminderCursor.moveToNext());


        }

        reminderCursor.close();

        return mReminderClass;
    }

}
