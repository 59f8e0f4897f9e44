/*
 * Binds a list of EventClass entries to rows of list_item_event, inflating a row only when no
 * recycled view is passed in. Each row is tinted with the color of its calendar, looked up through
 * a CalendarHandler by the event's calendar id. The row also shows the event title, its start date
 * as day/month/year and its reminder in minutes.
 */
package selvetro.group.hftransit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.EventClass;
import selvetro.group.hftransit.handlers.CalendarHandler;

public class EventsAdapter extends ArrayAdapter<EventClass> {
	
	// Constant(s)
	public static final String TAG = "EventsAdapter";
	
	// Object(s)
	private	CalendarHandler		mCal;
	private Context				mContext;
	/**
	 * Same list instance handed to the ArrayAdapter superclass, so getView reads the rows the
	 * adapter counts.
	 */
	private ArrayList<EventClass> 	items;
	
	public EventsAdapter(Context context, int textViewResourceId, ArrayList<EventClass> arrayList) {		
		super(context, textViewResourceId, arrayList);
		this.mContext = context;
		items = arrayList;
		this.mCal = new CalendarHandler(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View v = convertView;

         if (v == null) {
             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = vi.inflate(R.layout.list_item_event, null);      
         }

         EventClass o = items.get(position);
         if (o != null) {
        	 // Row colors (semi-transparent alpha added to the calendar color)
        	 LinearLayout llRowEvent = (LinearLayout) v.findViewById(R.id.ll_row_event);
        	 // Adds 0x90 to the top byte of the calendar color: a color value of 0x336699 becomes
        	 // 0x90336699, a partly transparent tint.
        	 llRowEvent.setBackgroundColor(0x90000000 + mCal.getCalendar(o.getCalID()).getCalColor());
        	 
        	 // Event title
        	 TextView txtRoute	= (TextView) v.findViewById(R.id.txt_route_e);
        	 txtRoute.setText(o.getTitle());
        	 // Date
        	 Calendar mDate		= Calendar.getInstance();        	 
        	 mDate.setTimeInMillis(o.getStDate());        
        	 TextView txtDate	= (TextView) v.findViewById(R.id.txt_date_e);
    		 // Calendar.MONTH counts from zero, hence the +1.
    		 int mouth 			= mDate.get(Calendar.MONTH)+1;
			 int day 			= mDate.get(Calendar.DAY_OF_MONTH);
			 int year 			= mDate.get(Calendar.YEAR);
			 // Pads day and month to two digits by hand: day 5 with month index 2 gives "05/03/"
			 // followed by the year, while day 15 with month index 10 gives "15/11/".
			 if(day<10 && mouth<10)
				 txtDate.setText("0"+day+"/0"+mouth+"/"+year);
			 else if(mouth<10)
				 txtDate.setText(day+"/0"+mouth+"/"+year);
			 else if(day<10)
				 txtDate.setText("0"+day+"/"+mouth+"/"+year);
			 else
				 txtDate.setText(day+"/"+mouth+"/"+year);
			 // Alarm
        	 TextView txtAlarm		= (TextView) v.findViewById(R.id.txt_alarm_e);
        	 // Reminder minutes get an "m" suffix, so 30 is shown as "30m".
        	 txtAlarm.setText(String.valueOf(o.getReminder().getMinutes())+"m");
         }
         return v;
     }
	
}
