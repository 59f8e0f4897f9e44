package selvetro.group.hftransit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import selvetro.group.hftransit.classes.BusStopClass;
import selvetro.group.hftransit.classes.GooglePlace;
import selvetro.group.hftransit.classes.GooglePlacesList;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.managers.AnimeManager;
import selvetro.group.hftransit.managers.GPSManager;
import selvetro.group.hftransit.managers.HTTPClientManager;
import selvetro.group.hftransit.managers.MapManager;

/**
 * Class that handles the SearchMapActivity; -> activity_search_map.xml
 */
public class SearchMapActivity extends FragmentActivity 
{
	private final static String	TAG = "SearchMapActivity";
		
	private GoogleMap			mMap;
	private UiSettings			mUiSettings;
	private RadioGroup			layerMap;
	private TextView			txtTitleSearchMap;
	private EditText			edSearchMap;
	private ImageButton			ibtSearchMap;
	private Marker				mSelectionMarker;
	
	private LinearLayout		llHeader; 
	
	/**
	 * -1 means the activity was not opened as a picker. onCreate sets it to the SOURCE extra (6),
	 * and the info window uses it to decide whether to show the action icon.
	 */
	private int					pickerSource=-1;
	
	private GPSManager 			mGPSManager;	
	private AnimeManager		mAnimeManager;
	private MapManager			mMapManager;
	private HFDatabaseHandler	mDB;
	private AppDatabaseHandler	mLocalDB;
	private PopupWindow			mPopupWindow;	
	private	ProgressDialog		mProgressDialog;
	private Thread				mThreadItineraries;

	private InputMethodManager	imm;
	private ArrayList<Marker>	mSearchResultsMarkers;
	
