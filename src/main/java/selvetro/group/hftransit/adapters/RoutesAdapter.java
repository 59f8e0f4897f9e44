/*
 * Lists BusRouteClass routes as striped rows showing the route number and a name prefixed by the
 * label_to string, with any parenthesised part of the name moved to a second line. Every bind also
 * resets the next-travel text to the label_3points string and unchecks the alarm checkbox, so
 * recycled rows carry none of that state over.
 */
package selvetro.group.hftransit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusRouteClass;

public class RoutesAdapter extends ArrayAdapter<BusRouteClass> {
	
	// Object(s)
	private Context mContext;
	private ArrayList<BusRouteClass> 	items;
	public PopupWindow 					mPopupWindow;
	
	public RoutesAdapter(Context context, int textViewResourceId, ArrayList<BusRouteClass> arrayList) {		
		super(context, textViewResourceId, arrayList);
		this.mContext 			= context;
		items 					= arrayList;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View v = convertView;

         if (v == null) {
             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = vi.inflate(R.layout.list_item_routes, null);      
         }

         BusRouteClass o = items.get(position);         
         // Rows are striped by position, even rows using row1_c and odd rows the routes selector.
         if (o != null) {
        	 // Rows
        	 LinearLayout llRowRouteS = (LinearLayout) v.findViewById(R.id.ll_row_route_p);
        	 TextView txtName		= (TextView) v.findViewById(R.id.txt_name_row_route_p);
        	 TextView txtSubName	= (TextView) v.findViewById(R.id.txt_subname_row_route_p);
        	 TextView txtNumber		= (TextView) v.findViewById(R.id.txt_number_row_route_p);     
        	 TextView txtNext		= (TextView) v.findViewById(R.id.txt_next_row_route_p);
        	 CheckBox ckSetAlarm		= (CheckBox) v.findViewById(R.id.ck_set_alarm_p);
        	 // Choose color of the row
       	  	 if(position%2 == 0)
       	  		 llRowRouteS.setBackgroundResource(R.drawable.item_selector_row1_c);
       	  	 else
       	  		 llRowRouteS.setBackgroundResource(R.drawable.item_selector_row_routes_c);
              
        	 // Name
         	if(o.getName().contains("(")){
         		// A name such as "Main St (North)" appears as the label_to text, a space and "Main
         		// St ", with "(North)" on the sub line.
         		txtName.setText(mContext.getString(R.string.label_to)+" "+o.getName().subSequence(0, o.getName().indexOf("(")));
         		txtName.setSelected(true);
         		txtSubName.setVisibility(View.VISIBLE);
         		txtSubName.setText(o.getName().subSequence(o.getName().indexOf("("), o.getName().indexOf(")")+1));
         		txtSubName.setSelected(true);
         	}
         	else{
         		txtName.setText(mContext.getString(R.string.label_to)+" "+o.getName());
         		txtName.setSelected(true);
         		// Hiding the sub line also clears one left visible on a recycled view.
         		txtSubName.setVisibility(View.GONE);
         	}
         	// Number
         	txtNumber.setText(o.getNumber());
         	// Next
         	txtNext.setText(mContext.getString(R.string.label_3points));         	
           	// Set check up
         	ckSetAlarm.setChecked(false);  
         }
         return v;
     }
	
}
