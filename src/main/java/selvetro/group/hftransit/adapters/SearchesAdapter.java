/*
 * Binds each saved search to a row showing its date, the names of its from and to places, and its
 * number of result options. getView reads from the same list that was handed to the ArrayAdapter
 * superclass, and rows are recycled.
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
import selvetro.group.hftransit.classes.SearchClass;

/**
 * Adapter that holds the data for each line in searches list
 * 
 *
 */

public class SearchesAdapter extends ArrayAdapter<SearchClass> {

	private Context mContext;
	private ArrayList<SearchClass> items;
	
	public SearchesAdapter(Context context, int textViewResourceId, ArrayList<SearchClass> items){
		super(context, textViewResourceId, items);
		mContext = context;
		this.items = items;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout parameters on the row's root element are not
            // applied against the list.
            v = vi.inflate(R.layout.list_item_search, null);
        }
        
        // A null entry leaves a recycled row showing whatever it held before.
        SearchClass o = items.get(position);
        if (o != null) {
        	TextView txtDate = (TextView) v.findViewById(R.id.txt_date_search);
        	txtDate.setText(o.getDate());
        	
        	TextView txtFrom = (TextView) v.findViewById(R.id.txt_field_from);
        	txtFrom.setText(o.getFromPlace().getName());
        	
        	TextView txtTo = (TextView) v.findViewById(R.id.txt_field_to);
        	txtTo.setText(o.getToPlace().getName());
        	
        	TextView txtOptions = (TextView) v.findViewById(R.id.txt_total_results);
        	// String.valueOf turns the count into text, so a numeric value is shown as digits
        	// instead of being taken as a resource id.
        	txtOptions.setText(String.valueOf(o.getNumOptions()));

        }
        return v;
    }

}
