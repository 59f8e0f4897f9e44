/*
 * Shows the stored selling points in an expandable list next to a map, and lets the user place
 * them on the map as markers or search for places by word. On start, a background thread loads
 * every group from the local database, and updateSellPoints then rebuilds the list adapter on the
 * UI thread and closes the progress dialog. Selling point markers carry their data in the snippet
 * as address***schedule###category: transformValueToLocation writes it and the info window adapter
 * reads it back. A search clears the map and starts a network task with request code 0.
 * populatePlaces then adds place markers, plus markers for database matches of the same word.
 */
package selvetro.group.hftransit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import selvetro.group.hftransit.adapters.PvnResultsAdapter;
import selvetro.group.hftransit.asynctasks.NetCommunicationTask;
import selvetro.group.hftransit.classes.GooglePlace;
import selvetro.group.hftransit.classes.GooglePlacesList;
import selvetro.group.hftransit.classes.PVNClass;
import selvetro.group.hftransit.classes.PVNGroupClass;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.interfaces.NetRequestsResults;
import selvetro.group.hftransit.managers.AnimeManager;
import selvetro.group.hftransit.managers.GPSManager;
import selvetro.group.hftransit.managers.MapManager;
import selvetro.group.hftransit.managers.MenuManager;

public class MySellingPointsActivity extends FragmentActivity implements NetRequestsResults {

	private static final String TAG = "MySellingPointsActivity";
	/**
	 * Holds the last search text so that populatePlaces, which runs after the network task ends,
	 * can query the database with the same word.
	 */
	private String tmpSearchWord = "";
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	private GPSManager mGPSManager;
	private InputMethodManager imm;
	private ProgressDialog mProgressDialog;
	private PvnResultsAdapter mPVNResultsAdapter;
	private NetCommunicationTask mNetCommunicationTask;
	/**
	 * Groups loaded from the database. The list adapter, the child click listener and the show-all
	 * button all read it, and viewSellPoints replaces it whole rather than refilling it.
	 */
	private ArrayList<PVNGroupClass> mPVNGroupList;
	/**
	 * Markers placed by the show-all button or a search. It is cleared together with the map, so
	 * it only holds markers currently on screen.
	 */
	private ArrayList<Marker> mPVNPointsMarkers;
	private HFDatabaseHandler mDB;
	/**
	 * Marker most recently created by transformValueToLocation. Callers read it right after that
	 * call to collect it or centre the camera on it.
	 */
	private Marker mSelectionMarker;
	private AnimeManager mAnimeManager;
	private MenuManager mMenuManager;
	private MapManager mMapManager;
	private Thread mUpdateThread;
	private ToggleButton tgSubMenu;
	private LinearLayout llContainer;
	private ExpandableListView expListPVNs;
	private ImageView imgWarningPVNs;
	private TextView txtWarningPVNs, txtTitleSearchMap;
	private ImageButton ibtSearchMap, showSellingPoints;
	private RadioGroup layerMap;
	private EditText edSearchMap;

	

