/*
 * Binds each bus route in a flat list to a row with its number and its name. When the name holds a
 * bracketed part, that part goes on a separate subtitle line. Names are split the same way as in
 * the schedule child rows, but without the "to" prefix.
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
import selvetro.group.hftransit.classes.BusRouteClass;

/**
 * Adapter that holds the data for each row in routes list 
 * 
 *
 */

public class SimpleRoutesAdapter extends ArrayAdapter<BusRouteClass> {

	private Context mContext;
	private ArrayList<BusRouteClass> items;
	
	public SimpleRoutesAdapter(Context context, int textViewResourceId, ArrayList<BusRouteClass> items){
		super(context, textViewResourceId, items);
		mContext = context;
		this.items = items;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when no recycled view is given, and it is inflated with
            // no parent.
            v = vi.inflate(R.layout.list_item_route_s, null);
        }
        
        BusRouteClass o = items.get(position);
        if (o != null) {
        	TextView txtNumber = (TextView) v.findViewById(R.id.txt_number_row_route_s);
        	// String.valueOf makes sure a numeric route number is shown as text rather than read
        	// as a resource id.
        	txtNumber.setText(String.valueOf(o.getNumber()));
        	
        	TextView txtName = (TextView) v.findViewById(R.id.txt_name_row_route_s);
        	TextView txtSubName = (TextView) v.findViewById(R.id.txt_subname_row_route_s);
        	
        	// For "A (B)" the title gets "A ", the text before index 2, and the subtitle gets
        	// "(B)", from the open bracket through the close bracket at index 4.
        	if(o.getName().contains("(")){
        		
        		txtName.setText(o.getName().subSequence(0, o.getName().indexOf("(")));
        		txtName.setSelected(true);
        		
        		txtSubName.setVisibility(View.VISIBLE);
        		txtSubName.setText(o.getName().subSequence(o.getName().indexOf("("), o.getName().indexOf(")")+1));
        		txtSubName.setSelected(true);
        	}else{
        		txtName.setText(o.getName());
        		txtName.setSelected(true);
        		// Visibility is set on both branches because a recycled row may still show the
        		// subtitle from an earlier route.
        		txtSubName.setVisibility(View.GONE);
        	}
        	
        	

        }
        return v;
    }

}
