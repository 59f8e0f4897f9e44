/*
 * Shows a map of bus stops, a drawn route with its bus positions, and place-search results, next
 * to an expandable list of bus routes. onCreate builds the helper managers and widgets, then picks
 * one of two modes. If the intent extras carry "ID_BUS_ROUTE", it draws that route's stops and
 * polyline and starts a real-time bus position task. Otherwise it loads every main route and the
 * stops inside the visible map region. Database reads run either on worker Threads or in Runnables
 * posted with runOnUiThread; these share mMainBusRouteList, mBusStopList and the marker lists, and
 * the routeView and markerView flags decide whether a camera move reloads stops. The public
 * methods updateBusLocationOnMap, dismissLoadingMessage, updateStopScheduleList and
 * showInternetWarningOnStop are never called inside this class and take their input from outside
 * it.
 */
package selvetro.group.hftransit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import selvetro.group.hftransit.adapters.MainRouteAdapter;
import selvetro.group.hftransit.adapters.RealTimeScheduleAdapter;
import selvetro.group.hftransit.asynctasks.BusPositionRTTask;
import selvetro.group.hftransit.asynctasks.NetCommunicationTask;
import selvetro.group.hftransit.asynctasks.StopScheduleRTTask;
import selvetro.group.hftransit.classes.BusClass;
import selvetro.group.hftransit.classes.BusRouteClass;
import selvetro.group.hftransit.classes.BusStopClass;
import selvetro.group.hftransit.classes.GooglePlace;
import selvetro.group.hftransit.classes.GooglePlacesList;
import selvetro.group.hftransit.classes.MainBusRouteClass;
import selvetro.group.hftransit.classes.StopScheduleClass;
import selvetro.group.hftransit.handlers.AppDatabaseHandler;
import selvetro.group.hftransit.handlers.HFDatabaseHandler;
import selvetro.group.hftransit.interfaces.NetRequestsResults;
import selvetro.group.hftransit.managers.AnimeManager;
import selvetro.group.hftransit.managers.GPSManager;
import selvetro.group.hftransit.managers.MapManager;
import selvetro.group.hftransit.managers.MenuManager;
import selvetro.group.hftransit.managers.PopUpManager;

/**
 * Main class for the Map, manages the entire activity
 * Everything related to to the map activity is inside here.
 */
public class MyMapActivity extends FragmentActivity implements NetRequestsResults {

    // LOG TAG
    private static final String TAG = "MyMapActivity";

    // DEFAULT VALUES
    private static final int MIN_ZOOM_FOR_STOPS = 16;
    /**
     * Index of the stop the camera centres on after a route is drawn; updateMapMarkersForRoute
     * reads it only once the stop list is known to be non-empty.
     */
    private static final int DEFAULT_STOP_SELECTED = 0;

    // OBJECTS FOR FUNCTIONALITY
    private MenuManager mMenuManager;
    /**
     * Source of routes, stops and route-for-stop lookups; onDestroy closes it together with
     * mLocalDB.
     */
    private HFDatabaseHandler mDB;
    /**
     * Built on top of mDB and passed on to PopUpManager; it is otherwise only closed in onDestroy.
     */
    private AppDatabaseHandler mLocalDB;
    private AnimeManager mAnimeManager;
    /**
     * Reassigned by ProgressDialog.show each time a blocking load or search starts, so
     * dismissLoading, updateRoutes, updateStops and populatePlaces always act on the most recent
     * dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds only the most recently started worker; each new start overwrites it, and
     * mDialogCancelListener interrupts whichever one it refers to.
     */
    private Thread mThread;
    private UiSettings mUiSettings;
    private GoogleMap mMap;
    private GPSManager mGPSManager;
    private PopUpManager mPopUpManager;
    /**
     * Created anew for every address search with request code 0, the only code populatePlaces acts
     * on.
     */
    private NetCommunicationTask mNetCommunicationTask;
    /**
     * addMarkersToMap returns the Marker it created, which is how mBusResultsMarkers,
     * mSearchResultsMarkers and the polyline's marker list get filled.
     */
    private MapManager mMapManager;
    /**
     * Last popup opened, either the real-time schedule or the route options; onStop dismisses it.
     */
    private PopupWindow mPopupWindow;
    /**
     * Each field is reassigned whenever a new request starts, and onStop cancels both with
     * interruption.
     */
    private AsyncTask<Void,Void,Boolean> mAsyncTaskBusPosition, mAsyncTaskStopSchedule;

    // UI COMPONENTS
    private LinearLayout llContainer , llFeedBackContainer;
    /**
     * The layout in use may not contain this toggle, so onCreate, onKeyDown and
     * onOptionsItemSelected test it for null; without it the routes panel is shown permanently.
     */
    private ToggleButton tgSubMenu;
    private RadioGroup layerMap;
    /**
     * ibtShowMap gets its click listener only when the toggle and the routes container also exist.
     */
    private ImageButton ibtClear, ibtSearch, ibtSearchMap, ibtShowMap;
    private EditText edSearchWord, edSearchMap;
    private ExpandableListView expListRoutes;
    /**
     * listStopSchedules, progLoading, imgWarningNet and txtNoInternet are assigned only when the
     * real-time popup is inflated, so the methods that change them check them for null first.
     */
    private ListView listStopSchedules;
    private TextView txtTitle, txtTitleMap, txtFeedBackMap, txtNoRoutes, txtNoInternet;
    private ProgressBar progLoading;
    private ImageView imgWarningBus, imgWarningNet;

    /**
     * State flags checked before refreshing the stops on camera changes
     */
    private boolean routeView = false, markerView = false;
    /**
     * Read from the "OPTIONS_FONT" extra; when true, the back key finishes at once instead of
     * first reopening the routes panel.
     */
    private boolean goBack = false;
    /**
     * Holds the last address query so that populatePlaces can fall back to a local stop search by
     * word when the network returns no places.
     */
    private String tmpSearchWord = "";