	private Runnable viewSellPoints = new Runnable() {
		@Override
		public void run() {
			// This runs off the UI thread. The list swap and the view update are posted back to the
			// UI thread because the shown list and widgets may only be touched there.
			final ArrayList<PVNGroupClass> mLoadedList = mDB.getAllPVN();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPVNGroupList.clear();
					// The reference is swapped, so any adapter built on the old list is stale
					// until updateSellPoints runs next.
					mPVNGroupList = mLoadedList;
					updateSellPoints.run();
				}
			});
		}
	};

	private Runnable updateSellPoints = new Runnable() {
		@Override
		public void run() {
			// A fresh adapter is built each time because mPVNGroupList may now be a different
			// object from the one the previous adapter held.
			mPVNResultsAdapter = new PvnResultsAdapter(MySellingPointsActivity.this, mPVNGroupList);
			mPVNResultsAdapter.notifyDataSetChanged();
			expListPVNs.setAdapter(mPVNResultsAdapter);

			// A null or empty result shows the warning image and text in place of the list.
			if (mPVNGroupList != null&& mPVNGroupList.size() > 0) {
				txtWarningPVNs.setVisibility(View.GONE);
				imgWarningPVNs.setVisibility(View.GONE);
				expListPVNs.setVisibility(View.VISIBLE);
			} else {
				txtWarningPVNs.setVisibility(View.VISIBLE);
				imgWarningPVNs.setVisibility(View.VISIBLE);
				expListPVNs.setVisibility(View.GONE);
			}
			// Closes the dialog opened in onStart once the list is ready.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener mMapOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id not listed falls back to the normal map type.
			switch (checkedId) {
			case R.id.normal:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.hybrid:
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);	
				break;
			case R.id.satellite:
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			default:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener mSubMenuOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The panel slides in from one full width past the left edge and slides back out the
			// same distance.
			if (isChecked)
				mAnimeManager.slideViewIn(llContainer, -llContainer.getWidth(),0, 0, 0);
			else
				mAnimeManager.slideViewOut(llContainer, 0, -llContainer.getWidth(), 0, 0);
		}
	};

	private View.OnFocusChangeListener mSearchOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus swaps the search field back to the title text.
			if (!hasFocus)
				mAnimeManager.replaceView(edSearchMap, txtTitleSearchMap);
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibt_show_points:
				if(tgSubMenu != null)
					tgSubMenu.setChecked(false);
				// Both the map and the marker list are cleared before a marker is placed for each
				// group that has a location.
				mMap.clear();
				mPVNPointsMarkers.clear();
				for (PVNGroupClass item : mPVNGroupList) {
					String title = item.getName();
					PVNClass mPVN = item.getPVNbyType(2); //Obtener Points
					if(mPVN!=null){
						PVNClass mPVNSchedule = item.getPVNbyType(4);
						// Groups without a type 2 entry get no marker. A missing type 4 schedule
						// becomes a single space, so the snippet still contains both separators.
						transformValueToLocation(title, mPVN.getValue(),(mPVNSchedule != null ? mPVNSchedule.getValue() : " "), item.getCategory());
						// This must follow transformValueToLocation, which sets mSelectionMarker
						// to the marker it just added.
						mPVNPointsMarkers.add(mSelectionMarker);
					}
				}
				break;
			case R.id.ibt_search_map_place:
				// The first press reveals the search field. A second press hides it, runs the
				// search with its trimmed text and hides the keyboard.
				if (edSearchMap.getVisibility() == View.GONE) 
					mAnimeManager.replaceView(txtTitleSearchMap, edSearchMap);			
				else{
					mAnimeManager.replaceView(edSearchMap, txtTitleSearchMap);			
					searchPVNAdress(edSearchMap.getText().toString().trim());			
					imm.hideSoftInputFromWindow(edSearchMap.getWindowToken(),0);
				}
				break;
			default:
				break;
			}
		}
	};

	private GoogleMap.InfoWindowAdapter mMarkerInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(Marker arg0) {
			// Returning null keeps the default window frame, so only its contents are replaced.
			return null;
		}

		@Override
		public View getInfoContents(Marker arg0) {
			View v = getLayoutInflater().inflate(R.layout.marker_view_window_pvn, null);

			TextView title = (TextView) v.findViewById(R.id.txt_title_marker_pvn);
			TextView description = (TextView) v.findViewById(R.id.txt_description_marker_pvn);
			TextView schedule = (TextView) v.findViewById(R.id.txt_schedule_marker_pvn);
			ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon_pvn);

			title.setText(arg0.getTitle());


			if(arg0.getSnippet() != null){
				// Place markers from a search carry a plain address as their snippet, so they skip
				// the schedule and icon parsing.
				if(arg0.getTitle().contains("Place: ")){
					description.setText(arg0.getSnippet());
					schedule.setVisibility(View.GONE);
					imgIcon.setVisibility(View.GONE);
					
				}
				else{
					imgIcon.setVisibility(View.VISIBLE);
					schedule.setVisibility(View.VISIBLE);
					// Selling point snippets have the form address***schedule###category. For
					// "Main St 1***9h-18h###425", the description is "Main St 1", the schedule is
					// "9h-18h" and the category is 425.
					String stDescription = arg0.getSnippet().substring(0, arg0.getSnippet().indexOf("***"));
					String stSchedule = arg0.getSnippet().substring(arg0.getSnippet().indexOf("***") + "***".length(), arg0.getSnippet().indexOf("###"));
					int category = Integer.valueOf(arg0.getSnippet().substring(arg0.getSnippet().lastIndexOf("###") + "###".length() , arg0.getSnippet().length()));

					// The description is rendered as HTML, while the schedule is shown as plain
					// text after its label.
					description.setText(Html.fromHtml(stDescription), TextView.BufferType.SPANNABLE);
					schedule.setText(getString(R.string.label_schedule_pvn_window) + " " + stSchedule);

					// A category not listed here leaves the icon from the layout.
					switch (category) {
					case 426:
						imgIcon.setImageResource(R.drawable.ic_ticket_payshop);
						break;
					case 424:
						imgIcon.setImageResource(R.drawable.ic_ticket_hf);
						break;
					case 425:
						imgIcon.setImageResource(R.drawable.ic_ticket_machine);
						break;
					case 501:
						imgIcon.setImageResource(R.drawable.ic_ticket_ctt);
						break;
					}	
				}
			}

			return v;
		}
	};

	private ExpandableListView.OnChildClickListener mPVNOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
			// The child's type decides the action: 1 dials, 3 writes an email, 0 opens a website
			// and 2 shows the point on the map. Any other type does nothing, but the click is
			// still reported as handled.
			PVNClass mPVN = mPVNGroupList.get(groupPosition).getPVNList().get(childPosition);
			switch (mPVN.getType()) {
			case 1:
				callToNumber(mPVN.getValue());
				break;
			case 3:
				sendEmail(mPVN.getValue());
				break;
			case 0:
				goToWebsite(mPVN.getValue());
				break;
			case 2:

				if(tgSubMenu != null)
					tgSubMenu.setChecked(false);
				
				mMap.clear();
				String title = mPVNGroupList.get(groupPosition).getName();
				// Unlike the show-all button, this path takes the snippet schedule from the
				// group's getSchedule() rather than from its type 4 entry.
				transformValueToLocation(title, mPVN.getValue(), mPVNGroupList.get(groupPosition).getSchedule(), mPVNGroupList.get(groupPosition).getCategory());
				// Centres the camera on the marker that transformValueToLocation just stored.
				CameraUpdate centerMarker = CameraUpdateFactory.newLatLng(mSelectionMarker.getPosition());
				mMap.animateCamera(centerMarker);
				break;
			default:
				break;
			}
			return true;
		}
	};

	private TextView.OnEditorActionListener mSearchMapOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean edited = false;
			// Only the keyboard search action with non-blank text starts a search. Otherwise false
			// is returned, so the field handles the action itself.
			if (actionId == EditorInfo.IME_ACTION_SEARCH && !v.getText().toString().trim().equals("")) {
				searchPVNAdress(v.getText().toString().trim());
				imm.hideSoftInputFromWindow(edSearchMap.getWindowToken(), 0);
				edited = true;
			}
			return edited;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pvns);
		setUpMapIfNeeded();
		mDB = new HFDatabaseHandler(this);
		mGPSManager = new GPSManager(this);
		mAnimeManager = new AnimeManager(this);
		mMenuManager = new MenuManager(this);
		mProgressDialog = new ProgressDialog(this);
		// Built again with the current mMap; setUpMap also builds one when the map is obtained.
		mMapManager = new MapManager(mMap, this);
		mPVNGroupList = new ArrayList<PVNGroupClass>();
		mPVNPointsMarkers = new ArrayList<Marker>();
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		tgSubMenu = (ToggleButton) findViewById(R.id.tg_show_selling_points);
		expListPVNs = (ExpandableListView) findViewById(R.id.exp_list_pvns);
		imgWarningPVNs = (ImageView) findViewById(R.id.img_warning_pvn);
		txtWarningPVNs = (TextView) findViewById(R.id.txt_warning_pvn);
		txtTitleSearchMap = (TextView) findViewById(R.id.txt_context_search_map);
		llContainer = (LinearLayout) findViewById(R.id.ll_view_pvns);
		layerMap = (RadioGroup) findViewById(R.id.layer_map);
		edSearchMap = (EditText) findViewById(R.id.ed_search_map_place);
		ibtSearchMap = (ImageButton) findViewById(R.id.ibt_search_map_place);
		showSellingPoints = (ImageButton) findViewById(R.id.ibt_show_points);

		expListPVNs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		expListPVNs.setGroupIndicator(null); 
		expListPVNs.setOnChildClickListener(mPVNOnChildClickListener);
		ibtSearchMap.setOnClickListener(mOnClickListener);
		showSellingPoints.setOnClickListener(mOnClickListener);
		edSearchMap.setOnFocusChangeListener(mSearchOnFocusChangeListener);
		edSearchMap.setOnEditorActionListener(mSearchMapOnEditorActionListener);
		layerMap.setOnCheckedChangeListener(mMapOnCheckedChangeListener);
		// Layouts without the toggle show the panel at once. With the toggle, checking it slides
		// the panel in through the listener set just above.
		if(tgSubMenu  != null){
			tgSubMenu.setOnCheckedChangeListener(mSubMenuOnCheckedChangeListener);
			tgSubMenu.setChecked(true);
		}
		else if(tgSubMenu ==  null){
			llContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start reloads the list from the database on a new thread, and the dialog stays up
		// until updateSellPoints dismisses it.
		mProgressDialog = ProgressDialog.show(this,getResources().getString(R.string.label_please_wait), getResources().getString(R.string.label_updating_selling_points), true);
		mUpdateThread = new Thread(viewSellPoints);
		mUpdateThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		mGPSManager.updateLocationGPS();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping cancels a running search, closes an open dialog and unchecks the menu toggle
		// when its popup exists.
		if (mNetCommunicationTask != null)
			mNetCommunicationTask.cancel(true);
		if (mProgressDialog != null && mProgressDialog.isShowing()) 
			mProgressDialog.cancel();
		if (mMenuManager.mPopupMenu != null)
			mMenuManager.tgMenu.setChecked(false);

	}

	@Override
	protected void onDestroy() {
		// Releases the database handler and GPS updates before the activity goes away.
		mDB.close();
		mGPSManager.removeUpdates();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back first reopens a hidden panel, and only finishes the activity when the panel is
		// already shown or there is no toggle. Other keys return false so the system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(tgSubMenu != null && !tgSubMenu.isChecked())
				tgSubMenu.setChecked(true);
			else
				finish();		
		} else {
			handled = false;
		}
		return handled;
	}


	private void setUpMapIfNeeded() {
		// getMap can return null while the fragment's map is not ready. onResume calls this again,
		// and setUpMap runs only once a map has been obtained.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) 
				setUpMap();
		}
	}

	private void setUpMap() {
		// Markers go on this map, also when onResume is the first to obtain it
		mMapManager = new MapManager(mMap, this);
		mMap.setMyLocationEnabled(true);
		mUiSettings = mMap.getUiSettings();
		uiSettings(true);
		// Starts at the default coordinates at zoom level 13, then installs the custom info
		// window.
		CameraUpdate defaultPOS = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_MAP_COORDINATES.latitude,Constants.DEFAULT_MAP_COORDINATES.longitude));
		CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(13);
		mMap.moveCamera(defaultPOS);
		mMap.animateCamera(defaultZoom);
		mMap.setInfoWindowAdapter(mMarkerInfoWindowAdapter);
	}

	/**
	 * A single flag turns every control and gesture on or off together.
	 */
	private void uiSettings(boolean enable) {
		mUiSettings.setZoomControlsEnabled(enable);
		mUiSettings.setCompassEnabled(enable);
		mUiSettings.setMyLocationButtonEnabled(enable);
		mMap.setMyLocationEnabled(enable);
		mUiSettings.setScrollGesturesEnabled(enable);
		mUiSettings.setZoomGesturesEnabled(enable);
		mUiSettings.setTiltGesturesEnabled(enable);
		mUiSettings.setRotateGesturesEnabled(enable);
	}

	private void sendEmail(String email) {
		Intent sendEmail = new Intent(Intent.ACTION_SEND);
		sendEmail.setType("message/rfc822");
		// Sends to the single address given, with no subject or body.
		sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		startActivity(sendEmail);
	}

	private void goToWebsite(String website) {
		Intent goToWebsite = new Intent(Intent.ACTION_VIEW);
		goToWebsite.setData(Uri.parse("http://" + website));
		startActivity(goToWebsite);
	}

	private void callToNumber(String number) {
		// ACTION_CALL places the call directly instead of opening the dialler, which needs the
		// call permission.
		Intent callToNumber = new Intent(Intent.ACTION_CALL);
		callToNumber.setData(Uri.parse("tel:" + number));	
		startActivity(callToNumber);
	}

	private void transformValueToLocation(String title, String value,String schedule, int mTypeOfIcon) {
		// The value has the form address###lat,lng. For "Main St 1###41.15,-8.61", the address is
		// "Main St 1" and the point is (41.15, -8.61). A value without ### or a comma makes
		// substring throw.
		String address = value.substring(0, value.indexOf("###"));
		String latlng  = value.substring(value.indexOf("###") + "###".length() , value.length());
		LatLng mPoint = new LatLng(Double.valueOf(latlng.substring(0,latlng.indexOf(","))) , Double.valueOf(latlng.substring(latlng.indexOf(",") + 1, latlng.length())));
		// The snippet is rebuilt as address***schedule###category so the info window adapter can
		// split it again.
		mSelectionMarker = mMapManager.addMarkersToMap(title, (address + "***" + schedule + "###" + mTypeOfIcon), mPoint, R.drawable.marker_selection, 0.5f, 1.0f);
		mSelectionMarker.setDraggable(false);
	}

	private void searchPVNAdress(String value) {
		// Old markers are cleared and the camera recentred before the network task starts.
		mMap.clear();
		mPVNPointsMarkers.clear();
		CameraUpdate defaultPOS = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_MAP_COORDINATES.latitude,Constants.DEFAULT_MAP_COORDINATES.longitude));
		CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(13);
		mMap.moveCamera(defaultPOS);
		mMap.animateCamera(defaultZoom);
		tmpSearchWord = value;
		mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.label_please_wait),getResources().getString(R.string.label_searching), true);
		// Request code 0 is the only one populatePlaces acts on.
		mNetCommunicationTask = new NetCommunicationTask(this,0);
		mNetCommunicationTask.execute(value);
	}

	@Override
	public void populatePlaces(GooglePlacesList placesList, int request) {
		if (request == 0) {
			int total_results = 0;
			// Network places get a "Place: " title prefix, which the info window uses to tell them
			// apart from selling points.
			if (placesList != null && placesList.results.size()> 0) {
				for (GooglePlace item : placesList.results) {
					mPVNPointsMarkers.add(mMapManager.addMarkersToMap("Place: " + item.name, item.formatted_address,new LatLng(item.geometry.location.lat,item.geometry.location.lng), R.drawable.marker_place, 1.0f, 1.0f));
				}
				total_results += placesList.results.size();
			}
			
			// Database matches for the saved search word are added after the network places.
			ArrayList<PVNGroupClass> mPVNList = mDB.searchPVNbyWord(tmpSearchWord);
			if (mPVNList != null && mPVNList.size() > 0) {
				for (PVNGroupClass item : mPVNList) {
					String title = item.getName();
					PVNClass mPVN = item.getPVNbyType(2); //Obtener Points
					if(mPVN!=null){
						PVNClass mPVNSchedule = item.getPVNbyType(4);
						transformValueToLocation(title, mPVN.getValue(),(mPVNSchedule != null ? mPVNSchedule.getValue() : " "), item.getCategory());
						mPVNPointsMarkers.add(mSelectionMarker);
					}
				}
				// The count includes every matching group, even one that got no marker.
				total_results += mPVNList.size();
			}
			
			if (total_results > 0)
				Toast.makeText(this, total_results + " " + getString(R.string.text_message_results), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getString(R.string.text_message_no_results), Toast.LENGTH_LONG).show();
			// If the field had focus, clearing it also swaps it back to the title through the
			// focus listener.
			edSearchMap.clearFocus();
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void dismissLoading() {
		// Closes the current dialog without first checking whether it is showing.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
