/*
 * Feeds an expandable list in which each group is a MainBusRouteClass and its children are the
 * BusRouteClass entries from that group's getBusRouteList. Group rows alternate two backgrounds,
 * color the route number by company code and show an open or closed icon from the expanded state.
 * Child rows pick their backgrounds from their position and from whether the hosting activity's
 * local class name is "MyMapActivity". They split route names at the first parenthesis into a main
 * line and a sub line. getChildView casts the constructor's context to Activity, so that context
 * has to be one.
 */
package selvetro.group.hftransit.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.MainBusRouteClass;

public class MainRouteAdapter extends BaseExpandableListAdapter {
	
	// Constant(s)
	private static final String TAG 			= "MainRouteAdapter";
	
	// Object(s)
	private Context mContext;
	/**
	 * Held by reference; counts and lookups read it directly, so changes appear once the list is
	 * refreshed.
	 */
	private ArrayList<MainBusRouteClass> 		mMainRouteList;
	
	public MainRouteAdapter(Context context, ArrayList<MainBusRouteClass> arrayList) {		
		mContext 			= context;
		mMainRouteList 		= arrayList;
	}
	
	@Override
	public BusRouteClass getChild(int groupPosition, int childPosition) {
		return mMainRouteList.get(groupPosition).getBusRouteList().get(childPosition);
	}	
	
	@Override
    public long getChildId(int groupPosition, int childPosition) {		
		// Child id comes from the route's own getID, not from its position.
		return mMainRouteList.get(groupPosition).getBusRouteList().get(childPosition).getID();
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item_route_s, parent, false);
        }

        BusRouteClass o = mMainRouteList.get(groupPosition).getBusRouteList().get(childPosition);
        // One layout serves two screens: the hosting activity's local class name picks the map or
        // schedule color for the outer row. The inner row is striped, with even children sharing
        // one selector and odd children getting the screen-specific one.
        if (o != null) {
        	// Child list    
       	  	LinearLayout llRowCarreira = (LinearLayout) v.findViewById(R.id.ll_row_route_s);
       	  	// Choose color of the row
       	  	if("MyMapActivity".equals(((Activity)mContext).getLocalClassName()))
       	  		llRowCarreira.setBackgroundResource(R.color.ROW_CHILD_MAP);
       	  	else
       	  		llRowCarreira.setBackgroundResource(R.color.ROW_CHILD_SCHEDULE);
       	  	// Child row
      	  	LinearLayout llSubRowCarreira = (LinearLayout) v.findViewById(R.id.ll_sub_row_route_s);
      	  	// Choose color of the row
       	  	if(childPosition%2 == 0)
       	  		llSubRowCarreira.setBackgroundResource(R.drawable.item_selector_row1_c);
       	  	else if("MyMapActivity".equals(((Activity)mContext).getLocalClassName()))
       	  		llSubRowCarreira.setBackgroundResource(R.drawable.item_selector_row_map_c);
       	  	else
       	  		llSubRowCarreira.setBackgroundResource(R.drawable.item_selector_row_schedule_c);
       	  	// Child number
       	  	TextView txtNumber 		= (TextView) v.findViewById(R.id.txt_number_row_route_s);
       	  	txtNumber.setText(o.getNumber());       	  	               	            	  	
         	// Child name
         	TextView txtName	= (TextView) v.findViewById(R.id.txt_name_row_route_s);
         	TextView txtSubName = (TextView) v.findViewById(R.id.txt_subname_row_route_s);
         	// A name such as "Main St (North)" shows "Main St " on the first line and "(North)" on
         	// the second, the sub line running from the first "(" through the first ")". Without a
         	// "(" the sub line is hidden, which also clears it on a recycled view.
         	if(o.getName().contains("(")){
         		txtName.setText(o.getName().subSequence(0, o.getName().indexOf("(")));
         		txtName.setSelected(true);
         		txtSubName.setVisibility(View.VISIBLE);
         		txtSubName.setText(o.getName().subSequence(o.getName().indexOf("("), o.getName().indexOf(")")+1));
         		txtSubName.setSelected(true);
         	}
         	else{
         		txtName.setText(o.getName());
         		txtName.setSelected(true);
         		txtSubName.setVisibility(View.GONE);
         	}
         	// Child origin
         	TextView txtOrigin = (TextView) v.findViewById(R.id.txt_origin_row_route_s);
         	String origin;
         	// Origin keeps only the text before its first "(".
         	if(o.getOriginName().contains("("))
         		origin = o.getOriginName().substring(0, o.getOriginName().indexOf("("));
         	else
         		origin = o.getOriginName();
        	txtOrigin.setText(origin);
       	  	txtOrigin.setSelected(true);
        }
        
        return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mMainRouteList.get(groupPosition).getBusRouteList().size();
	}

	@Override
	public MainBusRouteClass getGroup(int groupPosition) {
		return mMainRouteList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mMainRouteList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mMainRouteList.get(groupPosition).getID();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_route_g, parent, false);      
        }
        
        // Getting Bus route
        MainBusRouteClass o = mMainRouteList.get(groupPosition);
       if (o != null) {
       	  // Rows are striped by group position, even groups using row1_g and odd groups row2_g.
       	  LinearLayout llRowCarreira = (LinearLayout) v.findViewById(R.id.ll_row_route_g);
       	  // Choose color of the row
       	  if(groupPosition%2 == 0)
       		  llRowCarreira.setBackgroundResource(R.drawable.item_selector_row1_g);
       	  else
       		  llRowCarreira.setBackgroundResource(R.drawable.item_selector_row2_g);
       	  // Bus route number
       	  TextView txtNumber = (TextView) v.findViewById(R.id.txt_number_row_route_g);
       	  txtNumber.setText(o.getNumber());
       	  // Company code 1 gets COLOR_COMPANY_A; any other code gets COLOR_COMPANY_B.
       	  if(o.getCompanyCode() == 1)
       		  txtNumber.setTextColor(mContext.getResources().getColor(R.color.COLOR_COMPANY_A));
       	  else
       		  txtNumber.setTextColor(mContext.getResources().getColor(R.color.COLOR_COMPANY_B));
       	  Log.d(TAG,"isExpanded:" + isExpanded);

       	  // Bus route name
       	  TextView txtName	= (TextView) v.findViewById(R.id.txt_name_row_route_g);
       	  // The right-hand drawable follows the state passed in: ic_open when expanded, ic_close
       	  // otherwise.
       	  txtName.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.ic_open : R.drawable.ic_close, 0);
       	  txtName.setText(o.getName());
       	  txtName.setSelected(true);
      }
      
      return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from the data objects, but the adapter reports them as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
}