    // REFERENCED LIST OBJECTS
    private ArrayList<MainBusRouteClass> mMainBusRouteList;
    /**
     * Stops currently on the map, replaced by either the visible-region query or a route's stops;
     * getStopFromMarker looks up marker titles in this list.
     */
    private ArrayList<BusStopClass> mBusStopList;
    /**
     * Search markers are kept so updateMapMarkers can redraw them after mMap.clear(); bus markers
     * are kept so each position update can remove the previous set first.
     */
    private ArrayList<Marker> mSearchResultsMarkers, mBusResultsMarkers;

    // ADAPTERS
    private MainRouteAdapter mMainRouteAdapter;

    // INPUT METHOD MANAGER
    private InputMethodManager imm;

    // SELECTED OBJECT
    private BusRouteClass mSelectedBusRoute;

    /**
     * OnCreate - Starts the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup is wrapped in one try block, so an exception anywhere stops the rest of the
        // setup and is only logged, leaving the activity partly initialised.
        try {

            setContentView(R.layout.activity_map);

            // The map has to be obtained before MapManager is built and before map listeners are
            // registered below.
            setUpMapIfNeeded();

            // Without a map the user only gets a toast; every later map-dependent step has its own
            // null check and is skipped.
            if (mMap == null) {
                Toast.makeText(this, R.string.text_warning_map_not_supported, Toast.LENGTH_LONG).show();
            }

            mDB = new HFDatabaseHandler(this);

            // DB LOCAL INITIALIZATION
            mLocalDB = new AppDatabaseHandler(this, mDB);

            mAnimeManager = new AnimeManager(this);

            mProgressDialog = new ProgressDialog(this);

            mMenuManager = new MenuManager(this);

            // setUpMap has already built a MapManager when the map was obtained; this one replaces
            // it with the same map, or wraps null when none was available.
            mMapManager = new MapManager(mMap, this);

            mGPSManager = new GPSManager(this);

            // The options popup gets both database handlers.
            mPopUpManager = new PopUpManager(this, mDB, mLocalDB);

            // Initializing global arrays
            mBusStopList = new ArrayList<BusStopClass>();
            // The lists are created before any listener or worker can add to or clear them.
            mMainBusRouteList = new ArrayList<MainBusRouteClass>();
            mSearchResultsMarkers = new ArrayList<Marker>();
            mBusResultsMarkers = new ArrayList<Marker>();

            // INPUT METHOD MANAGER INITIALIZATION
            imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

            // UI COMPONENTS INITIALIZATION
            llContainer = (LinearLayout) findViewById(R.id.ll_view_map_routes);
            llFeedBackContainer = (LinearLayout) findViewById(R.id.ll_feedback_map);
            tgSubMenu = (ToggleButton) findViewById(R.id.tg_show_routes_map);
            layerMap = (RadioGroup) findViewById(R.id.layer_map);
            expListRoutes = (ExpandableListView) findViewById(R.id.exp_list_routes);
            ibtClear = (ImageButton) findViewById(R.id.ibt_clear_map);
            ibtSearch = (ImageButton) findViewById(R.id.ibt_search_route_mp);
            ibtSearchMap = (ImageButton) findViewById(R.id.ibt_search_map);

            ibtShowMap = (ImageButton) findViewById(R.id.ibt_show_stops);
            edSearchWord = (EditText) findViewById(R.id.ed_search_route_txt_mp);
            edSearchMap = (EditText) findViewById(R.id.ed_search_map);
            txtTitle = (TextView) findViewById(R.id.txt_context_all_routes_mp);
            txtTitleMap = (TextView) findViewById(R.id.txt_context_map);
            txtFeedBackMap = (TextView) findViewById(R.id.txt_feedback_message);
            txtNoRoutes = (TextView) findViewById(R.id.txt_warning_bus);
            imgWarningBus = (ImageView) findViewById(R.id.img_warning_bus);

            // SETTING UP UI COMPONENTS
            expListRoutes.setOnChildClickListener(mSelectedChildClickListener);
            // The long-click handler converts flat list positions to packed ones, because the
            // expandable list mixes group and child rows.
            expListRoutes.setOnItemLongClickListener(mOptionsOnItemLongClickListener);
            layerMap.setOnCheckedChangeListener(mMapOnCheckedChangeListener);
            ibtClear.setOnClickListener(mOnClickListener);
            ibtSearch.setOnClickListener(mOnClickListener);
            ibtSearchMap.setOnClickListener(mOnClickListener);
            // Both search fields share one focus listener, which swaps each field back to its
            // title text when it loses focus.
            edSearchWord.setOnFocusChangeListener(mSearchOnFocusChangeListener);
            edSearchMap.setOnFocusChangeListener(mSearchOnFocusChangeListener);
            edSearchMap.setOnEditorActionListener(mSearchMapOnEditorActionListener);
            // Every edit to the route search field starts a background search; viewSearchBusRoute
            // discards results that no longer match the text.
            edSearchWord.addTextChangedListener(mSearchTextWatcher);



            // Camera, marker and info-window listeners are only registered when a map exists.
            if (mMap != null) {
                mMap.setOnCameraChangeListener(mCameraChangeListener);
                mMap.setOnMarkerClickListener(mMarkerClickListener);
                mMap.setOnInfoWindowClickListener(mMarkerInfoWindowClickListener);
            }

            mProgressDialog.setOnCancelListener(mDialogCancelListener);

            // With the toggle, the container and the show-stops button all present, the panel
            // starts hidden and slides with the toggle; with no toggle, the panel simply stays
            // visible.
            if (tgSubMenu != null && llContainer != null && ibtShowMap != null) {
                tgSubMenu.setOnCheckedChangeListener(mSubMenuOnCheckedChangeListener);
                ibtShowMap.setOnClickListener(mOnClickListener);
                llContainer.setVisibility(View.GONE);
            } else if (tgSubMenu == null) {
                llContainer.setVisibility(View.VISIBLE);
            }
            // The feedback bar stays hidden until a stop or route refresh shows it.
            llFeedBackContainer.setVisibility(View.GONE);

            // The presence of the "ID_BUS_ROUTE" extra decides whether the screen opens on one
            // route or on all routes and stops.
            Bundle mBundle = getIntent().getExtras();
            if (mBundle != null && mBundle.containsKey("ID_BUS_ROUTE")) {

                // Bundle.getBoolean returns false when the key is missing, so goBack defaults to
                // false.
                goBack = mBundle.getBoolean("OPTIONS_FONT");

                // The zoom level is set before the route is drawn; updateMapMarkersForRoute then
                // animates the camera to the route's first stop.
                CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(13);

                if (mMap != null) {
                    mMap.moveCamera(defaultZoom);
                    // updateMapMarkersForRoute sets routeView to true, so later camera moves do
                    // not replace the route's stops with region stops.
                    mSelectedBusRoute = mDB.getRoute(mBundle.getInt("ID_BUS_ROUTE"));
                    updateMapMarkersForRoute(mSelectedBusRoute);

                    mProgressDialog = ProgressDialog.show(this, getString(R.string.label_please_wait),
                            getString(R.string.label_updating_bus), true);
                    // The worker reloads every main route for the side list; updateRoutes
                    // dismisses this dialog on the UI thread.
                    mThread = new Thread(null, viewBusRoute, "MagentoBackground");
                    mThread.start();
                }

            } else {
                if (tgSubMenu != null) {
                    // With no route given, checking the toggle fires
                    // mSubMenuOnCheckedChangeListener, which slides the routes panel in.
                    tgSubMenu.setChecked(true);
                }
                if (mMap != null) {
                    mProgressDialog = ProgressDialog.show(this, getString(R.string.label_please_wait),
                            getString(R.string.label_updating_bus), true);
                    // viewBusRouteAndStops loads the routes, then posts updateRoutesAndStops,
                    // which also queries the stops in the visible region and dismisses the dialog.
                    mThread = new Thread(null, viewBusRouteAndStops, "MagentoBackground");
                    mThread.start();
                }
            }

            // The empty-list warning shows and the list is hidden until updateRoutesList finds at
            // least one route.
            imgWarningBus.setVisibility(View.VISIBLE);
            txtNoRoutes.setVisibility(View.VISIBLE);
            expListRoutes.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.e(TAG, "Error Map: " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may have failed to get the map, so each resume tries again; setUpMapIfNeeded
        // does nothing once mMap is set.
        setUpMapIfNeeded();
        if (mGPSManager != null) {
            // Refreshes the device location through GPSManager whenever the activity comes back.
            mGPSManager.updateLocationGPS();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // A dialog still showing when the activity stops is cancelled, which also runs the cancel
        // listener if that listener is attached to this dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }

        // When the menu manager has created its popup menu, unchecking its toggle runs whatever
        // close behaviour that toggle's listener has.
        if (mMenuManager.mPopupMenu != null) {
            mMenuManager.tgMenu.setChecked(false);
        }

        if (mPopupWindow != null) {mPopupWindow.dismiss();}

        // cancel(true) may interrupt a running task, so neither real-time task keeps working after
        // the screen is left.
        if (mAsyncTaskBusPosition != null) {mAsyncTaskBusPosition.cancel(true);}
        if (mAsyncTaskStopSchedule != null) {mAsyncTaskStopSchedule.cancel(true);}

    }

    @Override
    protected void onDestroy() {

        // Both database handlers are closed here, after the last point at which any callback could
        // query them.
        mLocalDB.close();

        mDB.close();

        if (mGPSManager != null) {
            // Location updates are removed only when GPSManager was created.
            mGPSManager.removeUpdates();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_update_realtime:
                // A real-time refresh needs a drawn route, which routeView marks; otherwise the
                // user is told that no route is selected.
                if (routeView) {
                    mAsyncTaskBusPosition = new BusPositionRTTask(mSelectedBusRoute, this, mDB);
                    mAsyncTaskBusPosition.execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.text_no_route_selected), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_show_stops:

                // The routes panel is hidden first so that the stops are not covered.
                if (tgSubMenu != null && tgSubMenu.isChecked()) {
                    tgSubMenu.setChecked(false);
                }
                showAllStops();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back key: with goBack set it finishes; otherwise a hidden routes panel is reopened and
        // the key consumed, and only a second press finishes. Other keys return false and are left
        // unhandled here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (goBack) {
                finish();
            } else {
                if (tgSubMenu != null && !tgSubMenu.isChecked()) {
                    tgSubMenu.setChecked(true);
                } else {
                    finish();
                }
            }

        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Sets up the map if needed.
     * <p/>
     * This should only be called once and when we are sure that the {link #mMap} is not null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the mMap from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the mMap.
            if (mMap != null) {
                // Because mMap stays set afterwards, setUpMap runs at most once for this activity
                // instance.
                setUpMap();
            }
        }
    }

    /**
     * This is where we can add markers or lines, add listeners or move the mMap camera.
     */
    private void setUpMap() {
        // Markers go on this map, also when onResume is the first to obtain it
        mMapManager = new MapManager(mMap, this);
        // Turns on the my-location layer; uiSettings below sets the same flag again together with
        // the gestures.
        mMap.setMyLocationEnabled(true);

        mUiSettings = mMap.getUiSettings();
        // Passing true enables every listed control and gesture at once.
        uiSettings(true);

        // The camera jumps to the default coordinates from Constants, then animates to zoom 13.
        CameraUpdate defaultPOS = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_MAP_COORDINATES.latitude,
                Constants.DEFAULT_MAP_COORDINATES.longitude));
        CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(13.0F);

        mMap.moveCamera(defaultPOS);
        mMap.animateCamera(defaultZoom);

        // Marker info windows are built by mMarkerInfoWindowAdapter instead of the default layout.
        mMap.setInfoWindowAdapter(mMarkerInfoWindowAdapter);
    }

    /**
     * Method gives us basic control for the Map UI components.
     *
     * @param state to enable or disable UI components
     */
    private void uiSettings(boolean state) {
        // One flag switches the zoom buttons, compass, location button, location layer and all
        // four gesture kinds together.
        mUiSettings.setZoomControlsEnabled(state);
        mUiSettings.setCompassEnabled(state);
        mUiSettings.setMyLocationButtonEnabled(state);
        mMap.setMyLocationEnabled(state);
        mUiSettings.setScrollGesturesEnabled(state);
        mUiSettings.setZoomGesturesEnabled(state);
        mUiSettings.setTiltGesturesEnabled(state);
        mUiSettings.setRotateGesturesEnabled(state);
    }

    /**
     * Method dedicated to update the Main Routes list, using the associated adapter.
     */
    private void updateRoutesList() {
        // A new adapter is built on every call because callers replace mMainBusRouteList with a
        // new list object instead of changing the old one.
        mMainRouteAdapter = new MainRouteAdapter(this, mMainBusRouteList);
        mMainRouteAdapter.notifyDataSetChanged();
        expListRoutes.setAdapter(mMainRouteAdapter);

        // A null or empty list shows the bus warning icon and text in place of the list.
        if (mMainBusRouteList != null && mMainBusRouteList.size() > 0) {
            imgWarningBus.setVisibility(View.GONE);
            txtNoRoutes.setVisibility(View.GONE);
            expListRoutes.setVisibility(View.VISIBLE);
        } else {
            imgWarningBus.setVisibility(View.VISIBLE);
            txtNoRoutes.setVisibility(View.VISIBLE);
            expListRoutes.setVisibility(View.GONE);
        }
    }

    /**
     * Method to refresh the markers in the Map
     */
    private void updateMapMarkers() {

        if (mMap != null) {

            // clear() removes every marker and polyline from the map, including a drawn route and
            // any bus markers.
            mMap.clear();

            // Stops are drawn only at zoom 16 or closer; at zoom 15.5, for example, no stops are
            // drawn, but the search markers below are still restored.
            if (mMap.getCameraPosition().zoom >= MIN_ZOOM_FOR_STOPS) {
                if (mBusStopList != null && mBusStopList.size() > 0) {
                    for (BusStopClass item : mBusStopList) {
                        mMapManager.addMarkersToMap(item.getName(), getString(R.string.label_code_a) + " " + item.getCode(),
                                item.getLatLng(), R.drawable.marker_stop, 0.5F,
                                1.0F);
                    }
                }
            }

            // RESTORING USER SEARCH MARKERS
            if (mSearchResultsMarkers != null && mSearchResultsMarkers.size() > 0) {
                // Each stored search marker is redrawn from its title, snippet and position with
                // the place icon.
                for (Marker item : mSearchResultsMarkers) {
                    mMapManager.addMarkersToMap(item.getTitle(), item.getSnippet(), item.getPosition(),
                            R.drawable.marker_place, 1.0F, 1.0F);
                }
            }
        }
    }

    /**
     * Method to show the "Real Time Schedule" for the stops
     *
     * @param stopID as code of the stop
     */
    private PopupWindow showRealTimeSchedule(final String stopID) {

        // The popup is sized to the full display in pixels, so it covers the whole screen.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int popupWidth = dm.widthPixels;
        int popupHeight = dm.heightPixels;

        LinearLayout viewGroup = (LinearLayout) findViewById(R.id.real_time);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into the activity's real_time group when that view exists in the
        // current layout.
        View layout = layoutInflater.inflate(R.layout.popup_realtime_schedule, viewGroup);

        final PopupWindow popup = new PopupWindow(this);
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        popup.setFocusable(true);
        // PopupWindow only reacts to outside touches and the back key when it has a background, so
        // an empty drawable is set.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);

        Button btClose = (Button) layout.findViewById(R.id.bt_close_rt);
        Button btUpdate = (Button) layout.findViewById(R.id.bt_update_rt);
        listStopSchedules = (ListView) layout.findViewById(R.id.list_real_time_schedule);
        progLoading = (ProgressBar) layout.findViewById(R.id.prog_loading);
        imgWarningNet = (ImageView) layout.findViewById(R.id.img_warning_net);
        txtNoInternet = (TextView) layout.findViewById(R.id.txt_warning_net);

        // The list and the warnings start hidden with the spinner shown, until
        // updateStopScheduleList and showInternetWarningOnStop change them.
        listStopSchedules.setVisibility(View.GONE);
        imgWarningNet.setVisibility(View.GONE);
        txtNoInternet.setVisibility(View.GONE);
        progLoading.setVisibility(View.VISIBLE);

        // The schedule request is started with the stop code and this activity.
        mAsyncTaskStopSchedule = new StopScheduleRTTask(stopID, MyMapActivity.this);
        mAsyncTaskStopSchedule.execute();

        View.OnClickListener mOnClickListener = new View.OnClickListener () {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_update_rt:
                        listStopSchedules.setVisibility(View.GONE);
                        imgWarningNet.setVisibility(View.GONE);
                        txtNoInternet.setVisibility(View.GONE);
                        progLoading.setVisibility(View.VISIBLE);

                        // A request still running is cancelled before the new one starts, so only
                        // the latest request's results remain.
                        if (mAsyncTaskStopSchedule != null) {
                            mAsyncTaskStopSchedule.cancel(true);
                        }

                        mAsyncTaskStopSchedule = new StopScheduleRTTask(stopID, MyMapActivity.this);
                        mAsyncTaskStopSchedule.execute();
                        break;
                    case R.id.bt_close_rt:
                        // Closing only dismisses the popup; a schedule task that is still running
                        // is not cancelled here.
                        popup.dismiss();
                        break;
                    default:
                        break;
                }

            }
        };

        btClose.setOnClickListener(mOnClickListener);
        btUpdate.setOnClickListener(mOnClickListener);

        // The caller keeps the popup in mPopupWindow, which onStop dismisses.
        return popup;
    }

    /**
     * Method to retrieve the stop object form the list, matching a title in the markers.
     * @param stopName used for the match comparison
     * @return the associated stop
     */
    private BusStopClass getStopFromMarker(String stopName) {
        // Linear search by stop name over the stops loaded now: with duplicate names the first one
        // wins, and a title that is not in the list gives null.
        for (BusStopClass bsc : mBusStopList) {
            if (bsc.getName().equals(stopName)) {
                return bsc;
            }
        }
        return null;
    }

    /**
     * Method to initialize the Network search for different points on the map.
     * @param value used for the search
     */
    private void searchByAdress(String value) {
        if (mMap != null) {
            // Clearing routeView lets camera moves reload region stops again after a route view.
            routeView = false;
            CameraUpdate defaultPOS = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_MAP_COORDINATES.latitude,
                    Constants.DEFAULT_MAP_COORDINATES.longitude));
            CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(13.0F);
            // The camera moves back to the default position at zoom 13 before results arrive.
            mMap.moveCamera(defaultPOS);
            mMap.animateCamera(defaultZoom);
            updateMapMarkers();
            // The search marker list is emptied so populatePlaces adds only this search's results.
            mSearchResultsMarkers.clear();

            tmpSearchWord = value;

            mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.label_please_wait),
                    getResources().getString(R.string.label_searching), true);
            // Request code 0 is what populatePlaces checks before handling the reply.
            mNetCommunicationTask = new NetCommunicationTask(this, 0);
            mNetCommunicationTask.execute(value);
        }
    }

    /**
     *  Method to display all the stops on the Map.
     */
    private void showAllStops() {
        if (mMap != null) {
            // Leaving route view lets mCameraChangeListener refresh the stops on later camera
            // moves.
            routeView = false;
            // Below zoom 16 updateMapMarkers draws no stops, so the user is asked to zoom in; the
            // reload still runs.
            if (mMap.getCameraPosition().zoom < MIN_ZOOM_FOR_STOPS) {
                Toast.makeText(getApplicationContext(), getString(R.string.text_zoom_in), Toast.LENGTH_LONG).show();
            }
            // Showing all stops drops earlier place-search markers.
            mSearchResultsMarkers.clear();
            mProgressDialog = ProgressDialog.show(this, getString(R.string.label_please_wait),
                    getString(R.string.label_updating_stops), true);
            // viewBusStops only posts updateStops, which queries the visible region, redraws, and
            // dismisses this dialog.
            mThread = new Thread(null, viewBusStops, "MagentoBackground");
            mThread.start();
        }
    }

    /**
     * Method to refresh the markers for a selected route in the Map.
     * @param mBusRoute for the new Markers and Polylines
     */
    public void updateMapMarkersForRoute(BusRouteClass mBusRoute) {
        if (mMap != null) {
            // The feedback bar stays visible until updateStops or dismissLoadingMessage hides it.
            txtFeedBackMap.setText(getString(R.string.label_updating_route_stops));
            llFeedBackContainer.setVisibility(View.VISIBLE);
            // routeView set here keeps camera-change reloads from replacing the route's stops.
            routeView = true;
            // The whole map is cleared, so the bus marker list is emptied as well, since its
            // markers are gone from the map.
            mMap.clear();
            mBusResultsMarkers.clear();
            mBusStopList = new ArrayList<BusStopClass>();
            // The route's stops replace the region stops, and their order in this list becomes the
            // order of the polyline's points.
            mBusStopList = mDB.getStopsForRoute(mBusRoute.getID());

            ArrayList<Marker> mMarkerList = new ArrayList<Marker>();
            if (mBusStopList != null && mBusStopList.size() > 0) {
                for (BusStopClass item : mBusStopList) {

                    /*
                        At the same time create the markers for the polyline creation
                     */
                    String snippet = getString(R.string.label_code_a)
                            + " " + item.getCode() + "\n";

                    // Each stop marker is also collected so that the polyline can be drawn through
                    // the markers in stop order.
                    mMarkerList.add(mMapManager.addMarkersToMap(item.getName(), snippet,
                            item.getLatLng(), R.drawable.marker_stop, 0.5F,
                            1.0F));
                }

                // DRAWING THE ROUTE OF THE BUS
                mMapManager.addPolylineToMap(mMarkerList, mBusRoute.getColor());

                // Starting Real Time positions for the selected route
                mAsyncTaskBusPosition = new BusPositionRTTask(mBusRoute, MyMapActivity.this, mDB);
                mAsyncTaskBusPosition.execute();

                // The routes panel is hidden so that the drawn route is visible.
                if (tgSubMenu != null) {
                    tgSubMenu.setChecked(false);
                }

                // The camera animates to the first stop, at index DEFAULT_STOP_SELECTED.
                CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLng(
                        mBusStopList.get(DEFAULT_STOP_SELECTED).getLatLng());
                mMap.animateCamera(mCameraUpdate);

            } else {
                // With no stops, the map stays cleared and only a toast is shown.
                Toast.makeText(this, getString(R.string.text_message_no_bstops), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Method to refresh the position for the buses in the Map
     * @param mBusList used to implement the position calculation
     * @param busRoute used for titles
     */
    public void updateBusLocationOnMap(ArrayList<BusClass> mBusList, BusRouteClass busRoute) {
        if (mMap != null) {
            // Only the previous bus markers are removed, so stops and the route polyline stay on
            // the map.
            for (Marker item : mBusResultsMarkers) {
                item.remove();
            }
            mBusResultsMarkers.clear();
            Log.i(TAG, "updateBusLocationOnMap");
            for (BusClass item : mBusList) {
                // A bus is drawn at the position of its stop, titled with the route number and
                // name; buses whose stop has no position are only logged.
                if (item.getBusStopClass().getLatLng() != null) {
                    mBusResultsMarkers.add(mMapManager.addMarkersToMap(
                            busRoute.getNumber() + " " + busRoute.getName(),
                            getString(R.string.text_message_bus_location),
                            item.getBusStopClass().getLatLng(), R.drawable.marker_bus,
                            0.5F,
                            0.0F));
                } else {
                    Log.e(TAG, "NULL");
                }
            }
        }
    }

    /**
     * Method to dismiss the Loading Message.
     */
    public void dismissLoadingMessage() {
        // Hides the feedback bar that updateMapMarkersForRoute showed.
        if (llFeedBackContainer.getVisibility() == View.VISIBLE) {
            llFeedBackContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Method to refresh the ListView for the stops with real time information.
     * @param mStopSchedules for list population
     */
    public void updateStopScheduleList(ArrayList<StopScheduleClass> mStopSchedules) {
        // listStopSchedules is null until a real-time popup has been opened once; the list's
        // visibility is switched by showInternetWarningOnStop, not here.
        if (listStopSchedules != null) {
            // Using the Adapter to inflate the List View
            final RealTimeScheduleAdapter mRealTimeScheduleAdapter = new RealTimeScheduleAdapter(
                    this, R.layout.list_item_rt_schedule, mStopSchedules);
            listStopSchedules.setAdapter(mRealTimeScheduleAdapter);
        }
    }

    /**
     * Method to manage the status of different warnings for Real Time Service
     * @param status for Internet Warning button
     */
    public void showInternetWarningOnStop(boolean status) {
        // true shows the network warning in place of the list; false shows the list. Both cases
        // hide the spinner.
        if (status) {

            if (progLoading != null) {
                progLoading.setVisibility(View.GONE);
            }
            if (imgWarningNet != null) {
                imgWarningNet.setVisibility(View.VISIBLE);
            }
            if (txtNoInternet != null) {
                txtNoInternet.setVisibility(View.VISIBLE);
            }
            if (listStopSchedules != null) {
                listStopSchedules.setVisibility(View.GONE);
            }

        } else {

            if (progLoading != null) {
                progLoading.setVisibility(View.GONE);
            }
            if (imgWarningNet != null) {
                imgWarningNet.setVisibility(View.GONE);
            }
            if (txtNoInternet != null) {
                txtNoInternet.setVisibility(View.GONE);
            }
            if (listStopSchedules != null) {
                listStopSchedules.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Method to dismiss the dialog for network requests.
     */
    @Override
    public void dismissLoading() {
        // Dismisses whichever dialog mProgressDialog currently refers to, if there is one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /************************************************************************/
    /***********************      CALLBACKS SECTION       *******************/
    /************************************************************************/

    private RadioGroup.OnCheckedChangeListener mMapOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Without a map the buttons do nothing.
            if (mMap == null) {
                return;
            }
            // Any unknown button id falls back to the normal map type.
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
            if (isChecked) {
                // The container's width is read when the toggle changes, so a 300 px panel is
                // passed -300 and 0 when sliding in, and 0 and -300 when sliding out.
                mAnimeManager.slideViewIn(llContainer, -llContainer.getWidth()
                        , 0, 0, 0);
            } else {
                mAnimeManager.slideViewOut(llContainer, 0
                        , -llContainer.getWidth(), 0, 0);
            }
        }
    };

    /**
     *	Implementing the interface for the Listener on the Progress Dialog.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only the thread last stored in mThread is interrupted; older workers keep running.
            if (mThread != null) {
                mThread.interrupt();
            }
            dialog.dismiss();
        }
    };

    /**
     *	Implementing the interface for the Listener on the Map when the camera changes.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition position) {
            // Stops are reloaded on every camera move unless a route is drawn or a marker was just
            // tapped; in the marker case the single move is skipped and the flag is reset, so the
            // info window stays open instead of being wiped by the map clear.
            if (!routeView && !markerView) {
                txtFeedBackMap.setText(getString(R.string.label_updating_stops));
                llFeedBackContainer.setVisibility(View.VISIBLE);
                mThread = new Thread(null, viewBusStops, "MagentoBackground");
                mThread.start();
            } else {
                markerView = false;
            }
        }
    };

    private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick (Marker marker) {

            if (mMap != null) {
                markerView = true;
                // Only stop markers get a rebuilt snippet: bus markers are recognised by their
                // fixed snippet text and place markers by the "Place:" title prefix.
                if (!marker.getSnippet().equals(getString(R.string.text_message_bus_location))
                    && !marker.getTitle().contains("Place:")) {
                    // The stop is found by its marker title in the current mBusStopList.
                    BusStopClass mBusStop = getStopFromMarker(marker.getTitle());
                    String snippet = getString(R.string.label_code_a)
                            + " " + mBusStop.getCode() + "\n";

                    /* Comparation stuff
                        For all the arrayList, make a comparison with the rest.
                        If the info matches, jump to the end of the FOR, if the whole
                        arrayList, comparing arrayList[x] and arrayList[y] passes, is fine to
                        add this route to the list.
                     */
                    ArrayList<BusRouteClass> mTmpRouteList = mDB.getRoutesForStop(mBusStop.getCode());
                    // A route number is added only if no later entry has the same number with a
                    // different ID; the last entry is always added, without a comma. For numbers
                    // 5(id 1), 5(id 2), 7 the first 5 is skipped, the second gives " 5," and the 7
                    // gives " 7", so the result is " 5, 7".
                    String routesForSnippet = "";
                    for ( int x = 0; x < mTmpRouteList.size(); x++ ) {
                        if ( x == mTmpRouteList.size() -1 ) {
                            routesForSnippet = routesForSnippet + " "
                                    + mTmpRouteList.get(x).getNumber();
                        } else {
                                for (int y = x+1; y < mTmpRouteList.size(); y++) {
                                    if (mTmpRouteList.get(x).getNumber().equals(mTmpRouteList.get(y).getNumber())
                                            && mTmpRouteList.get(x).getID() != mTmpRouteList.get(y).getID() ) {
                                        break;
                                    } else if (y == mTmpRouteList.size() -1) {
                                        routesForSnippet = routesForSnippet + " "
                                                + mTmpRouteList.get(x).getNumber() + ",";
                                    } else {
                                        continue;
                                    }
                                }
                        }
                    }
                    // Each added number brings at least a space and a digit, so a length above 1
                    // means at least one route; otherwise the lines label is left out.
                    if (routesForSnippet.length() > 1) {
                        snippet = snippet + getString(R.string.label_lines_a)
                                + " "
                                + routesForSnippet;
                    }

                    marker.setSnippet(snippet);
                }

                // Returning true stops the map's default click handling, so the info window and
                // the camera move are done here.
                marker.showInfoWindow();
                CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
                mMap.animateCamera(mCameraUpdate);
            }

            return true;
        }
    };

    private GoogleMap.OnInfoWindowClickListener mMarkerInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Tapping a stop's info window opens its real-time schedule; tapping a bus marker's
            // window refreshes positions for mSelectedBusRoute; place windows do nothing.
            if (!marker.getSnippet().equals(getString(R.string.text_message_bus_location))
                    && !marker.getTitle().contains("Place:")) {
                mPopupWindow = showRealTimeSchedule(getStopFromMarker(marker.getTitle()).getCode());
            } else if (marker.getSnippet().equals(getString(R.string.text_message_bus_location))) {
                mAsyncTaskBusPosition = new BusPositionRTTask(mSelectedBusRoute, MyMapActivity.this, mDB);
                mAsyncTaskBusPosition.execute();
            }
        }
    };

    private GoogleMap.InfoWindowAdapter mMarkerInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and uses getInfoContents for its
            // inside.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            View v = getLayoutInflater().inflate(R.layout.marker_view_window, null);

            TextView title = ((TextView) v.findViewById(R.id.txt_title_marker));
            TextView description = ((TextView) v.findViewById(R.id.txt_description_marker));
            ImageView imgAction = (ImageView) v.findViewById(R.id.img_action);

            title.setText(marker.getTitle());
            // The description is set only when the marker has a snippet.
            if (marker.getSnippet() != null) {
                description.setText(marker.getSnippet());
            }

            // Bus markers show the update icon, which matches the refresh done on info-window
            // click; every other marker shows the more icon.
            if (marker.getSnippet().equals(getString(R.string.text_message_bus_location))) {
                imgAction.setImageResource(R.drawable.ic_update1);
            } else {
                imgAction.setImageResource(R.drawable.ic_more1);
            }

            return v;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibt_search_map:
                    // The first tap swaps the title for the search field, and the second tap swaps
                    // it back and runs the address search with the trimmed text.
                    if (edSearchMap.getVisibility() == View.GONE) {
                        mAnimeManager.replaceView(txtTitleMap, edSearchMap);
                    } else {
                        mAnimeManager.replaceView(edSearchMap, txtTitleMap);
                        searchByAdress(edSearchMap.getText().toString().trim());
                        imm.hideSoftInputFromWindow(edSearchMap.getWindowToken(), 0);
                    }
                    break;
                case R.id.ibt_clear_map:
                    // Clearing the selected route means a later real-time refresh from a bus info
                    // window has no route to use.
                    mSelectedBusRoute = null;
                    showAllStops();
                    break;
                case R.id.ibt_search_route_mp:
                    // This button only shows or hides the field; the search itself runs from
                    // mSearchTextWatcher on each edit.
                    if (edSearchWord.getVisibility() == View.GONE) {
                        mAnimeManager.replaceView(txtTitle, edSearchWord);
                    } else {
                        mAnimeManager.replaceView(edSearchWord, txtTitle);
                        imm.hideSoftInputFromWindow(edSearchWord.getWindowToken(), 0);
                    }
                    break;
                case R.id.ibt_show_stops:
                    // Hides the routes panel, forgets the selected route and reloads the region
                    // stops.
                    tgSubMenu.setChecked(false);
                    mSelectedBusRoute = null;
                    showAllStops();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnFocusChangeListener mSearchOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Losing focus swaps each search field back to its title view; gaining focus does
            // nothing.
            if (!hasFocus) {
                EditText edtxt = (EditText) v;
                switch (edtxt.getId()) {
                    case R.id.ed_search_map:
                        mAnimeManager.replaceView(edSearchMap, txtTitleMap);
                        break;
                    case R.id.ed_search_route_txt_mp:
                        mAnimeManager.replaceView(edSearchWord, txtTitle);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Implementing the Listener for the search edittext widget.
     */
    private TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // A dialog that is still open is cancelled before the list search starts, since this
            // search does not use one.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }

            // A new thread is started for every text change, and stale results are discarded on
            // the UI thread in viewSearchBusRoute.
            mThread = new Thread(null, viewSearchBusRoute, "MagentoBackground");
            mThread.start();
        }
    };


    /**
     * Implementing the Listener to handle all the clicks inside the ExpandableList Route items.
     */
    private ExpandableListView.OnChildClickListener mSelectedChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {

            // The flat position covers group and child rows together, and setItemChecked needs it
            // to highlight the tapped child.
            final int index = parent.getFlatListPosition(ExpandableListView
                    .getPackedPositionForChild(groupPosition, childPosition));

            expListRoutes.setItemChecked(index, true);

            // The route is stored for later real-time refreshes started from the menu or from a
            // bus info window.
            mSelectedBusRoute = mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition);

            updateMapMarkersForRoute(mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition));
            return true;
        }
    };

    /**
     * Implementing the Long listener to handle all the clicks inside the ExpandableList Route items.
     */
    private AdapterView.OnItemLongClickListener mOptionsOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {

            boolean handled = false;

            // The list passes a flat position here; converting it to a packed position tells group
            // rows and child rows apart.
            long packedPosition = expListRoutes.getExpandableListPosition(position);
            int itemType = ExpandableListView.getPackedPositionType(packedPosition);

            // Only child rows open the options popup; group rows return false, so their default
            // long-click handling runs.
            if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

                mPopupWindow = mPopUpManager.showPopUpOptions(mMainBusRouteList.get(groupPosition).getBusRouteList().get(childPosition));
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Implementing the Listener for the "Search Box".
     */
    private TextView.OnEditorActionListener mSearchMapOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Searches only on the keyboard's search action and only for text that is not blank
            // after trimming.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) && !v.getText().toString().trim().equals("")) {
                searchByAdress(v.getText().toString().trim());
                imm.hideSoftInputFromWindow(edSearchMap.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    };



    /************************************************************************/
    /*****************        RUNNABLES SECTION       ***********************/
    /************************************************************************/

    private Runnable viewBusRouteAndStops = new Runnable() {

        @Override
        public void run() {
            // The old list object is emptied before being replaced by the database result.
            mMainBusRouteList.clear();
            // The route query runs on this worker thread; only the view updates are posted to the
            // UI thread.
            mMainBusRouteList = mDB.getAllMainRoutes();
            // updateRoutesAndStops touches the map projection and views, so it must run on the UI
            // thread.
            runOnUiThread(updateRoutesAndStops);
        }
    };

    private Runnable updateRoutesAndStops = new Runnable() {

        @Override
        public void run() {
            // The visible region comes from the map projection, and its southwest and northeast
            // corners bound the stop query.
            mBusStopList.clear();
            mBusStopList = mDB.searchForStops(mMap.getProjection()
                          .getVisibleRegion().latLngBounds.southwest,
                  mMap.getProjection()
                          .getVisibleRegion().latLngBounds.northeast);
            updateMapMarkers();
            updateRoutesList();
            // Dismisses the dialog shown in onCreate once both the stops and the route list are
            // drawn.
            mProgressDialog.dismiss();
        }
    };


    /**
     * Runnable used to handle the seatch list when the "search" box is triggered.
     */
    private Runnable viewSearchBusRoute = new Runnable() {

        @Override
        public void run() {
            // The search text is read once, so the UI check below can compare it with the field's
            // text at the time the results arrive.
            final String mSearchText = edSearchWord.getText().toString().trim();
            // The database search runs on the worker thread.
            final ArrayList<MainBusRouteClass> mSearchList = mDB.searchForMainRoutes(mSearchText);
            // The shown list is swapped on the UI thread, and only for the text still in the box, so
            // an earlier search that ends last can't replace a later one.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mSearchText.equals(edSearchWord.getText().toString().trim())) {
                        mMainBusRouteList.clear();
                        mMainBusRouteList = mSearchList;
                        // updateRoutes is run directly because this code is already on the UI
                        // thread.
                        updateRoutes.run();
                    }
                }
            });
        }
    };

    /**
     * Runnable used to reload the routes list when a route was passed to the activity.
     */
    private Runnable viewBusRoute = new Runnable() {

        @Override
        public void run() {
            // Reloads every main route for the side list while a single route is drawn on the map.
            mMainBusRouteList.clear();
            mMainBusRouteList = mDB.getAllMainRoutes();
            // updateRoutes only refreshes the list, leaving the route's stops on the map
            // untouched.
            runOnUiThread(updateRoutes);
        }
    };

    private Runnable updateRoutes = new Runnable() {

        @Override
        public void run() {
            updateRoutesList();
            // The dialog may already be gone, so it is dismissed only while showing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    private Runnable viewBusStops = new Runnable() {

        @Override
        public void run() {

            // This thread only posts updateStops, so the stop query and the redraw both run on the
            // UI thread, where the map projection can be read.
            runOnUiThread(updateStops);
        }
    };

    private Runnable updateStops = new Runnable() {

        @Override
        public void run() {
            // The stops in the visible bounds replace the list, and updateMapMarkers then redraws
            // them together with the search markers.
            mBusStopList.clear();
            mBusStopList = mDB.searchForStops(mMap.getProjection()
                            .getVisibleRegion().latLngBounds.southwest,
                    mMap.getProjection()
                            .getVisibleRegion().latLngBounds.northeast);
            updateMapMarkers();

            // Dismisses the dialog from showAllStops; the dialog is not showing after
            // camera-triggered reloads.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Hides the feedback bar shown by mCameraChangeListener or updateMapMarkersForRoute.
            if (llFeedBackContainer.getVisibility() == View.VISIBLE) {
                llFeedBackContainer.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void populatePlaces(GooglePlacesList placesList, int responseCodeForREquest) {
        // Only replies with request code 0, the address search, are handled; other codes are
        // ignored, and the dialog stays open.
        if (responseCodeForREquest == 0) {
            if (placesList != null && placesList.results.size() > 0) {

                for (GooglePlace item : placesList.results) {

                    // The "Place: " title prefix is what the marker click and info-window
                    // listeners use to tell place markers from stop markers.
                    mSearchResultsMarkers.add(mMapManager.addMarkersToMap("Place: " + item.name,
                            item.formatted_address,
                            new LatLng(item.geometry.location.lat, item.geometry.location.lng), R.drawable.marker_place,
                            1.0F, 1.0F));
                }
                Toast.makeText(this, placesList.results.size() + " " + getString(R.string.text_message_results),
                        Toast.LENGTH_LONG).show();
            } else {
                /*
                 *  If there are no results from the Server,
                 *  search the stops in the DB instead.
                 */
                ArrayList<BusStopClass> mStopsList = mDB.searchForStopsByWord(tmpSearchWord);

                if (mStopsList != null && mStopsList.size() > 0) {

                    for (BusStopClass item : mStopsList) {

                        // Local fallback results use the stop name as both title and snippet, plus
                        // the place prefix.
                        mSearchResultsMarkers.add(mMapManager.addMarkersToMap("Place: " + item.getName(),
                                item.getName(),
                                item.getLatLng(), R.drawable.marker_place,
                                1.0F, 1.0F));
                    }
                    Toast.makeText(this, mStopsList.size() + " " + getString(R.string.text_message_results),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.text_message_no_results),
                            Toast.LENGTH_LONG).show();
                }
            }
            // Clearing focus fires mSearchOnFocusChangeListener, which swaps the search field back
            // to its title if it still had focus.
            edSearchMap.clearFocus();
            // The search dialog is dismissed for results, fallback results and no results alike.
            mProgressDialog.dismiss();
        }
    }
}
