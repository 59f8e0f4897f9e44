package selvetro.group.hftransit.managers;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.DatePeriod;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;

/*
 * Provides helper methods to access time and compare times, etc..
 */
public class TimeManager {
    private static final String TAG = "TIME_MANAGER";
    // Current real time
    private int actHour = 0, actMinute = 0, actDay = 0, actMonth = 0, actYear = 0;
    /**
     * Only used to fetch the END label string.
     */
    private Context mContext;

    /**
     * Only used by selectSchedulePhase to read exception and season periods.
     */
    private HFDatabaseHandler mDB;

    public TimeManager(Context mContext, HFDatabaseHandler db) {
        this.mContext = mContext;
        this.mDB = db;
        // Fields are filled here so the getters hold valid values straight after construction.
        updateActHours();
    }

    // Update actual real time
    public void updateActHours() {
        // Current time in the device's default time zone
        Calendar timeLisbon = Calendar.getInstance();
        actHour = timeLisbon.get(Calendar.HOUR_OF_DAY);
        actMinute = timeLisbon.get(Calendar.MINUTE);
        actDay = timeLisbon.get(Calendar.DAY_OF_MONTH);
        actMonth = timeLisbon.get(Calendar.MONTH) + 1; // Add +1 From Calendar.get(MONTH) it starts at 0 - January -> 0...
        actYear = timeLisbon.get(Calendar.YEAR);
    }

    // Getters and setters

    public int getActHour() {
        return actHour;
    }

    /**
     * A value set here lasts only until the next call that refreshes the time; getFullTimeLabel
     * and every select and check method overwrite it.
     */
    public void setActHour(int actHour) {
        this.actHour = actHour;
    }

    public int getActMinute() {
        return actMinute;
    }

    public void setActMinute(int actMinute) {
        this.actMinute = actMinute;
    }

    public int getActDay() {
        return actDay;
    }

    public void setActDay(int actDay) {
        this.actDay = actDay;
    }

    public int getActMonth() {
        return actMonth;
    }

    public void setActMonth(int actMonth) {
        this.actMonth = actMonth;
    }

    public int getActYear() {
        return actYear;
    }

    public void setActYear(int actYear) {
        this.actYear = actYear;
    }

    // If the value is < 10 just add a "0" in the left
    // Ex: 3 returns "03"
    public String convertTimeToString(int time) {
        // Only single digits get a leading zero, so hour, minute, day and month always give two
        // characters; 10 and above pass through unchanged.
        return (time < 10) ? "0" + time : String.valueOf(time);
    }

    public String getFullTimeLabel() {
        updateActHours();
        // The layout "HH:mm yyyyMMdd" must keep matching the "kk:mm yyyyMMdd" pattern that
        // selectPreviousHour and selectNextHour parse it with, or they throw ParseException.
        return convertTimeToString(actHour) + ":" + convertTimeToString(actMinute) + " " + actYear + convertTimeToString(actMonth) + convertTimeToString(actDay);
    }

    public String getFullTimeLabelF2() {
        updateActHours();
        // The dashed layout cannot be parsed by those patterns; it is for display only.
        return convertTimeToString(actHour) + ":" + convertTimeToString(actMinute) + " " + actYear + "-" + convertTimeToString(actMonth) + "-" + convertTimeToString(actDay);
    }

    /*
        Find out the schedule phase for today
    */
    public int selectSchedulePhaseForToday() throws ParseException {
        updateActHours();
        // Builds the yyyyMMdd layout that selectSchedulePhase parses.
        String dateOfToday = actYear + convertTimeToString(actMonth) + convertTimeToString(actDay);
        return selectSchedulePhase(dateOfToday);
    }


