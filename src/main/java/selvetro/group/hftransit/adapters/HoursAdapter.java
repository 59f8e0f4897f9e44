/*
 * Renders the hour strings of one route on one date, coloring each hour as upcoming or past and
 * ticking a checkbox when the local database already holds an event for that travel. getView reads
 * the route id and date on every call, and they arrive only through setIdRoute and setDate, so
 * both are set before the list draws its rows. A TimeManager built on the HF database decides
 * whether an hour is still ahead. Hours just after midnight are checked against the following day.
 */
package selvetro.group.hftransit.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.TimeManager;

public class HoursAdapter extends ArrayAdapter<String> {
	
	// Constant(s)
	private static final String TAG 	= "HoursAdapter";
		
	// Object(s)
	private Context 					mContext;
	private ArrayList<String> 			items;
	private AppDatabaseHandler 			mLocalDB;
	/**
	 * Built in the constructor from the HF database and used both for the next-hour check and for
	 * formatting the shifted date.
	 */
	private TimeManager 				mTimeManager;	
	
	// Atribute(s)
	private String date;
	/**
	 * Stays 0 until setIdRoute is called.
	 */
	private int idRoute;
	
	public HoursAdapter(Context context, int textViewResourceId, ArrayList<String> arrayList, HFDatabaseHandler mDB, AppDatabaseHandler mLocalDB) {		
		super(context, textViewResourceId, arrayList);
		this.mContext 			= context;
		this.items 				= arrayList;
		this.mLocalDB  			= mLocalDB;
    	this.mTimeManager = new TimeManager(context, mDB);
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

         if (v == null) {
             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = vi.inflate(R.layout.list_item_hours, null);      
         }

         String o = items.get(position);
         if (o != null) {
        	 // Hour
        	 TextView txtHour	= (TextView) v.findViewById(R.id.txt_hour);
        	 txtHour.setText(o);        	 
        	 // Check for next travels
        	 try {
				// If checkNextHour throws, the error is only logged and the text keeps whatever
				// color the recycled view last had.
				if(mTimeManager.checkNextHour(o, date))
					txtHour.setTextColor(mContext.getResources().getColor(R.color.TEXT_HOUR_NEXT));	
				else
					txtHour.setTextColor(mContext.getResources().getColor(R.color.TEXT_HOUR_PAST));	
       	 	 } catch (ParseException e) {
				Log.e(TAG, e.toString());
			 }
        	 
        	 // Set alarm
        	 CheckBox ckHourSchedule	= (CheckBox) v.findViewById(R.id.ck_set_alarm_hour);        	         	
        	 // Check if hour is 00h,01h,02h
        	 if(o.contains("00:") || o.contains("01:") || o.contains("02:")){
        		 // Date++ on this case
        		 String mTmpDate = date;
        		 // Hours starting "00:", "01:" or "02:", such as "01:15", are looked up on the
        		 // next calendar day, while "14:30" uses date unchanged.
        		 try {
             		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
             		// Parses date as dd-MM-yy; on ParseException mTmpDate keeps the unshifted
             		// date, so the lookup falls back to the same day.
             		Date dateToCheckAlarm = sdf.parse(date);
					Calendar mTmpCal = Calendar.getInstance();
					mTmpCal.setTime(dateToCheckAlarm);
					// Calendar.add rolls month and year over, so the last day of a month moves to
					// the first of the next.
					mTmpCal.add(Calendar.DATE,1);
					// Rebuilds the string as day-month-year from the shifted calendar fields,
					// adding 1 to the month index because Calendar.MONTH starts at zero.
					mTmpDate =  mTimeManager.convertTimeToString(mTmpCal.get(Calendar.DAY_OF_MONTH)) + "-" +mTimeManager.convertTimeToString( mTmpCal.get(Calendar.MONTH)+1 ) + "-" + mTmpCal.get(Calendar.YEAR);
				} catch (ParseException e) {
					e.printStackTrace();
				}
        		 ckHourSchedule.setChecked(mLocalDB.checkEventForTravel(idRoute, o, mTmpDate));
        	 }
        	 else
        		 ckHourSchedule.setChecked(mLocalDB.checkEventForTravel(idRoute, o, date));
         }
         
         return v;
	}    	
	
	/**
	 * Route id passed to checkEventForTravel for every row.
	 */
	public void setIdRoute(int idRoute){
		this.idRoute = idRoute;
	}
	
	/**
	 * Date string that getView both compares hours against and parses as dd-MM-yy when shifting
	 * past midnight.
	 */
	public void setDate(String date){
		this.date = date;
	}
	
}
