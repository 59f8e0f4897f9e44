/*
 * Reads an SQLite file of bus stops, routes, main routes, schedules and hours, seasons, schedule
 * exceptions, PVN entries and sync records, and turns the rows into the app's model objects.
 * onCreate builds no tables, so the data must already be in the file; existsDataBase and
 * existsAllTables let callers check this first, and onUpgrade deletes the file. Each query method
 * gets the helper's database, falls back to Context.openOrCreateDatabase when that handle is not
 * open, reads cursor columns by index and closes its cursor. Some lookups chain others, such as
 * main routes through getRoutesForMainRoute, link rows through getStop or getRoute, and schedules
 * through the hour readers.
 */
package selvetro.group.hftransit.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

import selvetro.group.hftransit.classes.BusClass;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.BusStopClass;
import selvetro.group.hftransit.classes.DatePeriod;
import selvetro.group.hftransit.classes.MainBusRouteClass;
import selvetro.group.hftransit.classes.PVNClass;
import selvetro.group.hftransit.classes.PVNGroupClass;
import selvetro.group.hftransit.classes.ScheduleClass;
import selvetro.group.hftransit.classes.SyncDateClass;

/**
 * SQLiteOpenHelper bound to DATABASE_NAME at DATABASE_VERSION. The Android helper compares this
 * version with the one stored in the file when it first opens it, and calls onUpgrade when the
 * stored version is lower.
 */
