/*
 * Feeds an expandable list of PVNGroupClass groups, each holding the PVNClass entries from its
 * getPVNList. Group rows alternate two backgrounds, render the group name as HTML and pick an icon
 * from the group's category code. Child rows switch on the entry's type to set the icon, text size
 * and pointer visibility, then render the entry's value as HTML. Views passed in for reuse are
 * filled in place, so any field a branch does not set keeps its earlier content.
 */
package selvetro.group.hftransit.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import selvetro.group.hftransit.R;
import selvetro.group.hftransit.classes.PVNClass;
import selvetro.group.hftransit.classes.PVNGroupClass;

public class PvnResultsAdapter extends BaseExpandableListAdapter {
	
	// Object(s)
	private Context mContext;	
	private ArrayList<PVNGroupClass> mPVNsGroupList;

	public PvnResultsAdapter(Context context, ArrayList<PVNGroupClass> arrayList) {		
		mContext 			= context;
		mPVNsGroupList 		= arrayList;
	}
	
	@Override
	public PVNClass getChild(int groupPosition, int childPosition) {
		return mPVNsGroupList.get(groupPosition).getPVNList().get(childPosition);
	}		
	
	@Override
    public long getChildId(int groupPosition, int childPosition) {
		// Child id comes from the entry's getId, not its position.
		return mPVNsGroupList.get(groupPosition).getPVNList().get(childPosition).getId();
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_pvn, parent, false);
        }
        
        PVNClass o = mPVNsGroupList.get(groupPosition).getPVNList().get(childPosition);                 
        if(o != null){
        	TextView txtTitle	= (TextView) v.findViewById(R.id.txt_pvn_title);
        	ImageView imgIcon	= (ImageView) v.findViewById(R.id.img_icon_pvn);
        	// Types 0 to 4 are handled below; any other type changes neither icon nor text, so a
        	// recycled view keeps what it showed before.
        	ImageView imgPointer	= (ImageView) v.findViewById(R.id.img_pointer_pvn);
        	// Checking the type
        	switch(o.getType()){
        	// Case link
        	case 0:
        		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        		imgIcon.setImageResource(R.drawable.ic_link);
        		// The pointer is made visible in cases 0 to 3 because case 4 hides it, and a
        		// recycled view may arrive hidden.
        		imgPointer.setVisibility(View.VISIBLE);
        		// A null value skips setText, leaving the previous text of a recycled view in
        		// place.
        		if(o.getValue() != null)
        			txtTitle.setText(Html.fromHtml(o.getValue()), TextView.BufferType.SPANNABLE);
        		break;
        	// Case phone
        	case 1:
        		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        		imgIcon.setImageResource(R.drawable.ic_phone);
        		imgPointer.setVisibility(View.VISIBLE);
        		if(o.getValue() != null)
        			txtTitle.setText(Html.fromHtml(o.getValue()), TextView.BufferType.SPANNABLE);
        		break;
        	// Case address (text before the "###" separator)
        	case 2:
        		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        		imgIcon.setImageResource(R.drawable.ic_place);
        		imgPointer.setVisibility(View.VISIBLE);
        		// Shows only the part before the first "###", so "Main St 1###more" displays "Main
        		// St 1".
        		if(o.getValue() != null)
        			txtTitle.setText(Html.fromHtml(o.getValue().substring(0, o.getValue().indexOf("###"))), TextView.BufferType.SPANNABLE);
        		break;
        	// Case mail
        	case 3:
        		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        		imgIcon.setImageResource(R.drawable.ic_mail1);
        		imgPointer.setVisibility(View.VISIBLE);
        		if(o.getValue() != null)
        			txtTitle.setText(Html.fromHtml(o.getValue()), TextView.BufferType.SPANNABLE);
        		break;
        	// Case date
        	case 4:   
        		// Dates use 14sp instead of 16sp and drop the pointer.
        		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        		imgIcon.setImageResource(R.drawable.ic_date);
        		imgPointer.setVisibility(View.GONE);
        		if(o.getValue() != null)
        			txtTitle.setText(Html.fromHtml(o.getValue()), TextView.BufferType.SPANNABLE);
        		break;
        	}            
        	txtTitle.setSelected(true);
        }        
        
        return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mPVNsGroupList.get(groupPosition).getPVNList().size();
	}

	@Override
	public PVNGroupClass getGroup(int groupPosition) {
		return mPVNsGroupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mPVNsGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mPVNsGroupList.get(groupPosition).getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_group_pvn, parent, false);
        }

        PVNGroupClass o = mPVNsGroupList.get(groupPosition);                   
        if(o != null){
        	LinearLayout llRow		= (LinearLayout) v.findViewById(R.id.ll_row_group_pvn);
        	// Groups are striped by position with the same two selectors MainRouteAdapter uses for
        	// its groups.
        	if(groupPosition%2 == 0)
        		llRow.setBackgroundResource(R.drawable.item_selector_row1_g);
        	else
        		llRow.setBackgroundResource(R.drawable.item_selector_row2_g);
        	
        	TextView txtTitle	= (TextView) v.findViewById(R.id.txt_title_group_pvn);
        	// The right-hand drawable is ic_open when the group is expanded and ic_close
        	// otherwise.
        	txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.ic_open : R.drawable.ic_close, 0);
        	txtTitle.setText(Html.fromHtml(o.getName()), TextView.BufferType.SPANNABLE);
        	txtTitle.setSelected(true);
        	ImageView imgCategory = (ImageView) v.findViewById(R.id.img_type_group_pvn);
        	// Only the four listed category codes set an icon; any other code leaves the image of
        	// a recycled view unchanged.
        	switch(o.getCategory()){
			case 424:// HF
				imgCategory.setImageResource(R.drawable.ic_ticket_hf);
				break;
			case 501:// CTT
				imgCategory.setImageResource(R.drawable.ic_ticket_ctt);
				break;
			case 426:// PayShop
				imgCategory.setImageResource(R.drawable.ic_ticket_payshop);
				break;
			case 425:// Ticket machine
				imgCategory.setImageResource(R.drawable.ic_ticket_machine);
				break;
			}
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
