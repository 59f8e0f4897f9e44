/*
 * Shows StopScheduleClass entries, one row each with the minutes and the route number, reusing
 * recycled row views.
 */
package selvetro.group.hftransit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.StopScheduleClass;

public class RealTimeScheduleAdapter extends ArrayAdapter<StopScheduleClass> {
	
	// Object(s)
	private Context mContext;
	/**
	 * Same list passed to the superclass, so getView indexes the rows the adapter counts.
	 */
	private ArrayList<StopScheduleClass> items;

	public RealTimeScheduleAdapter(Context context, int textViewResourceId, ArrayList<StopScheduleClass> arrayList) {		
		super(context, textViewResourceId, arrayList);
		this.mContext 			= context;
		items 					= arrayList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_rt_schedule, null);      
        }
        
        StopScheduleClass o = items.get(position);        
        if (o != null) {       	 
       	 // Minutes
       	 TextView txtMinutes	= (TextView) v.findViewById(R.id.txt_rt_minutes);
       	 // Concatenation turns the minutes into text with an "m" suffix, so 7 is shown as "7m".
       	 txtMinutes.setText(o.getMinutes()+"m");
       	 // Route Number
       	 TextView txtRoute	= (TextView) v.findViewById(R.id.txt_rt_route);
       	 txtRoute.setText(o.getRouteNumber());      	       	           	 
        }
        return v;
    }
	
}