	private RadioGroup.OnCheckedChangeListener mMapOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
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
					// Unknown ids fall back to the normal map type.
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			}
		}
	};
	
	/**
	 * OnFocusChangeListener of EditText -> edSearchMap
	 */
	private View.OnFocusChangeListener mSearchOnFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			// Losing focus swaps the search field back to the title.
			if(!hasFocus)
				mAnimeManager.replaceView(edSearchMap, txtTitleSearchMap);
		}
	}; 
	/**
	 * OnClickListener of buttons 
	 */
	private View.OnClickListener  mOnClickListener= new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) {
			
				// First press swaps the title for the search field. A press while the field is
				// visible swaps back and searches. Unlike the keyboard action, this path passes
				// the trimmed text on even when it is empty.
				case R.id.ibt_search_map_place:
					//Hide the title and show the search field, or search if it is already shown
					if(edSearchMap.getVisibility() == LinearLayout.GONE)						
						mAnimeManager.replaceView(txtTitleSearchMap, edSearchMap);					
					else 
					{
						mAnimeManager.replaceView(edSearchMap, txtTitleSearchMap);
						String text = edSearchMap.getText().toString().trim();
						searchByAdress(text);
						
						imm.hideSoftInputFromWindow(edSearchMap.getWindowToken(), 0);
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
			// Returning null keeps the default info window frame and fills it with
			// getInfoContents.
			return null;
		}
		
		@Override
		public View getInfoContents(Marker arg0) 
		{
			  View v = getLayoutInflater().inflate(R.layout.marker_view_window, null);
				 
			  TextView title = (TextView) v.findViewById(R.id.txt_title_marker);
			  TextView description = (TextView) v.findViewById(R.id.txt_description_marker); 
			  ImageView imgAction = (ImageView) v.findViewById(R.id.img_action);
			  
			  title.setText(arg0.getTitle());
			  if(arg0.getSnippet()!=null)
			  {
				  // Snippets are rendered as HTML. A null snippet leaves the description as the
				  // layout defines it.
				  description.setText(Html.fromHtml(arg0.getSnippet()), TextView.BufferType.SPANNABLE);
			  }
			  
			  // The action icon appears only in picker mode and never on the selection marker. In
			  // every other case the icon and its divider are both hidden.
			  if(!arg0.getTitle().equals(getString(R.string.label_my_selection)))
			  {
				  if(pickerSource!=-1)
					  imgAction.setImageResource(R.drawable.ic_marker1);
				  else
				  {
					  imgAction.setVisibility(ImageView.GONE);
					  ImageView imgDivider = (ImageView) v.findViewById(R.id.img_vertical_divider);
					  imgDivider.setVisibility(ImageView.GONE);
				  }
			  }
			  else
			  {
				  imgAction.setVisibility(ImageView.GONE);
				  ImageView imgDivider = (ImageView) v.findViewById(R.id.img_vertical_divider);
				  imgDivider.setVisibility(ImageView.GONE);
			  }
			
			return v;
		}
	};	
	
	private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the progress dialog interrupts the itinerary thread if one exists. The
			// thread stops only if it checks its interrupt status.
			if(mThreadItineraries != null){
				mThreadItineraries.interrupt();
			}
			dialog.dismiss();
		}
	};
	
	private TextView.OnEditorActionListener mSearchMapOnEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean eventReturn =false;
			// Only the Search action is handled, and blank text is not consumed. Returning false
			// leaves the event to default handling.
			if(actionId==EditorInfo.IME_ACTION_SEARCH)
			{
				if(!v.getText().toString().trim().equals(""))
				{
					String text = v.getText().toString().trim();
					searchByAdress(text);
					imm.hideSoftInputFromWindow(edSearchMap.getWindowToken(), 0);
					eventReturn=true;
				}
			}
			return eventReturn;
		}
	};

	/**
	 * CALL -> When the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_map);
        
        // The map must be obtained before MapManager is built below, because MapManager receives
        // mMap as it is at that moment.
        setUpMapIfNeeded();
		
       mSearchResultsMarkers = new ArrayList<Marker>();
		
		mDB = new HFDatabaseHandler(this);
		mLocalDB = new AppDatabaseHandler(this, mDB);
		mAnimeManager = new AnimeManager(this);
		mMapManager = new MapManager(mMap, this);
		mGPSManager = new GPSManager(this);
		mProgressDialog = new ProgressDialog(this);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       
		layerMap = (RadioGroup) findViewById(R.id.layer_map);
        txtTitleSearchMap = (TextView) findViewById(R.id.txt_context_search_map);
        edSearchMap = (EditText) findViewById(R.id.ed_search_map_place);
        ibtSearchMap = (ImageButton) findViewById(R.id.ibt_search_map_place);
        llHeader =(LinearLayout) findViewById(R.id.ll_search_map_header);
		
        layerMap.setOnCheckedChangeListener(mMapOnCheckedChangeListener);
        edSearchMap.setOnFocusChangeListener(mSearchOnFocusChangeListener);
        edSearchMap.setOnEditorActionListener(mSearchMapOnEditorActionListener);
        ibtSearchMap.setOnClickListener(mOnClickListener);
        mProgressDialog.setOnCancelListener(mDialogCancelListener);
        
       
        // With no extras the activity runs as a plain map with pickerSource left at -1. Extras
        // without SOURCE cancel and close it. Any SOURCE other than 6 also leaves pickerSource at
        // -1.
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null)
        {
        	if(mBundle.containsKey("SOURCE"))
        	{
        		if(6 == mBundle.getInt("SOURCE"))
            	{
        			
	    			// Picker mode for SOURCE 6: a fixed, non-draggable selection marker is placed
	    			// at HF_MAP_COORDINATES, and the header is recoloured.
	    			mSelectionMarker = mMapManager.addMarkersToMap(getString(R.string.label_company),  getString(R.string.label_address),
	    					Constants.HF_MAP_COORDINATES, R.drawable.marker_selection, 0.5f, 1.0f);
	    			mSelectionMarker.setDraggable(false);
	    				    			
            		pickerSource = mBundle.getInt("SOURCE");
            		llHeader.setBackgroundColor(getResources().getColor(R.color.HEADER_CONTACTS_COLOR));
            	}
        		
        	}else{
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        }
	}
	
	/**
	 * CALL -> Starting before onResume() - Activity becoming visible to user
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	/**
	 * CALL -> After onStart(), when the activity starts interacting with the user
	 */
	@Override
	protected void onResume() 
	{		
	    super.onResume();
	    // Retries obtaining the map in case it was not available during onCreate.
	    setUpMapIfNeeded();
	    // Location updates are refreshed on every resume and are removed only in onDestroy.
	    mGPSManager.updateLocationGPS();
	}
	/**
	 * CALL -> The activity loses focus when is called
	 */
	@Override
	protected void onPause() 
	{	    
		super.onPause();    
	}
	
	/**
	 * CALL -> The activity is no longer visible to the user
	 */
	@Override
	protected void onStop() 
	{	   
		super.onStop();
	    if (mPopupWindow!=null && mPopupWindow.isShowing()){
	    	mPopupWindow.dismiss();
	    }
	}
	/**
	 * CALL ->  When the activity is closed
	 */
	@Override
	protected void onDestroy() 
	{		
		// Closed in reverse of creation order; the local handler was built on mDB, so it goes
		// first.
		mLocalDB.close();
		mDB.close();
		mGPSManager.removeUpdates();
		super.onDestroy();	   
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back always reports RESULT_CANCELED to the caller. Other keys are reported as
	        // unhandled.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	 setResult(RESULT_CANCELED);
	    		 finish();
	    		 return true;
	        } 
	        return false;
	    }

	/**
	 * Searches Google Places for the text and, when nothing is found,
	 * the local stops database; adds a marker for every result.
	 *
	 * @param stringToSearch text to search for
	 */
	private void searchByAdress(String stringToSearch)
	{
		GooglePlacesList placesList = null;
		//Clean the map and the list of search result markers
		for (Marker marker : mSearchResultsMarkers)
			marker.remove();
		mSearchResultsMarkers.clear();
		try { 
			StringBuilder urlString =  new StringBuilder();
			//Text search for places around the center of Madeira
			String searchType = "https://maps.googleapis.com/maps/api/place/textsearch/json?";
			// Any exception is only logged. placesList then stays null, so the database fallback
			// below runs.
			placesList =  HTTPClientManager.executeHttpGetPlaces(urlString+searchType,Constants.CENTER_MADEIRA_COORDINATES,30000,stringToSearch);  
        } catch (Exception e){
        	Log.e(TAG,e.toString());
        }
		// Local stops are searched only when the Places request failed, threw or returned no
		// results.
		if(placesList!=null&& placesList.results.size()>0 )
		{ 
			for(GooglePlace item : placesList.results)
			{
				mSearchResultsMarkers.add(mMapManager.addMarkersToMap(item.name, item.formatted_address, 
						new LatLng(item.geometry.location.lat, item.geometry.location.lng), R.drawable.marker_place, 1.0f, 1.0f));						
			}
			Toast.makeText(this, placesList.results.size()+" "+getString(R.string.text_message_results), Toast.LENGTH_LONG).show();	
		}
		else
		{
			/**
			 * Search in our database for markers with
			 * word -> stringToSearch
			 */
			ArrayList<BusStopClass> mStopsList = mDB.searchForStopsByWord(stringToSearch);
			if(mStopsList!=null && mStopsList.size()>0 )
			{
				for(BusStopClass item : mStopsList)
				{
					// Stops have no address, so the name serves as both title and snippet.
					mSearchResultsMarkers.add(mMapManager.addMarkersToMap(item.getName(), item.getName(), 
							item.getLatLng(), R.drawable.marker_place, 1.0f, 1.0f));						
				}
				Toast.makeText(this,mStopsList.size()+" "+getString(R.string.text_message_results), 
						Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, getString(R.string.text_message_no_results), Toast.LENGTH_LONG).show();
			}
			
		}
				
		//Remove focus from EditText 
		edSearchMap.clearFocus();	
	}
	
	/**
	 * Called from onCreate and onResume to make sure the GoogleMap is created
	 */		
	private void setUpMapIfNeeded() 
	{
	    // getMap may return null, so setUpMap runs only once a map is actually available.
	    if (mMap == null) 
	    {
	        // Try to obtain the map from the SupportMapFragment.
	        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	        // Check if we were successful in obtaining the map.
	        if (mMap != null)
	        	setUpMap();
	    }
	}

	/**
	 * This is where we can add markers or lines, add listeners or move the camera
	 */
	private void setUpMap()
	{
		// Markers go on this map, also when onResume is the first to obtain it
		mMapManager = new MapManager(mMap, this);
		mMap.setMyLocationEnabled(true);
		mUiSettings = mMap.getUiSettings();
		uiSettings(true);
		// Set the continent to show based on DEFAULT_MAP_COORDINATES
		CameraUpdate defaultPOS = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_MAP_COORDINATES.latitude, 
				Constants.DEFAULT_MAP_COORDINATES.longitude));
		// The position jumps immediately and the zoom to level 13 is animated from there.
		CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(13.0f);
		mMap.moveCamera(defaultPOS);		
		mMap.animateCamera(defaultZoom);
		
		mMap.setInfoWindowAdapter(mMarkerInfoWindowAdapter);
	}
	
	/**
	 * Activate or disable all Map UI features by booleanValue
	 * 
	 * @param booleanValue
	 */
	private void uiSettings(boolean booleanValue)
	{
		//Sets the zoom controls enable/disable
		mUiSettings.setZoomControlsEnabled(booleanValue);
		//Sets the compass features enable/disable
		mUiSettings.setCompassEnabled(booleanValue);
		//Sets the my location features (on the right top corner) enable/disable
		mUiSettings.setMyLocationButtonEnabled(booleanValue);
		//Sets the my location dot enable/disable
		mMap.setMyLocationEnabled(booleanValue);
		//Sets the scroll gestures enable/disable
		mUiSettings.setScrollGesturesEnabled(booleanValue);
		//Sets the zoom gestures enable/disable(reverse pinch, double tap, two finger tap)
		mUiSettings.setZoomGesturesEnabled(booleanValue);
		//Sets the tilt gestures enable/disable
		mUiSettings.setTiltGesturesEnabled(booleanValue);
		//Sets the rotate gestures enable/disable
		mUiSettings.setRotateGesturesEnabled(booleanValue);
	}

}
