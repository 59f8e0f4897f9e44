/*
 * Feeds an expandable schedule list in which each group is a MainBusRouteClass from the
 * constructor's list and its children are the BusRouteClass entries of that group's
 * getBusRouteList. Every group and child lookup indexes straight into that shared list, so it must
 * not change between the count calls and the view calls the list view makes. Group rows show the
 * route number coloured by company code, plus an open or close icon that follows the expanded
 * state. Child rows show a "to" label, an optional bracketed subtitle and an alarm checkbox
 * cleared on each bind.
 */
package selvetro.group.hftransit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.MainBusRouteClass;

/**
 * Adapter that holds the data for each line in route schedule 
 * 
 *
 */

public class ScheduleMainRouteAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	/**
	 * Held by reference, so changes the caller makes to this list show up once the list view
	 * rebinds.
	 */
	private ArrayList<MainBusRouteClass> mMainRouteList;

	public ScheduleMainRouteAdapter(Context context, ArrayList<MainBusRouteClass> list) {
		mContext = context;
		mMainRouteList = list;
	}

	@Override
	public BusRouteClass getChild(int groupPosition, int childPosition) {
		return mMainRouteList.get(groupPosition).getBusRouteList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id comes from the route's own getID rather than its position; hasStableIds
		// returns false, so the list view does not rely on these ids across data changes.
		return mMainRouteList.get(groupPosition).getBusRouteList().get(childPosition).getID();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = convertView;

		// A recycled row may be passed in, so every field below is set on each call to clear
		// values left from the child it showed before.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_route_p, parent, false);
		}

		BusRouteClass o = mMainRouteList.get(groupPosition).getBusRouteList().get(childPosition);
		
		if (o != null) {
			LinearLayout llSubRowCarreira = (LinearLayout) v
					.findViewById(R.id.ll_sub_row_route_cp);
			TextView txtName = (TextView) v
					.findViewById(R.id.txt_name_row_route_cp);
			TextView txtNumber = (TextView) v
					.findViewById(R.id.txt_number_row_route_cp);
			TextView txtSubName = (TextView) v
					.findViewById(R.id.txt_subname_row_route_cp);
			TextView txtNext = (TextView) v
					.findViewById(R.id.txt_next_row_route_cp);
			
			CheckBox ckSetAlarm = (CheckBox)v.findViewById(R.id.ck_set_alarm_cp);
			
			// Child backgrounds alternate by position parity; children 0, 2 and 4 get the row1
			// selector and the odd ones the routes selector.
			if(childPosition%2==0)
				llSubRowCarreira.setBackgroundResource(R.drawable.item_selector_row1_c);
			else
				llSubRowCarreira.setBackgroundResource(R.drawable.item_selector_row_routes_c);
			
			// A name with a bracketed part is split. For "A (B)" the open bracket is at index 2
			// and the close at 4, so the title becomes the label_to string, a space and "A ", and
			// the subtitle gets indexes 2 through 4, "(B)".
			if(o.getName().contains("(")){
				
				txtName.setText(mContext.getString(R.string.label_to)+" "+o.getName().subSequence(0, o.getName().indexOf("(")));
				
				txtName.setSelected(true);
				
				txtSubName.setVisibility(View.VISIBLE);
				txtSubName.setText(o.getName().subSequence(o.getName().indexOf("("), o.getName().indexOf(")")+1));
				txtSubName.setSelected(true);
				
				
			}else{
				txtName.setText(mContext.getString(R.string.label_to)+" "+o.getName());
				txtName.setSelected(true);
				// GONE rather than just emptied, so a reused row that showed a subtitle before
				// takes no space for one now.
				txtSubName.setVisibility(View.GONE);
			}
			
			
			txtNumber.setText(o.getNumber());
			txtNext.setText(mContext.getString(R.string.label_3points));
			// The alarm box starts unchecked on every bind; its state is not read from the route.
			ckSetAlarm.setChecked(false);
			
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
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_route_g, parent, false);
		}

		MainBusRouteClass o = mMainRouteList.get(groupPosition);

		if (o != null) {
			
			LinearLayout llRowCarreira = (LinearLayout) v.findViewById(R.id.ll_row_route_g);
			
			// Groups alternate between the row1 and row2 selectors by position parity, like the
			// children.
			if(groupPosition%2==0)
				llRowCarreira.setBackgroundResource(R.drawable.item_selector_row1_g);
			else
				llRowCarreira.setBackgroundResource(R.drawable.item_selector_row2_g);
			
			TextView txtNumber = (TextView) v.findViewById(R.id.txt_number_row_route_g);
			txtNumber.setText(o.getNumber());

			// Company code 1 picks COLOR_COMPANY_A; every other code, including 0, gets
			// COLOR_COMPANY_B.
			if (o.getCompanyCode() == 1)
				txtNumber.setTextColor(mContext.getResources().getColor(R.color.COLOR_COMPANY_A));
			else
				txtNumber.setTextColor(mContext.getResources().getColor(R.color.COLOR_COMPANY_B));
			
			TextView txtName = (TextView) v.findViewById(R.id.txt_name_row_route_g);
			// The right-hand icon is ic_open while the group is expanded and ic_close while
			// collapsed, and it is set again each time the header is rebound.
			txtName.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.ic_open : R.drawable.ic_close, 0);
			txtName.setText(o.getName());
			txtName.setSelected(true);
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
