// Stand-in for the device's calendar provider (content://com.android.calendar) under Robolectric:
// the calendars, events and reminders tables on an in-memory SQLite database.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The first path segment names the table; a second one, the row id, adds "_id = ?" to the
 * selection.
 */
public class CalendarProvider extends ContentProvider {

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " calendar_displayName TEXT, calendar_color INTEGER)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER,"
						+ " dtend INTEGER, eventLocation TEXT, eventTimezone TEXT, hasAlarm INTEGER,"
						+ " deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " event_id INTEGER, method INTEGER, minutes INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is checked before the insert, unlike the real provider, which rejects an event
		// without dtstart, eventTimezone or calendar_id.
		long id = mHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
				where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Rows are removed at once, whereas the real provider only sets deleted = 1 on an event
		// that a caller other than a sync adapter deletes.
		return mHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
				where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// The real provider returns a MIME type here.
		return null;
	}

	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		String[] all = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		all[0] = uri.getLastPathSegment();
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		}
		return all;
	}
}
