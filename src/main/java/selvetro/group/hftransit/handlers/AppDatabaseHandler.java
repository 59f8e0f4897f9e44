/*
 * Keeps the app's own data in a local SQLite database: saved searches, places, favorite route
 * flags, calendar and event id links, and a single settings row. Schedule data itself comes from
 * the HFDatabaseHandler passed in. SQLiteOpenHelper calls onCreate on first use to build the six
 * tables and seed settings row 0. It calls onUpgrade when DATABASE_VERSION is higher than the
 * stored version. Each data method gets the helper's database, falls back to a context-opened one
 * if that handle reports closed, runs its query or write and closes any cursor it opened. Booleans
 * are kept as the text 'true' or 'false', and route and stop objects are rebuilt by id through the
 * schedule handler.
 */
package selvetro.group.hftransit.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.CalendarClass;
import selvetro.group.hftransit.classes.EventClass;
import selvetro.group.hftransit.classes.PlaceClass;
import selvetro.group.hftransit.classes.SearchClass;
import selvetro.group.hftransit.classes.SettingOptionsClass;
import selvetro.group.hftransit.classes.Travel;

/**
 * This is the Database Handler between the Application and the Database.
 * All the tables are managed in this class except the main one where all the DataBase (DB) is
 * stored. This class helps to provide upper layers with data references related to the app (not
 * the public transport schedules).
 */
