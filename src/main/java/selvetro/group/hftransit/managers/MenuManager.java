/*
 * Wires an activity's menu bar: a toggle opens a full-width popup navigation menu below the bar,
 * and two image buttons open the options and alarm screens. The constructor casts the context to
 * Activity and looks up the toggle and buttons at once, so that activity's layout must contain
 * them. Checking the toggle builds and shows a new popup and keeps it in mPopupMenu, and
 * unchecking dismisses the kept popup. Each popup button starts its screen, or shows a toast when
 * that screen is already the current one, then unchecks the toggle, which closes the popup.
 */
package selvetro.group.hftransit.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import selvetro.group.hftransit.MyAlarmActivity;
import selvetro.group.hftransit.MyContactsActivity;
import selvetro.group.hftransit.MyMapActivity;
import selvetro.group.hftransit.MyOptionsActivity;
import selvetro.group.hftransit.MyRouteScheduleActivity;
import selvetro.group.hftransit.MyRoutesActivity;
import selvetro.group.hftransit.MySellingPointsActivity;
import selvetro.group.hftransit.R;

public class MenuManager {
	public ToggleButton tgMenu;
	private ImageButton ibtOptions;
	private ImageButton ibtSetAlarm;
	/**
	 * Set only when the toggle is checked, and read by the uncheck branch, so an uncheck relies on
	 * an earlier check having stored a popup here.
	 */
	public PopupWindow mPopupMenu = null;
	private Context mContext = null;
	
	/**
	 * Field initializers run before this body, so the three listener fields are already built when
	 * they are attached below.
	 */
	public MenuManager(Context context) {
		this.mContext = context;
		tgMenu = (ToggleButton)((Activity)context).findViewById(R.id.tg_menu);
		ibtSetAlarm = (ImageButton)((Activity)context).findViewById(R.id.ibt_alarm);
		ibtOptions = (ImageButton)((Activity)context).findViewById(R.id.ibt_options);
		tgMenu.setOnCheckedChangeListener(showMenuOnCheckedChangeListener);
		ibtOptions.setOnClickListener(startOptionsOnClickListener);
		ibtSetAlarm.setOnClickListener(startAlarmOnClickListener);
	}
	
	private OnCheckedChangeListener showMenuOnCheckedChangeListener = new OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Each check inflates and shows a fresh popup rather than reusing the previous one.
			if(isChecked){
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The popup spans the full screen width.
				int popupWidth = dm.widthPixels;
		        Rect rectangle = new Rect();
		        Window window = ((Activity) mContext).getWindow();
		        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		        int StatusBarHeight = rectangle.top;
		        int MenuBarHeight = ((LinearLayout)((Activity) mContext).findViewById(R.id.menu_bar)).getHeight();
		        // Example: status bar top 48 and menu bar height 120 give OFFSET_Y 168, and on a
		        // 1920-pixel-high display popupHeight is 1752, filling the area below both bars.
		        int OFFSET_Y = MenuBarHeight+StatusBarHeight;
		        int popupHeight = dm.heightPixels - OFFSET_Y;

				LinearLayout viewGroup = (LinearLayout)((Activity) mContext).findViewById(R.id.menu);
				LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View layout = layoutInflater.inflate(R.layout.popup_menu, viewGroup);
		        PopupWindow popup = new PopupWindow(mContext);
		        popup.setContentView(layout);
		        popup.setWidth(popupWidth);
		        popup.setHeight(popupHeight);
		        popup.setFocusable(true);
		        // Setting a background drawable lets the focusable popup be dismissed by back or
		        // an outside touch, which then runs the dismiss listener below.
		        popup.setBackgroundDrawable(new BitmapDrawable());
		        // With no gravity, x 0 and y OFFSET_Y place the popup's top-left corner just under
		        // the menu bar.
		        popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, OFFSET_Y);
		        
		        Button btRoutes = (Button)layout.findViewById(R.id.bt_menu_routes);
		        Button btSchedule = (Button)layout.findViewById(R.id.bt_menu_schedule);
		        Button btMap = (Button)layout.findViewById(R.id.bt_menu_map);
		        Button btSellingPoints = (Button)layout.findViewById(R.id.bt_menu_selling_points);
		        Button btContacts = (Button)layout.findViewById(R.id.bt_menu_contacts);
		        
		        btSellingPoints.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// getLocalClassName gives the class name relative to the app package, so
						// this only matches when the current activity is that target.
						if("MySellingPointsActivity".equals(((Activity)mContext).getLocalClassName()))
							Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
						else
							mContext.startActivity(new Intent(mContext, MySellingPointsActivity.class));
						// Unchecking fires the toggle listener with false, which dismisses the
						// popup.
						tgMenu.setChecked(false);
					}
		        });
		        
		        btContacts.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if("MyContactsActivity".equals(((Activity)mContext).getLocalClassName()))
							Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
						else
							mContext.startActivity(new Intent(mContext, MyContactsActivity.class));
						tgMenu.setChecked(false);
					}
		        });
		        
		        btRoutes.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if("MyRoutesActivity".equals(((Activity)mContext).getLocalClassName()))
							Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
						else
							mContext.startActivity(new Intent(mContext, MyRoutesActivity.class));
						tgMenu.setChecked(false);
					}
		        });
		        btSchedule.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if("MyRouteScheduleActivity".equals(((Activity)mContext).getLocalClassName()))
							Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
						else
							mContext.startActivity(new Intent(mContext, MyRouteScheduleActivity.class));
						tgMenu.setChecked(false);
					}
		        });
		        
		        btMap.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// Starting the map screen is guarded so a failure is logged rather than
						// propagated, and the toggle is still unchecked afterwards.
						try{
							if("MyMapActivity".equals(((Activity)mContext).getLocalClassName()))
								Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
							else
								mContext.startActivity(new Intent(mContext, MyMapActivity.class));
						}catch(Exception e){
							Log.e("MAP", "ERRO:"+e.toString());
						}
						tgMenu.setChecked(false);
					}
		        });
		        
		        popup.setOnDismissListener(new OnDismissListener(){

					@Override
					public void onDismiss() {
						// Keeps the toggle in step when the popup closes by outside touch or back;
						// if the toggle is already unchecked, setChecked(false) changes nothing
						// and fires no further callback.
						tgMenu.setChecked(false);
					}
		        	
		        });
		        
		        mPopupMenu = popup;
			}else{
				// After an outside-touch dismissal the uncheck arrives with the popup already
				// closed, so dismiss is only called while it is still showing.
				if(mPopupMenu.isShowing()){
					mPopupMenu.dismiss();
				}
			}
			
		}
	};
	
	/**
	 * The options and alarm buttons sit outside the popup and do not touch the toggle state.
	 */
	private OnClickListener startOptionsOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if("MyOptionsActivity".equals(((Activity)mContext).getLocalClassName()))
				Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
			else
				mContext.startActivity(new Intent(mContext, MyOptionsActivity.class));
		}
		
	};
	
	private OnClickListener startAlarmOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The same already-there check as the menu buttons avoids stacking a second alarm
			// screen over itself.
			if("MyAlarmActivity".equals(((Activity)mContext).getLocalClassName()))
				Toast.makeText(mContext, mContext.getString(R.string.text_already_there), Toast.LENGTH_LONG).show();
			else
				mContext.startActivity(new Intent(mContext, MyAlarmActivity.class));
		}
		
	};
}