    /*
        Find out the schedule phase for Yesterday.
    */
    public int selectSchedulePhaseForYesterday() throws ParseException {
        updateActHours();
        Calendar mTmpCal = Calendar.getInstance();
        // Calendar.add rolls over month and year, so on the 1st this gives the last day of the
        // previous month.
        mTmpCal.add(Calendar.DAY_OF_MONTH, -1);
        String dateOfYesterday = mTmpCal.get(Calendar.YEAR) + convertTimeToString(mTmpCal.get(Calendar.MONTH) + 1) + convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH));
        return selectSchedulePhase(dateOfYesterday);
    }

    /*
        This is a method to select the previous hour of the list passed as parameters.
        It will always use the current Real Time.
        Hours between 00:00 and 03:59 belong to the following day, so they are compared with that date.
    */
    public String selectPreviousHour(ArrayList<String> mHourList) throws ParseException {
        // Update the current time
        updateActHours();
        // The return of this method
        String previousHour = null;
        // Formatted to ['hour:minutes' 'date']
        // Time in HH:mm 24:00 format
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm yyyyMMdd");
        // Date for today
        Date dateToGetNextHour = sdf.parse(getFullTimeLabel());

        // Call-Init the Calendar for Today
        Calendar todayDate = Calendar.getInstance();
        // Call-Init the Calendar for Tomorrow (Add +1 to dat))
        Calendar tomorrowDate = Calendar.getInstance();
        // From 04:00 on (actHour > 3), entries with hour 00–03 are dated tomorrow, so an "00:32"
        // listed after "23:50" counts as later than now instead of earlier.
        tomorrowDate.add(Calendar.DAY_OF_MONTH, 1);

        // If greater than 3:00 hours of the day, get the "end of the day" hours for today
        // ex: 18:00, ..., 20:00, 21:00, 21:23,...,03:00, 03:32
        if (actHour > 3) {
            // Go throw the day asked.
            for (int i = mHourList.size() - 1; i >= 0; i--) {
                // Not null?
                if (mHourList.get(i) != null) {
                    // Check if hour is 00, 01, 02 or 03
                    // We want to add +1 to the date in last hours of today
                    if (mHourList.get(i).contains("00:") || mHourList.get(i).contains("01:") || mHourList.get(i).contains("02:") || mHourList.get(i).contains("03:")) {
                        // Check if hour < current time, using the actual date + 1 day
                        if (sdf.parse(mHourList.get(i) + " " + tomorrowDate.get(Calendar.YEAR) + convertTimeToString(tomorrowDate.get(Calendar.MONTH) + 1) + convertTimeToString(tomorrowDate.get(Calendar.DAY_OF_MONTH))).compareTo(dateToGetNextHour) < 0) {
                            // Scanning from the end returns the latest entry strictly before now;
                            // this relies on the list being in service-day order, evening entries
                            // followed by the 00–03 ones.
                            previousHour = mHourList.get(i);
                            break;
                        // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        } else if (i == 0) {
                            previousHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    } else {
                        // Check if hour < current time, using the actual date
                        if (sdf.parse(mHourList.get(i) + " " + todayDate.get(Calendar.YEAR) + convertTimeToString(todayDate.get(Calendar.MONTH) + 1) + convertTimeToString(todayDate.get(Calendar.DAY_OF_MONTH))).compareTo(dateToGetNextHour) < 0) {
                            previousHour = mHourList.get(i);
                            break;
                        // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        } else if (i == 0) {
                            previousHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    }

                }
            }
        // Is between 0:00 and 03:00 hours - last hours of yesterday
        // ex: 00:00, 00:43, ..., 03:00, 03:32 ] and [ 18:00, ..., 20:00, 21:00, 21:23,...,24:00, 00:32
        } else {
            // Go throw the day asked.
            for (int i = mHourList.size() - 1; i >= 0; i--) {
                // Not null?
                if (mHourList.get(i) != null) {
                    // Check if hour is 00, 01, 02 or 03
                    if (mHourList.get(i).contains("00:") || mHourList.get(i).contains("01:") || mHourList.get(i).contains("02:") || mHourList.get(i).contains("03:")) {
                        // Check if hour < current time, using the actual date
                        if (sdf.parse(mHourList.get(i) + " " + todayDate.get(Calendar.YEAR) + convertTimeToString(todayDate.get(Calendar.MONTH) + 1) + convertTimeToString(todayDate.get(Calendar.DAY_OF_MONTH))).compareTo(dateToGetNextHour) < 0) {
                            previousHour = mHourList.get(i);
                            break;
                            // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        } else if (i == 0) {
                            previousHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    } else {
                        // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        if (i == 0) {
                            // Before 04:00 only 00–03 entries are compared; other entries never
                            // become the result, and reaching index 0 on one of them gives the END
                            // label.
                            previousHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    }
                }
            }
        }
        // Stays null for an empty list, or when the entry at index 0 is null and no match ended
        // the loop first.
        return previousHour;
    }


    /*
        This is a method to select the "next hour" of a list passed as parameters.
        It will always use the current Real Time
        Hours between 00:00 and 03:59 belong to the following day, so they are compared with that date.
    */
    public String selectNextHour(ArrayList<String> mHourList) throws ParseException {
        // Update the current time
        updateActHours();
        // The return of this method
        String nextHour = null;
        // Formatted to ['hour:minutes' 'date']
        // Time in HH:mm 24:00 format
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm yyyyMMdd");
        // Date for today
        Date dateToGetNextHour = sdf.parse(getFullTimeLabel());

        // Call-INit the Calendar for Today
        Calendar todayDate = Calendar.getInstance();
        // Call-INit the Calendar for Tomorrow (Add +1 to dat))
        Calendar tomorrowDate = Calendar.getInstance();
        tomorrowDate.add(Calendar.DAY_OF_MONTH, 1);

        // If greater than 3:00 hours of the day, get the "end of the day" hours for today or tomorrow
        // ex: 18:00, ..., 20:00, 21:00, 21:23,...,24:00, 00:32
        if (actHour > 3) {
            // Go throw the day asked.
            for (int i = 0; i < mHourList.size(); i++) {
                // Not null?
                if (mHourList.get(i) != null) {
                    // Check if hour is 00, 01, 02 or 03
                    // We want to add +1 to the date in last hours of today
                    if (mHourList.get(i).contains("00:") || mHourList.get(i).contains("01:") || mHourList.get(i).contains("02:") || mHourList.get(i).contains("03:")) {
                        // Check if hour >= current time, using the actual date + 1 day
                        if (sdf.parse(mHourList.get(i) + " " + tomorrowDate.get(Calendar.YEAR) + convertTimeToString(tomorrowDate.get(Calendar.MONTH) + 1) + convertTimeToString(tomorrowDate.get(Calendar.DAY_OF_MONTH))).compareTo(dateToGetNextHour) >= 0) {
                            // Scanning from the start returns the first entry at or after now, so
                            // an entry equal to the current minute counts as the next one.
                            nextHour = mHourList.get(i);
                            break;
                            // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        } else if (i == mHourList.size() - 1) {
                            nextHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    } else {
                        // Check if hour >= current time, using the actual date
                        if (sdf.parse(mHourList.get(i) + " " + todayDate.get(Calendar.YEAR) + convertTimeToString(todayDate.get(Calendar.MONTH) + 1) + convertTimeToString(todayDate.get(Calendar.DAY_OF_MONTH))).compareTo(dateToGetNextHour) >= 0) {
                            nextHour = mHourList.get(i);
                            break;
                            // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        } else if (i == mHourList.size() - 1) {
                            nextHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    }

                }
            }
        // Is between 0:00 and 03:00 hours - last hours of yesterday
        // ex: 00:00, 00:43, ..., 03:00, 03:32 ] and [ 18:00, ..., 20:00, 21:00, 21:23,...,24:00, 00:32
        } else {
            // Go throw the day asked.
            for (int i = 0; i < mHourList.size(); i++) {
                // Not null?
                if (mHourList.get(i) != null) {
                    // Check if hour is 00, 01, 02 or 03
                    if (mHourList.get(i).contains("00:") || mHourList.get(i).contains("01:") || mHourList.get(i).contains("02:") || mHourList.get(i).contains("03:")) {
                        // Check if hour >= current time, using the actual date
                        if (sdf.parse(mHourList.get(i) + " " + todayDate.get(Calendar.YEAR) + convertTimeToString(todayDate.get(Calendar.MONTH) + 1) + convertTimeToString(todayDate.get(Calendar.DAY_OF_MONTH))).compareTo(dateToGetNextHour) >= 0) {
                            nextHour = mHourList.get(i);
                            break;
                        // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        } else if (i == mHourList.size() - 1) {
                            nextHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    } else {
                        // Verify if it isn't the last hour, then if it is put END, else keep doing the process
                        if (i == mHourList.size() - 1) {
                            // Before 04:00 entries outside 00–03 are skipped; if the last entry is
                            // one of them, the END label is returned.
                            nextHour = mContext.getString(R.string.label_end);
                            break;
                        }
                    }
                }
            }
        }
        // Stays null for an empty list, or when the last entry is null and no match ended the loop
        // first.
        return nextHour;
    }

    /*
        Check if the NEXT hour is not before the real time
    */
    public boolean checkNextHour(String mHour, String date) throws ParseException {

        updateActHours();
        // The same pattern parses both sides, so date must be given as dd-MM-yyyy and mHour as
        // HH:mm; any other layout throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm dd-MM-yyyy");
        // Get hour and date
        String hourAndDate = convertTimeToString(actHour) + ":"
                + convertTimeToString(actMinute) + " "
                + convertTimeToString(actDay) + "-"
                + convertTimeToString(actMonth) + "-" + actYear;
        // The result is true when mHour on date is at or after the current minute.
        Date dateToGetNextHour = sdf.parse(hourAndDate);

        // Hours 00-03 belong to the next calendar day
        if (mHour.contains("00:") || mHour.contains("01:") || mHour.contains("02:") || mHour.contains("03:")) {
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
            // Process Date
            Calendar cDate = Calendar.getInstance();
            // The day is incremented as a plain number, so on the last day of a month it becomes
            // e.g. 32-MM-yyyy; SimpleDateFormat is lenient by default and reads that as the 1st of
            // the following month when parsed below.
            cDate.setTime(sdfDate.parse(date));

            // Move the date to the next day
            date = convertTimeToString(cDate.get(Calendar.DAY_OF_MONTH) + 1) + "-"
                    + convertTimeToString(cDate.get(Calendar.MONTH) + 1) + "-" + cDate.get(Calendar.YEAR);
        }
        // Compare and return...
        return sdf.parse(mHour + " " + date).compareTo(dateToGetNextHour) >= 0;
    }

    /*
        Check if date is TODAY
    */
    public boolean checkTodayDate(String mDate) throws ParseException {
        updateActHours();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Both sides parse to midnight, so the comparison is by calendar day only; mDate must be
        // yyyyMMdd.
        Date todayDate = sdf.parse(actYear + convertTimeToString(actMonth) + convertTimeToString(actDay));
        // Compare and return...
        return sdf.parse(mDate).compareTo(todayDate) == 0;
    }

    /*
        Method to return the schedule for the date. It will check the Exceptions dates first
        Will return -1 if there isn´t a schedule
    */
    public int selectSchedulePhase(String date) throws ParseException {
        updateActHours();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // A date not in yyyyMMdd layout throws ParseException here, before the database is read.
        Date dateToGetSchedule = sdf.parse(date);
        SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd");
        // Check first if use EXCEPTIONS.
        ArrayList<DatePeriod> DatePeriodExceptions = mDB.getAllScheduleException();
        DatePeriod DatePeriodTemp;
        // Exceptions are checked before seasons and ignore the weekday flags; the first period
        // whose inclusive dateI..dateF range holds the date wins, so their order from the database
        // decides overlaps.
        for (Iterator<DatePeriod> iterator = DatePeriodExceptions.iterator(); iterator.hasNext(); ) {
            DatePeriodTemp = iterator.next();
            // Compare if the date to get the schedule phase is inside the DatePeriodTemp interval with timeI and timeF
            if (dateToGetSchedule.compareTo(sdfServer.parse(DatePeriodTemp.getDateI()))>=0
                    && dateToGetSchedule.compareTo(sdfServer.parse(DatePeriodTemp.getDateF()))<=0) {
                return DatePeriodTemp.getPhase();
            }
        }
        //Check normal SEASONS
        // Get all seasons
        ArrayList<DatePeriod> DatePeriodSeasons = mDB.getAllScheduleSeasons();
        Calendar mTime = Calendar.getInstance();
        mTime.setTime(dateToGetSchedule);
        // The weekday comes from the requested date, not from today, so yesterday's lookup uses
        // yesterday's weekday flag.
        int dayOfTheWeek = mTime.get(Calendar.DAY_OF_WEEK);
        int phaseDay = -1;
        // The loop stops at the first season whose weekday flag and inclusive range both match, so
        // season order also decides overlaps here; with no match phaseDay stays -1 and is
        // returned.
        for (Iterator<DatePeriod> iterator = DatePeriodSeasons.iterator(); iterator.hasNext() && phaseDay == -1; ) {
            DatePeriodTemp = iterator.next();
            // Get the interval Dates to see if a given date is inside it.
            Date dateServerI = sdfServer.parse(DatePeriodTemp.getDateI());
            Date dateServerF = sdfServer.parse(DatePeriodTemp.getDateF());
            // Check if the DAY is valid for the PHASE,
            switch (dayOfTheWeek) {
                case Calendar.MONDAY:
                    // Compare if the date to get the schedule phase is inside the DatePeriodTemp interval with timeI and timeF and the MONDAY flag is valid
                    if ((DatePeriodTemp.isMonday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                case Calendar.TUESDAY:
                    if ((DatePeriodTemp.isTuesday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if ((DatePeriodTemp.isWednesday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                case Calendar.THURSDAY:
                    if ((DatePeriodTemp.isThursday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                case Calendar.FRIDAY:
                    if ((DatePeriodTemp.isFriday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                case Calendar.SATURDAY:
                    if ((DatePeriodTemp.isSaturday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                case Calendar.SUNDAY:
                    if ((DatePeriodTemp.isSunday() && dateToGetSchedule.compareTo(dateServerI)>=0
                            && dateToGetSchedule.compareTo(dateServerF)<=0)) {
                        phaseDay = DatePeriodTemp.getPhase();
                    }
                    break;
                default:
                    break;
            }
        }
        return phaseDay;
    }


    /*
        Method to convert a date "YYYY-MM-DD HH:MM:SS" to the format YYYYMMDDHHMMSS
        Returns the input unchanged if it can't be converted
    */
    public static String convertDateToFormatYYYYMMDDHHMMSS(String dateToConvert) {

        try {
            // Without a space indexOf gives -1 and substring throws; that, a null input, or fewer
            // than three date or time parts all end in the catch below.
            String dateYYYYMMDD = dateToConvert.substring(0, dateToConvert.indexOf(" "));
            String dateHHMMSS = dateToConvert.substring(dateToConvert.indexOf(" ") + 1, dateToConvert.length());

            // Convert the date YYYY-MM-DD to YYYYMMDD
            String[] DateValues = dateYYYYMMDD.split("-");

            // Convert the hour HH:MM:SS to HHMMSS
            String[] HourValues = dateHHMMSS.split(":");

            // Concatenate them
            dateToConvert = DateValues[0]
                    + DateValues[1]
                    + DateValues[2]
                    + HourValues[0]
                    + HourValues[1]
                    + HourValues[2];
        } catch (Exception e) {
            Log.e(TAG, "Error converting date from server!");
        }
        // dateToConvert is reassigned only after all six parts are read, so on failure the input
        // comes back as it was; parts beyond the third of each group are dropped.
        return dateToConvert;
    }

}