public class AppDatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on a database stored at a lower
     * version, which rebuilds the settings table.
     */
    private final static int DATABASE_VERSION = 2;
    private final static String DATABASE_NAME = "HFAndroid";
    private final static String TAG = "AppDatabaseHandler";
    /**
     * Name used only by the fallback open through the context; the helper itself opens
     * DATABASE_NAME.
     */
    private final static String DATABASE_PATH = "selvetro.group.hfransit.handlers";

    //Tables Names
    private static final String TABLE_SEARCHES = "mSearches";
    private static final String TABLE_PLACES = "mPlaces";
    private static final String TABLE_BUS_ROUTE = "mBusRoute";
    private static final String TABLE_CALENDARS_IDS = "mCalendarsIDs";
    private static final String TABLE_EVENTS_IDS = "mEventsIDs";
    private static final String TABLE_SETTING_OPTIONS = "mSettingsOptions";

    //Constants for the Tables
    //Search
    private static final String SEARCHES_ID = "_idSearches";
    /**
     * Origin and destination hold ids of rows in the places table, which getAllSearches turns back
     * into PlaceClass objects through getPlace.
     */
    private static final String SEARCHES_ORIGIN_ID = "originIdSearches";
    private static final String SEARCHES_DESTINATION_ID = "destinationIdSearches";
    private static final String SEARCHES_NUM_OPTIONS = "numOptionsSearches";
    /**
     * Stored as text exactly as SearchClass.getDate returns it and read back unchanged.
     */
    private static final String SEARCHES_DATE_STAMP = "stampDateSearches";

    //Place
    private static final String PLACE_ID = "_idPlace";
    private static final String PLACE_NAME = "namePlace";
    /**
     * Holds the text 'true' or 'false'; getAllPlaces filters on this exact text, not on a boolean.
     */
    private static final String PLACE_FAVORITE = "favoritePlace";
    private static final String PLACE_LATITUDE = "latitudePlace";
    private static final String PLACE_LONGITUDE = "longitudePlace";

    //Bus Route
    private static final String BUS_ROUTE_ID = "_idRoute";
    /**
     * Also the text 'true' or 'false'. The route id beside it is the schedule route id supplied by
     * the caller, not a generated one.
     */
    private static final String BUS_ROUTE_FAVORITE = "isFavorite";

    //Calendar IDs
    private static final String CALENDAR_ID = "_idCalendar";


    //Events IDs
    private static final String EVENT_ID = "_idEvent";
    /**
     * Date and hour are matched as exact text by getEventForTravel, checkEventForTravel and
     * getAllTravelsForDate, so writers and readers must use the same format.
     */
    private static final String EVENT_DATE = "eventDate";
    private static final String EVENT_HOUR = "eventHour";
    private static final String EVENT_ROUTE_ID = "eventIdRoute";
    private static final String EVENT_CALENDAR_ID = "calendarIdEvent";
    /**
     * A text stop id. The literal text NULL here marks a travel without a stop in
     * getAllTravelsForDate.
     */
    private static final String EVENT_STOP_ID = "eventIdStop";
    private static final String EVENT_TIME_MIN = "eventTimeMinutes";

    //Setting Options
    private static final String SETTING_OPTIONS_ID = "_idSettings";
    private static final String SETTING_OPTIONS_UPDATE_AUTO = "autoUpdateSettingOptions";
    private static final String SETTING_OPTIONS_ONLY_WIFI = "onlyWiFiSettingOptions";
    private static final String SETTING_OPTIONS_SYNC_IN_BACKGROUND = "syncInBackground";
    private static final String SETTING_OPTIONS_SHARE_PROFILE = "shareProfileSettingOptions";
    private static final String SETTING_OPTIONS_SHARE_SCHEDULE_TRAVELS = "scheduleTravelsSettingOptions";
    private static final String SETTING_OPTIONS_REPEAT_TIME = "repeatTimeSettingOptions";
    /**
     * Id of the single settings row. onCreate and onUpgrade insert it, and every settings read and
     * write targets it.
     */
    private static final int DEFAULT_ID_SETTING_OPTIONS = 0;
    //End Setting Options


    private HFDatabaseHandler mHFDB;
    /**
     * Used only for the fallback open when the helper's database handle reports closed.
     */
    private Context mContext;

    public AppDatabaseHandler(Context context, HFDatabaseHandler hfdb)
    {
        // Nothing is opened here. SQLiteOpenHelper creates or upgrades the database on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        mHFDB = hfdb;
    }

    /**
     * Runs once, when no database exists yet. After the tables are built it seeds settings row 0
     * with only-WiFi and auto-update set to 'true', leaving the other setting columns null. The
     * insert has to come after createTableSettingOptions.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //
        // Creates Search Table
        //
        creteTableSearches(db);

        //
        // Create Place Table
        //
        createTablePlaces(db);

        //
        // Creates Route Table
        //
        createTableBusRoute(db);

        //
        // Creates Calendar IDs Table
        //
        createTableCalendarIDs(db);
        //
        //Creates Events IDs Table
        //
        createTableEventsIDs(db);

        //
        // Creates Setting Options Table
        //
        createTableSettingOptions(db);

        // Values are inlined as quoted literals. The id '0' goes into an INTEGER PRIMARY KEY
        // column, so SQLite stores it as the integer 0.
        String INSERT_SETTING_OPTIONS = "INSERT INTO " + TABLE_SETTING_OPTIONS +
                " ("+ SETTING_OPTIONS_ID +", " + SETTING_OPTIONS_ONLY_WIFI +
                ", " + SETTING_OPTIONS_UPDATE_AUTO + ") VALUES ('" + DEFAULT_ID_SETTING_OPTIONS
                + "', 'true', 'true');";

        db.execSQL(INSERT_SETTING_OPTIONS);
    }

    /**
     * Rebuilds only the settings table, whatever oldVersion and newVersion are; the other five
     * tables keep their rows. The only-WiFi flag is read first because the DROP would lose it.
     * Auto-update is reset to 'true' and the remaining setting columns come back null.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Cursor cursor = null;
        // Runs against the old schema, so that schema must already have the settings table and its
        // only-WiFi column.
        cursor = db.query(TABLE_SETTING_OPTIONS, new String[] {SETTING_OPTIONS_ONLY_WIFI},
                SETTING_OPTIONS_ID + "=?", new String[] {String.valueOf(DEFAULT_ID_SETTING_OPTIONS)},
                null, null, null, null);

        SettingOptionsClass settingOptions = new SettingOptionsClass();

        // If row 0 is missing, the flag keeps whatever a new SettingOptionsClass reports.
        if (cursor.moveToFirst())
        {
            // Boolean.valueOf gives true only for the text 'true' in any case. A null or any other
            // text gives false.
            settingOptions.setOnlyWiFi(Boolean.valueOf(cursor.getString(0)));
        }

        // Closed before the DROP so no cursor is left open on the table being removed.
        cursor.close();

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING_OPTIONS);
        createTableSettingOptions(db);

        // For example, a stored only-WiFi of 'false' is read as false and written back as 'false',
        // while auto-update becomes 'true' either way.
        String INSERT_SETTING_OPTIONS = "INSERT INTO " + TABLE_SETTING_OPTIONS +
                " ("+ SETTING_OPTIONS_ID +", " + SETTING_OPTIONS_ONLY_WIFI +
                ", " + SETTING_OPTIONS_UPDATE_AUTO + ") VALUES ('" + DEFAULT_ID_SETTING_OPTIONS
                + "', " + "'" + String.valueOf(settingOptions.isOnlyWiFi()) + "', 'true');";

        db.execSQL(INSERT_SETTING_OPTIONS);
    }

    /**
     * AUTOINCREMENT makes ids only grow and never reuses them after deleteSearch, so ordering by
     * id descending lists the newest searches first.
     */
    private void creteTableSearches(SQLiteDatabase db)
    {
        String CREATE_SEARCHES_TABLE =
                "CREATE TABLE " + TABLE_SEARCHES + " ("
                        + SEARCHES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + SEARCHES_ORIGIN_ID + " INTEGER,"
                        + SEARCHES_DESTINATION_ID + " INTEGER,"
                        + SEARCHES_NUM_OPTIONS + " INTEGER,"
                        + SEARCHES_DATE_STAMP + " TEXT"
                        + ")";
        db.execSQL(CREATE_SEARCHES_TABLE);
    }

    /**
     * Coordinates are declared DOUBLE, which SQLite treats with REAL affinity. The place id is
     * generated by AUTOINCREMENT and starts at 1.
     */
    private void createTablePlaces(SQLiteDatabase db)
    {
        String CREATE_PLACES_TABLE =
                "CREATE TABLE " + TABLE_PLACES + " ("
                        + PLACE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + PLACE_NAME + " TEXT,"
                        + PLACE_FAVORITE + " TEXT,"
                        + PLACE_LATITUDE + " DOUBLE,"
                        + PLACE_LONGITUDE + " DOUBLE"
                        + ")";
        db.execSQL(CREATE_PLACES_TABLE);
    }

    /**
     * No AUTOINCREMENT here. The key is the schedule route id passed to addRoute, so a second
     * insert with the same id fails.
     */
    private void createTableBusRoute(SQLiteDatabase db)
    {
        String CREATE_ROUTES_TABLE =
                "CREATE TABLE " + TABLE_BUS_ROUTE + " ("
                        + BUS_ROUTE_ID + " INTEGER PRIMARY KEY,"
                        + BUS_ROUTE_FAVORITE + " TEXT"
                        + ")";
        db.execSQL(CREATE_ROUTES_TABLE);
    }

    /**
     * No key or unique constraint, so the same calendar id can be stored more than once and is
     * then listed once per row.
     */
    private void createTableCalendarIDs(SQLiteDatabase db)
    {
        String CALENDARS_TABLE =
                "CREATE TABLE " + TABLE_CALENDARS_IDS + " ("
                        + CALENDAR_ID + " INTEGER"
                        + ")";
        db.execSQL(CALENDARS_TABLE);
    }

    /**
     * The event id is the caller's transport event id and is the primary key. The calendar id
     * links each row to a calendar for per-calendar queries and deletes.
     */
    private void createTableEventsIDs(SQLiteDatabase db)
    {
        String EVENTS_TABLE =
                "CREATE TABLE " + TABLE_EVENTS_IDS + " ("
                        + EVENT_ID + " INTEGER PRIMARY KEY,"
                        + EVENT_CALENDAR_ID + " INTEGER,"
                        + EVENT_ROUTE_ID + " INTEGER,"
                        + EVENT_HOUR + " TEXT,"
                        + EVENT_DATE + " TEXT,"
                        + EVENT_STOP_ID + " TEXT,"
                        + EVENT_TIME_MIN + " INTEGER"
                        + ")";
        db.execSQL(EVENTS_TABLE);
    }

    /**
     * One row keyed by DEFAULT_ID_SETTING_OPTIONS. Of its columns, only only-WiFi and auto-update
     * are written or read by the methods here.
     */
    private void createTableSettingOptions(SQLiteDatabase db)
    {
        String SETTING_OPTIONS_TABLE =
                "CREATE TABLE " + TABLE_SETTING_OPTIONS + " ("
                        + SETTING_OPTIONS_ID + " INTEGER PRIMARY KEY,"
                        + SETTING_OPTIONS_ONLY_WIFI + " TEXT,"
                        + SETTING_OPTIONS_SYNC_IN_BACKGROUND + " TEXT,"
                        + SETTING_OPTIONS_REPEAT_TIME + " INTEGER,"
                        + SETTING_OPTIONS_SHARE_PROFILE + " TEXT,"
                        + SETTING_OPTIONS_SHARE_SCHEDULE_TRAVELS + " TEXT,"
                        + SETTING_OPTIONS_UPDATE_AUTO + " TEXT"
                        + ")";
        db.execSQL(SETTING_OPTIONS_TABLE);
    }

    //
    // Favorite Routes
    //
    public ArrayList<BusRouteClass> getAllFavoriteRoutes(boolean isFavorite)
    {
        // Returns routes whose stored flag text equals String.valueOf(isFavorite). Passing false
        // therefore lists routes that were stored and later unmarked, while routes never stored
        // are not listed at all.
        ArrayList<BusRouteClass> routesList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // If the helper's handle reports closed, a database is opened through the context under
        // DATABASE_PATH instead. Every data method below repeats this step.
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_BUS_ROUTE,
                        new String[] {
                                BUS_ROUTE_ID,
                                BUS_ROUTE_FAVORITE },
                        BUS_ROUTE_FAVORITE + "=?",
                        new String[] { String.valueOf(isFavorite) },
                        null, null, null, null);

        // moveToFirst is false on an empty result, so the list stays empty and the loop never
        // runs.
        if (cursor.moveToFirst())
        {
            do
            {
                // Only the id comes from this table. The full route comes from the schedule
                // handler, and the stored flag then replaces whatever favorite value that route
                // carried.
                BusRouteClass route = mHFDB.getRoute(cursor.getInt(0));
                route.setFavorite(Boolean.valueOf(cursor.getString(1)));
                routesList.add(route);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Sorts by route number as text, ignoring case. For example, '10' sorts before '2' because
        // '1' is less than '2', and 'a1' and 'A1' compare equal.
        Collections.sort(routesList, new Comparator<BusRouteClass>()
        {
            @Override
            public int compare(BusRouteClass o1, BusRouteClass o2)
            {
                return o1.getNumber().compareToIgnoreCase(o2.getNumber());
            }
        });

        return routesList;
    }

    /**
     * Returns a bare route with only its id and favorite flag set, not the full schedule route.
     * Returns null when the id has no row.
     */
    public BusRouteClass getRouteFavorite(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_BUS_ROUTE,
                        new String[] {
                                BUS_ROUTE_ID,
                                BUS_ROUTE_FAVORITE  },
                        BUS_ROUTE_ID + "=?",
                        new String[] { String.valueOf(id) },
                        null, null, null, null);
        BusRouteClass route = null;

        if (cursor != null && cursor.moveToFirst())
        {
            route = new BusRouteClass();
            route.setID(cursor.getInt(0));
            route.setFavorite(Boolean.valueOf(cursor.getString(1)));
        }

        cursor.close();
        return route;
    }

    /**
     * Returns the new row id, which for an INTEGER PRIMARY KEY equals the route id.
     * SQLiteDatabase.insert returns -1 when the insert fails, for example when the id already
     * exists.
     */
    public int addRoute(BusRouteClass route)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put(BUS_ROUTE_ID, route.getID());
        values.put(BUS_ROUTE_FAVORITE, String.valueOf(route.isFavorite()));

        return (int)db.insert(TABLE_BUS_ROUTE, null, values);
    }

    /**
     * Updates the flag of an existing row or, when none exists, inserts one. For example, with
     * route 7 absent, the update changes 0 rows and addRoute returns row id 7. The result is thus
     * a row count after an update but a row id after an insert.
     */
    public int updateRouteFavorite(BusRouteClass route)
    {
        ContentValues values = new ContentValues();
        values.put(BUS_ROUTE_FAVORITE, String.valueOf(route.isFavorite()));

        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        // updating row
        int affectedRow = db.update(TABLE_BUS_ROUTE, values, BUS_ROUTE_ID + " = ?",
                new String[]{String.valueOf(route.getID())});

        if(affectedRow == 0) affectedRow = addRoute(route);

        return affectedRow;
    }

    //
    // Last Searches
    //
    public void addSearch(SearchClass search)
    {
        // Only place ids are stored, so both places must already carry ids from the places table,
        // for example found with getPlaceID after addPlace.
        ContentValues values = new ContentValues();
        values.put(SEARCHES_ORIGIN_ID, search.getFromPlace().getId());
        values.put(SEARCHES_DESTINATION_ID, search.getToPlace().getId());
        values.put(SEARCHES_NUM_OPTIONS, search.getNumOptions());
        values.put(SEARCHES_DATE_STAMP, search.getDate());

        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        db.insert(TABLE_SEARCHES, null, values);
    }

    /**
     * Deletes by search row id and returns how many rows were removed: 0 or 1, since the id is the
     * key.
     */
    public int deleteSearch(int idOption)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        return db.delete(TABLE_SEARCHES, SEARCHES_ID + "=?",
                new String[] {String.valueOf(idOption)});
    }

    /**
     * Lists searches newest first by id. Each row makes two getPlace queries, and a place id with
     * no row leaves that end of the search null.
     */
    public ArrayList<SearchClass> getAllSearches()
    {
        ArrayList<SearchClass> searchesList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_SEARCHES,
                        new String[] {
                                SEARCHES_ID,
                                SEARCHES_ORIGIN_ID,
                                SEARCHES_DESTINATION_ID,
                                SEARCHES_NUM_OPTIONS,
                                SEARCHES_DATE_STAMP },
                        null,
                        null,
                        null, null, SEARCHES_ID + " DESC", null);

        if (cursor.moveToFirst())
        {
            do
            {
                SearchClass search = new SearchClass();
                search.setId(cursor.getInt(0));
                search.setFromPlace(getPlace(cursor.getInt(1)));
                search.setToPlace(getPlace(cursor.getInt(2)));
                search.setNumOptions(cursor.getInt(3));
                search.setDate(cursor.getString(4));
                searchesList.add(search);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return searchesList;
    }

    //
    // Places
    //
    public void addPlace(PlaceClass place)
    {
        // The generated id is not returned; callers that need it look it up with getPlaceID.
        // Adding the same name and coordinates twice creates two rows.
        ContentValues values = new ContentValues();
        values.put(PLACE_NAME, place.getName());
        values.put(PLACE_FAVORITE, String.valueOf(place.isFavorite()));
        // getLatLng must be non-null, since it is dereferenced for both coordinates.
        values.put(PLACE_LATITUDE, place.getLatLng().latitude);
        values.put(PLACE_LONGITUDE, place.getLatLng().longitude);

        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        db.insert(TABLE_PLACES, null, values);
    }

    /**
     * Returns null when no row has this id, and getAllSearches passes that null straight into the
     * search.
     */
    public PlaceClass getPlace(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_PLACES,
                        new String[] {
                                PLACE_ID,
                                PLACE_NAME,
                                PLACE_FAVORITE,
                                PLACE_LATITUDE,
                                PLACE_LONGITUDE},
                        PLACE_ID + "=?",
                        new String[] { String.valueOf(id) },
                        null, null, null, null);
        PlaceClass place = null;

        if (cursor.moveToFirst())
        {
            place = new PlaceClass();

            place.setId(cursor.getInt(0));
            place.setName(cursor.getString(1));
            place.setFavorite(Boolean.valueOf(cursor.getString(2)));
            place.setLatLng(new LatLng(cursor.getDouble(3),cursor.getDouble(4)));
        }

        cursor.close();
        return place;
    }

    /**
     * Finds a place by exact name and coordinates, each passed as the Java string form of its
     * value. Returns the first match's id, or -1 when nothing matches.
     */
    public int getPlaceID(PlaceClass place)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_PLACES,
                        new String[] { PLACE_ID },
                        PLACE_NAME + "=? AND " + PLACE_LATITUDE + "=? AND " + PLACE_LONGITUDE + "=?",
                        new String[] {
                                String.valueOf(place.getName()),
                                String.valueOf(place.getLatLng().latitude),
                                String.valueOf(place.getLatLng().longitude)},
                        null, null, null, null);
        // -1 means not found. AUTOINCREMENT ids start at 1, so -1 cannot be mistaken for a real
        // id.
        int id = -1;

        if (cursor.moveToFirst())
        {
            id = cursor.getInt(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Lists places whose flag text equals String.valueOf(isFavorite), sorted by name ascending.
     * SQLite's default binary collation is case-sensitive, so 'Zoo' sorts before 'apple'.
     */
    public ArrayList<PlaceClass> getAllPlaces(boolean isFavorite)
    {
        ArrayList<PlaceClass> placesList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_PLACES,
                        new String[] {
                                PLACE_ID,
                                PLACE_NAME,
                                PLACE_FAVORITE,
                                PLACE_LATITUDE,
                                PLACE_LONGITUDE },
                        PLACE_FAVORITE + "=?",
                        new String[] { String.valueOf(isFavorite) },
                        null, null, PLACE_NAME + " ASC", null);

        if (cursor.moveToFirst())
        {
            do
            {
                PlaceClass place = new PlaceClass();

                place.setId(cursor.getInt(0));
                place.setName(cursor.getString(1));
                place.setFavorite(Boolean.valueOf(cursor.getString(2)));
                place.setLatLng(new LatLng(cursor.getDouble(3),cursor.getDouble(4)));

                placesList.add(place);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return placesList;
    }

    //
    // Setting Options
    //
    public int updateSettingOptions(SettingOptionsClass options)
    {
        // Writes only the two flags of row 0 and returns the number of rows changed. If row 0 is
        // missing it returns 0 and inserts nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put(SETTING_OPTIONS_ONLY_WIFI, String.valueOf(options.isOnlyWiFi()));
        values.put(SETTING_OPTIONS_UPDATE_AUTO, String.valueOf(options.isAutoUpdates()));

        // updating row
        int affectedRows = db.update(TABLE_SETTING_OPTIONS, values, SETTING_OPTIONS_ID + " =?",
                new String[] {String.valueOf(DEFAULT_ID_SETTING_OPTIONS)});

        return affectedRows;
    }

    /**
     * Returns null when row 0 is missing. Otherwise only the only-WiFi and auto-update flags are
     * set on the result.
     */
    public SettingOptionsClass getSettingOptions()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_SETTING_OPTIONS,
                        new String[] {
                                SETTING_OPTIONS_ONLY_WIFI,
                                SETTING_OPTIONS_UPDATE_AUTO},
                        SETTING_OPTIONS_ID + "=?",
                        new String[] { String.valueOf(DEFAULT_ID_SETTING_OPTIONS) },
                        null, null, null, null);

        SettingOptionsClass options = null;

        if (cursor.moveToFirst())
        {
            options = new SettingOptionsClass();
            options.setOnlyWiFi(Boolean.valueOf(cursor.getString(0)));
            options.setAutoUpdates(Boolean.valueOf(cursor.getString(1)));
        }

        cursor.close();
        return  options;
    }

    //
    //Calendar IDs
    //
    public void addCalendar(CalendarClass calendar)
    {
        // Stores only the calendar id. Its events are linked through the calendar id column of the
        // events table.
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put(CALENDAR_ID, calendar.getCalID());

        db.insert(TABLE_CALENDARS_IDS, null, values);
    }

    /**
     * Makes one extra events query per calendar row to attach that calendar's event ids. A
     * calendar id stored twice appears twice, each copy with the same events.
     */
    public ArrayList<CalendarClass> getAllCalendarsIDs()
    {
        ArrayList<CalendarClass> calendarsList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_CALENDARS_IDS,
                        new String[] {
                                CALENDAR_ID },
                        null,
                        null,
                        null, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                CalendarClass calendars = new CalendarClass();
                calendars.setCalID(cursor.getInt(0));
                // The nested query runs while this cursor stays open on the current row, so the
                // outer loop continues where it left off.
                calendars.setEventsList(getAllEventsIDsForCalendar(cursor.getInt(0)));
                calendarsList.add(calendars);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return calendarsList;
    }

    /**
     * Removes only calendar rows with this id. Their event rows stay until
     * deleteAllEventsIDsForCalendar is called with the same id.
     */
    public void deleteCalendar(int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        db.delete(TABLE_CALENDARS_IDS, CALENDAR_ID + "=?", new String[]{String.valueOf(id)});
    }

    //
    // Events IDs
    //
    public void addEventID(int transportEventId, int calendarEventId,
        int routeId, String hour, String date, String idStop, int times)
    {
        // transportEventId becomes the primary key. Inserting an id that already exists fails,
        // insert returns -1, and that result is not passed back to the caller.
        ContentValues values = new ContentValues();
        values.put(EVENT_ID, transportEventId);
        values.put(EVENT_ROUTE_ID, routeId);
        values.put(EVENT_HOUR, hour);
        values.put(EVENT_DATE, date);
        values.put(EVENT_CALENDAR_ID, calendarEventId);
        values.put(EVENT_STOP_ID, idStop);
        values.put(EVENT_TIME_MIN, times);

        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        db.insert(TABLE_EVENTS_IDS, null, values);
    }

    /**
     * Rewrites every column except the key for the row with this transport event id and returns
     * the number of rows changed. Unlike updateRouteFavorite, it inserts nothing when that number
     * is 0.
     */
    public int updateEventID(int transportEventId, int calendarEventId,
        int routeId, String hour, String date, String idStop, int times)
    {
        ContentValues values = new ContentValues();
        values.put(EVENT_ROUTE_ID, routeId);
        values.put(EVENT_HOUR, hour);
        values.put(EVENT_DATE, date);
        values.put(EVENT_CALENDAR_ID, calendarEventId);
        values.put(EVENT_STOP_ID, idStop);
        values.put(EVENT_TIME_MIN, times);

        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        // updating row
        int affectedRows = db.update(TABLE_EVENTS_IDS, values, EVENT_ID + "=?",
                new String[]{String.valueOf(transportEventId)});

        return affectedRows;
    }

    /**
     * Matches on route, hour and date text. With several matches the first row returned is used.
     * With none, the EventClass comes back with no ids set rather than as null.
     */
    public EventClass getEventForTravel(int route, String hour, String date)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_EVENTS_IDS,
                        new String[] {
                                EVENT_CALENDAR_ID,
                                EVENT_ID},
                        EVENT_ROUTE_ID + "=? AND "
                                + EVENT_HOUR + "=? AND "
                                + EVENT_DATE + "=?",
                        new String[] { String.valueOf(route),
                                hour,
                                date },
                        null, null, null, null);

        EventClass eventClass = new EventClass();

        if (cursor.moveToFirst())
        {
            eventClass.setID(cursor.getInt(1));
            eventClass.setCalID(cursor.getInt(0));
            cursor.close();
        }
        else cursor.close();

        return eventClass;
    }

    /**
     * True only when exactly one row matches; both 0 rows and 2 or more rows give false.
     */
    public boolean checkEventForTravel(int route, String hour, String date)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_EVENTS_IDS,
                        new String[] {
                                EVENT_ID},
                        EVENT_ROUTE_ID + "=? AND "
                                + EVENT_HOUR + "=? AND "
                                + EVENT_DATE + "=?",
                        new String[] { String.valueOf(route),
                            hour,
                            date },
                        null, null, null, null);

        if(cursor.getCount() == 1)
        {
            cursor.close();
            return true;
        }
        else
        {
            cursor.close();
            return false;
        }
    }

    /**
     * Builds the travels for one date, resolving route and stop through the schedule handler. The
     * query declares no order, so rows come back in whatever order SQLite returns them.
     */
    public ArrayList<Travel> getAllTravelsForDate(String date)
    {
        ArrayList<Travel> travelList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_EVENTS_IDS,
                        new String[] {
                                EVENT_ID ,
                                EVENT_ROUTE_ID ,
                                EVENT_HOUR,
                                EVENT_DATE,
                                EVENT_STOP_ID,
                                EVENT_TIME_MIN },
                    EVENT_DATE + "=?",
                    new String[] { date },
                    null, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                Travel travel = new Travel();
                travel.setId(cursor.getInt(0));
                // Each row costs one route lookup and, when it has a stop, one stop lookup in the
                // schedule handler.
                travel.setBusRoute(mHFDB.getRoute(cursor.getInt(1)));
                travel.setHour(cursor.getString(2));
                travel.setDate(cursor.getString(3));
                // The literal text NULL, not an SQL null, marks a travel without a stop, so that
                // row skips the stop lookup.
                if(cursor.getString(4).equals("NULL")) travel.setBusStop(null);
                else travel.setBusStop(mHFDB.getStop(cursor.getString(4)));
                travel.setTimeInMinutes(cursor.getInt(5));

                travelList.add(travel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return travelList;
    }

    /**
     * Reads only event ids; every other EventClass field stays unset.
     */
    public ArrayList<EventClass> getAllEventsIDs()
    {
        ArrayList<EventClass> eventList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_EVENTS_IDS,
                        new String[] { EVENT_ID},
                        null,
                        null,
                        null, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                EventClass eventClass = new EventClass();
                eventClass.setID(cursor.getInt(0));
                eventList.add(eventClass);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return eventList;
    }

    /**
     * Deletes only when both the event id and the calendar id match. Returns the number of rows
     * removed, 0 or 1, since the event id is the key.
     */
    public int deleteEvent(long calID, long eventID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        return db.delete(TABLE_EVENTS_IDS, EVENT_ID + "=? AND " +
                EVENT_CALENDAR_ID + "=?", new String[]{String.valueOf(eventID),
                    String.valueOf(calID)});
    }

    /**
     * Removes every event row linked to this calendar id. deleteCalendar does not do this, so
     * removing a calendar completely takes both calls.
     */
    public void deleteAllEventsIDsForCalendar(int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        db.delete(TABLE_EVENTS_IDS, EVENT_CALENDAR_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Called by getAllCalendarsIDs for each calendar row. Returns an empty list when the calendar
     * has no linked events.
     */
    private ArrayList<EventClass> getAllEventsIDsForCalendar(int calID)
    {
        ArrayList<EventClass> eventList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()) db = mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);

        Cursor cursor =
                db.query(TABLE_EVENTS_IDS,
                        new String[] { EVENT_ID},
                        EVENT_CALENDAR_ID + "=?",
                        new String[] { String.valueOf(calID) },
                        null, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                EventClass eventClass = new EventClass();
                eventClass.setID(cursor.getInt(0));
                eventList.add(eventClass);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return eventList;
    }
}