public class HFDatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "HFDatabaseHandler";

    /**
     * Used only as the name passed to Context.openOrCreateDatabase in the fallback branches.
     * Because it is not DATABASE_NAME, that call opens or creates a separate private database
     * file, not the one the helper, existsDataBase and deleteDataBase work on.
     */
    private static final String DATABASE_PATH = "selvetro.group.hfransit.handlers";

    /**
     * File name the helper opens. existsDataBase checks for it on disk and deleteDataBase removes
     * it.
     */
    private static final String DATABASE_NAME = "HorariosDoFunchal";

    /**
     * Raising this number makes the helper call onUpgrade the next time an older file is opened,
     * and onUpgrade deletes that file.
     */
    private static final int DATABASE_VERSION = 9;

    /* Integration Values */

    private static final String SYNC_INTEGRATION = "_idSync";

    /**
     * Sync date columns are written from SyncDateClass and read back with getString, so they hold
     * whatever text form the caller supplies.
     */
    private static final String SYNC_LOCAL_DATE = "syncLocalDate";

    private static final String SYNC_SERVER_DATE = "syncServerDate";

    /* BusClass Stop Values */

    private static final String BUS_STOP_ID = "_idStop";

    /**
     * The stop code is the key other queries use for a stop. getStop filters on it, and
     * searchNearestStopsForRoute joins it to ROUTE_STOP_ID_STOP.
     */
    private static final String BUS_STOP_CODE = "codeStop";

    private static final String BUS_STOP_NAME = "nameStop";

    /**
     * Latitude and longitude are read with getDouble into a LatLng and compared against the box
     * bounds in searchForStops and searchNearestStopsForRoute.
     */
    private static final String BUS_STOP_LATITUDE = "latitudeStop";

    private static final String BUS_STOP_LONGITUDE = "longitudeStop";

    /* BusClass Route Values */

    private static final String BUS_ROUTE_ID = "_idRoute";

    /**
     * Route number is read as a string and matched by substring in searchForRoutes.
     */
    private static final String BUS_ROUTE_NUMBER = "numberRoute";

    /**
     * Route name. Most route listings exclude rows where this is the empty string.
     */
    private static final String BUS_ROUTE_NAME = "nameRoute";

    /**
     * Origin name is copied into BusRouteClass.setOriginName.
     */
    private static final String BUS_ROUTE_ORIGIN = "originRoute";

    /**
     * getAllChildRoutesForDadRoute selects routes whose value here equals a given route id, and
     * getSchedulePhaseForRoute treats those routes as children of that route.
     */
    private static final String BUS_ROUTE_ID_CVS_DAD = "idscvs_semelhante";

    /**
     * Links a route to its main route by matching MAIN_BUS_NUMBER_ORDER, and also orders the route
     * lists.
     */
    private static final String BUS_ROUTE_NUMBER_ORDER = "numberOrderRoute";

    /**
     * Color is read as a string and passed unchanged to BusRouteClass.setColor.
     */
    private static final String BUS_ROUTE_COLOR = "colorRoute";

    /* MainBusClass Route Values*/

    private static final String MAIN_BUS_ROUTE_ID = "_idMainRoute";

    /**
     * Main route number and name are both searched with LIKE in searchForMainRoutes.
     */
    private static final String MAIN_BUS_NUMBER = "numberMainRoute";

    private static final String MAIN_BUS_NAME = "nameMainRoute";

    /**
     * Company code is read with getInt.
     */
    private static final String MAIN_BUS_COMPANY_CODE = "companyCode";

    /**
     * Sort key for main routes and the join value matched against BUS_ROUTE_NUMBER_ORDER.
     * getAllMainRoutes passes it, read as text, to getRoutesForMainRoute.
     */
    private static final String MAIN_BUS_NUMBER_ORDER = "numberOrderMainRoute";

    /* Schedule Hours Values */

    private static final String SCHEDULE_HOURS = "hours";

    /**
     * Foreign key from an hours row to a schedule's SCHEDULE_ID. The hour readers and counters
     * filter on it.
     */
    private static final String SCHEDULE_HOURS_ID_SCHEDULE = "scheduleIdSchedule";

    /* Schedule Values */

    private static final String SCHEDULE_ID = "_idSchedule";

    /**
     * Phase of a schedule. getSchedulePhaseForRoute filters schedules on it.
     */
    private static final String SCHEDULE_PHASE = "phaseSchedule";

    /**
     * Route id that a schedule belongs to. Child routes' schedules are found through this column
     * too.
     */
    private static final String SCHEDULE_ROUTE_ID_ROUTE = "rootIdRoot";

    /* Route */

    private static final String ROUTE_STOP_ORDER = "orderStop";

    /**
     * Route id of a route-stop link. Each link row ties one stop code to one route, at position
     * ROUTE_STOP_ORDER.
     */
    private static final String ROUTE_STOP_ID_ROUTE = "routeIdRoute";

    /**
     * Holds a stop code, not a numeric id: getStop is called with this column's string value.
     */
    private static final String ROUTE_STOP_ID_STOP = "stopIdStop";

    /* Season Definitions Values */

    private static final String SEASON_DEFINITION_ID = "_idSeason";

    /**
     * Season name is copied into DatePeriod.setName.
     */
    private static final String SEASON_DEFINITION_NAME = "nameSD";

    /**
     * Start and end dates are read as text into setDateI and setDateF, and are not parsed here.
     */
    private static final String SEASON_DEFINITION_STD = "startDateSD";

    private static final String SEASON_DEFINITION_EDD = "endDateSD";

    /**
     * getAllScheduleSeasons keeps only rows whose value here is below 10. The value goes to
     * setPhaseSeason.
     */
    private static final String SEASON_DEFINITION_CSEASON = "codeCS";

    /**
     * getAllScheduleSeasonsForDay keeps only rows whose value here equals the requested day. The
     * value goes to setPhaseDay.
     */
    private static final String SEASON_DEFINITION_CDAY = "codeCD";

    /*Days*/

    private static final String SEASON_DEFINITION_MONDAY = "monday";

    /**
     * The seven weekday columns are read as strings through Boolean.valueOf, so only text equal to
     * "true", ignoring case, sets a day. Null, "1" and any other text become false.
     */
    private static final String SEASON_DEFINITION_TUESDAY = "tuesday";

    private static final String SEASON_DEFINITION_WEDNESDAY = "wednesday";

    private static final String SEASON_DEFINITION_THURSDAY = "thursday";

    private static final String SEASON_DEFINITION_FRIDAY = "friday";

    private static final String SEASON_DEFINITION_SATURDAY = "saturday";

    private static final String SEASON_DEFINITION_SUNDAY = "sunday";

    /* Exceptions Values */

    private static final String SCHEDULE_EXCEPTIONS_ID = "_idExceptions";

    /**
     * Exception start and end dates are read as text, like the season dates.
     */
    private static final String SCHEDULE_EXCEPTIONS_STD = "ExceptionsDateI";

    private static final String SCHEDULE_EXCEPTIONS_EDD = "ExceptionsDateF";

    /**
     * An exception's phase comes from this column. Seasons instead reuse their id as the phase.
     */
    private static final String SCHEDULE_EXCEPTIONS_PHASE = "ExceptionsPhase";

    /* PVN Values */

    private static final String PVN_NAME = "nome";

    /**
     * PVN description is copied into PVNGroupClass.setDescription.
     */
    private static final String PVN_DESCRIPTION = "descricao";

    /**
     * Category is read with getInt and is the first sort key in getAllPVN.
     */
    private static final String PVN_CATEGORY = "categoria";

    /**
     * City, region and address are the three columns searched by searchPVNbyWord and joined into
     * the address entry text.
     */
    private static final String PVN_CITY = "concelho";

    private static final String PVN_REGION = "freguesia";

    private static final String PVN_ADDRESS = "arruamento";

    /**
     * Optional lot text. When present it is appended to the address after ", ".
     */
    private static final String PVN_LOTE = "lote";

    /**
     * Phone, email and web each become an extra PVNClass entry only when the column is not null.
     */
    private static final String PVN_PHONE = "telefone";

    private static final String PVN_EMAIL = "email";

    private static final String PVN_WEB = "web";

    /**
     * Schedule text is stored both on the group and, when not null, as an extra list entry.
     */
    private static final String PVN_SCHEDULE = "schedule";

    /**
     * PVN coordinates are read with getDouble and appended after "###" in the address entry as
     * "lat,lon".
     */
    private static final String PVN_LATITUDE = "pvn_lat";

    private static final String PVN_LONGITUDE = "pvn_log";

    /* Tables */

    private static final String TABLE_SYNC_UPDATES = "mSyncUpdates";

    /**
     * These are the ten names existsAllTables looks for in sqlite_master. Renaming a table means
     * updating its constant.
     */
    private static final String TABLE_BUS_STOP = "mBusStop";

    private static final String TABLE_BUS_ROUTE = "mBusRoute";

    private static final String TABLE_MAIN_BUS_ROUTE = "mMainBusRoute";

    private static final String TABLE_SCHEDULE_HOURS = "mScheduleHasHours";

    private static final String TABLE_SCHEDULE = "mSchedule";

    private static final String TABLE_ROUTE_STOP = "mRouteHasStop";

    private static final String TABLE_SEASONS_DEFINITIONS = "mSeasonsDefinitions";

    private static final String TABLE_SCHEDULE_EXCEPTIONS = "mScheduleExceptions";

    private static final String TABLE_PVN = "mPVN";

    /**
     * Context kept for getDatabasePath, deleteDatabase and the fallback openOrCreateDatabase
     * calls.
     */
    private Context mContext;

    public HFDatabaseHandler(Context context) {
        // The null argument selects the default cursor factory. Building the helper does not open
        // the file; the first getReadableDatabase or getWritableDatabase call does.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Returns true only when all ten expected tables are present. It counts sqlite_master table
     * rows whose name matches one of the constants. Example: if mPVN is missing, the count ends at
     * 9 and the result is false.
     */
    public boolean existsAllTables() {
        boolean result = false;

        // Opening through the helper may itself run onCreate on a new file or onUpgrade on an
        // older one before the check runs.
        SQLiteDatabase db = this.getReadableDatabase();

        // getReadableDatabase returns the helper's cached handle while it stays open, so this
        // branch runs only if that handle is closed. It then opens the DATABASE_PATH file instead.
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // Lists every table name, including ones the expected set does not contain, such as
        // Android's own metadata table. Those rows fall through the name test and are not counted.
        Cursor cursor = db.query("sqlite_master",new String[] {"name"},"type=?", new String[] {"table"},null,null,null,null);
        int cursorTempResult = 0;

        if (cursor.moveToFirst()) {
            do {
                // SQLite table names are unique within a file, so each expected name adds at most
                // one to the count.
                if (cursor.getString(0).equals(TABLE_MAIN_BUS_ROUTE) ||
                        cursor.getString(0).equals(TABLE_BUS_ROUTE) ||
                        cursor.getString(0).equals(TABLE_ROUTE_STOP) ||
                        cursor.getString(0).equals(TABLE_BUS_STOP) ||
                        cursor.getString(0).equals(TABLE_SCHEDULE_HOURS)||
                        cursor.getString(0).equals(TABLE_SCHEDULE) ||
                        cursor.getString(0).equals(TABLE_SCHEDULE_EXCEPTIONS) ||
                        cursor.getString(0).equals(TABLE_SEASONS_DEFINITIONS) ||
                        cursor.getString(0).equals(TABLE_SYNC_UPDATES) ||
                        cursor.getString(0).equals(TABLE_PVN) ) {

                    cursorTempResult++;
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        // 10 equals the number of names tested above. Adding a table to that test means raising
        // this count too.
        if(cursorTempResult == 10){
            result = true;
        }

        return result;
    }

    /**
     * Checks only that the file exists at the helper's database path. It does not open the file,
     * so it does not trigger onCreate or onUpgrade and says nothing about which tables the file
     * holds.
     */
    public boolean existsDataBase() throws SQLiteException {

        String myPath = this.mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();

        File dbfile = new File(myPath);

        return dbfile.exists();
    }

    /**
     * Context.deleteDatabase removes the helper's file and its journal files. Its boolean result
     * is discarded, so a missing file is not reported.
     */
    public void deleteDataBase() {
        this.mContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Creates no tables on a new, empty file. Queries against such a file fail for lack of tables,
     * and existsAllTables returns false.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,"onCreate ... Do not Create Tables here because the database is online and ready!!!");

    }

    /**
     * No schema migration is done for a version change below DATABASE_VERSION. The whole file is
     * deleted, so its data has to be supplied again before the queries here return rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG,"onUpgrade ... Delete previous version off database");
        deleteDataBase();
    }

    //PVN

    public ArrayList<PVNGroupClass> searchPVNbyWord(String value){

        // Finds PVN rows whose address, region or city contains value, and builds one
        // PVNGroupClass per row. Each surrounding "%" makes the match a substring test, and an
        // empty value matches every row with at least one of those columns non-null. SQLite LIKE
        // ignores case for ASCII letters. No ORDER BY is given, so the row order is SQLite's own.
        ArrayList<PVNGroupClass> objectGroupList = new ArrayList<PVNGroupClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // The getX(n) calls below depend on this column order: 0 name, 1 description, 2 category,
        // 3 city, 4 region, 5 address, 6 phone, 7 email, 8 web, 9 latitude, 10 longitude, 11
        // schedule, 12 lote. Adding or moving a column shifts those indexes.
        Cursor cursor = db.query(TABLE_PVN,
                new String[]{
                        PVN_NAME, PVN_DESCRIPTION,PVN_CATEGORY, PVN_CITY,
                        PVN_REGION, PVN_ADDRESS,PVN_PHONE, PVN_EMAIL,
                        PVN_WEB, PVN_LATITUDE,PVN_LONGITUDE, PVN_SCHEDULE,PVN_LOTE,
                },
                PVN_ADDRESS + " LIKE ? OR " + PVN_REGION+ " LIKE ? OR " + PVN_CITY + " LIKE ?",
                new String[]{("%"+value+"%"),("%"+value+"%"),("%"+value+"%") }, null, null, null, null);


        if (cursor.moveToFirst()) {

            do {

                PVNGroupClass objectGroup = new PVNGroupClass();
                ArrayList<PVNClass> objectList = new ArrayList<PVNClass>();

                // Empty unless a lot is stored, so the address line gets no trailing separator
                // when there is none.
                String lote = "";

                if(cursor.getString(12)!=null) {
                    lote = ", " + cursor.getString(12);
                }

                // Example address entry: city "A", region "B", address "C", lote "7", lat 32.65,
                // lon -16.9 gives "A, B\nC, 7###32.65,-16.9". Readers split on "###" to separate
                // the text from the coordinates.
                objectGroup.setName(cursor.getString(0));
                objectGroup.setDescription(cursor.getString(1));
                objectGroup.setSchedule(cursor.getString(11));
                objectGroup.setCategory(cursor.getInt(2));

                // Address text and coordinates separated by "###"
                objectList.add(
                        new PVNClass(
                                0, 2,
                                cursor.getString(3) + ", " +
                                        cursor.getString(4) + "\n" +
                                        cursor.getString(5) + lote + "###" + cursor.getDouble(9)+","+cursor.getDouble(10)));


                // Apart from the address entry, which is always added, each entry below depends on
                // its column being non-null. A group therefore holds between one and five PVNClass
                // entries, in a fixed order.
                if(cursor.getString(6)!=null) {
                    objectList.add(
                            new PVNClass(
                                    1, 1,
                                    cursor.getString(6)));
                }

                if(cursor.getString(7)!=null) {
                    objectList.add(
                            new PVNClass(
                                    2, 3,
                                    cursor.getString(7)));
                }

                if(cursor.getString(8)!=null) {
                    objectList.add(
                            new PVNClass(
                                    3, 0,
                                    cursor.getString(8)));
                }

                // Uses the same first int, 3, as the web entry. Both ints are passed to PVNClass
                // unchanged.
                if(cursor.getString(11)!=null) {
                    objectList.add(
                            new PVNClass(
                                    3, 4,
                                    cursor.getString(11)));
                }

                objectGroup.setPVNList(objectList);
                objectGroupList.add(objectGroup);

            } while (cursor.moveToNext());

        }

        cursor.close();
        return objectGroupList;
    }

    public ArrayList<PVNGroupClass> getAllPVN (){

        // Builds the same groups as searchPVNbyWord for every PVN row, ordered by category and
        // then by name, both ascending.
        ArrayList<PVNGroupClass> objectGroupList = new ArrayList<PVNGroupClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // No selection, so every row is returned. The ORDER BY string is "categoria ASC, nome
        // ASC".
        Cursor cursor = db.query(TABLE_PVN,
                new String[] {
                        PVN_NAME, PVN_DESCRIPTION,PVN_CATEGORY, PVN_CITY,
                        PVN_REGION, PVN_ADDRESS,PVN_PHONE, PVN_EMAIL,
                        PVN_WEB, PVN_LATITUDE,PVN_LONGITUDE, PVN_SCHEDULE,PVN_LOTE,
                },
                null, null, null, null, PVN_CATEGORY  + " ASC" +", " + PVN_NAME  + " ASC", null);

        if (cursor.moveToFirst()) {

            do {

                PVNGroupClass objectGroup = new PVNGroupClass();
                ArrayList<PVNClass> objectList = new ArrayList<PVNClass>();

                String lote = "";

                if(cursor.getString(12)!=null) {
                    lote = ", " + cursor.getString(12);
                }

                objectGroup.setName(cursor.getString(0));
                objectGroup.setDescription(cursor.getString(1));
                objectGroup.setSchedule(cursor.getString(11));
                objectGroup.setCategory(cursor.getInt(2));

                // Same address-entry format as in searchPVNbyWord, so readers can split either
                // list on "###" the same way.
                objectList.add(
                        new PVNClass(
                                0, 2,
                                cursor.getString(3) + ", " +
                                        cursor.getString(4) + "\n" +
                                        cursor.getString(5) + lote + "###" + cursor.getDouble(9)+","+cursor.getDouble(10))
                );

                if(cursor.getString(6)!=null) {
                    objectList.add(
                            new PVNClass(
                                    1, 1,
                                    cursor.getString(6)));
                }

                if(cursor.getString(7)!=null) {
                    objectList.add(
                            new PVNClass(
                                    2, 3,
                                    cursor.getString(7)));
                }

                if(cursor.getString(8)!=null) {
                    objectList.add(
                            new PVNClass(
                                    3, 0,
                                    cursor.getString(8)));
                }

                if(cursor.getString(11)!=null) {
                    objectList.add(
                            new PVNClass(
                                    3, 4,
                                    cursor.getString(11)));
                }

                objectGroup.setPVNList(objectList);
                objectGroupList.add(objectGroup);

            } while (cursor.moveToNext());

        }

        cursor.close();
        return objectGroupList;
    }

    //Update

    public int getTotalSyncUpdates(){

        // The result is the number of sync rows, 0 for an empty table.
        Log.i(TAG,"TotalSyncUpdates");

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_SYNC_UPDATES,new String[]{SYNC_INTEGRATION},null,null, null, null, null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Inserts one sync row from the object's integration key and two dates. SQLiteDatabase.insert
     * returns the new row id or -1, and this method discards it, so a rejected row is not reported
     * to the caller.
     */
    public void addSyncUpdate(SyncDateClass mObject){

        ContentValues values = new ContentValues();

        values.put(SYNC_INTEGRATION, mObject.getIntegration());
        values.put(SYNC_LOCAL_DATE, mObject.getLocalDate());
        values.put(SYNC_SERVER_DATE, mObject.getServerDate());

        SQLiteDatabase db = this.getWritableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        db.insert(TABLE_SYNC_UPDATES, null, values);
    }

    /**
     * Overwrites the two dates on the row whose integration key matches the object's. It returns
     * the number of rows changed, which is 0 when no row has that key; this method never inserts a
     * missing row.
     */
    public int updateSync(SyncDateClass mObject) {

        SQLiteDatabase db = this.getWritableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        ContentValues values = new ContentValues();

        values.put(SYNC_LOCAL_DATE, mObject.getLocalDate());
        values.put(SYNC_SERVER_DATE, mObject.getServerDate());

        // The key is bound as text through String.valueOf, the same way every other numeric
        // argument in this class is bound.
        return db.update(TABLE_SYNC_UPDATES, values, SYNC_INTEGRATION + " =?", new String[] {String.valueOf(mObject.getIntegration())});

    }

    /**
     * Returns the sync row with the lowest integration key, or null when the table is empty.
     * Sorting by that key fixes which row is picked when there are several.
     */
    public SyncDateClass getSyncUpdate() {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SYNC_UPDATES,new String[]{SYNC_INTEGRATION,SYNC_LOCAL_DATE,SYNC_SERVER_DATE}, null, null, null, null, SYNC_INTEGRATION + " ASC", null);

        SyncDateClass object = null;

        if (cursor.moveToFirst()) {

            object = new SyncDateClass();

            object.setIntegration(cursor.getInt(0));
            object.setLocalDate(cursor.getString(1));
            object.setServerDate(cursor.getString(2));
        }

        cursor.close();

        return object;
    }

    //Schedule

    public ArrayList<DatePeriod> getAllScheduleSeasons(){

        // Loads every season definition whose codeCS is below 10, with its weekday flags.
        ArrayList<DatePeriod> objectList = new ArrayList<DatePeriod>();

        // The bound "10" makes the filter codeCS < 10. For example, rows with codeCS 1 and 9 are
        // kept, and a row with 10 is left out.
        String mConditions = SEASON_DEFINITION_CSEASON + " < ?";

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SEASONS_DEFINITIONS,
                                new String[]{
                                        SEASON_DEFINITION_ID,SEASON_DEFINITION_NAME,
                                        SEASON_DEFINITION_STD, SEASON_DEFINITION_EDD,
                                        SEASON_DEFINITION_CSEASON, SEASON_DEFINITION_CDAY,
                                        SEASON_DEFINITION_MONDAY,SEASON_DEFINITION_TUESDAY,
                                        SEASON_DEFINITION_WEDNESDAY,SEASON_DEFINITION_THURSDAY,
                                        SEASON_DEFINITION_FRIDAY,SEASON_DEFINITION_SATURDAY,
                                        SEASON_DEFINITION_SUNDAY, },
                                mConditions, new String[]{ String.valueOf(10) },
                                null, null, null, null);

        if (cursor.moveToFirst()) {

            do {

                DatePeriod object = new DatePeriod();

                object.setId(cursor.getInt(0));
                object.setName(cursor.getString(1));
                object.setDateI(cursor.getString(2));
                object.setDateF(cursor.getString(3));
                // The phase is set from column 0, the same id given to setId, not from codeCS,
                // which goes to setPhaseSeason.
                object.setPhase(cursor.getInt(0));
                object.setPhaseSeason(cursor.getInt(4));
                object.setPhaseDay(cursor.getInt(5));
                object.setMonday(Boolean.valueOf(cursor.getString(6)));
                object.setTuesday(Boolean.valueOf(cursor.getString(7)));
                object.setWednesday(Boolean.valueOf(cursor.getString(8)));
                object.setThursday(Boolean.valueOf(cursor.getString(9)));
                object.setFriday(Boolean.valueOf(cursor.getString(10)));
                object.setSaturday(Boolean.valueOf(cursor.getString(11)));
                object.setSunday(Boolean.valueOf(cursor.getString(12)));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Loads the season definitions whose codeCD equals day. Unlike getAllScheduleSeasons it
     * applies no codeCS filter and reads no weekday columns, so those flags are not set on the
     * returned objects.
     */
    public ArrayList<DatePeriod> getAllScheduleSeasonsForDay(int day){

        ArrayList<DatePeriod> objectList = new ArrayList<DatePeriod>();

        String mConditions = SEASON_DEFINITION_CDAY + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SEASONS_DEFINITIONS,
                new String[]{
                        SEASON_DEFINITION_ID,SEASON_DEFINITION_NAME,
                        SEASON_DEFINITION_STD, SEASON_DEFINITION_EDD,
                        SEASON_DEFINITION_CSEASON, SEASON_DEFINITION_CDAY },
                mConditions, new String[]{ String.valueOf(day) },
                null, null, null, null);

        if (cursor.moveToFirst()) {

            do {

                DatePeriod object = new DatePeriod();

                object.setId(cursor.getInt(0));
                // As in getAllScheduleSeasons, the phase is the row id.
                object.setPhase(cursor.getInt(0));
                object.setName(cursor.getString(1));
                object.setDateI(cursor.getString(2));
                object.setDateF(cursor.getString(3));
                object.setPhaseSeason(cursor.getInt(4));
                object.setPhaseDay(cursor.getInt(5));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Counts every season definition with no codeCS filter, so it can be larger than the size of
     * getAllScheduleSeasons.
     */
    public int getTotalScheduleSeasons() {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SEASONS_DEFINITIONS,new String[]{SEASON_DEFINITION_ID}, null, null, null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Loads every schedule exception as a DatePeriod with id, start date, end date and phase.
     * Name, season, day and weekday fields are not set.
     */
    public ArrayList<DatePeriod> getAllScheduleException(){

        ArrayList<DatePeriod> objectList = new ArrayList<DatePeriod>();

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SCHEDULE_EXCEPTIONS,new String[]{SCHEDULE_EXCEPTIONS_ID, SCHEDULE_EXCEPTIONS_STD, SCHEDULE_EXCEPTIONS_EDD,SCHEDULE_EXCEPTIONS_PHASE}, null, null, null, null,null,null);

        if (cursor.moveToFirst()) {

            do {

                DatePeriod object = new DatePeriod();

                object.setId(cursor.getInt(0));
                object.setDateI(cursor.getString(1));
                object.setDateF(cursor.getString(2));
                object.setPhase(cursor.getInt(3));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Counts every row of the exceptions table. It returns 0 when the table is empty.
     */
    public int getTotalScheduleExceptions() {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SCHEDULE_EXCEPTIONS,new String[]{SCHEDULE_EXCEPTIONS_ID}, null, null, null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    //Main Bus Route

    public int getTotalMainRoutes() {

        // getTotalRoutes writes the same log text, so the two counts cannot be told apart in the
        // log.
        Log.i(TAG,"TotalRoutes");

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        // Counts every main route, including ones that getAllMainRoutes drops for having no linked
        // routes.
        Cursor cursor = db.query(TABLE_MAIN_BUS_ROUTE,new String[]{MAIN_BUS_ROUTE_ID}, null, null, null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Loads main routes in numberOrderMainRoute order. For each one it runs getRoutesForMainRoute
     * and keeps the main route only if that returns at least one route, so this costs one extra
     * query per main route row.
     */
    public ArrayList<MainBusRouteClass> getAllMainRoutes() {

        Log.i(TAG,"getAllMainRoutes");

        ArrayList<MainBusRouteClass> ObjectsList = new ArrayList<MainBusRouteClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_MAIN_BUS_ROUTE, new String[]{MAIN_BUS_ROUTE_ID, MAIN_BUS_NUMBER, MAIN_BUS_NAME, MAIN_BUS_COMPANY_CODE, MAIN_BUS_NUMBER_ORDER}, null, null, null, null, MAIN_BUS_NUMBER_ORDER + " ASC", null);

        if (cursor.moveToFirst()) {

            do {

                MainBusRouteClass object = new MainBusRouteClass();

                object.setID(cursor.getInt(0));
                object.setNumber(cursor.getString(1));
                object.setName(cursor.getString(2));
                object.setCompanyCode(cursor.getInt(3));

                // Column 4 is the order value, not the id. It is matched against
                // BUS_ROUTE_NUMBER_ORDER of the routes.
                object.setBusRouteList(getRoutesForMainRoute(cursor.getString(4)));

                if(object.getBusRouteList().size()>0) {
                    ObjectsList.add(object);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return ObjectsList;
    }

    /**
     * Finds main routes whose number or name contains value, or that have a linked route whose
     * name contains it, then loads and filters their routes as getAllMainRoutes does.
     */
    public ArrayList<MainBusRouteClass> searchForMainRoutes(String value){

        Log.i(TAG,"searchForMainRoutes");

        ArrayList<MainBusRouteClass> ObjectsList = new ArrayList<MainBusRouteClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // Only main-route columns are selected, so DISTINCT collapses the duplicate rows the join
        // gives when several linked routes match. The inner join leaves out main routes that have
        // no route row. These column names are written as literals and must stay equal to the
        // MAIN_BUS_* constants.
        String sqlSearch = "SELECT DISTINCT " +
                "_idMainRoute" + "," +
                "numberMainRoute" +"," +
                "nameMainRoute" +"," +
                "companyCode" +"," +
                "numberOrderMainRoute" +" " +

                "FROM " + TABLE_MAIN_BUS_ROUTE + " AS C " +

                "JOIN " + TABLE_BUS_ROUTE + " AS R " +

                "ON C." + MAIN_BUS_NUMBER_ORDER +"=R." + BUS_ROUTE_NUMBER_ORDER +" " +

                "WHERE " +

                "C." +MAIN_BUS_NUMBER + " LIKE ?"+" OR " +
                "C." + MAIN_BUS_NAME + " LIKE ?"+" OR " +
                "R." + BUS_ROUTE_NAME + " LIKE ?" + " " +

                "ORDER BY " + "C." + MAIN_BUS_NUMBER_ORDER + " ASC" +";";

        // The same "%value%" pattern is bound to each of the three LIKE placeholders, in
        // WHERE-clause order.
        Cursor cursor = db.rawQuery(sqlSearch, new String[]{("%"+value+"%"),("%"+value+"%"),("%"+value+"%")});

        if (cursor.moveToFirst()) {

            do {

                MainBusRouteClass object = new MainBusRouteClass();

                object.setID(cursor.getInt(0));
                object.setNumber(cursor.getString(1));
                object.setName(cursor.getString(2));
                object.setCompanyCode(cursor.getInt(3));

                object.setBusRouteList(getRoutesForMainRoute(cursor.getString(4)));

                if(object.getBusRouteList().size()>0) {
                    ObjectsList.add(object);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return ObjectsList;
    }

    // Routes CRUD operations

    public int getTotalRoutes() {

        // Counts every route, including the empty-name rows that getAllRoutes and searchForRoutes
        // leave out.
        Log.i(TAG,"TotalRoutes");

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_BUS_ROUTE,new String[]{BUS_ROUTE_ID}, null, null, null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Returns the id of a route with exactly this name and number, or -1 when none matches. If
     * several rows match, the first one the query returns is used, and no ORDER BY fixes which one
     * that is.
     */
    public int getRouteID(String number, String name){

        Log.i(TAG,"getRouteID");

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // The placeholders come name first, then number, matching the order of the argument array.
        Cursor cursor = db.query(TABLE_BUS_ROUTE,new String[]{BUS_ROUTE_ID},BUS_ROUTE_NAME + "=? AND " + BUS_ROUTE_NUMBER + "=?", new String[]{name, number}, null, null,null,null);

        int id = -1;

        if (cursor.moveToFirst()) {

            id = cursor.getInt(0);
        }

        cursor.close();

        return id;
    }

    /**
     * Returns the route with this id, or null when there is none. The ORDER BY has no effect on a
     * single-id lookup. The favorite flag is always set to false here.
     */
    public BusRouteClass getRoute(int idRoute) {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_BUS_ROUTE,new String[]{BUS_ROUTE_ID,BUS_ROUTE_NUMBER,BUS_ROUTE_NAME,BUS_ROUTE_ORIGIN,BUS_ROUTE_COLOR},BUS_ROUTE_ID + "=?", new String[]{String.valueOf(idRoute)}, null, null,BUS_ROUTE_NUMBER_ORDER + " ASC",null);

        BusRouteClass object = null;

        if (cursor.moveToFirst()) {

            object = new BusRouteClass();

            object.setID(cursor.getInt(0));
            object.setNumber(cursor.getString(1));
            object.setName(cursor.getString(2));
            object.setFavorite(false);
            object.setOriginName(cursor.getString(3));
            object.setColor(cursor.getString(4));
        }

        cursor.close();

        return object;
    }

    /**
     * Finds every route linked to the stop code through the route-stop table and loads each one
     * with getRoute, one query per link. A route linked to the stop twice appears twice, and links
     * to route ids with no route row are skipped.
     */
    public ArrayList<BusRouteClass> getRoutesForStop(String codeID) {

        // The log text names getStopsForRoute, not this method.
        Log.i(TAG,"getStopsForRoute");

        ArrayList<BusRouteClass> ObjectsList = new ArrayList<BusRouteClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_ROUTE_STOP,new String[]{ROUTE_STOP_ID_ROUTE},ROUTE_STOP_ID_STOP + "=?", new String[]{codeID}, null, null,null,null);

        if (cursor.moveToFirst()) {

            do {

                BusRouteClass object = getRoute(cursor.getInt(0));

                if(object!=null) {
                    ObjectsList.add(object);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return ObjectsList;
    }

    /**
     * number is matched against BUS_ROUTE_NUMBER_ORDER, not against the route number column.
     * Results are sorted by name.
     */
    public ArrayList<BusRouteClass> getRoutesForMainRoute(String number){

        ArrayList<BusRouteClass> objectList = new ArrayList<BusRouteClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // The "<>" test with an empty string leaves out empty names. NULL names are left out as
        // well, because NULL <> '' is not true in SQL.
        Cursor cursor = db.query(TABLE_BUS_ROUTE,
                new String[]{
                        BUS_ROUTE_ID,BUS_ROUTE_NUMBER,
                        BUS_ROUTE_NAME, BUS_ROUTE_ORIGIN,
                        BUS_ROUTE_COLOR },
                BUS_ROUTE_NUMBER_ORDER + "=? AND "+ BUS_ROUTE_NAME + "<>?",
                new String[]{ number ,""}, null, null,
                 BUS_ROUTE_NAME  +  " ASC", null);


        if (cursor.moveToFirst()) {

            do {

                BusRouteClass object = new BusRouteClass();

                object.setID(cursor.getInt(0));
                object.setNumber(cursor.getString(1));
                object.setName(cursor.getString(2));
                object.setOriginName(cursor.getString(3));
                object.setColor(cursor.getString(4));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Returns the ids of routes whose idscvs_semelhante equals id. The list is empty when no route
     * refers to it, and getSchedulePhaseForRoute takes that as "no children".
     */
    public ArrayList<Integer> getAllChildRoutesForDadRoute(int id){

        ArrayList<Integer> objectList = new ArrayList<Integer>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_BUS_ROUTE,
                new String[]{ BUS_ROUTE_ID },
                BUS_ROUTE_ID_CVS_DAD + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {

            do {

                Integer object = cursor.getInt(0);

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Returns all routes with a non-empty name, in numberOrderRoute order, with the favorite flag
     * cleared.
     */
    public ArrayList<BusRouteClass> getAllRoutes() {

        ArrayList<BusRouteClass> objectList = new ArrayList<BusRouteClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_BUS_ROUTE,
                new String[]{
                        BUS_ROUTE_ID,BUS_ROUTE_NUMBER,
                        BUS_ROUTE_NAME, BUS_ROUTE_ORIGIN,
                        BUS_ROUTE_COLOR },
                BUS_ROUTE_NAME + "<>?",
                new String[]{""},
                null,
                null,
                BUS_ROUTE_NUMBER_ORDER + " ASC",
                null);

        if (cursor.moveToFirst()) {

            do {

                BusRouteClass object = new BusRouteClass();

                object.setID(cursor.getInt(0));
                object.setNumber(cursor.getString(1));
                object.setName(cursor.getString(2));
                object.setOriginName(cursor.getString(3));
                object.setFavorite(false);
                object.setColor(cursor.getString(4));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Finds routes with a non-empty name whose number or name contains the given text, in
     * numberOrderRoute order.
     */
    public ArrayList<BusRouteClass> searchForRoutes(String routeNameOrNumber){

        ArrayList<BusRouteClass> objectList = new ArrayList<BusRouteClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // AND binds tighter than OR, so this reads (number LIKE AND name <> '') OR (name LIKE AND
        // name <> ''). Example: "3" matches a route numbered "13" and one named "Linha 3". The
        // four arguments follow that order.
        Cursor cursor = db.query(TABLE_BUS_ROUTE,
                new String[]{
                        BUS_ROUTE_ID,BUS_ROUTE_NUMBER, BUS_ROUTE_NAME,
                        BUS_ROUTE_ORIGIN, BUS_ROUTE_COLOR },
                BUS_ROUTE_NUMBER + " LIKE ? AND " + BUS_ROUTE_NAME + "<>?  OR " +
                        BUS_ROUTE_NAME + " LIKE ? AND " + BUS_ROUTE_NAME + "<>? ",
                new String[]{("%"+routeNameOrNumber+"%"),"",("%"+routeNameOrNumber+"%"),"" },
                null,
                null,
                BUS_ROUTE_NUMBER_ORDER + " ASC",
                null);

        if (cursor.moveToFirst()) {

            do {

                BusRouteClass object = new BusRouteClass();

                object.setID(cursor.getInt(0));
                object.setNumber(cursor.getString(1));
                object.setName(cursor.getString(2));
                object.setOriginName(cursor.getString(3));
                object.setColor(cursor.getString(4));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    // Stops CRUD operations

    public int getTotalStops() {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        // The count covers every stop row, 0 for an empty table.
        Cursor cursor = db.query(TABLE_BUS_STOP,new String[]{BUS_STOP_ID}, null, null, null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Loads one stop by its code, with its coordinates as a LatLng, or returns null when no stop
     * has that code. The route-based stop lookups call it once per link row.
     */
    public BusStopClass getStop(String codeStop) {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_BUS_STOP,
                new String[] {
                        BUS_STOP_CODE, BUS_STOP_NAME,
                        BUS_STOP_LATITUDE, BUS_STOP_LONGITUDE },
                BUS_STOP_CODE + "=?",
                new String[] {codeStop},
                null, null,null,null);

        BusStopClass object = null;

        if (cursor.moveToFirst()) {
            object =  new BusStopClass(
                    cursor.getString(0),
                    cursor.getString(1),
                    new LatLng(
                            cursor.getDouble(2),
                            cursor.getDouble(3)
                    )
            );
        }

        cursor.close();

        return object;
    }

    /**
     * Returns the stop at a zero-based position in the route's stop list sorted by orderStop.
     * moveToPosition fails for a negative position or one at or past the count, and null is
     * returned then. Example: with 5 stops, position 4 is the last stop and 5 gives null.
     */
    public BusClass getBusPosForRoute(int idRoute, int position) {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_ROUTE_STOP,
                new String[] { ROUTE_STOP_ID_STOP },
                ROUTE_STOP_ID_ROUTE + "=?",
                new String[] { String.valueOf(idRoute) },
                null, null, ROUTE_STOP_ORDER + " ASC",null);

        BusClass object = null;

        if (cursor.moveToPosition(position)) {
            object =  new BusClass();
            // getStop returns null when the code has no stop row, so the BusClass can carry a null
            // stop.
            object.setBusStopClass(getStop(cursor.getString(0)));
            object.setPosition(position);
        }

        cursor.close();

        return object;
    }

    /**
     * Returns the route's stops whose orderStop lies between start and end, both ends included.
     * For example, start 3 and end 6 gives up to four stops. Links whose code has no stop row are
     * skipped.
     */
    public ArrayList<BusStopClass> getStopsGapForRoute(int idRoute, int start, int end) {

        ArrayList<BusStopClass> ObjectsList = new ArrayList<BusStopClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // No ORDER BY is given, so the rows are not guaranteed to come in stop order. Each stop
        // keeps its order value for callers that need to sort.
        Cursor cursor = db.query(TABLE_ROUTE_STOP,
                new String[]{ ROUTE_STOP_ID_STOP, ROUTE_STOP_ORDER },
                ROUTE_STOP_ID_ROUTE + "=? AND " + ROUTE_STOP_ORDER + " >=? AND " + ROUTE_STOP_ORDER + " <=?",
                new String[]{String.valueOf(idRoute),String.valueOf(start),String.valueOf(end)},
                null, null,null,null);

        if (cursor.moveToFirst()) {

            do {

                BusStopClass object = getStop(cursor.getString(0));

                if(object!=null) {

                    object.setOrder(cursor.getInt(1));

                    ObjectsList.add(object);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return ObjectsList;
    }

    /**
     * Loads every stop linked to the route, one getStop query per link, with each stop's orderStop
     * copied in. The query has no ORDER BY, so callers sort by that order if they need to.
     */
    public ArrayList<BusStopClass> getStopsForRoute(int idRoute) {

        ArrayList<BusStopClass> ObjectsList = new ArrayList<BusStopClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_ROUTE_STOP,
                new String[]{ROUTE_STOP_ID_STOP, ROUTE_STOP_ORDER},
                ROUTE_STOP_ID_ROUTE + "=?",
                new String[]{String.valueOf(idRoute)},
                null, null,null,null);

        if (cursor.moveToFirst()) {

            do {

                BusStopClass object = getStop(cursor.getString(0));

                if(object!=null) {

                    object.setOrder(cursor.getInt(1));

                    ObjectsList.add(object);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return ObjectsList;
    }

    /**
     * Returns every stop sorted by code. Unlike the route-based lookups, no order value is set.
     */
    public ArrayList<BusStopClass> getAllStops() {

        ArrayList<BusStopClass> objectList = new ArrayList<BusStopClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()) {

            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_BUS_STOP,
                new String[]{
                        BUS_STOP_CODE,BUS_STOP_NAME,
                        BUS_STOP_LATITUDE, BUS_STOP_LONGITUDE},
                null, null,
                null, null,
                BUS_STOP_CODE + " ASC", null);

        if (cursor.moveToFirst()) {

            do {

                BusStopClass object = new BusStopClass();

                object.setCode(cursor.getString(0));
                object.setName(cursor.getString(1));
                object.setLatLng(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Returns the stops strictly inside the box. Stops lying exactly on an edge are excluded. The
     * box must have SW latitude and longitude below NE, so a box whose SW longitude is above its
     * NE longitude returns nothing. Example: SW (32.60,-16.95) and NE (32.70,-16.85) keep
     * latitudes in (32.60,32.70) and longitudes in (-16.95,-16.85).
     */
    public ArrayList<BusStopClass> searchForStops(LatLng SWBounds, LatLng NEBounds){

        ArrayList<BusStopClass> objectList = new ArrayList<BusStopClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){

            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_BUS_STOP,
                new String[]{
                        BUS_STOP_CODE,BUS_STOP_NAME,
                        BUS_STOP_LATITUDE, BUS_STOP_LONGITUDE},
                BUS_STOP_LATITUDE + ">? AND " +
                        BUS_STOP_LATITUDE + "<? AND " +
                        BUS_STOP_LONGITUDE + ">? AND " +
                        BUS_STOP_LONGITUDE + "<?",
                new String[]{String.valueOf(SWBounds.latitude),String.valueOf(NEBounds.latitude),
                        String.valueOf(SWBounds.longitude),String.valueOf(NEBounds.longitude)},
                null,
                null,
                BUS_STOP_CODE + " ASC",
                null);

        if (cursor.moveToFirst()) {

            do {

                BusStopClass object = new BusStopClass();

                object.setCode(cursor.getString(0));
                object.setName(cursor.getString(1));
                object.setLatLng(
                        new LatLng(
                                cursor.getDouble(2),
                                cursor.getDouble(3)));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Returns the stops strictly inside the box that belong to the given route, each with its
     * order on that route. DISTINCT covers the order column too, so a stop listed twice on the
     * route at different orders appears twice.
     */
    public ArrayList<BusStopClass> searchNearestStopsForRoute(LatLng SWBounds, LatLng NEBounds, int idRoute){

        ArrayList<BusStopClass> objectList = new ArrayList<BusStopClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){

            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        // The five bound values follow the placeholders: SW latitude, NE latitude, SW longitude,
        // NE longitude, then the route id.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " +
                "C."+BUS_STOP_CODE + ", " +

                "C." +BUS_STOP_NAME +", " +

                "C." +BUS_STOP_LATITUDE +", " +

                "C." +BUS_STOP_LONGITUDE + ", " +

                "R." +ROUTE_STOP_ORDER + " " +

                "FROM " + TABLE_BUS_STOP + " AS C " +

                "JOIN " + TABLE_ROUTE_STOP + " AS R " +

                "ON C." + BUS_STOP_CODE +"=R." + ROUTE_STOP_ID_STOP +" " +

                "WHERE " +

                "C." +BUS_STOP_LATITUDE + ">? AND " +
                "C."+BUS_STOP_LATITUDE + "<? AND " +
                "C."+BUS_STOP_LONGITUDE + ">? AND " +
                "C."+BUS_STOP_LONGITUDE + "<? AND " +
                "R." + ROUTE_STOP_ID_ROUTE + "=?" + " " +

                "ORDER BY " + "C."+BUS_STOP_CODE + " ASC"+";", new String[]{String.valueOf(SWBounds.latitude),String.valueOf(NEBounds.latitude),
                String.valueOf(SWBounds.longitude),String.valueOf(NEBounds.longitude),String.valueOf(idRoute)});

        if (cursor.moveToFirst()) {

            do {

                BusStopClass object = new BusStopClass();

                object.setCode(cursor.getString(0));
                object.setName(cursor.getString(1));
                object.setLatLng(
                        new LatLng(
                                cursor.getDouble(2),
                                cursor.getDouble(3)));

                object.setOrder(cursor.getInt(4));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Returns stops whose name contains word, sorted by code. The match ignores case only for
     * ASCII letters, as SQLite LIKE does.
     */
    public ArrayList<BusStopClass> searchForStopsByWord(String word){

        ArrayList<BusStopClass> objectList = new ArrayList<BusStopClass>();

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){

            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_BUS_STOP,
                new String[]{
                        BUS_STOP_CODE,BUS_STOP_NAME,
                        BUS_STOP_LATITUDE, BUS_STOP_LONGITUDE},
                BUS_STOP_NAME + " LIKE ?",
                new String[]{"%"+word+"%"},
                null,
                null,
                BUS_STOP_CODE + " ASC",
                null);

        if (cursor.moveToFirst()) {

            do {

                BusStopClass object = new BusStopClass();

                object.setCode(cursor.getString(0));
                object.setName(cursor.getString(1));
                object.setLatLng(
                        new LatLng(
                                cursor.getDouble(2),
                                cursor.getDouble(3)));

                objectList.add(object);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return objectList;
    }

    /**
     * Counts the route's link rows. Duplicates and links to codes with no stop row are counted
     * too, so this can be larger than the size of getStopsForRoute.
     */
    public int getTotalRouteStops(int routeID) {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_ROUTE_STOP,new String[]{ROUTE_STOP_ID_STOP}, ROUTE_STOP_ID_ROUTE  + "=?", new String[]{String.valueOf(routeID)},null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Adds up the hour rows of every schedule on this route, across all phases. Child routes are
     * not included. Example: two schedules with 10 and 14 hours give 24, and a route with no
     * schedules gives 0.
     */
    public int getTotalHoursForRoute(int routeID) {

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        Cursor cursor = db.query(TABLE_SCHEDULE,new String[]{SCHEDULE_ID, SCHEDULE_PHASE}, SCHEDULE_ROUTE_ID_ROUTE+"=?", new String[]{String.valueOf(routeID)},null, null,null,null);

        int result = 0;

        if (cursor != null){

            if (cursor.moveToFirst()) {

                do {

                    int temp = getTotalHoursForSchedule(cursor.getInt(0));

                    // getTotalHoursForSchedule returns -1 only when it gets no cursor. Such a
                    // value is skipped so it does not lower the sum.
                    if(temp > -1){
                        result = result + temp;
                    }

                } while (cursor.moveToNext());

            }

        }else{
            result = -1;
        }

        cursor.close();

        return result;
    }

    /**
     * Counts the hour rows that point to this schedule, 0 when there are none.
     */
    public int getTotalHoursForSchedule(int scheduleID) {

        SQLiteDatabase db = this.getReadableDatabase();

        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }

        Cursor cursor = db.query(TABLE_SCHEDULE_HOURS,new String[]{SCHEDULE_HOURS}, SCHEDULE_HOURS_ID_SCHEDULE+"=?", new String[]{String.valueOf(scheduleID)},null, null,null,null);

        int result = -1;

        if (cursor != null){
            result = cursor.getCount();
        }

        cursor.close();

        return result;
    }

    /**
     * Builds the schedule for a route and phase. A route with children gets the hours of its own
     * and its children's schedules for that phase, merged. A route without children gets the hours
     * of its single matching schedule. The phase 999999 set first stays only when there are no
     * children and no matching schedule, so callers can detect a miss.
     */
    public ScheduleClass getSchedulePhaseForRoute(int idBusRoute, int idPhase) throws ParseException {

        ScheduleClass object = new ScheduleClass();
        object.setPhase(999999);

        ArrayList<Integer> mIDsRoutes = getAllChildRoutesForDadRoute(idBusRoute);

        if(mIDsRoutes!=null && mIDsRoutes.size()>0) {

            SQLiteDatabase db;

            // On the children path the phase is set before querying, so even when no schedule
            // matches, the result carries idPhase with no id and an empty hours list.
            object.setPhase(idPhase);

            // Example: parent 5, children [7,9], phase 2 gives three "route=? AND phase=?" pairs
            // joined by OR, with arguments ["5","2","7","2","9","2"]. AND binds tighter than OR,
            // so each pair is tested as a unit.
            String mConditions = SCHEDULE_ROUTE_ID_ROUTE +"=? AND " + SCHEDULE_PHASE + "=? OR ";

            // One pair for the parent plus one per child, two values each, so the array is filled
            // exactly.
            String[] mArguments = new String[(mIDsRoutes.size()+1)*2];

            mArguments[0]= String.valueOf(idBusRoute);
            mArguments[1]= String.valueOf(idPhase);

            int j = 2;

            for(int i = 0 ; i< mIDsRoutes.size() ; i++) {

                // Only the last child's pair omits the trailing " OR ", which leaves the clause
                // well formed.
                if (i < mIDsRoutes.size() - 1) {
                    mConditions = mConditions + SCHEDULE_ROUTE_ID_ROUTE + "=? AND " + SCHEDULE_PHASE + "=? OR ";
                }else {
                    mConditions = mConditions + SCHEDULE_ROUTE_ID_ROUTE + "=? AND " + SCHEDULE_PHASE + "=?";
                }

                mArguments[j] = String.valueOf(mIDsRoutes.get(i));
                mArguments[j+1] = String.valueOf(idPhase);

                j = j+2;
            }

            db = this.getReadableDatabase();

            if (!db.isOpen()){
                db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
            }

            Cursor cursor = db.query(TABLE_SCHEDULE,new String[]{SCHEDULE_ID},mConditions,mArguments, null, null,null,null);

            ArrayList<Integer> mAllSchedulesIDs = new ArrayList<Integer>();

            if (cursor.moveToFirst()) {
                // The id is taken from the first matching row, while the hours below come from
                // every matching schedule.
                object.setID(cursor.getInt(0));
                do {
                    mAllSchedulesIDs.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }

            cursor.close();

            object.setHours(getHoursForSeveralSchedule(mAllSchedulesIDs));

        }else{

            SQLiteDatabase db = this.getReadableDatabase();
            if (!db.isOpen()){
                db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
            }
            // When several schedules match, only the first row's id, phase and hours are used.
            Cursor cursor = db.query(TABLE_SCHEDULE,new String[]{SCHEDULE_ID,SCHEDULE_PHASE}, SCHEDULE_ROUTE_ID_ROUTE+"=? AND " + SCHEDULE_PHASE +"=?", new String[]{String.valueOf(idBusRoute),String.valueOf(idPhase)},null, null,null,null);

            if (cursor.moveToFirst()) {
                object.setID(cursor.getInt(0));
                object.setPhase(cursor.getInt(1));
                object.setHours(getHoursForSchedule(cursor.getInt(0)));
            }

            cursor.close();
        }

        return object;
    }

    /**
     * Returns one schedule's time strings ordered for display, or an empty list when it has no
     * hours.
     */
    private ArrayList<String> getHoursForSchedule(int idSchedule) throws ParseException {

        ArrayList<String> objectList = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()){
            db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
        }
        // The ascending text order from SQL is what the reordering below relies on to put the
        // early-hours entries in one leading run.
        Cursor cursor = db.query(TABLE_SCHEDULE_HOURS,new String[]{SCHEDULE_HOURS}, SCHEDULE_HOURS_ID_SCHEDULE + "=?", new String[]{String.valueOf(idSchedule)}, null, null,SCHEDULE_HOURS + " ASC",null);

        if (cursor.moveToFirst()) {
            do {
                objectList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        // Hours after midnight (00h-03h) are moved to the end of the list
        ArrayList<String> objectOrderList = new ArrayList<String>();

        // Reorders the day so it runs from morning to past midnight. The list is sorted ascending
        // as text, so entries containing "00:", "01:", "02:" or "03:" come first as one leading run. This
        // loop keeps every other entry in its order, and the next loop appends that leading run.
        // Example: ["00:15","06:30","23:40"] becomes ["06:30","23:40","00:15"].
        for(String item : objectList){
            if(!item.contains("00:") && !item.contains("01:") && !item.contains("02:") && !item.contains("03:"))
                objectOrderList.add(item);
        }

        for(String item : objectList){
            if(!item.contains("00:") && !item.contains("01:") && !item.contains("02:") && !item.contains("03:"))
                break;
            objectOrderList.add(item);
        }

        cursor.close();
        return objectOrderList;
    }

    /**
     * Merges the hours of several schedules into one list, sorted by SQL and reordered so
     * early-hours times come last. Times that appear in more than one schedule are kept, since no
     * DISTINCT is used. A null or empty id list returns an empty list without querying.
     */
    private ArrayList<String> getHoursForSeveralSchedule(ArrayList<Integer> idSchedules) throws ParseException {

        ArrayList<String> objectList = new ArrayList<String>();
        ArrayList<String> objectOrderList = new ArrayList<String>();

        if(idSchedules != null  && idSchedules.size()>0){

            String mConditions ="";
            String[] mArguments = new String[idSchedules.size()];

            // Builds one "scheduleIdSchedule=?" test per id, joined by OR, with a matching
            // argument array. Example: ids [4,8] give "scheduleIdSchedule=? OR
            // scheduleIdSchedule=?" with ["4","8"].
            for(int i = 0 ; i < idSchedules.size();i++){

                if(i<idSchedules.size()-1){

                    mConditions= mConditions + SCHEDULE_HOURS_ID_SCHEDULE + "=? OR ";

                }else{

                    mConditions= mConditions + SCHEDULE_HOURS_ID_SCHEDULE + "=?";

                }

                mArguments[i]= String.valueOf(idSchedules.get(i));
            }
            SQLiteDatabase db = this.getReadableDatabase();
            if (!db.isOpen()){
                db = this.mContext.openOrCreateDatabase(DATABASE_PATH, Context.MODE_PRIVATE, null);
            }
            Cursor cursor = db.query(TABLE_SCHEDULE_HOURS,new String[]{SCHEDULE_HOURS},mConditions, mArguments, null, null,SCHEDULE_HOURS + " ASC",null);

            if (cursor.moveToFirst()) {
                do {

                    objectList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            // Hours after midnight (00h-03h) are moved to the end of the list
            for(String item : objectList){
                if(!item.contains("00:") && !item.contains("01:") && !item.contains("02:") && !item.contains("03:"))
                    objectOrderList.add(item);
            }

            // The second loop appends only the leading run of early-hours entries and stops at the
            // first other time, the same reordering used in getHoursForSchedule.
            for(String item : objectList){
                if(!item.contains("00:") && !item.contains("01:") && !item.contains("02:") && !item.contains("03:"))
                    break;
                objectOrderList.add(item);
            }

            cursor.close();

        }

        return objectOrderList;
    }

}
